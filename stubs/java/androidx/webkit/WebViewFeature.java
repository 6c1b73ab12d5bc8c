// Stand-in for androidx.webkit's WebViewFeature (the androidx.webkit library is not served by a
// registry this build reaches). The host here is Robolectric, whose WebView runs no engine of its
// own: the start's example delivers page messages itself, so the listener feature is always there.
package androidx.webkit;

public class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
