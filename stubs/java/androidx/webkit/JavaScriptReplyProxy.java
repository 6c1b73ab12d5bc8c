// Stand-in for androidx.webkit's JavaScriptReplyProxy: whoever plays the WebView's part (the
// start's example) supplies the implementation that carries a reply back to the page.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
