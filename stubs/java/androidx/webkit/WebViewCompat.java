// Stand-in for androidx.webkit's WebViewCompat. A real WebView injects the named object into the
// page; here each registration is kept in LISTENERS so that the host that plays the WebView's part
// (the start's example) can deliver page messages to it.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    public record Registration(WebView view, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListener listener) {}

    public static final List<Registration> LISTENERS = new CopyOnWriteArrayList<>();

    private WebViewCompat() {}

    public static void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListener listener) {
        LISTENERS.add(new Registration(view, jsObjectName, Set.copyOf(allowedOriginRules), listener));
    }
}
