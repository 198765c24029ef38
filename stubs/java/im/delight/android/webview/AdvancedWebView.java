// Small stand-in for the unserved library AdvancedWebView (im.delight.android.webview), written for
// this project, with only the members the app calls.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that reports the start, end and failure of each page load to its Listener.
 */
public class AdvancedWebView extends WebView {
    private Listener listener;

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        /**
         * This is never called here, and neither is onExternalPageRequest; the library calls them
         * for downloads and for links to hosts outside its allowed list.
         */
        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    public AdvancedWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Unlike the library, this reports a finish even after the load reported an error.
                if (listener != null) {
                    listener.onPageFinished(url);
                }
            }

            // WebViewClient's newer onReceivedError hands main-frame failures on to this one.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) {
                    listener.onPageError(errorCode, description, failingUrl);
                }
            }
        });
    }

    /** The activity is not needed by anything this view does. */
    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
    }

    /** Goes back in the page history when it can and then returns false; otherwise true. */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }
}
