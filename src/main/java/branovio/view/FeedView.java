/*
 * Builds the article screen for one feed item: a collapsing header with the post image and a
 * pinned toolbar for back and share, a web view holding the article body, and a favourite button
 * anchored to the header's lower edge. The Feed comes from AppInstance at construction and is read
 * again each time share, favourite or the icon state needs it. fetch loads the article page. When
 * the page finishes, onPageFinished hides the loading indicators and only then sets the favourite
 * icon and its click handler. setRefreshing copies the activity's request state into isRequesting,
 * which the favourite button checks so it can ignore taps while a request is running.
 */
package branovio.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import branovio.R;
import branovio.activity.FeedActivity;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.CoordinatorParams;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppEditText;
import branovio.model.Feed;

import im.delight.android.webview.AdvancedWebView;

public class FeedView extends BaseView<FeedActivity> {

    /**
     * When true, a bottom URL bar is added for loading any typed page, and fetch echoes the loaded
     * URL into it.
     */
    private static final boolean TEST_MODE = false;
    /**
     * View id given to the app bar; the progress bar and the favourite button anchor to it by this
     * id.
     */
    private static final int ANCHOR = 1874;
    private SpinKitView spinKitView;
    private AdvancedWebView webView;
    private Feed feed;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    /**
     * Set only through setRefreshing; while it is true the favourite button ignores taps.
     */
    private boolean isRequesting;
    /**
     * Created only by testBar, so it stays null unless TEST_MODE is on; fetch checks for that.
     */
    private AppEditText editText;

    public FeedView(FeedActivity context) {
        super(context);
        feed = AppInstance.getInstance().getFeed();
        setBackgroundResource(R.color.white);
        addView(container());
        if(TEST_MODE) {
            addView(testBar());
        }
    }

