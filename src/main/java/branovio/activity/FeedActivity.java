/*
 * Shows one feed post chosen elsewhere and held in AppInstance, and closes at once if none is set.
 * getFeed requests the post by id and, when the response contains a post, has the view fetch it.
 * setToFavorite asks the server to change the favorite state and flips the local flag only after
 * success.
 */
package branovio.activity;

import android.view.View;

import branovio.R;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Feed;
import branovio.view.FeedView;

public class FeedActivity extends BaseActivity {

    private FeedView feedView;

    @Override
    public void onCreate() {
        if (AppInstance.getInstance().getFeed() == null) {
            finish();
            return;
        }
        setFullScreenStatus();
        setStatusColorResource(R.color.fade);
        setContentView();
        getFeed();
    }

    @Override
    public View createViewObject() {
        return feedView = new FeedView(this);
    }

    private void getFeed() {
        final Feed feed = new Feed();
        feed.setPost_id(AppInstance.getInstance().getFeed().getPost_id());
        context.oracle().getFeed(new ResultInterface() {
            @Override
            public void onBefore() {
                feedView.setRefreshing(true);
            }

            @Override
            public void onResult(String data) {
                final Feed f = GSON.fromJson(data, Feed.class);
                if (f != null && f.getData() != null && f.getData().getPost() != null) {
                    // The view receives the requested post id; the parsed post is only checked for
                    // presence.
                    feedView.fetch(feed.getPost_id());
                }
                feedView.setRefreshing(false);
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                feedView.setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                feedView.setRefreshing(false);
            }

            @Override
            public void onRetry() {
                getFeed();
            }
        }, feed);
    }

    /**
     * Delegates to intentShare from the base activity with the given title.
     */
    public void share(final String title) {
        intentShare(title);
    }

    public void setToFavorite(final Feed feed) {
        // Only the post id is sent, in a fresh Feed, so the caller's object is not serialized.
        final Feed f = new Feed();
        f.setPost_id(feed.getPost_id());
        context.oracle().setFavoriteFeed(new ResultInterface() {
            @Override
            public void onBefore() {
                feedView.setRefreshing(true);
            }

            @Override
            public void onResult(String data) {
                feedView.setRefreshing(false);
                // Flips 0 to 1 and any other value to 0 on the caller's Feed, so the view's object
                // reflects the new state without reloading.
                feed.setIs_favorite(feed.getIs_favorite() == 0 ? 1 : 0);
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                feedView.setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                feedView.setRefreshing(false);
            }

            @Override
            public void onRetry() {
                setToFavorite(feed);
            }
        }, f);
    }
}
