/*
 * Plays media on the shared player that PlayerInstance hands out and draws it on a TextureView
 * sized to the video's aspect ratio. fetch loads an item and attaches the one Player.Listener,
 * which drives the play cover, hides the poster on the first frame and refits the surface when the
 * video size changes. setOptions builds quality tabs whose selection goes to the caller through
 * CallBack, and the caller loads the chosen link with fetch. ratio is shared by the listener, fit,
 * onSizeChanged and changeConfig, so the surface follows both a new video and a new view size.
 * forcePlay and isLayoutGone act on whatever player the last fetch got.
 */
package branovio.view.custom;

import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;

import branovio.R;
import branovio.instance.PlayerInstance;
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Video surface for the activity's player from PlayerInstance, with a poster, a spinner, the
 * quality options and a play cover. Media starts playing once loaded; the cover comes back when
 * playback has ended or stopped, and a tap on it plays again.
 */
public class AppVideoView extends BaseView<BaseActivity> {

    private TextureView texture;
    private ImageView poster;
    private ProgressBar progressBar;
    private FrameLayout layout;
    private LinearLayout options;
    /**
     * One tab per option; cleared and rebuilt by each setOptions.
     */
    private HashMap<Media, AppText> optionMap = new HashMap<>();

    /**
     * Player from the last fetch; null until then, and forcePlay does nothing while it is null.
     */
    private ExoPlayer exoPlayer;
    /** The player this view listens to; PlayerInstance builds a new one after a release. */
    private ExoPlayer listened;
    /**
     * Id of the loaded media; fetch compares against it to decide whether to keep the position.
     */
    private String id;
    private boolean isAudio;
    /** Width over height of the video, 0 while unknown. */
    private float ratio;
    /**
     * Last orientation given to changeConfig; portrait until the first call.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Idle also follows a playback error, so the cover offers a new attempt.
            layout.setVisibility(state == Player.STATE_ENDED || state == Player.STATE_IDLE ? VISIBLE : GONE);
        }

        @Override
        public void onRenderedFirstFrame() {
            if (!isAudio)
                poster.setVisibility(GONE);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Width over height times the pixel aspect ratio, e.g. 1440 x 1080 with pixel ratio
            // 4/3 gives 1.78; a zero height gives 0, which makes fit leave the surface alone.
            ratio = videoSize.height == 0 ? 0 : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
            fit();
        }
    };

    public AppVideoView(BaseActivity context) {
        super(context);
        // Add order is draw order: the surface, the poster over it, the cover, the tabs, and the
        // spinner on top.
        addView(texture());
        addView(poster());
        addView(cover());
        addView(options());
        addView(progressBar());
    }

    private View texture() {
        texture = new TextureView(context);
        // Fills the view until the first fit gives it the video's box.
        texture.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.CENTER_IN_PARENT}));
        return texture;
    }

    private View poster() {
        poster = new ImageView(context);
        poster.setLayoutParams(RelativeParams.get(-1, -1));
        // CENTER_CROP fills the whole view, trimming the image's edges instead of leaving bars.
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return poster;
    }

    private View cover() {
        layout = new FrameLayout(context);
        layout.setLayoutParams(RelativeParams.get(-1, -1));
        layout.setBackgroundResource(R.color.fade);
        // Hidden until the listener reports an ended or idle state.
        layout.setVisibility(GONE);
        AppButton button = new AppButton(context);
        button.setLayoutParams(FrameParams.get(toolbar_size + margin, toolbar_size + margin, Gravity.CENTER));
        button.setImageResource(R.drawable.player_play_big);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                forcePlay();
            }
        });
        layout.addView(button);
        return layout;
    }

    private View options() {
        options = new LinearLayout(context);
        options.setOrientation(LinearLayout.HORIZONTAL);
        options.setLayoutParams(RelativeParams.get(-2, -2, new int[]{medium, medium, medium, medium}, new long[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP}));
        if (isMaterial)
            options.setElevation(tiny);
        return options;
    }

    private View progressBar() {
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(RelativeParams.get(-2, -2, new long[]{RelativeLayout.CENTER_IN_PARENT}));
        progressBar.setVisibility(GONE);
        return progressBar;
    }

    /**
     * Loads link into the activity's player and starts it. model is the Video or Item that
     * PlayerInstance keeps for its notification. The same id again (a new quality) resumes at the
     * current position; isLocal takes link as a file path.
     */
    public void fetch(Object model, String id, String link, String poster, boolean isLocal, boolean isAudio) {
        // A null link leaves the current playback and poster as they are.
        if (link == null)
            return;
        this.isAudio = isAudio;
        // A null poster keeps the previous image, which is still made visible below.
        if (poster != null)
            fetch(poster);
        this.poster.setVisibility(VISIBLE);
        exoPlayer = PlayerInstance.getInstance().getPlayer(context, model);
        // exoPlayer is now null, so nothing is attached and forcePlay also does nothing.
        if (exoPlayer == null)
            return;
        // The listener is added once per player object, so a player that PlayerInstance builds
        // anew gets it again.
        if (listened != exoPlayer) {
            exoPlayer.addListener(listener);
            listened = exoPlayer;
        }
        // The same id means the same media in another quality, e.g. switching from 360p to 720p at
        // 42 s resumes at 42 s; a null or new id starts at 0. The position is read before this.id
        // is overwritten.
        long position = id != null && id.equals(this.id) ? exoPlayer.getCurrentPosition() : 0;
        this.id = id;
        // Audio has no picture, so the poster stays and the surface is left out.
        if (isAudio)
            exoPlayer.clearVideoTextureView(texture);
        else
            exoPlayer.setVideoTextureView(texture);
        // Local paths go through Uri.fromFile to get a file URI; the position is passed with the
        // item so playback starts there.
        exoPlayer.setMediaItem(MediaItem.fromUri(isLocal ? Uri.fromFile(new File(link)) : Uri.parse(link)), position);
        // prepare followed by setPlayWhenReady(true) starts playback as soon as enough is
        // buffered.
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * The poster, shown until the first video frame and for the whole of an audio.
     */
    public void fetch(String imageUrl) {
        context.loadImage(imageUrl, poster);
    }

    /**
     * One tab per option, shown when there is a choice. The first option, the lowest quality in
     * Video.getLinks order, is selected at once, so callBack starts the first load.
     */
    public void setOptions(ArrayList<Media> list, final CallBack callBack) {
        // Old tabs go first, so a null or empty list leaves no tabs and callBack is not called.
        options.removeAllViews();
        optionMap.clear();
        if (list == null || list.isEmpty())
            return;
        for (final Media media : list) {
            AppText tv = new AppText(context);
            tv.setLayoutParams(LinearParams.get(-2, big - small, new int[]{tiny, 0, tiny, 0}));
            tv.setPadding(medium, 0, medium, 0);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            tv.setMaxLines(1);
            tv.bold();
            // An all-digit quality gets a p suffix, e.g. 720 becomes 720p; other labels are shown
            // as they are.
            tv.setText(media.getQuality() != null && media.getQuality().matches("\\d+") ? media.getQuality() + "p" : media.getQuality());
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(media, callBack);
                }
            });
            optionMap.put(media, tv);
            options.addView(tv);
        }
        // A single option offers no choice, so the strip stays hidden; landscape hides it too, as
        // in changeConfig.
        options.setVisibility(list.size() > 1 && orientation != Configuration.ORIENTATION_LANDSCAPE ? VISIBLE : GONE);
        // Selecting the first option runs callBack at once, before this method returns.
        select(list.get(0), callBack);
    }

    private void select(Media media, CallBack callBack) {
        // Highlights the chosen tab and fades the rest; media is compared by reference, and the
        // keys are the list's own objects.
        for (Media m : optionMap.keySet())
            optionMap.get(m).setBackgroundResource(m == media ? R.drawable.button_accent : R.color.fade);
        callBack.onSelectType(media);
    }

    /**
     * In landscape the caller's toolbar lies over the top of the video, with its buttons on the
     * left, so the options are hidden there; the surface is fitted again to the new size.
     */
    public void changeConfig(int orientation) {
        this.orientation = orientation;
        // Uses the tab count, since the list itself is not kept.
        options.setVisibility(optionMap.size() > 1 && orientation != Configuration.ORIENTATION_LANDSCAPE ? VISIBLE : GONE);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout params must not change inside a layout pass, so the fit runs after it.
        post(new Runnable() {
            @Override
            public void run() {
                fit();
            }
        });
    }

    /**
     * Sizes the surface to the largest box of the video's ratio that fits, centred. For example a
     * 16:9 video in a 1080 x 1080 view gets 1080 x 607.
     */
    private void fit() {
        // Nothing to fit before the ratio and the view's size are known; the listener or
        // onSizeChanged calls fit again once they are.
        if (ratio <= 0 || getWidth() == 0 || getHeight() == 0)
            return;
        int width = getWidth();
        int height = (int) (width / ratio);
        // When full width is too tall, the height is capped and the width follows: 9:16 (0.5625)
        // in 1080 x 1080 first gives height 1920, so height becomes 1080 and width 607.
        if (height > getHeight()) {
            height = getHeight();
            width = (int) (height * ratio);
        }
        texture.setLayoutParams(RelativeParams.get(width, height, new long[]{RelativeLayout.CENTER_IN_PARENT}));
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // The spinner follows the refreshing state kept by BaseView.
        progressBar.setVisibility(refreshing ? VISIBLE : GONE);
    }

    /**
     * True while the play cover is hidden; it shows only from the end or stop of playback until
     * forcePlay.
     */
    public boolean isLayoutGone() {
        return layout.getVisibility() == GONE;
    }

    /**
     * Plays from the cover: from the start after an end, after a new prepare when idle.
     */
    public void forcePlay() {
        if (exoPlayer == null)
            return;
        // After the end, seekTo(0) starts over; an idle player, as after an error, needs a new
        // prepare before it can play; a paused player just resumes.
        if (exoPlayer.getPlaybackState() == Player.STATE_ENDED)
            exoPlayer.seekTo(0);
        else if (exoPlayer.getPlaybackState() == Player.STATE_IDLE)
            exoPlayer.prepare();
        // Hidden here as well as by the listener, so the cover goes at once instead of waiting for
        // a state change.
        layout.setVisibility(GONE);
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Receives the tab picked by the user or by setOptions.
     */
    public interface CallBack {
        void onSelectType(Media media);
    }
}
