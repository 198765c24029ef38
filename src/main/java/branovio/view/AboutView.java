/*
 * Builds an about screen from a toolbar, a swipe-refresh container wrapping a web view, and a
 * horizontal progress bar. The page starts loading when the container is attached to a window.
 * Chrome-client progress drives the bar, and the page listener shows the bar and refresh spinner
 * while a page loads and hides them when it finishes. A load error hands the activity a retry
 * callback that reloads the same address.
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

import branovio.activity.AboutActivity;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.RelativeParams;

import im.delight.android.webview.AdvancedWebView;

public class AboutView extends BaseView<AboutActivity> {

    private AdvancedWebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Single address used both for the load on attach and for the retry after an error.
     */
    private String link = "https://app.example";

    public AboutView(AboutActivity activity) {
        super(activity);

        addView(toolbar());
        addView(webView());
        // Added last, so it is drawn over the refresh container that occupies the same area below
        // the toolbar; the field it sets is read only from load callbacks, which fire after
        // attachment.
        addView(progressBar());

    }

    private View progressBar() {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        if (isMaterial) {
            progressBar.setElevation(tiny);
        }

        // placed below the toolbar
        progressBar.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, small, new long[]{RelativeLayout.BELOW, 99666201L}));

        // Determinate mode lets the 0 to 100 values from onProgressChanged fill the bar, matching
        // the default maximum of 100.
        progressBar.setIndeterminate(false);

        return progressBar;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        // Both BELOW rules in this class point at this id, so changing it means changing their
        // long arrays too.
        toolbar.setId(99666201);
        toolbar.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size));

        toolbar.setText("\u062f\u0631\u0628\u0627\u0631\u0647 \u062f\u0645\u0628\u0644", Gravity.CENTER);

        toolbar.setBackButton(Gravity.RIGHT);

        return toolbar;
    }

    private View webView() {
        refreshLayout = new AppSwipeRefresh(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The web view field is assigned later in this method but before attachment; each
                // re-attach reloads the page.
                webView.loadUrl(link);
            }
        };
        // placed below the toolbar
        refreshLayout.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new long[]{RelativeLayout.BELOW, 99666201L}));

        webView = new AdvancedWebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
            }
        });

        webView.setListener(context, new AdvancedWebView.Listener() {
            @Override
            public void onPageStarted(String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onPageFinished(String url) {
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // After the first finished load the pull gesture is turned off, so the spinner
                // reappears only through onPageStarted, such as on retry.
                refreshLayout.setEnabled(false);
            }

            @Override
            public void onPageError(int errorCode, String description, String failingUrl) {
                context.showError(new ResultClass() {
                    @Override
                    public void onRetry() {
                        webView.loadUrl(link);
                    }
                }, null);
            }

            // Downloads and external page requests are deliberately ignored.
            @Override
            public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
            }

            @Override
            public void onExternalPageRequest(String url) {
            }
        });
        // The web view is the only child of the refresh container.
        refreshLayout.addView(webView);

        return refreshLayout;
    }


}
