/*
 * Hosts a WebView that loads the bundled web app from ORIGIN and lets that page talk to native
 * code, keeping a native splash on top until the page reports that it is ready. Each JSON message
 * the page posts is checked for origin and size, then either handled at once (readiness, error,
 * cancel) or queued on one of three executors, and the Bridge answer goes back through the reply
 * proxy on the UI thread. shouldInterceptRequest serves assets and images itself, so the page
 * never loads its own origin over the network. The activity also owns the native player overlay,
 * fullscreen switching, and blocking NAS dialogs that worker threads call and wait on. Much state
 * is shared through app (BrirolioApp), and openBrowser runs once, only after the splash has been
 * drawn and app.browserReady has completed.
 */
package de.brirolio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final String ORIGIN = "https://appassets.androidplatform.net";

    BrirolioApp app;
    WebView web;
    FrameLayout root;
    Bridge bridge;
    UpdateManager updates;
    OfflineUi offlineUi;
    E2eeUi encryptedUi;
    PlaybackLaunch playbackLaunch;
    View customView;
    WebChromeClient.CustomViewCallback customCallback;
    ValueCallback<Uri[]> fileCallback;
    /**
     * Volatile, so a write on one thread is seen by reads on other threads. createPlayer sets it,
     * and playerClosed clears it only when the closing overlay is still the current one.
     */
    volatile PlayerOverlay player;
    /**
     * Set first thing in onDestroy. Later callbacks, image waits and playback publishing check it
     * so they stop touching views that are being torn down.
     */
    boolean destroying;
    /**
     * Makes requestBrowser open the browser at most once, even though both the draw listener and
     * the browserReady callback call it.
     */
    boolean browserRequested;
    /**
     * Becomes true after the first draw of the splash. It is the first of the two conditions
     * requestBrowser needs.
     */
    boolean openingDrawn;
    /**
     * Holds the open NAS credential dialog so that configureNetworkKeyboard and onDestroy can
     * reach it. The dialog's own dismiss listener sets it back to null.
     */
    AlertDialog networkSettingsDialog;
    /**
     * The splash layout. It is set to null once removed, and several checks use that null to tell
     * that the page is on screen.
     */
    LinearLayout opening;
    ProgressBar openingSpinner;
    TextView openingStatus;
    /**
     * A counter that is increased by both playerStatus and publishPlaybackState. Every value the
     * page gets is larger than the one before, for example status revision 3 and then a published
     * change with 4, so the page can drop stale updates.
     */
    private long playbackUiSequence;

    @Override
    public void onCreate(Bundle state) {
        long startedAt = StartupTimings.begin();
        super.onCreate(state);
        app = (BrirolioApp) getApplication();
        playbackLaunch = new PlaybackLaunch(this, app);
        bridge = new Bridge(this, app);
        // The UpdateManager is stored on the application and reused by every later activity
        // instance. Each instance attaches itself here and detaches in onDestroy.
        if (app.updateManager == null) app.updateManager = new UpdateManager(this, app);
        updates = app.updateManager;
        updates.attach(this);
        offlineUi = new OfflineUi(this, app);
        encryptedUi = new E2eeUi(this, app);
        root = new FrameLayout(this);
        // The root, the splash and the WebView all use the same dark color, so swapping the splash
        // for the page shows no color change.
        root.setBackgroundColor(Color.rgb(8, 8, 8));
        root.setFitsSystemWindows(true);
        setContentView(root);
        LinearLayout splash = new LinearLayout(this);
        opening = splash;
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(Color.rgb(8, 8, 8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brirolio_logo);
        logo.setContentDescription("Brirolio");
        // The logo is 96 dp converted to pixels, and the other splash sizes are derived from it.
        // For example, at density 2.0 the logo is 192 px, the spinner is 64 px with a 64 px top
        // gap, and the status margin is 48 px.
        int logoSize = Math.round(96 * getResources().getDisplayMetrics().density);
        splash.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
        openingSpinner = new ProgressBar(this);
        openingSpinner.setIndeterminate(true);
        openingSpinner.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(229, 9, 20)));
        int spinnerSize = logoSize / 3;
        LinearLayout.LayoutParams spinnerLayout =
                new LinearLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerLayout.topMargin = spinnerSize;
        splash.addView(openingSpinner, spinnerLayout);
        openingStatus = new TextView(this);
        openingStatus.setText("App wird gestartet …");
        openingStatus.setTextColor(Color.WHITE);
        openingStatus.setTextSize(17);
        openingStatus.setGravity(Gravity.CENTER);
        // A polite live region lets screen readers announce the text change when
        // browserSurfaceError replaces the startup message.
        openingStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusLayout =
                new LinearLayout.LayoutParams(-1, -2);
        int margin = logoSize / 4;
        statusLayout.setMargins(margin, margin, margin, 0);
        splash.addView(openingStatus, statusLayout);
        Button cancel = new Button(this);
        cancel.setText("Beenden");
        cancel.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams cancelLayout =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelLayout.topMargin = spinnerSize;
        splash.addView(cancel, cancelLayout);
        // The splash fills the root. openBrowser later inserts the WebView at index 0, below the
        // splash, so the splash keeps covering it.
        root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        // The browser is only created after the splash screen has been drawn once.
        root.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                if (openingDrawn) return;
                openingDrawn = true;
                // The listener cannot remove itself from inside onDraw, so the removal and the
                // browser request are posted to run after the draw pass.
                root.post(() -> {
                    root.getViewTreeObserver().removeOnDrawListener(this);
                    requestBrowser();
                });
            }
        });
        // The second trigger for requestBrowser. whenComplete also runs when browserReady fails,
        // and isDone is then true as well, so whichever of the first draw and readiness comes last
        // opens the browser.
        app.browserReady.whenComplete((ignored, error) -> runOnUiThread(this::requestBrowser));
        StartupTimings.end("activity-shell-create", startedAt);
    }

    private void requestBrowser() {
        // Every one of these conditions must hold: splash drawn, readiness finished, not yet
        // requested, and the activity still alive. Otherwise the call is a no-op, and a later
        // trigger may retry.
        if (!openingDrawn || !app.browserReady.isDone() || browserRequested
                || destroying || isFinishing() || isDestroyed()) return;
        // Set before openBrowser runs, so a second trigger arriving meanwhile returns early.
        browserRequested = true;
        openBrowser();
    }

    private void browserSurfaceReady() {
        if (web == null || opening == null || destroying) return;
        // The visual state callback fires once the WebView has content from this point ready to
        // draw, so the splash is removed without a blank frame in between. Request id 0 is not
        // read back.
        web.postVisualStateCallback(0, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                // The activity may be destroyed, or the splash already removed, by the time the
                // callback arrives.
                if (opening == null || destroying) return;
                root.removeView(opening);
                opening = null;
            }
        });
    }

    private void browserSurfaceError() {
        if (opening == null || destroying) return;
        // The splash stays in place as an error screen: the spinner is hidden and the status text
        // is replaced, while the quit button remains usable.
        openingSpinner.setVisibility(View.GONE);
        openingStatus.setText("Brirolio konnte nicht geöffnet werden. Bitte starte die App erneut.");
    }

    private void openBrowser() {
        long startedAt = StartupTimings.begin();
        // When app storage failed to prepare, no WebView is created. A non-cancelable dialog is
        // shown instead, and closing it finishes the activity.
        if (app.browserStorageError != null) {
            new PlayerDialogs.Builder(this)
                    .setTitle("App-Einstellungen übernehmen")
                    .setMessage(app.browserStorageError)
                    .setPositiveButton("Schließen", (dialog, choice) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        getWindow().setStatusBarColor(Color.rgb(8, 8, 8));
        getWindow().setNavigationBarColor(Color.rgb(8, 8, 8));
        long webViewStartedAt = StartupTimings.begin();
        web = new WebView(this);
        StartupTimings.end("webview-create", webViewStartedAt);
        // Index 0 puts the WebView beneath the splash that was added earlier.
        root.addView(web, 0, new FrameLayout.LayoutParams(-1, -1));
        app.browserActivity = this;
        PlayerDialogs.hideScrollbars(web);
        web.setBackgroundColor(Color.rgb(8, 8, 8));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs, popup windows and mixed content are all refused. The page only
        // sees its own origin, served from assets by shouldInterceptRequest.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The HTTP cache is bypassed. Image responses also send Cache-Control no-store, so image
        // data is not kept by the WebView.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A one-time cache wipe keyed by a store flag. After the first run the flag reads "done"
        // and the wipe is skipped on later launches.
        if (!app.store.get("image-file-policy-v1", "").equals("done")) {
            web.clearCache(true);
            app.store.put("image-file-policy-v1", "done");
        }
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // On every root layout change, the offline screen and any open player dialogs are resized,
        // so they follow rotation and window size changes.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (offlineUi != null) {
                offlineUi.resize();
                PlayerDialogs.resize(this, offlineUi.dialog);
            }
            if (player != null) {
                PlayerDialogs.resize(this, player.optionsDialog);
                PlayerDialogs.resize(this, player.tracksDialog);
                PlayerDialogs.resize(this, player.formatDialog);
            }
        });
        // Without WEB_MESSAGE_LISTENER the page has no way to talk to native code. The dialog
        // closes the app, and no page is loaded.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            String message = "Bitte aktualisiere Android System WebView auf diesem Gerät "
                    + "und starte Brirolio erneut.";
            new PlayerDialogs.Builder(this).setTitle("Android System WebView aktualisieren")
                    .setMessage(message)
                    .setPositiveButton("Schließen", (dialog, which) -> finish()).setCancelable(false)
                    .show();
            return;
        }
        // The page sees an injected object named BrirolioBridge, and only frames whose origin is
        // ORIGIN receive it.
        WebViewCompat.addWebMessageListener(web, "BrirolioBridge", Set.of(ORIGIN),
                (view, message, sourceOrigin, mainFrame, replyProxy) -> {
                    // Messages from subframes, or from any origin other than ORIGIN, are dropped
                    // without a reply.
                    if (!mainFrame || !ORIGIN.equals(sourceOrigin.toString())) return;
                    String payload = message.getData();
                    // Payloads that are null or longer than 8 * 1024 * 1024 = 8,388,608 characters
                    // are ignored without a reply.
                    if (payload == null || payload.length() > 8 * 1024 * 1024) return;
                    // ui_ready, ui_error and cancel messages are handled here and never get a
                    // reply. Any other message is given to bridge.extras.prepare first, and a
                    // failure here, including a parse error, is swallowed so the message still
                    // reaches the queue below.
                    try {
                        JSONObject earlyRequest = Json.parse(payload);
                        if (earlyRequest.optBoolean("ui_ready")) {
                            browserSurfaceReady();
                            return;
                        }
                        if (earlyRequest.optBoolean("ui_error")) {
                            browserSurfaceError();
                            return;
                        }
                        if (earlyRequest.optBoolean("cancel")) {
                            bridge.extras.cancel(earlyRequest.optString("id"));
                            return;
                        }
                        bridge.extras.prepare(earlyRequest);
                    } catch (Exception ignored) {
                    }
                    // Cover cancellations and player commands get their own queues so they are not
                    // blocked behind ordinary requests.
                    JSONObject classificationRequest = Json.parse(payload);
                    String classificationPath = classificationRequest.optString("path");
                    // A cover cancel is exactly a POST to /api/local/cover-preload with
                    // body.action "cancel", e.g.
                    // {"path":"/api/local/cover-preload","method":"POST","body":{"action":"cancel"}}.
                    // The body must be an object for the optJSONObject calls to match.
                    boolean coverCancel = "/api/local/cover-preload".equals(classificationPath)
                            && "POST".equals(classificationRequest.optString("method"))
                            && classificationRequest.optJSONObject("body") != null
                            && "cancel".equals(classificationRequest.optJSONObject("body").optString("action"));
                    Set<String> playerPaths = Set.of("/api/local/play", "/api/local/player");
                    // Cover cancels go to app.coverCancellation, the two player paths go to
                    // app.playerCommands, and everything else goes to app.requests.
                    Executor queue = coverCancel ? app.coverCancellation
                            : playerPaths.contains(classificationPath) ? app.playerCommands : app.requests;
                    // Runs on the chosen executor. The payload is parsed once more, and any
                    // failure, including a missing id, becomes Json.error with the exception
                    // message or a generic text. The id stays "" if it could not be read, and
                    // every message that gets this far gets exactly one reply.
                    queue.execute(() -> {
                        String id = "";
                        JSONObject result;
                        try {
                            JSONObject request = Json.parse(payload);
                            id = request.getString("id");
                            result = bridge.request(request);
                        } catch (Exception error) {
                            String detail = error.getMessage() == null
                                    ? "Anfrage fehlgeschlagen." : error.getMessage();
                            result = Json.error(detail);
                        }
                        // The reply has the shape {"id":…, "data":…} so the page can match it to
                        // its request. It is posted on the UI thread and skipped once the activity
                        // is destroyed.
                        String response = Json.object("id", id, "data", result).toString();
                        runOnUiThread(() -> {
                            if (!isDestroyed()) replyProxy.postMessage(response);
                        });
                    });
                });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page load lets the update manager publish its state into the page.
                if (updates != null) updates.publish();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only main-frame failures switch the splash to its error text. Failing
                // subresources are ignored here.
                if (request.isForMainFrame()) browserSurfaceError();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // URLs that E2eeCdn accepts are fetched natively after the playback wait. Any
                // failure becomes an empty 404, and successes are marked no-store.
                if (E2eeCdn.allowed(uri.toString())) {
                    try {
                        awaitImages();
                        E2eeImages.Image image = E2eeCatalog.publicImage(app.api::connect, uri.toString());
                        return new WebResourceResponse(image.mime(), null, 200, "OK",
                                Map.of("Cache-Control", "no-store"), image.input());
                    } catch (Exception ignored) {
                        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                                Map.of("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
                    }
                }
                // Returning null lets the WebView load any other origin itself. Navigation rules
                // live in shouldOverrideUrlLoading.
                if (!ORIGIN.equals(uri.getScheme() + "://" + uri.getAuthority())) return null;
                String path = uri.getPath();
                try {
                    // Image paths are served by image(). The catalog form must be exactly 64
                    // lowercase hex characters after the prefix, for example a SHA-256 hex digest.
                    if (path.startsWith("/media/images/") || path.startsWith("/media/profiles/")
                            || path.startsWith("/api/local/library-image/")
                            || path.matches("/api/catalog/v1/images/[0-9a-f]{64}")
                            || E2eeProfileImages.reference(path)) {
                        return image(path);
                    }
                    // Paths containing ".." or a backslash throw, which lands in the catch below
                    // and returns an empty 404.
                    if (path.contains("..") || path.indexOf('\\') >= 0) throw new IOException();
                    // "/" maps to web/index.html, and "/app.js" maps to web/app.js with type
                    // text/javascript. Any extension not listed is served as text/html.
                    String asset = path.equals("/") ? "web/index.html" : "web" + path;
                    String type = path.endsWith(".js") ? "text/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".png") ? "image/png"
                            : path.endsWith(".svg") ? "image/svg+xml"
                            : path.endsWith(".txt") ? "text/plain"
                            : path.endsWith(".json") ? "application/json"
                            : "text/html";
                    // A missing asset makes getAssets().open throw, which also returns an empty
                    // 404.
                    return new WebResourceResponse(type, "UTF-8",
                            getAssets().open(asset));
                } catch (Exception ignored) {
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Navigation within ORIGIN stays in the WebView.
                if (ORIGIN.equals(uri.getScheme() + "://" + uri.getAuthority())) return false;
                // Subframe navigation is allowed to load only over https; other schemes are
                // blocked.
                if (!request.isForMainFrame()) {
                    boolean secure = "https".equals(uri.getScheme());
                    return !secure;
                }
                // Main-frame links to other origins never load in the WebView. https links open in
                // an external browser, and all other schemes are dropped.
                if ("https".equals(uri.getScheme())) openExternal(uri);
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser that is still open gets null first, so its waiting request ends before
                // the new callback replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    // Request code 41 is matched in onActivityResult, which hands the picked URI
                    // to fileCallback.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 41);
                } catch (ActivityNotFoundException error) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                // true tells the WebView this code will answer the callback.
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown at a time. A second one is refused by reporting it
                // hidden at once.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(-1, -1));
                fullscreen(true);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });
        web.loadUrl(ORIGIN + "/");
        StartupTimings.end("activity-create", startedAt);
    }

    // Image loading waits while playback is active and aborts if the household session changed.
    private void awaitImages() throws IOException {
        long generation = app.householdGeneration;
        // The check throws IOException out of awaitIdle when the activity is being destroyed, or
        // when householdGeneration differs from the value read before the wait.
        app.playbackPriority.awaitIdle(() -> {
            if (destroying || generation != app.householdGeneration) {
                throw new IOException("Bildsitzung beendet.");
            }
        });
    }

    private WebResourceResponse image(String path) throws Exception {
        awaitImages();
        // app.encrypted decides how the image is produced. legacyImage is passed in as the
        // fallback supplier.
        E2eeImages.Image image = app.encrypted.image(path, () -> legacyImage(path));
        return new WebResourceResponse(image.mime(), null, 200, "OK",
                Map.of("Cache-Control", "no-store"), image.input());
    }

    private E2eeImages.Image legacyImage(String path) throws Exception {
        // Media and catalog images go through E2eeCatalog.publicImage; only profile images are
        // fetched directly below.
        if (path.startsWith("/media/images/") || path.matches("/api/catalog/v1/images/[0-9a-f]{64}"))
            return E2eeCatalog.publicImage(app.api::connect, path);
        // Profile paths must be a single segment of letters, digits and "_ . % -", or an
        // E2eeProfileImages reference. Anything else throws.
        if (!path.matches("/media/profiles/[A-Za-z0-9_.%-]+") && !E2eeProfileImages.reference(path))
            throw new IOException();
        HttpURLConnection connection = app.api.connect(path, "GET", "");
        byte[] bytes;
        try {
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer fails the 200 check like any other
            // status.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cache-Control", "no-store");
            if (connection.getResponseCode() != 200) throw new IOException("Profilbild nicht verfügbar.");
            try (InputStream body = connection.getInputStream()) {
                // The body is read with a 5 * 1024 * 1024 = 5,242,880 byte cap.
                bytes = ApiClient.readBytes(body, 5 * 1024 * 1024);
            }
        } finally {
            // The connection is disconnected whether reading succeeded or not.
            connection.disconnect();
        }
        String mime;
        try {
            // decode returns the MIME type detected from the bytes. If it fails, the buffer is
            // zeroed before the error is rethrown.
            mime = E2eeImageFormat.decode(bytes);
        } catch (Exception error) {
            Arrays.fill(bytes, (byte) 0);
            throw error;
        }
        // Closing the stream zeros the image bytes, so they do not stay in memory after the
        // consumer has finished reading.
        return new E2eeImages.Image(mime, new ByteArrayInputStream(bytes) {
            @Override
            public void close() {
                Arrays.fill(bytes, (byte) 0);
            }
        });
    }

    void openExternal(Uri uri) {
        try {
            // CATEGORY_BROWSABLE limits the match to apps that may open links from a browser
            // context.
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            toast("Auf diesem Gerät ist kein Browser verfügbar.");
        }
    }

    void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        // The WebView is told the view is hidden only after it has been removed from the root.
        // Then fullscreen is left and an update offer may be shown.
        if (customCallback != null) customCallback.onCustomViewHidden();
        customCallback = null;
        fullscreen(false);
        if (updates != null) updates.maybeOffer();
    }

    void fullscreen(boolean enabled) {
        Window window = getWindow();
        // In fullscreen the root no longer fits system windows, so content extends under the bars.
        // Padding is reset so no stale inset padding stays behind.
        root.setFitsSystemWindows(!enabled);
        root.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layout = window.getAttributes();
        // Entering fullscreen uses cutout mode ALWAYS on API 30+ and SHORT_EDGES on older
        // versions. Leaving restores DEFAULT.
        layout.layoutInDisplayCutoutMode = enabled
                ? Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        window.setAttributes(layout);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(!enabled);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // On API 30+ hidden bars come back only briefly when the user swipes from an edge.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (enabled) controller.hide(WindowInsets.Type.systemBars());
                else controller.show(WindowInsets.Type.systemBars());
            }
        }
        // The legacy visibility flags are applied on every API level as well. The screen stays on
        // only while fullscreen is active.
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Makes the root pick up the new insets at once.
        root.requestApplyInsets();
    }

    void toast(String message) {
        // Callable from any thread, because the toast is always shown from the UI thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    void offerDownloadNotifications() {
        // Returns without asking below API 33, when the permission is already granted, or when the
        // store says it was requested before.
        if (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                || app.store.get("download-notification-requested", "no").equals("yes")) return;
        // The flag is written before asking, so the prompt appears at most once even if the user
        // denies it. Request code 103 is not checked anywhere else in this class.
        app.store.put("download-notification-requested", "yes");
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 103);
    }

    <T> T ui(Callable<T> action) throws Exception {
        // Runs action on the UI thread and blocks the caller for up to 20 seconds. runOnUiThread
        // runs the task at once when called from the UI thread. Failures come out of get as
        // ExecutionException, and a timeout as TimeoutException.
        FutureTask<T> task = new FutureTask<>(action);
        runOnUiThread(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    JSONObject playerStatus() throws Exception {
        // With no overlay the base is Json.ok(). Both cases add the playback-busy flag and a new
        // revision number.
        JSONObject status = player == null ? Json.ok() : player.status();
        return status.put("playback_active", app.playbackPriority.busy())
                .put("playback_revision", ++playbackUiSequence);
    }

    private void publishPlaybackState() {
        if (destroying) return;
        // The page function is called with optional chaining, so a page that does not define it
        // ignores the call. Example script: "window.androidPlaybackSessionChanged?.(true,5)".
        web.evaluateJavascript("window.androidPlaybackSessionChanged?.("
                + app.playbackPriority.busy() + "," + (++playbackUiSequence) + ")", null);
    }

    void playbackStarted(PlayerOverlay overlay) {
        // The order matters: mark playing, register the overlay with playbackPriority, which image
        // loading waits on, stop discovery, then tell the page.
        app.playing = true;
        app.playbackPriority.begin(overlay);
        app.discovery.cancel();
        publishPlaybackState();
    }

    void playbackEnded(PlayerOverlay overlay) {
        app.playbackPriority.end(overlay);
        // The page hears about the end only after 1600 ms, posted through the WebView on the UI
        // thread.
        runOnUiThread(() -> web.postDelayed(this::publishPlaybackState, 1600));
    }

    PlayerOverlay createPlayer() {
        // Trailers and any page audio or video are paused before the native player takes over.
        web.evaluateJavascript("if(typeof stopTrailer==='function')stopTrailer();"
                + "document.querySelectorAll('video,audio').forEach(v=>v.pause())", null);
        final PlayerOverlay next = new PlayerOverlay(this, app);
        // player is set before playbackStarted and addView, so status calls made during startup
        // already see the new overlay.
        player = next;
        playbackStarted(next);
        root.addView(player, new FrameLayout.LayoutParams(-1, -1));
        // The WebView is hidden while the overlay covers the screen. playerClosed shows it again.
        web.setVisibility(View.GONE);
        fullscreen(true);
        return next;
    }

    void showPlayer(JSONObject media, JSONObject library, SmbPath path, String incompatibleReason) {
        // If a player is already open, the request is ignored.
        if (player != null) return;
        createPlayer().start(media, library, path, incompatibleReason, 1);
    }

    void playerClosed(PlayerOverlay closingPlayer) {
        root.removeView(closingPlayer);
        // Only the current overlay clears the field, so a stale overlay closing late cannot drop a
        // newer one.
        if (player == closingPlayer) player = null;
        web.setVisibility(View.VISIBLE);
        fullscreen(false);
        web.requestFocus();
        if (updates != null) updates.maybeOffer();
        // In an offline session, closing the player returns to the offline library view.
        if (app.offlineSession && !destroying) offlineUi.library();
    }

    String chooseNetworkSource(JSONArray sources, String defaultId) throws Exception {
        // With no sources this throws with a message for the user. With exactly one source its id
        // is returned without a dialog.
        if (sources.length() == 0) throw new IOException(
                "Im Haushalt sind noch keine Medienquellen eingerichtet. Bitte einen Administrator darum bitten.");
        if (sources.length() == 1) return sources.getJSONObject(0).getString("id");
        CompletableFuture<String> choice = new CompletableFuture<>();
        String[] names = new String[sources.length()];
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.getJSONObject(index);
            // Each list label says whether a username is already stored for that source.
            boolean remembered = app.nas.connection(source).has("username");
            names[index] = source.optString("name")
                    + (remembered ? " · Anmeldung gespeichert" : " · Anmeldung einrichten");
        }
        runOnUiThread(() -> new PlayerDialogs.Builder(this)
                .setTitle("NAS-Anmeldung · Medienquelle wählen")
                .setItems(names, (dialog, which) ->
                        choice.complete(sources.optJSONObject(which).optString("id")))
                .setNegativeButton("Abbrechen", (dialog, which) -> choice.complete(""))
                .setOnCancelListener(dialog -> choice.complete("")).show());
        // Blocks for up to 15 minutes. The caller must be off the UI thread, because clicks cannot
        // be delivered while the UI thread waits here. Cancel, back or tapping outside returns "".
        return choice.get(15, TimeUnit.MINUTES);
    }

    JSONObject networkDialog(String unc, String sourceId, String profileId,
                             String fallbackMessage) throws Exception {
        // The token is read once, so the remove actions use the session that opened the dialog and
        // can notice when it changes.
        final String sessionToken = app.activeToken;
        // Identifies the source and path for the app.nas lookups and for the target call after a
        // save.
        JSONObject request = Json.object("id", sourceId, "windows_path", unc);
        CompletableFuture<JSONObject> result = new CompletableFuture<>();
        runOnUiThread(() -> {
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            int padding = dp(22);
            content.setPadding(padding, padding, padding, padding);
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            PlayerDialogs.hideScrollbars(scroll);
            scroll.addView(content);
            EditText path = field(content,
                    "NAS-Pfad: \\\\192.168.178.3\\Filme", false);
            path.setText(unc);
            EditText username = field(content, "Benutzername (leer für Gast)", false);
            EditText password = field(content, "Passwort", true);
            EditText domain = field(content, "Domäne (optional)", false);
            CheckBox shared = new CheckBox(this);
            shared.setText("Für alle Geräte dieses Haushalts speichern");
            shared.setMinHeight(dp(48));
            shared.setChecked(false);
            content.addView(shared);
            TextView note = new TextView(this);
            note.setText("Ohne Häkchen: verschlüsselt nur auf diesem Gerät. Mit Häkchen: verschlüsselt bei "
                    + "Brirolio für die freigeschalteten Geräte dieses Haushalts. Ein NAS-Konto mit "
                    + "Leserechten genügt. Eine bereits gemeinsame Anmeldung bleibt bei lokaler Speicherung "
                    + "bestehen.");
            content.addView(note);
            try {
                // Fields are pre-filled from stored credentials when there are any. A lookup
                // failure leaves the path from unc and empty fields.
                JSONObject existing = app.nas.connection(request);
                path.setText(existing.optString("path", unc));
                username.setText(existing.optString("username"));
                password.setText(existing.optString("password"));
                domain.setText(existing.optString("domain"));
            } catch (Exception ignored) {
            }
            // The positive button gets no listener here. This keeps the dialog from closing on its
            // own; the real handler is attached after show(), because getButton only returns the
            // button once the dialog is shown.
            AlertDialog alert = new PlayerDialogs.Builder(this)
                    .setTitle("NAS-Anmeldung")
                    .setView(scroll)
                    .setPositiveButton("Speichern", null)
                    .setNegativeButton("Abbrechen", (dialog, which) ->
                            result.complete(Json.object("ok", true, "cancelled", true)))
                    .create();
            // Offered only when a local entry with a path exists for this source.
            if (app.nas.local(sourceId).has("path")) {
                Button removeLocal = new Button(this);
                removeLocal.setText("Lokale Anmeldung entfernen");
                content.addView(removeLocal);
                removeLocal.setOnClickListener(view -> new PlayerDialogs.Builder(this)
                        .setTitle("Lokale Anmeldung entfernen?")
                        .setMessage("Falls vorhanden, wird danach die gemeinsame Anmeldung des "
                                + "Haushalts verwendet.")
                        .setNegativeButton("Abbrechen", null)
                        .setPositiveButton("Entfernen", (dialog, which) -> app.requests.execute(() -> {
                            try {
                                // Removal needs a fresh /api/me confirming admin rights. It also
                                // requires that the token has not changed since the dialog opened,
                                // otherwise the error text appears in the note.
                                JSONObject me = app.api.require("/api/me", sessionToken);
                                if (!me.getJSONObject("profile").optBoolean("is_admin")
                                        || !sessionToken.equals(app.activeToken)) {
                                    throw new IOException("Nur für Administratoren.");
                                }
                                // The local entry is overwritten with "{}" and a ":migrated"
                                // marker is set before the app.nas cache is refreshed.
                                app.store.put(app.nas.key(sourceId), "{}");
                                app.store.put(app.nas.key(sourceId) + ":migrated", "yes");
                                app.nas.refresh();
                                runOnUiThread(() -> {
                                    result.complete(Json.object("ok", true, "message",
                                            "Lokale NAS-Anmeldung entfernt."));
                                    alert.dismiss();
                                });
                            } catch (Exception error) {
                                runOnUiThread(() -> note.setText(error.getMessage()));
                            }
                        })).show());
            }
            // Offered only when the household has a shared entry for this source.
            if (app.nas.shared.containsKey(sourceId)) {
                Button removeShared = new Button(this);
                removeShared.setText("Gemeinsame Anmeldung entfernen");
                content.addView(removeShared);
                removeShared.setOnClickListener(view -> new PlayerDialogs.Builder(this)
                        .setTitle("Gemeinsame Anmeldung entfernen?")
                        .setMessage("Andere Geräte können diese Anmeldung danach nicht mehr abrufen. "
                                + "Lokal gespeicherte Anmeldungen bleiben erhalten.")
                        .setNegativeButton("Abbrechen", null)
                        .setPositiveButton("Entfernen", (dialog, which) -> app.requests.execute(() -> {
                            try {
                                JSONObject response = app.api.post("/api/settings/nas",
                                        Json.object("source_id", sourceId, "operation", "remove"),
                                        sessionToken);
                                // A response whose "ok" is not true is reported with the server's
                                // error text in the note.
                                if (!response.optBoolean("ok"))
                                    throw new IOException(response.optString("error"));
                                app.nas.refresh();
                                runOnUiThread(() -> {
                                    result.complete(response);
                                    alert.dismiss();
                                });
                            } catch (Exception error) {
                                runOnUiThread(() -> note.setText(error.getMessage()));
                            }
                        })).show());
            }
            networkSettingsDialog = alert;
            // Any dismissal completes the result as cancelled unless a value is already set.
            // complete ignores later calls, so the success paths that dismiss after completing
            // keep their result.
            alert.setOnDismissListener(dialog -> {
                networkSettingsDialog = null;
                if (!result.isDone()) result.complete(Json.object("ok", true, "cancelled", true));
            });
            alert.setOnCancelListener(dialog ->
                    result.complete(Json.object("ok", true, "cancelled", true)));
            alert.show();
            // Runs after show(), once the dialog window exists.
            configureNetworkKeyboard();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String candidate = path.getText().toString();
                boolean remember = shared.isChecked();
                JSONObject next = Json.object(
                        "username", username.getText().toString().trim(),
                        "password", password.getText().toString(),
                        "domain", domain.getText().toString().trim());
                // Disabled while the check runs so a second tap cannot start a parallel save.
                // Failure turns it back on.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                note.setText("Verbindung wird geprüft …");
                app.requests.execute(() -> {
                    try {
                        // A bad path makes SmbPath.parse throw, and the message appears in the
                        // note. Listing the share path proves the credentials before anything is
                        // saved.
                        SmbPath checked = SmbPath.parse(candidate);
                        try (SmbAccess.Handle test = new SmbAccess.Handle(checked, next)) {
                            test.share.list(checked.path);
                        }
                        // Checked after the network test: if the active profile changed or lost
                        // its login meanwhile, nothing is saved.
                        if (!profileId.equals(app.activeProfile)
                                || !app.authenticatedProfiles.containsKey(profileId)) {
                            throw new IOException("Das Profil wurde gewechselt. Bitte die "
                                    + "NAS-Anmeldung erneut öffnen.");
                        }
                        // The normalized UNC from the parsed path is stored, not the raw text that
                        // was typed.
                        next.put("path", checked.unc());
                        // remember picks between device-only and household-shared storage. target
                        // then applies the saved connection to the request.
                        app.nas.save(sourceId, next, remember, sessionToken);
                        app.nas.target(request);
                        runOnUiThread(() -> {
                            result.complete(Json.object("ok", true, "path", checked.unc(),
                                    "message", remember
                                    ? "NAS-Anmeldung für alle Geräte dieses Haushalts gespeichert."
                                    : "NAS-Anmeldung verschlüsselt auf diesem Gerät gespeichert."));
                            alert.dismiss();
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            note.setText(error.getMessage());
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        });
                    }
                });
            });
        });
        // Blocks the calling worker for up to 15 minutes until save, removal or cancel.
        return result.get(15, TimeUnit.MINUTES);
    }

    JSONObject selectNetworkPath(String initialPath) throws Exception {
        CompletableFuture<JSONObject> selection = new CompletableFuture<>();
        runOnUiThread(() -> {
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(22), dp(12), dp(22), dp(12));
            EditText path = field(content, "\\\\192.168.178.3\\Filme", false);
            path.setText(initialPath);
            AlertDialog alert = new PlayerDialogs.Builder(this)
                    .setTitle("NAS-Freigabepfad").setView(content)
                    .setPositiveButton("Übernehmen", null)
                    .setNegativeButton("Abbrechen",
                            (dialog, which) -> selection.complete(Json.object("ok", true,
                                    "cancelled", true)))
                    .setOnCancelListener(dialog -> selection.complete(
                            Json.object("ok", true, "cancelled", true)))
                    .create();
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    // Invalid input throws from SmbPath.parse. The message is shown on the field,
                    // and the dialog stays open.
                    selection.complete(Json.object("ok", true,
                            "path", SmbPath.parse(path.getText().toString()).unc()));
                    alert.dismiss();
                } catch (IllegalArgumentException error) {
                    path.setError(error.getMessage());
                }
            });
        });
        return selection.get(15, TimeUnit.MINUTES);
    }

    EditText field(LinearLayout parent, String hint, boolean secret) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(hint);
        // The password variation hides the typed characters.
        field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        // The keyboard shows a Done key, and NO_EXTRACT_UI keeps it from using its full-screen
        // edit mode in landscape.
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setOnEditorActionListener((view, action, event) -> {
            // Other actions fall through to the default handling. Done hides the keyboard and
            // consumes the event.
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            InputMethodManager manager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
            return true;
        });
        field.setTextColor(Color.WHITE);
        // Full width with a fixed height of 58 dp.
        parent.addView(field, new LinearLayout.LayoutParams(-1, dp(58)));
        return field;
    }

    void configureNetworkKeyboard() {
        AlertDialog dialog = networkSettingsDialog;
        if (dialog == null) return;
        // Below 600 dp of height the window pans instead of resizing. For example, a phone in
        // landscape at 400 dp keeps the dialog layout and scrolls the focused field into view.
        boolean compactScreen =
                getResources().getConfiguration().screenHeightDp < 600;
        dialog.getWindow().setSoftInputMode(compactScreen
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    int dp(int value) {
        // Rounds to the nearest pixel. For example, 22 dp at density 2.75 is 60.5, which becomes
        // 61.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A pick counts only when the result is OK and data is present. Otherwise null is sent,
        // which cancels the page's file input.
        if (code == 41 && fileCallback != null) {
            fileCallback.onReceiveValue(result == RESULT_OK && data != null
                    ? new Uri[]{data.getData()} : null);
            fileCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this instance as the foreground activity and resumes image control, the
        // WebView and the update manager.
        app.foregroundActivity = this;
        app.foreground = true;
        app.encrypted.resumeImageControl();
        if (web != null) web.onResume();
        // The video output is restored in a post, after the resume pass has finished.
        if (player != null) player.post(player::restoreVideoOutput);
        if (updates != null) updates.resume();
        // A notice left by background work is shown once: it is cleared before the toast.
        String notice = app.store.get("background-task-notice", "");
        if (!notice.isEmpty()) {
            app.store.put("background-task-notice", "");
            toast(notice);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the registered instance clears the registration, so a pause of an older instance
        // does not undo a newer one. It also stops discovery and any active inventory job.
        if (app.foregroundActivity == this) {
            app.foregroundActivity = null;
            app.foreground = false;
            app.discovery.cancel();
            app.inventoryJobs.cancelActive();
        }
        if (updates != null) updates.pause();
        if (player != null) player.suspend();
        if (web != null) web.onPause();
    }

    @Override
    protected void onStop() {
        // onStop releases bridge.extras and the player's video output, and onResume restores the
        // output.
        if (bridge != null) bridge.extras.close();
        if (player != null) player.detachVideoOutput();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (player != null) player.resize();
        configureNetworkKeyboard();
        // Posted so that the offline screen resizes after the new configuration has been laid out.
        if (offlineUi != null) root.post(offlineUi::resize);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the first handler that applies: close the player, leave a custom view, then
        // let the page handle it. While the splash is still showing, or there is no WebView, exit
        // is confirmed.
        if (player != null) player.close();
        else if (customView != null) hideCustomView();
        else if (web != null && opening == null) {
            // History is only used for URLs under ORIGIN/assets/. Otherwise the page's androidBack
            // decides, and any result other than "true", including a missing function, asks to
            // exit.
            if (web.canGoBack() && web.getUrl() != null
                    && web.getUrl().startsWith(ORIGIN + "/assets/")) web.goBack();
            else web.evaluateJavascript("window.androidBack?androidBack():false",
                    value -> { if (!"true".equals(value)) confirmExit(); });
        } else confirmExit();
    }

    AlertDialog confirmExit() {
        return new PlayerDialogs.Builder(this)
                .setTitle("Brirolio beenden?")
                .setNegativeButton("Bleiben", null)
                .setPositiveButton("Beenden", (dialog, which) -> finish())
                .show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player gets keys first; any key it does not handle goes to normal dispatch.
        return (player != null && player.key(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so callbacks and image waits that are still running stop
        // early.
        destroying = true;
        if (app.browserActivity == this) app.browserActivity = null;
        if (encryptedUi != null) encryptedUi.close();
        if (bridge != null) {
            bridge.extras.close();
            bridge.fileChecks.close();
            bridge.relocation.close();
            bridge.renames.close();
        }
        if (offlineUi != null) offlineUi.close();
        // Background jobs are cancelled only when the activity is finishing, not when it is
        // rebuilt after a configuration change.
        if (isFinishing()) app.backgroundJobs.cancelAll();
        if (updates != null) updates.detach(this);
        // Closing the player and destroying the WebView come after the dialogs and bridge helpers
        // are closed. web is then set to null so later checks see it as gone.
        if (networkSettingsDialog != null) networkSettingsDialog.dismiss();
        if (player != null) player.close();
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