    /**
     * Bottom-aligned strip with a single-line URL field and a button that loads whatever has been
     * typed. The field's third margin equals the button's width, so the text stops where the
     * button begins.
     */
    private View testBar() {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setId(65402633);
        frameLayout.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size,
                new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
        frameLayout.setBackgroundColor(Color.WHITE);
        editText = new AppEditText(context);
        editText.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size,
                new int[]{medium, 0, toolbar_size, 0}));
        editText.setSingleLine();
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(Color.LTGRAY);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setHint("URL:");
        editText.setPadding(0, 0, 0, 0);

        AppButton appButton = new AppButton(context);
        appButton.setLayoutParams(FrameParams.get(toolbar_size, toolbar_size, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        appButton.setImageResource(R.drawable.ic_arrow_forward_toturial);
        appButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = editText.getText().toString();
                loadURL(url);
            }
        });

        frameLayout.addView(editText);
        frameLayout.addView(appButton);
        return frameLayout;
    }

    private View progressBar() {
        // Horizontal indeterminate bar anchored to the app bar with bottom gravity, so it sits on
        // the header's lower edge; onPageFinished hides it.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(CoordinatorParams.get(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, ANCHOR, Gravity.BOTTOM));
        if (isMaterial) {
            progressBar.setElevation(small);
        }
        progressBar.setIndeterminate(true);
        return progressBar;
    }

    private View container() {
        CoordinatorLayout coordinatorLayout = new CoordinatorLayout(context);
        coordinatorLayout.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Views that anchor to others are added after their targets: the progress bar after the
        // app bar, and the spinner after the favourite button.
        coordinatorLayout.addView(bar());
        coordinatorLayout.addView(nested());
        coordinatorLayout.addView(progressBar());
        coordinatorLayout.addView(fab());
        coordinatorLayout.addView(spinKit());
        return coordinatorLayout;
    }

    private View spinKit() {
        spinKitView = new SpinKitView(context);
        // Anchored to the favourite button's id, the same number set in fab, and centred on it, so
        // the white half-scale spinner covers the button until a page finishes.
        spinKitView.setLayoutParams(CoordinatorParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 200000882, Gravity.CENTER));
        spinKitView.setColor(Color.WHITE);
        if (isMaterial) {
            spinKitView.setElevation(big);
        }
        spinKitView.setIndeterminateDrawable(new Circle());
        spinKitView.setScaleX(.5f);
        spinKitView.setScaleY(.5f);
        return spinKitView;
    }

    private View fab() {
        fab = new FloatingActionButton(context);
        fab.setCompatElevation(tiny);
        fab.setId(200000882);
        // Anchored to the app bar's bottom-left corner with the standard FAB behaviour, so it
        // follows the header edge as the header collapses.
        CoordinatorLayout.LayoutParams layoutParams = CoordinatorParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new FloatingActionButton.Behavior());
        layoutParams.anchorGravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutParams.setAnchorId(ANCHOR);
        if (isMaterial) {
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
        }
        fab.setLayoutParams(layoutParams);
        fab.setRippleColor(parseColor(R.color.fade));
        // Starts with a transparent image and no click listener. Both are set in onPageFinished,
        // so favouriting is unavailable until a page has finished loading.
        fab.setImageResource(R.color.transparent);
        return fab;
    }

    private View nested() {
        NestedScrollView nestedScrollView = new NestedScrollView(context);
        // ScrollingViewBehavior keeps the scroll view laid out below the app bar and lets web
        // content scrolling collapse the header.
        nestedScrollView.setLayoutParams(CoordinatorParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new AppBarLayout.ScrollingViewBehavior()));
        nestedScrollView.setSmoothScrollingEnabled(true);
        webView = new AdvancedWebView(context);
        webView.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.setListener(this.context, new AdvancedWebView.Listener() {
            @Override
            public void onPageStarted(String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(String url) {
                // Each finished load hides the loaders and replaces the favourite listener, so
                // only the latest listener is active.
                progressBar.setVisibility(View.INVISIBLE);
                spinKitView.setVisibility(View.INVISIBLE);
                // An is_favorite of 1 shows the filled star; any other value shows the outline.
                fab.setImageResource(feed.getIs_favorite() == 1 ? R.drawable.ic_star_white : R.drawable.ic_star_border);
                fab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Signed-out users get the sign-in sheet instead of a request.
                        if(UserInstance.isEmpty(context)){
                            context.showSliding(ViewManager.Type.SIGN);
                            return;
                        }
                        if(isRequesting){
                            return;
                        }
                        fab.hide();
                        // Shows the opposite of the current state before the request is sent:
                        // is_favorite 0 switches to the filled star, and 1 switches to the
                        // outline. The hide/show pair animates the icon change.
                        fab.setImageResource(feed.getIs_favorite() == 0 ? R.drawable.ic_star_white : R.drawable.ic_star_border);
                        fab.show();
                        context.setToFavorite(feed);
                    }
                });
            }

            @Override
            public void onPageError(int errorCode, String description, String failingUrl) {
                // Every page error is reported to the activity with null for both arguments.
                context.showError(null, null);
            }

            @Override
            public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

            }

            @Override
            public void onExternalPageRequest(String url) {

            }
        });
        nestedScrollView.addView(webView);
        return nestedScrollView;
    }

    private View bar() {
        AppBarLayout appBarLayout = new AppBarLayout(context);
        appBarLayout.setId(ANCHOR);
        appBarLayout.setBackgroundResource(R.color.colorPrimary);
        // The header height is 9/16 of dimen[0]. For 1080 that gives 607, because the cast
        // truncates 607.5.
        appBarLayout.setLayoutParams(CoordinatorParams.get(ViewGroup.LayoutParams.MATCH_PARENT, (int) (dimen[0] * 9f / 16f), new AppBarLayout.Behavior()));
        appBarLayout.addView(collapsing());
        return appBarLayout;
    }

    private View collapsing() {
        CollapsingToolbarLayout layout = new CollapsingToolbarLayout(context);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // SCROLL with EXIT_UNTIL_COLLAPSED lets the header scroll away until only its minimum
        // height, the pinned toolbar, remains.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);

        layout.setLayoutParams(params);
        layout.setContentScrimColor(parseColor(R.color.colorPrimary));
        layout.setScrimAnimationDuration(300);
        layout.setCollapsedTitleGravity(Gravity.RIGHT | Gravity.BOTTOM);
        layout.setExpandedTitleGravity(Gravity.RIGHT | Gravity.BOTTOM);
        // The collapsed title colour is transparent, so a title shows only while the header is
        // expanded.
        layout.setCollapsedTitleTextColor(Color.TRANSPARENT);
        layout.setExpandedTitleColor(Color.WHITE);
        layout.setCollapsedTitleTypeface(Typeface.SANS_SERIF);
        layout.setExpandedTitleTypeface(Typeface.SANS_SERIF);

        layout.addView(frame());
        layout.addView(toolbar());
        return layout;
    }

    private View toolbar() {
        AppToolbar appToolbar = new AppToolbar(context);
        appToolbar.setBackgroundColor(Color.TRANSPARENT);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size);
        // Pinned, so it stays in place while the image behind it moves in parallax.
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
        if (isMaterial) {
            // On material builds, the toolbar is pushed down by the status bar height.
            params.topMargin = context.getStatusBarSize();
        }
        appToolbar.setLayoutParams(params);
        // Back sits on the right and share on the left, and each button is rotated 180 degrees to
        // mirror its icon.
        appToolbar.setBackButton(Gravity.RIGHT).setRotation(180);
        appToolbar.setButton(R.drawable.ic_share, Gravity.LEFT,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.share(feed.getShareText());
                    }
                }).setRotation(180);
        return appToolbar;
    }

    private View frame() {
        FrameLayout frameLayout = new FrameLayout(context);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
        frameLayout.setLayoutParams(params);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The post image loads into a full-size centre-cropped view that moves in parallax as the
        // header collapses.
        context.loadImage(feed.getPost_image(), imageView);
        frameLayout.addView(imageView);
        return frameLayout;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        this.isRequesting = refreshing;
    }

    @Override
    public boolean onBackPressed() {
        // the web view returns false when it has handled the back navigation itself
        if (!webView.onBackPressed()) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Builds the article URL from the post id and loads it; in test mode the URL is also echoed
     * into the URL bar.
     */
    public void fetch(String uuid) {
        String url = "https://blog-host.example/inner-blog.html?post_id=" + uuid;
        loadURL(url);
        if (editText != null) {
            editText.setText(url);
        }
    }

    private void loadURL(String url) {
        webView.loadUrl(url);
    }
}
