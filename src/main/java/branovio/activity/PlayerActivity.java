/*
 * Plays the video held in AppInstance, and shows paid videos only to a signed-in user who has
 * subscription views left. onCreate reads the video, increments its visit counter and sets up the
 * window and view. It also registers a local "ACTION_EXIT" receiver that closes the screen.
 * checkAccess runs from onAttached, and again from updateUser until it passes. Only a passing
 * check fetches the full video details into the view. The shared PlayerInstance is released on
 * creation, finish and destroy, and is stopped on pause for non-audio media.
 */
package branovio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import branovio.R;
import branovio.instance.AppInstance;
import branovio.instance.PlayerInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.activity.ViewManager;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.User;
import branovio.model.Video;
import branovio.view.PlayerView;

public class PlayerActivity extends BaseActivity {

    /**
     * Values that mediaStateChanges pushes to the view for each player state.
     */
    public enum State {LOADING, PAUSED, PLAYING, FINISHED}

    private PlayerView playerView;
    private Video media;
    /**
     * Becomes true only after checkAccess passes. Once it is true, updateUser no longer rechecks
     * access or fetches the video again.
     */
    private boolean init;

    /**
     * Closes this screen when a local "ACTION_EXIT" broadcast arrives. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver exitBroadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate() {
        // Without a video the screen finishes before media or the view is set up.
        if (AppInstance.getInstance().getVideo() == null) {
            finish();
            return;
        }
        media = AppInstance.getInstance().getVideo();
        // Increments the counter on the Video object held in memory before the details request
        // replaces media.
        media.setVisit_counter(media.getVisit_counter() + 1);
        // Result code 64 is the value SelectActivity's onActivityResult handles for its REDIRECT
        // request by calling selectView.fetch().
        setResult(64);
        // The shared player is released here, in finish and in onDestroy, so entering and leaving
        // this screen both go through release.
        PlayerInstance.getInstance().release(this);
        setFullScreenStatus();
        // The orientation is read here and handed to playerView only after setContentView. After
        // that, onConfigurationChanged keeps the view in step.
        int config = getResources().getConfiguration().orientation;
        setStatusBarTextColor(true);
        setStatusColorResource(R.color.fade);
        setContentView();
        playerView.changeConfig(config);
        playerView.setAvatar(media.getVideo_description().getVideo_banner());
        LocalBroadcastManager.getInstance(this).registerReceiver(exitBroadReceiver, new IntentFilter("ACTION_EXIT"));
    }

    @Override
    public void onAttached() {
        super.onAttached();
        checkAccess();
    }

    /**
     * Toggles the requested orientation and returns the one it asked for, not the current one. For
     * example, in portrait it requests landscape and returns ORIENTATION_LANDSCAPE. Any other
     * orientation, including undefined, requests portrait.
     */
    public int changeOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The view hears about the new orientation here, not from changeOrientation's return
        // value.
        if (newConfig != null) {
            playerView.changeConfig(newConfig.orientation);
        }
    }

    @Override
    public View createViewObject() {
        playerView = new PlayerView(this);
        return playerView;
    }

    /**
     * Sets or clears keep-screen-on on the window's content view. Any failure is printed and
     * ignored.
     */
    public void setScreenMode(boolean on) {
        try {
            View view = getWindow().getDecorView().findViewById(android.R.id.content);
            if (view != null) view.setKeepScreenOn(on);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Audio media keeps playing when the screen is paused, and anything else is stopped.
        if (media != null && !media.isAudio()) PlayerInstance.getInstance().stop(this);
    }

    @Override
    public void finish() {
        // A normal exit calls release twice, here and again in onDestroy.
        PlayerInstance.getInstance().release(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        PlayerInstance.getInstance().release(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitBroadReceiver);
        super.onDestroy();
    }

    /**
     * Requests the full record for the current video id. On success, media is replaced and the
     * view refilled only when both data and its nested video are present. The spinner is cleared
     * one second after any result. onRetry sends the same request again.
     */
    private void getModel() {

        ResultInterface resultInterface = new ResultInterface() {
            @Override
            public void onBefore() {
                playerView.setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                Video model = GSON.fromJson(result, Video.class);
                if (model.getData() != null && model.getData().getVideo() != null) {
                    media = model.getData().getVideo();
                    playerView.fetch(media);
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playerView.setRefreshing(false);
                    }
                }, 1000);
            }

            @Override
            public void onError(String response) {
                showError(this, response);
                playerView.setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                playerView.setRefreshing(false);
            }

            @Override
            public void onRetry() {
                getModel();
            }
        };

        // The request carries only the video id.
        Video videoRequest = new Video();
        videoRequest.setVideo_id(media.getVideo_id());
        context.oracle().getVideo(resultInterface, videoRequest);

    }

    /**
     * Sends the video id to the favorite endpoint and, on success, flips the local flag. The
     * server response body is not read.
     */
    public void setToFavorite(final Video video) {
        Video videoRequest = new Video();
        videoRequest.setVideo_id(video.getVideo_id());
        context.oracle().setFavoriteVideo(new ResultInterface() {
            @Override
            public void onBefore() {

            }

            @Override
            public void onResult(String request) {
                // 0 becomes 1, and every other value becomes 0. For example, 1 and 2 both become
                // 0.
                video.setIs_favorite(video.getIs_favorite() == 0 ? 1 : 0);
            }

            @Override
            public void onError(String response) {
                showError(this, response);
            }

            @Override
            public void onConnection() {
                showConnection(this);
            }

            @Override
            public void onRetry() {
                setToFavorite(video);
            }
        }, videoRequest);
    }

    /**
     * Idle and ended map to paused and finished, and buffering maps to loading. Ready is playing or
     * paused depending on playWhenReady. Other states leave the view unchanged.
     */
    public void mediaStateChanges(boolean playWhenReady, int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                playerView.setState(State.LOADING);
                break;
            case Player.STATE_READY:
                if (playWhenReady) {
                    playerView.setState(State.PLAYING);
                } else {
                    playerView.setState(State.PAUSED);
                }
                break;
            case Player.STATE_ENDED:
                playerView.setState(State.FINISHED);
                break;
            case Player.STATE_IDLE:
                playerView.setState(State.PAUSED);
                break;
        }
    }

    @Override
    public void updateUser() {
        super.updateUser();
        // updateUser re-runs the check only until access has been granted once.
        if (!init) checkAccess();
    }

    /**
     * Free videos skip the user checks. A paid video with no user locks the view and opens the
     * sign-in panel after 500 ms. A user with video_subscription_remain of 0 or less gets the lock
     * and the subscribe panel instead. For example, remain 3 passes, while remain 0 or -1 does
     * not. Each blocked path returns before init is set, so a later updateUser tries again.
     */
    private void checkAccess() {
        try {

            if (!media.getIsFree()) {

                User user = UserInstance.getUser(context);
                if (user == null) {
                    if (playerView != null) playerView.setLock(true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.showSliding(ViewManager.Type.SIGN);
                        }
                    }, 500);
                    return;
                } else if (user.getVideo_subscription_remain() <= 0) {
                    if (playerView != null) playerView.setLock(true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.showSliding(ViewManager.Type.SUBSCRIBE);
                        }
                    }, 500);
                    return;
                }

            }

            if (playerView != null) playerView.setLock(false);
            // Collapses the sliding panel that a blocked check may have opened earlier.
            sliding.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            getModel();
            // init is set only after the request is started. If anything above throws, init stays
            // false.
            init = true;

        } catch (Throwable e) {
            // Any exception is printed and swallowed.
            e.printStackTrace();
        }
    }

}
