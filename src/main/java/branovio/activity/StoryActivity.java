/*
 * Shows one item or video story chosen elsewhere through AppInstance's story type. onCreate leaves
 * at once when no type is held; otherwise it goes full screen, releases the shared player, builds
 * the view and requests the item or video by id. The response is parsed by the same type and
 * handed to StoryView.fetch, and the refresh indicator is hidden one second later.
 * mediaStateChanges maps ExoPlayer states onto the view's PlayerActivity states, and pause, finish
 * and destroy stop the view and stop or release the shared PlayerInstance.
 */
package branovio.activity;

import android.graphics.Color;
import android.view.View;

import com.google.android.exoplayer2.Player;

import branovio.instance.AppInstance;
import branovio.instance.PlayerInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Item;
import branovio.model.Video;
import branovio.view.StoryView;

/**
 * Story activity
 */
public class StoryActivity extends BaseActivity {

    /**
     * Story view
     */
    private StoryView storyView;
    /**
     * Set story type
     */
    public StoryType type;

    @Override
    public void onCreate() {

        // Returning here skips view creation and the request, so storyView stays null for the
        // later finish and onDestroy.
        if (AppInstance.getInstance().getStoryType() == null) {
            finish();
            return;
        }

        setFullScreenStatus();
        setStatusColor(Color.TRANSPARENT);
        PlayerInstance.getInstance().release(this);

        // Read once here; both the request below and the parsing in onResult branch on this same
        // value.
        type = AppInstance.getInstance().getStoryType();
        setContentView();
        sendRequest();
    }

    @Override
    public View createViewObject() {
        return storyView = new StoryView(this);
    }

    /**
     * Keep the screen on or let it sleep.
     *
     * @param keepScreenOn true to keep the screen on
     */
    public void setScreenMode(boolean keepScreenOn) {

        try {
            // android.R.id.content is the window's content frame; keepScreenOn on a visible view
            // keeps the display from sleeping.
            View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.setKeepScreenOn(keepScreenOn);

            }
        } catch (Throwable e) {
            // Any failure is only printed, and the screen mode stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Connect to the server and fetch item/video objects and fill them into views.
     */
    private void sendRequest() {

        ResultInterface resultInterface = new ResultInterface() {

            @Override
            public void onBefore() {
                storyView.setRefreshing(true);
            }

            @Override
            public void onResult(String result) {

                // The parse type has to match the request chosen at the end of sendRequest; both
                // read the same type field.
                if (type == StoryType.VIDEO) {

                    Video recvVideo = GSON.fromJson(result, Video.class);
                    // If data or its video is missing, nothing is fetched, but the indicator is
                    // still hidden a second later.
                    if (recvVideo.getData() != null && recvVideo.getData().getVideo() != null) {
                        storyView.fetch(recvVideo.getData().getVideo());
                    }
                } else {

                    Item recvItem = GSON.fromJson(result, Item.class);
                    if (recvItem.getData() != null && recvItem.getData().getItem() != null) {
                        storyView.fetch(recvItem.getData().getItem());
                    }
                }
                // The indicator stays visible for 1000 ms after fetch instead of going off at
                // once.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        storyView.setRefreshing(false);
                    }
                }, 1000);
            }

            @Override
            public void onError(String error) {

                showError(this, error);
                storyView.setRefreshing(false);
            }

            @Override
            public void onConnection() {

                showConnection(this);
                storyView.setRefreshing(false);
            }

            @Override
            public void onRetry() {
                // The retry reads the ids from AppInstance again rather than reusing the earlier
                // request object.
                sendRequest();
            }

        };

        if (type == StoryType.VIDEO) {

            Video sendVideo = new Video();
            // When the type is VIDEO, AppInstance must hold a video; for ITEM it must hold an
            // item.
            sendVideo.setVideo_id(AppInstance.getInstance().getVideo().getVideo_id());
            context.oracle().getVideo(resultInterface, sendVideo);

        } else {

            Item sendItem = new Item();
            sendItem.setItem_id(AppInstance.getInstance().getItem().getItem_id());
            context.oracle().getItem(resultInterface, sendItem);
        }
    }

    /**
     * Media state change listener.
     *
     * @param playWhenReady whether playback goes on once ready.
     * @param state     player state (1 idle, 2 buffering, 3 ready, 4 ended)
     */
    public void mediaStateChanges(boolean playWhenReady, int state) {

        // READY splits on playWhenReady, e.g. READY with playWhenReady false shows PAUSED, the
        // same as IDLE; any other state leaves the view unchanged.
        switch (state) {

            case Player.STATE_BUFFERING:
                storyView.setState(PlayerActivity.State.LOADING);
                break;

            case Player.STATE_IDLE:
                storyView.setState(PlayerActivity.State.PAUSED);
                break;

            case Player.STATE_ENDED:
                storyView.setState(PlayerActivity.State.FINISHED);
                break;

            case Player.STATE_READY:
                if (playWhenReady) {
                    storyView.setState(PlayerActivity.State.PLAYING);
                } else {
                    storyView.setState(PlayerActivity.State.PAUSED);
                }
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The player is stopped here, but onResume only resumes the view and does not restart the
        // player.
        storyView.stop();
        PlayerInstance.getInstance().stop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        storyView.resume();
    }

    @Override
    public void finish() {

        // onCreate finishes before the view exists when no story type is held
        if (storyView != null) storyView.stop();
        // onDestroy repeats the stop and release, so both may run when the activity finishes.
        PlayerInstance.getInstance().release(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {

        if (storyView != null) storyView.stop();
        PlayerInstance.getInstance().release(this);
        super.onDestroy();
    }

    /**
     * Story Type
     */
    public enum StoryType {
        ITEM, VIDEO
    }
}
