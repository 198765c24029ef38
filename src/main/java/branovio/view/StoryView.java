/*
 * Plays one video or audio story full-screen, with a thin progress strip at the top and a spinner
 * in the centre. The activity calls fetch with a Video or Item to load the AppVideoView, then
 * reports playback states through setState. Until it succeeds, each of those calls runs
 * adoptPlayer, which looks up the shared ExoPlayer by the fetched model and accepts it only once
 * its duration is positive. While PLAYING, a Handler runnable copies the position into the strip
 * every 50 ms, and stop and resume toggle a flag that ends that loop or restarts playback.
 */
package branovio.view;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import branovio.R;
import branovio.activity.PlayerActivity;
import branovio.activity.StoryActivity;
import branovio.instance.PlayerInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.params.RelativeParams;
import branovio.model.Item;
import branovio.model.Media;
import branovio.model.Video;
import branovio.view.custom.AppVideoView;

import java.util.ArrayList;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class StoryView extends BaseView<StoryActivity> {
    private ExoPlayer exoPlayer;
    private AppVideoView player;
    private ProgressBar progressBar, seekBar;
    /**
     * The no-argument Handler binds to the constructing thread's looper, so the polling runs where
     * the views were created.
     */
    private Handler repeatHandler = new Handler();
    private Runnable repeatRunnable;
    /**
     * Holds the Video or Item last passed to fetch; adoptPlayer uses it as the lookup key, so it
     * is null until fetch has run.
     */
    private Object model;
    private boolean repeat, initiated, isClosed;

    public StoryView(final StoryActivity context) {
        super(context);

        // Updates the progress bar with the playback position every 50 ms
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // If any check fails the runnable does not repost itself and the loop ends; only a
                // later setState(PLAYING) starts it again.
                if (!context.isClosed && exoPlayer != null && exoPlayer.getDuration() > 0 && !isClosed) {
                    // The position is in milliseconds, cast to int to match the max that
                    // adoptPlayer sets from the duration.
                    int progress = (int) exoPlayer.getContentPosition();
                    seekBar.setProgress(progress);
                    repeatHandler.postDelayed(this, 50);
                }
            }
        };

        // Only ITEM stories loop; every other type closes the activity when playback finishes.
        repeat = context.type == StoryActivity.StoryType.ITEM;
        setBackgroundColor(Color.BLACK);
        addView(video());
        addView(progress());
        addView(progressBar());
    }

    private View progressBar() {
        progressBar = new ProgressBar(context);

        if (isMaterial)
            progressBar.setElevation(medium);

        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(RelativeParams.get(WRAP_CONTENT, WRAP_CONTENT, new long[]{RelativeLayout.CENTER_IN_PARENT}));

        return progressBar;
    }

    private View video() {
        player = new AppVideoView(context);
        player.setId(65402633);

        if (isMaterial)
            player.setElevation(tiny);

        player.setBackgroundResource(R.color.black);

        return player;
    }

    private View progress() {
        seekBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        if (isMaterial)
            seekBar.setElevation(margin);

        seekBar.setIndeterminate(false);
        // The strip is `small` tall, and under Material its top margin adds the status bar height
        // so it sits below the status bar.
        seekBar.setLayoutParams(RelativeParams.get(MATCH_PARENT, small,
                new int[]{0, medium + (isMaterial ? context.getStatusBarSize() : 0), 0, 0},
                new long[]{RelativeLayout.ALIGN_PARENT_TOP}));
        // Stays hidden until the first PLAYING state makes it visible.
        seekBar.setVisibility(View.INVISIBLE);

        ShapeDrawable backgroundDrawable = new ShapeDrawable();
        backgroundDrawable.getPaint().setStyle(Paint.Style.FILL);
        backgroundDrawable.getPaint().setColor(context.parseColor(R.color.fade_white));

        ShapeDrawable progressDrawable = new ShapeDrawable();
        progressDrawable.getPaint().setStyle(Paint.Style.FILL);
        progressDrawable.getPaint().setColor(context.parseColor(R.color.colorAccent));

        // The clip reveals the accent fill from the left in proportion to progress, over the
        // fade_white track layer.
        ClipDrawable progress = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        seekBar.setProgressDrawable(new LayerDrawable(new Drawable[]{backgroundDrawable, progress}));

        return seekBar;
    }

    @Override
    public void setRefreshing(boolean is_refreshing) {
        super.setRefreshing(is_refreshing);
        progressBar.setVisibility(is_refreshing ? View.VISIBLE : View.INVISIBLE);
    }

    public void setState(PlayerActivity.State state) {
        // Adoption runs before the state is handled, so a PLAYING state can start polling with
        // exoPlayer already set.
        if (!initiated)
            adoptPlayer();

        // Removing pending callbacks first keeps at most one polling loop running, however often
        // PLAYING is reported.
        repeatHandler.removeCallbacks(repeatRunnable);

        switch (state) {
            case LOADING:
                seekBar.setVisibility(View.INVISIBLE);
                break;
            case PLAYING:
                seekBar.setVisibility(View.VISIBLE);
                repeatHandler.post(repeatRunnable);
                break;
            case FINISHED:
                // The activity finishes when the story does not repeat, and also when it repeats
                // but no player has been adopted.
                if (!repeat || exoPlayer == null) context.finish();
                break;
        }
    }

    private void adoptPlayer() {
        ExoPlayer player = PlayerInstance.getInstance().getPlayer(
                context,
                model
        );

        if (player != null) {
            long duration = player.getDuration();
            // ExoPlayer reports a negative unset duration until it is known, so a player still
            // loading is not adopted; initiated stays false and the next setState tries again.
            if (duration > 0) {
                exoPlayer = player;

                if (repeat)
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);

                initiated = true;
                seekBar.setMax((int) duration);
            }
        }
    }

    public void fetch(Video model) {
        // Kept as the key for the player lookup in adoptPlayer.
        this.model = model;
        ArrayList<Media> media = model.getLinks();
        // Only the first media link is played; with an empty list nothing is fetched and the
        // player is not started.
        if (media.size() > 0) {
            player.fetch(
                    model,
                    model.getVideo_id(),
                    media.get(0).getLink(),
                    null,
                    false,
                    model.isAudio()
            );
        }
    }

    public void fetch(Item model) {
        this.model = model;
        // Items always pass their item video link with the audio flag false.
        player.fetch(
                model,
                model.getItem_id(),
                model.getOther_information().getItem_video(),
                null,
                false,
                false
        );
    }

    public void stop() {
        isClosed = true;
        // Besides setting the flag, any callback already posted is removed so the strip stops at
        // once.
        repeatHandler.removeCallbacks(repeatRunnable);
    }

    public void resume() {
        isClosed = false;
        // The polling loop is not reposted here; it restarts on the next setState(PLAYING).
        if (exoPlayer != null)
            exoPlayer.setPlayWhenReady(true);
    }
}
