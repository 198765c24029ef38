/*
 * Wraps content in a pull-to-refresh layout that, on each pull, hides its own spinner and asks the
 * nearest BaseView ancestor to fetch again.
 */
package branovio.lib.ui;

import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import branovio.R;
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;

/**
 * Swipe-refresh layout in the app colours whose pull gesture fetches the screen or page it sits
 * in, that is the nearest enclosing BaseView.
 */
public class AppSwipeRefresh extends SwipeRefreshLayout {
    public AppSwipeRefresh(BaseActivity activity) {
        super(activity);
        init(activity);
    }

    private void init(BaseActivity activity) {
        // The spinner cycles between the primary and accent colours.
        setColorSchemeColors(activity.parseColor(R.color.colorPrimary), activity.parseColor(R.color.colorAccent));
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The gesture has just shown the spinner, and pages such as VideoPage and FeedPage
                // drop a fetch while it shows; their requests show it again in onBefore.
                setRefreshing(false);
                // Walks up the parent chain; with no BaseView above, a pull does nothing beyond
                // hiding the spinner.
                ViewParent parent = getParent();
                while (parent != null && !(parent instanceof BaseView))
                    parent = parent.getParent();
                if (parent != null)
                    ((BaseView<?>) parent).fetch();
            }
        });
    }
}
