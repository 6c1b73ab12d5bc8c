package de.brirolio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here: MainActivity launched under Robolectric, which is the app's host, with a
 * short example that plays the WebView's part and no more. It loads ORIGIN "/" through the
 * activity's WebViewClient, hands each input line (one JSON message, from standard input or the
 * file named by -Dbrirolio.input) to the listener registered as BrirolioBridge as the main frame of
 * ORIGIN, and prints each reply, each script the native side evaluates on the page and each dialog
 * that opens. A line {"type":["text",...]} types into the open dialog's fields in order,
 * {"press":"Label"} presses its button of that label (without a dialog, the activity's button of
 * that text or description) and {"key":N} presses the key of that code on the activity. With
 * -Dbrirolio.chromium=headless (or =window, under Xvfb) Debian's chromium is the WebView's engine
 * instead: every page request goes through the WebViewClient, BrirolioBridge messages reach the
 * listener and the replies and scripts reach the page; {"screenshot":"file.png"} saves what it
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class AppStart {
    /** The page's side of the WebView: without an engine, scripts are printed, not run. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static volatile Consumer<String> scripts = script -> System.out.println("script: " + script);
        static volatile Runnable reloads = () -> System.out.println("reload");

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.accept(script);
            if (callback != null) callback.onReceiveValue("null");
        }

        @Override
        @Implementation
        protected void reload() {
            super.reload();
            reloads.run();
        }

        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            // Nothing is drawn here, so the frame that reflects the DOM is the next turn of the loop.
            realView.post(() -> callback.onComplete(requestId));
        }
    }

    /** The activity with the WebView's part, shared by the start and its tests. */
    static final class Host {
        final MainActivity activity;
        final Map<String, String> replies = new ConcurrentHashMap<>();
        final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
        final List<Dialog> shown = new ArrayList<>();
        /** The services Android runs for the app, by class, each from its creation to its stop. */
        final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        /** The main looper's clock less the real time, so that the clock follows the real time. */
        final long clock = SystemClock.uptimeMillis() - System.nanoTime() / 1_000_000;
        int starts;
        Consumer<String> printer = line -> {};

        Host() {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The first frame opens the browser once the app's storage is ready.
            activity.root.getViewTreeObserver().dispatchOnDraw();
        }

        /**
         * One turn of the UI thread: queued page events, then what the main looper has due by the
         * real time that has passed, and no more, as a view that posts its next frame from each
         * frame (a spinner) would keep the looper busy for ever. Then the services the app started
         * or stopped, and each dialog that opened.
         */
        void idle() {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            var looper = shadowOf(Looper.getMainLooper());
            long due = Math.max(SystemClock.uptimeMillis(), clock + System.nanoTime() / 1_000_000);
            for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) != 0 && next <= due; ) looper.runOneTask();
            // Under Robolectric this moves the one clock of the looper, forward only.
            SystemClock.setCurrentTimeMillis(due);
            // As Android does, a service that stopped itself is destroyed, and each start of one
            // that does not run creates it before its start command.
            services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
                services.computeIfAbsent(intent.getComponent().getClassName(), name -> Robolectric.buildService(
                        ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class)).create())
                        .withIntent(intent).startCommand(0, ++starts);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && !shown.contains(dialog)) {
                    shown.add(dialog);
                    printer.accept("dialog: " + describe(dialog));
                }
            }
        }

        boolean await(java.util.function.BooleanSupplier done, long seconds) throws InterruptedException {
            long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            while (!done.getAsBoolean()) {
                if (System.nanoTime() > until) return false;
                idle();
                Thread.sleep(10);
            }
            return true;
        }

        /** Waits for the WebView and loads the page through the activity's WebViewClient. */
        WebResourceResponse open() throws Exception {
            await(() -> activity.web != null, 120);
            if (activity.web == null) return null;
            var client = shadowOf(activity.web).getWebViewClient();
            WebResourceResponse page = client.shouldInterceptRequest(activity.web, pageRequest(MainActivity.ORIGIN + "/", true));
            client.onPageFinished(activity.web, MainActivity.ORIGIN + "/");
            idle();
            return page;
        }

        /** Posts a page message as the main frame of ORIGIN; each reply goes to the page. */
        void post(String message, Consumer<String> page) {
            for (var registration : WebViewCompat.LISTENERS) {
                if (!"BrirolioBridge".equals(registration.jsObjectName())) continue;
                registration.listener().onPostMessage(registration.view(), new WebMessageCompat(message),
                        Uri.parse(MainActivity.ORIGIN), true, new JavaScriptReplyProxy() {
                            @Override
                            public void postMessage(String reply) {
                                page.accept(reply);
                            }
                        });
            }
        }

        void post(String message) {
            post(message, reply -> {
                printer.accept("reply: " + reply);
                replies.put(Json.parse(reply).optString("id"), reply);
            });
        }

        JSONObject request(String id, String message) throws Exception {
            post(message);
            await(() -> replies.containsKey(id), 120);
            String reply = replies.remove(id);
            return reply == null ? null : Json.parse(reply).getJSONObject("data");
        }

        /** Types into the open dialog's fields, or presses its button of the given label. */
        void control(JSONObject line) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean open = dialog != null && dialog.isShowing();
            if (!open && !line.has("press")) {
                printer.accept("no dialog open");
                return;
            }
            // Without a dialog, a button is pressed among the activity's own views (the player's).
            var views = new ArrayList<View>();
            views((open ? dialog.getWindow() : activity.getWindow()).getDecorView(), views);
            JSONArray typed = line.optJSONArray("type");
            int next = 0;
            String press = line.optString("press");
            for (View view : views) {
                if (typed != null && view instanceof EditText field && next < typed.length()) field.setText(typed.optString(next++));
                if (view instanceof Button button && button.getText().toString().equals(press)
                        || view.getContentDescription() != null && view.getContentDescription().toString().equals(press)) {
                    view.performClick();
                    break;
                }
            }
            if (dialog instanceof AlertDialog alert && line.has("item")) shadowOf(alert).clickOnItem(line.optInt("item"));
            idle();
        }

        static String describe(Dialog dialog) {
            var out = new StringBuilder();
            var views = new ArrayList<View>();
            views(dialog.getWindow().getDecorView(), views);
            for (View view : views) {
                if (view instanceof EditText field) out.append(" [").append(field.getHint() == null ? "" : field.getHint()).append(": ").append(field.getText()).append(']');
                else if (view instanceof CheckBox box) out.append(" [").append(box.isChecked() ? 'x' : ' ').append("] ").append(box.getText());
                else if (view instanceof Button button) out.append(" <").append(button.getText()).append('>');
                else if (view instanceof TextView text && text.getText().length() > 0) out.append(" ").append(text.getText());
            }
            if (dialog instanceof AlertDialog alert && alert.getListView() != null) {
                var items = shadowOf(alert).getItems();
                if (items != null) for (int index = 0; index < items.length; index++) out.append(" {").append(index).append(": ").append(items[index]).append('}');
            }
            // A message's line breaks stay within the one line of its dialog.
            return out.toString().replaceAll("\\R", " ").trim();
        }

        private static void views(View view, List<View> out) {
            if (view.getVisibility() != View.VISIBLE) return;
            out.add(view);
            if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) views(group.getChildAt(index), out);
        }
    }

    /**
     * Debian's chromium as the WebView's engine, driven over its DevTools protocol: requests are
     * paused and answered by the activity's WebViewClient, and BrirolioBridge is a binding whose
     * calls the host hands to the registered listener.
     */
    static final class Chromium implements WebSocket.Listener {
        private static final String BRIDGE = "window.BrirolioBridge={onmessage:null,"
                + "postMessage:data=>brirolioPost(String(data))};";
        final Host host;
        final Process process;
        final WebSocket socket;
        final ExecutorService io = Executors.newCachedThreadPool();
        final AtomicInteger ids = new AtomicInteger();
        final Map<Integer, CompletableFuture<JSONObject>> calls = new ConcurrentHashMap<>();
        private final StringBuilder partial = new StringBuilder();

        Chromium(Host host, boolean headless) throws Exception {
            this.host = host;
            Path profile = Files.createTempDirectory("chromium");
            var command = new ArrayList<>(List.of("chromium", "--no-sandbox", "--disable-gpu", "--disable-quic",
                    "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                    "--remote-debugging-port=0", "--window-size=1280,800", "--user-data-dir=" + profile, "about:blank"));
            if (headless) command.add(1, "--headless");
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Path portFile = profile.resolve("DevToolsActivePort");
            for (int tries = 0; !Files.exists(portFile) || Files.readAllLines(portFile).size() < 2; tries++) {
                if (tries > 300) throw new IllegalStateException("chromium did not start");
                Thread.sleep(100);
            }
            System.out.println("chromium: DevTools on port " + Files.readAllLines(portFile).get(0));
            var http = HttpClient.newHttpClient();
            var pages = new JSONArray(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                    + Files.readAllLines(portFile).get(0) + "/json/list")).build(), HttpResponse.BodyHandlers.ofString()).body());
            String target = null;
            for (int index = 0; index < pages.length(); index++)
                if ("page".equals(pages.getJSONObject(index).optString("type"))) target = pages.getJSONObject(index).getString("webSocketDebuggerUrl");
            socket = http.newWebSocketBuilder().buildAsync(URI.create(target), this).join();
            call("Fetch.enable", Json.object("patterns", new JSONArray().put(Json.object("urlPattern", "*"))));
            call("Runtime.enable", new JSONObject());
            call("Page.enable", new JSONObject());
            call("Runtime.addBinding", Json.object("name", "brirolioPost"));
            call("Page.addScriptToEvaluateOnNewDocument", Json.object("source", BRIDGE)).get(30, TimeUnit.SECONDS);
            Page.scripts = script -> call("Runtime.evaluate", Json.object("expression", script));
            Page.reloads = () -> call("Page.reload", new JSONObject());
            call("Page.navigate", Json.object("url", MainActivity.ORIGIN + "/"));
        }

        CompletableFuture<JSONObject> call(String method, JSONObject params) {
            int id = ids.incrementAndGet();
            var answer = new CompletableFuture<JSONObject>();
            calls.put(id, answer);
            String text = Json.object("id", id, "method", method, "params", params).toString();
            synchronized (socket) {
                socket.sendText(text, true).join();
            }
            return answer;
        }

        void screenshot(String file) throws Exception {
            var shot = call("Page.captureScreenshot", Json.object("format", "png")).get(30, TimeUnit.SECONDS);
            Files.write(Path.of(file), Base64.getDecoder().decode(shot.getJSONObject("result").getString("data")));
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            webSocket.request(1);
            if (!last) return null;
            JSONObject message = Json.parse(partial.toString());
            partial.setLength(0);
            var answer = calls.remove(message.optInt("id", -1));
            if (answer != null) answer.complete(message);
            JSONObject params = message.optJSONObject("params");
            if ("Fetch.requestPaused".equals(message.optString("method"))) io.execute(() -> fetch(params));
            if ("Runtime.bindingCalled".equals(message.optString("method"))) {
                String payload = params.optString("payload");
                // The WebView hands page messages to the listener on the UI thread.
                host.tasks.add(() -> host.post(payload, reply -> {
                    host.printer.accept("reply: " + reply);
                    call("Runtime.evaluate", Json.object("expression",
                            "BrirolioBridge.onmessage&&BrirolioBridge.onmessage({data:" + JSONObject.quote(reply) + "})"));
                }));
            }
            return null;
        }

        private void fetch(JSONObject params) {
            String id = params.optString("requestId");
            JSONObject request = params.optJSONObject("request");
            try {
                var client = shadowOf(host.activity.web).getWebViewClient();
                WebResourceResponse response = client.shouldInterceptRequest(host.activity.web,
                        pageRequest(request.optString("url"), "Document".equals(params.optString("resourceType"))));
                if (response == null) {
                    call("Fetch.continueRequest", Json.object("requestId", id));
                    return;
                }
                var headers = new JSONArray().put(Json.object("name", "Content-Type", "value", response.getMimeType()
                        + (response.getEncoding() == null ? "" : "; charset=" + response.getEncoding())));
                if (response.getResponseHeaders() != null) for (var header : response.getResponseHeaders().entrySet())
                    headers.put(Json.object("name", header.getKey(), "value", header.getValue()));
                byte[] body;
                try (var data = response.getData()) {
                    body = data == null ? new byte[0] : data.readAllBytes();
                }
                // A response made without a status is a plain 200 to the WebView.
                int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
                call("Fetch.fulfillRequest", Json.object("requestId", id, "responseCode", status,
                        "responseHeaders", headers, "body", Base64.getEncoder().encodeToString(body)));
            } catch (Exception failure) {
                call("Fetch.failRequest", Json.object("requestId", id, "errorReason", "Failed"));
            }
        }

        void close() {
            process.destroy();
            io.shutdownNow();
        }
    }

    static WebResourceRequest pageRequest(String url, boolean mainFrame) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void start() throws Exception {
        var lines = new LinkedBlockingQueue<String>();
        String file = System.getProperty("brirolio.input", "");
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file))) {
                for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) lines.put(line);
            } catch (Exception ignored) {
            }
            lines.add("");
        });
        reader.setDaemon(true);
        reader.start();
        var host = new Host();
        host.printer = System.out::println;
        var page = host.open();
        System.out.println(page == null ? "page: no WebView opened" : "page: " + page.getMimeType() + ", " + page.getData().available() + " bytes");
        String engine = System.getProperty("brirolio.chromium", "");
        Chromium chromium = page == null || engine.isEmpty() ? null : new Chromium(host, !engine.equals("window"));
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            host.idle();
            if (line == null) continue;
            if (line.isEmpty()) break;
            JSONObject message = Json.parse(line);
            if (message.has("screenshot") && chromium != null) chromium.screenshot(message.getString("screenshot"));
            else if (message.has("type") || message.has("press") || message.has("item")) host.control(message);
            else if (message.has("key")) for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                host.activity.dispatchKeyEvent(new KeyEvent(action, message.getInt("key")));
            else host.post(line);
        }
        // Replies still under way, and with chromium the page itself, are given time before the
        // activity closes.
        host.await(() -> false, Long.getLong("brirolio.linger", 5));
        if (chromium != null) chromium.close();
        host.activity.finish();
        host.idle();
    }

    public static void main(String[] args) {
        var result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
