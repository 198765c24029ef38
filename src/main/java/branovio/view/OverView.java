/*
 * Shows a plan preview web page: a toolbar, a swipe container holding an AdvancedWebView, and a
 * thin horizontal progress bar under the toolbar. The address is built once from the activity's
 * plan program id, and loading begins when the swipe container is attached to a window. Web
 * callbacks drive the other views: progress fills the bar, and page start shows the bar and the
 * spinner. Page finish hides both and turns pull-to-refresh off, and a page error asks the
 * activity for an error view whose retry reloads the same address.
 */
package branovio.view;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import branovio.R;
import branovio.activity.OverViewActivity;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.RelativeParams;

import im.delight.android.webview.AdvancedWebView;

public class OverView extends BaseView<OverViewActivity> {

    private AdvancedWebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private String link;

    public OverView(OverViewActivity context) {
        super(context);
        // This reads context.plan, so the activity must have its plan set before this view is
        // built.
        link = "https://fitness.example/preview?id=" + context.plan.getProgram_id();
        addView(toolbar());
        addView(webView());
        // The progress bar is added after the web container, so it draws on top of the page under
        // the toolbar.
        addView(progressBar());
    }

    private View progressBar() {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // On material devices a small elevation raises the bar above the web content.
        if (isMaterial) progressBar.setElevation(tiny);
        progressBar.setLayoutParams(RelativeParams
                .get(-1, small, new long[]{RelativeLayout.BELOW, R.id.main_toolbar}));
        // Determinate mode lets the 0 to 100 values from onProgressChanged show as a filling bar.
        progressBar.setIndeterminate(false);
        return progressBar;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setId(R.id.main_toolbar);
        toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size));
        toolbar.setText("مشاهده کلی برنامه", Gravity.CENTER);
        toolbar.setBackButton(Gravity.RIGHT);
        return toolbar;
    }

    private View webView() {
        // webView is assigned a few lines below, but it is read only at attach time, after
        // construction is done. Each time the container is attached again, the link is loaded
        // again.
        refreshLayout = new AppSwipeRefresh(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                webView.loadUrl(link);
            }
        };
        refreshLayout.setLayoutParams(RelativeParams
                .get(-1, -1, new long[]{RelativeLayout.BELOW, R.id.main_toolbar}));
        webView = new AdvancedWebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // This mirrors the page load percentage on the bar, so 40 fills two fifths of it.
                progressBar.setProgress(newProgress);
            }
        });
        webView.setListener(context, new AdvancedWebView.Listener() {
            @Override
            public void onPageStarted(String url, Bitmap favicon) {
                // Each page start shows the bar and the swipe spinner as a load indicator.
                progressBar.setVisibility(VISIBLE);
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onPageFinished(String url) {
                progressBar.setVisibility(GONE);
                refreshLayout.setRefreshing(false);
                // After the first finished load, pull gestures on the container are switched off,
                // and later loads still show the spinner through setRefreshing.
                refreshLayout.setEnabled(false);
            }

            @Override
            public void onPageError(int errorCode, String description, String failingUrl) {
                // Retry reloads the fixed link built in the constructor, not the failingUrl, and
                // the second argument is passed as null.
                context.showError(new ResultClass() {
                    @Override
                    public void onRetry() {
                        webView.loadUrl(link);
                    }
                }, null);
            }

            @Override
            public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

            }

            @Override
            public void onExternalPageRequest(String url) {

            }
        });
        refreshLayout.addView(webView);
        return refreshLayout;
    }
}
