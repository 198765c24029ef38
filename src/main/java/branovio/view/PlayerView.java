/*
 * Builds the video player screen and keeps it in step with playback. The screen is a cropped
 * background image under a translucent fade, then a scrolling column holding the title, video
 * view, counters, seek bar, time labels, playback buttons and description, then an overlaid
 * toolbar and a hidden touch-blocking layer. Public methods take input from outside: fetch
 * supplies the video's links, setState reports playback state, changeConfig relays orientation,
 * and setRefreshing and setLock reflect request progress. On the first state with a known duration
 * the view takes the ExoPlayer from PlayerInstance. From then on, a Handler runnable copies the
 * position into the seek bar each second while playing, and seek-bar moves seek the player.
 */
package branovio.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.google.android.exoplayer2.ExoPlayer;

import branovio.R;
import branovio.activity.PlayerActivity;
import branovio.instance.AppInstance;
import branovio.instance.PlayerInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;
import branovio.model.Media;
import branovio.model.Video;
import branovio.view.custom.AppVideoView;
import branovio.view.custom.bubble.BubbleSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerView extends BaseView<PlayerActivity> {

    /**
     * Height of a 16:9 video box in portrait, computed once in the constructor and reused by
     * changeConfig.
     */
    private int size;
    /**
     * Starts at -1, so the first changeConfig call never matches it and always lays the screen
     * out.
     */
    private int orientation = -1;
    private AppText title, brief;
    private AppText elapsing, remaining, hint;
    private AppVideoView player;
    private Video video;
    private FrameLayout details, labels;
    private LinearLayout controller, headerLayout, descriptionLayout;
    /**
     * Set only by adoptPlayer once it holds a player with a positive duration, and cleared when a
     * new link is chosen so the next setState adopts again.
     */
    public boolean initiated = false;
    /**
     * Set right after the seek bar seeks the player, so the next runnable tick skips reading the
     * position and leaves the bar at the chosen value.
     */
    private boolean fromSeek = false;
    /**
     * Set by skip so the programmatic setProgress that follows is treated like a user drag and
     * actually seeks the player.
     */
    private boolean userSeek = false;
    /**
     * Starts on: a FINISHED state restarts from zero until the REPEAT button turns it off.
     */
    private boolean repeat = true;
    private AppButton faveBtn;
    private View lock;
    private FrameLayout seekBarLayout;
    private BubbleSeekBar seekBar;
    /**
     * Drives repeatRunnable; setState removes pending callbacks before posting, so at most one
     * tick chain is queued from here.
     */
    private Handler repeatHandler = new Handler();
    /**
     * Maps each control key to its button so setIcons can restyle them after orientation or state
     * changes.
     */
    private HashMap<Integer, AppButton> buttonMap = new HashMap<>();
    private ImageView imageView;

    /**
     * Keys for the five controls, used by btn, buttonMap and the click switch; they only need to
     * differ from one another.
     */
    private static final int SHUFFLE = 6487000;
    private static final int REPEAT = 6487111;
    private static final int PRE = 6487333;
    private static final int PLAY = 6487444;
    private static final int NEXT = 6487222;
    /**
     * Set by fetch and passed to PlayerInstance.getPlayer to find the matching ExoPlayer.
     */
    private Object media;
    /**
     * Starts as LOADING so setIcons shows the loading icon before any setState call.
     */
    private PlayerActivity.State current_state = PlayerActivity.State.LOADING;

    private ExoPlayer exoPlayer;
    /**
     * Mirrors setRefreshing and blocks favorite taps while a request is in progress.
     */
    private boolean isRequesting;

    public PlayerView(PlayerActivity context) {
        super(context);
        this.video = AppInstance.getInstance().getVideo();
        orientation = -1;
        // For example, with dimen[0] at 1080 and medium at 32, (1080 − 64) × 9 / 16 = 571.5,
        // truncated to 571.
        size = (int) ((dimen[0] - medium * 2) * 9f / 16);

        // Children are added back to front: at equal elevation later children draw on top, so the
        // lock layer, added last, covers everything.
        addView(background());
        addView(fade());
        addView(list());
        addView(toolbar());
        addView(lock());
    }

    /**
     * Full-size clickable layer: while visible it takes every touch so nothing beneath reacts.
     */
    private View lock() {
        lock = new View(context);
        lock.setLayoutParams(RelativeParams.get(-1, -1));
        lock.setClickable(true);
        lock.setBackgroundResource(context.selectableBackground());
        if (isMaterial)
            lock.setElevation(big);
        // Hidden by default; setLock is the only switch.
        lock.setVisibility(View.GONE);

        return lock;
    }

    private View fade() {
        View view = new View(context);
        view.setLayoutParams(RelativeParams.get(-1, -1));
        // The 0x99 alpha darkens the background image behind the content.
        view.setBackgroundColor(0x99000000);
        if (isMaterial)
            view.setElevation(line);
        return view;
    }

    private View background() {
        imageView = new AppCompatImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(RelativeParams.get(-1, -1));

        return imageView;
    }

    /**
     * The scroll view's only child is a RelativeLayout whose children place themselves with BELOW
     * rules that name each other's ids, so these ids must stay in step.
     */
    private View list() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(RelativeParams.get(-1, -2));
        if (isMaterial)
            scrollView.setElevation(small);
        RelativeLayout content = new RelativeLayout(context);
        content.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // Portrait chain: header, then the player below the header, details below the player, seek
        // bar below details, labels below the seek bar, controller below labels, caption row below
        // the controller, and description below the caption row.
        content.addView(headerLayout());
        content.addView(videoContainer());
        content.addView(details());
        content.addView(seekBar());
        content.addView(labels());
        content.addView(controller());
        content.addView(descriptionLayout());
        content.addView(hint(false));

        scrollView.addView(content);
        return scrollView;
    }


    private View details() {
        details = new FrameLayout(context);
        // 65402633 is the player's id, so the counters sit just under the video.
        long[] rule = {RelativeLayout.BELOW, 65402633};
        details.setLayoutParams(RelativeParams.get(-1, -2, new int[]{small, 0, small, margin}, rule));
        details.setId(99666204);
        details.addView(detail(true));
        details.addView(detail(false));
        return details;
    }

    /**
     * visit true gives the right-aligned visit counter and false the left-aligned favorite
     * counter.
     */
    private View detail(boolean visit) {
        AppClickableText text = new AppClickableText(context, !visit);
        text.setLayoutParams(FrameParams.get(-2, -2, new int[]{0, 0, 0, 0}, visit ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL));
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        text.setIcon(margin, visit ? R.drawable.ic_visibility : R.drawable.ic_favorite_red);
        text.setMaxLine(1);
        // Counts go through formatPrice, so they are shown in the same format the activity uses
        // for prices.
        text.setText(context.formatPrice(visit ? video.getVisit_counter() : video.getFavorite_counter()));
        return text;
    }

    private View descriptionLayout() {
        descriptionLayout = new LinearLayout(context);
        descriptionLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 697845 is the controller's id, so the caption row follows the playback buttons.
        long[] rule = {RelativeLayout.BELOW, 697845};
        descriptionLayout.setLayoutParams(RelativeParams.get(-1, -2, new int[]{margin, 0, margin, 0}, rule));
        descriptionLayout.setId(654086);
        descriptionLayout.addView(line());
        descriptionLayout.addView(hint(true));
        return descriptionLayout;
    }

    private View line() {
        View view = new View(context);
        view.setLayoutParams(LinearParams.get(0, line, 1f, Gravity.CENTER_VERTICAL));
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    /**
     * caption true builds the one-line heading beside the rule line, and false builds the full
     * description.
     */
    private View hint(boolean caption) {
        AppText text = new AppText(context);
        text.setGravity(Gravity.RIGHT);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        if (caption) {
            text.setLayoutParams(LinearParams.get(-2, -2, new int[]{medium, margin, 0, margin}, Gravity.CENTER_VERTICAL));
            text.setMaxLines(1);
            text.setText("توضیحات تکمیلی");
        } else {
            long[] rule = {RelativeLayout.BELOW, 654086};
            // Kept in a field so changeConfig can hide the description in landscape.
            hint = text;
            text.setLayoutParams(RelativeParams.get(-1, -2, new int[]{margin, 0, margin, margin}, rule));
            // This is the full description text, placed below the caption row. The caption flag
            // only selects which of the two views is built.
            text.setMaxLines(1000);
            text.setText(video.getVideo_description().getVideo_information());
        }
        return text;
    }

    /**
     * No layout params here; changeConfig sets them per orientation, so the labels only sit right
     * after that call.
     */
    private View labels() {
        labels = new FrameLayout(context);
        if (isMaterial)
            labels.setElevation(medium);
        labels.setId(514514);
        labels.addView(label(true));
        labels.addView(label(false));
        return labels;
    }

    /**
     * remain true gives the right-hand remaining-time label and false the left-hand elapsed-time
     * label; both are filled by updateTexts.
     */
    private View label(boolean remain) {
        AppText text = new AppText(context);
        text.setLayoutParams(FrameParams.get(-2, -2, remain ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL));
        text.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setMaxLines(1);
        if (remain) {
            remaining = text;
        } else {
            elapsing = text;
        }
        return text;
    }

    private View controller() {
        controller = new LinearLayout(context);
        if (isMaterial)
            controller.setElevation(medium);
        controller.setOrientation(LinearLayout.HORIZONTAL);
        controller.setId(697845);
        long[] rule = {RelativeLayout.BELOW, 514514};
        // 514514 is the labels' id, so in portrait the buttons sit under the time labels.
        controller.setLayoutParams(RelativeParams.get(-1, toolbar_size, rule));

        // Spacers at both ends take up any width the buttons leave, for example once SHUFFLE is
        // hidden.
        controller.addView(spaceH());

        controller.addView(btn(REPEAT));
        controller.addView(btn(PRE));
        controller.addView(btn(PLAY));
        controller.addView(btn(NEXT));
        controller.addView(btn(SHUFFLE));
        controller.addView(spaceH());
        return controller;
    }

    private View btn(int id) {
        FrameLayout layout = new FrameLayout(context);
        int size;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape splits dimen[1] into sixths: each other button gets one sixth and PRE/NEXT
            // share the rest. For example, with 1920: 320 each, and PRE/NEXT get (1920 − 960) / 2
            // = 480.
            size = (int) (id == PRE || id == NEXT ? (dimen[1] - ((dimen[1] * 1f) / 6f * 3f)) * 1f / 2f : (dimen[1] * 1f) / 6f);
            layout.setLayoutParams(LinearParams.get(size, big, Gravity.CENTER_VERTICAL));
            size = size > big ? big : size;
        } else {
            // Portrait gives REPEAT, PLAY and SHUFFLE dimen[0] / 4.2 each, and PRE and NEXT split
            // what remains. For example, with 1080: 257 each, and PRE/NEXT get (1080 − 771.4) / 2
            // = 154.
            size = (int) (id == PRE || id == NEXT ? (dimen[0] - ((dimen[0] * 1f / 4.2f) * 3f)) * 1f / 2f : (dimen[0] * 1f) / 4.2f);
            layout.setLayoutParams(LinearParams.get(size, toolbar_size, Gravity.CENTER_VERTICAL));
            // The cell keeps the full width, but the square button inside is capped at the row
            // height.
            size = size > toolbar_size ? toolbar_size : size;
        }

        AppButton button = new AppButton(context);
        button.setLayoutParams(FrameParams.get(size, size, Gravity.CENTER));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (id) {
                    case SHUFFLE:
                        break;
                    case REPEAT:
                        // Alpha shows the repeat setting: full when on, half when off.
                        repeat = !repeat;
                        if (repeat) {
                            button.setAlpha(1f);
                        } else {
                            button.setAlpha(.5f);
                        }
                        break;
                    case PRE:
                        skip(false);
                        break;
                    case NEXT:
                        skip(true);
                        break;
                    case PLAY:
                        // Taps before a player is adopted do nothing.
                        if (exoPlayer == null)
                            return;
                        // When player.isLayoutGone() reports true, the tap toggles playWhenReady;
                        // otherwise AppVideoView handles starting playback itself.
                        if (player.isLayoutGone()) {
                            exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
                        } else {
                            player.forcePlay();
                        }
                        break;
                }
            }
        });
        layout.addView(button);
        // Only the PLAY cell gets the spinner, which setState shows while loading.
        if (id == PLAY) {
            spinKitView = new SpinKitView(context);
            if (isMaterial)
                spinKitView.setElevation(margin);
            spinKitView.setLayoutParams(FrameParams.get(-2, -2, Gravity.CENTER));
            spinKitView.setIndeterminateDrawable(new ThreeBounce());
            spinKitView.setColor(Color.WHITE);
            spinKitView.setScaleX(.5f);
            spinKitView.setScaleY(.5f);
            layout.addView(spinKitView);
        }


        buttonMap.put(id, button);
        return layout;
    }

    private SpinKitView spinKitView;

    private View headerLayout() {
        headerLayout = new LinearLayout(context);
        headerLayout.setId(51484514);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        // Top margin clears the toolbar, plus the status bar when isMaterial, because the toolbar
        // overlays the top of the screen.
        headerLayout.setLayoutParams(RelativeParams.get(-1, -2, new int[]{margin, medium + toolbar_size + (isMaterial ? context.getStatusBarSize() : 0), margin, margin}));
        headerLayout.addView(header(65403686));
        headerLayout.addView(header(514514));
        return headerLayout;
    }

    private View videoContainer() {
        player = new AppVideoView(context);
        player.setId(65402633);
        if (isMaterial)
            player.setElevation(tiny);
        player.setBackgroundResource(R.color.black);
        return player;
    }

    private View header(int id) {
        AppText text = new AppText(context);
        text.setLayoutParams(LinearParams.get(-1, -2));
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(5);
        // 65403686 builds the white bold title from the video name; any other id builds the grey
        // brief.
        if (id == 65403686) {
            text.bold();
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            text.setText(video.getVideo_name());
            title = text;
        } else {
            text.setTextColor(0xFFCCCCCC);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            text.setText(video.getVideo_description().getVideo_bio());
            brief = text;
        }
        return text;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setId(99666201);
        toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size, new int[]{0, isMaterial ? context.getStatusBarSize() : 0, 0, 0}));
        // The back button goes on the right, with its image replaced by the forward arrow and
        // rotation reset.
        AppButton button = toolbar.setBackButton(Gravity.RIGHT);
        button.setRotation(0);
        button.setImageResource(R.drawable.ic_arrow_forward_toturial);
        // The starting icon follows is_favorite: 1 shows the filled heart, anything else shows the
        // outline.
        faveBtn = toolbar.setButton(video.getIs_favorite() == 1 ? R.drawable.ic_favorite_red : R.drawable.ic_favorite_border_gray,
                Gravity.LEFT, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Users who are not signed in get the sign-in panel instead of a favorite
                        // request.
                        if (UserInstance.isEmpty(context)) {
                            context.showSliding(ViewManager.Type.SIGN);
                            return;
                        }
                        if (isRequesting)
                            return;
                        // Flips the icon to the opposite of the current is_favorite before the
                        // request; the flag itself is not changed here.
                        faveBtn.setImageResource(video.getIs_favorite() == 0 ? R.drawable.ic_favorite_red : R.drawable.ic_favorite_border_gray);
                        context.setToFavorite(video);
                    }
                });

        toolbar.setButton(R.drawable.ic_share_gray, Gravity.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the video's share text to the activity.
                context.intentShare(video.getShareText());
            }
        });

        // Turns the screen; the new layout follows in onConfigurationChanged
        toolbar.setButton(R.drawable.ic_expand, Gravity.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.changeOrientation();
            }
        });

        if (isMaterial)
            toolbar.setElevation(medium);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        return toolbar;
    }


    private View seekBar() {
        seekBarLayout = new FrameLayout(context);
        seekBarLayout.setLayoutParams(RelativeParams.get(-1, -2));
        seekBarLayout.setId(6661666);
        if (isMaterial)
            seekBarLayout.setElevation(medium);
        seekBar = new BubbleSeekBar(context);
        seekBar.setLayoutParams(FrameParams.get(-1, -2, Gravity.CENTER));
        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only user drags or a skip seek the player; ticks from repeatRunnable only move
                // the bar and refresh the labels.
                if (fromUser || userSeek) {
                    if (exoPlayer != null) {
                        fromSeek = true;
                        userSeek = false;
                        // Progress is in whole seconds, so it is scaled to milliseconds. For
                        // example, progress 65 seeks to 65000.
                        exoPlayer.seekTo(progress * 1000l);
                    }
                }
                updateTexts();
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });

        // animDuration 0 makes bar updates immediate; max 1500 is a placeholder that adoptPlayer
        // replaces with the real duration in seconds.
        seekBar.getConfigBuilder()
                .bubbleColor(parseColor(R.color.colorAccent))
                .bubbleTextColor(parseColor(R.color.white))
                .bubbleTextSize(14)
                .trackColor(parseColor(R.color.gray))
                .trackSize(tiny)
                .thumbColor(parseColor(R.color.colorAccent))
                .secondTrackSize(tiny)
                .animDuration(0L)
                .touchToSeek()
                .max(1500)
                .min(0)
                .build();
        seekBarLayout.addView(seekBar);
        return seekBarLayout;
    }

    public void changeConfig(int config) {
        // Repeated calls with the same value do nothing. Values other than portrait or landscape
        // still update orientation and refresh the player and icons.
        if (orientation == config)
            return;
        orientation = config;

        if (config == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait rebuilds the vertical chain, with the seek bar under the counters and the
            // video held at the 16:9 size below the header.
            seekBarLayout.setLayoutParams(RelativeParams.get(-1, -2, new int[]{medium + small, 0, medium + small, 0}, new long[]{RelativeLayout.BELOW, 99666204}));
            details.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.VISIBLE);
            player.setLayoutParams(RelativeParams.get(-1, size, new int[]{medium, medium, medium, medium}, new long[]{RelativeLayout.BELOW, 51484514}));
            labels.setLayoutParams(RelativeParams.get(-1, -2, new int[]{margin, 0, margin, 0}, new long[]{RelativeLayout.BELOW, 6661666}));
            controller.setLayoutParams(RelativeParams.get(-1, toolbar_size, new long[]{RelativeLayout.BELOW, 514514}));
            controller.setBackgroundResource(R.color.transparent);
            descriptionLayout.setVisibility(View.VISIBLE);
            player.setMinimumHeight(0);
            hint.setVisibility(View.VISIBLE);
        } else if (config == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape hides the header, counters and description, sizes the player from
            // dimen[0], and stacks the seek bar, labels and controller at the bottom over a
            // gradient.
            seekBarLayout.setLayoutParams(RelativeParams.get(-1, (int) (toolbar_size * 1.7f), new int[]{margin, 0, margin, 0}, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
            details.setVisibility(View.GONE);
            headerLayout.setVisibility(View.GONE);
            player.setLayoutParams(RelativeParams.get(-1, (int) dimen[0] - (isMaterial ? 0 : context.getStatusBarSize())));
            labels.setLayoutParams(RelativeParams.get(-1, big + big + margin, new int[]{margin + small, 0, margin + small, 0}, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
            controller.setLayoutParams(RelativeParams.get(-1, big + margin, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
            controller.setBackgroundResource(R.drawable.gradient_fade);
            descriptionLayout.setVisibility(View.GONE);
            hint.setVisibility(View.GONE);
        }

        // The video view is told of the change too, and setIcons resizes the icons for the new
        // orientation.
        player.changeConfig(config);
        setIcons();
    }

    private void setIcons() {
        // Restyles every mapped button from orientation and current_state; scales are smaller in
        // landscape.
        for (int id : buttonMap.keySet()) {
            AppButton button = buttonMap.get(id);
            if (button == null)
                continue;
            switch (id) {
                case SHUFFLE:
                    // SHUFFLE is always hidden, so its cell takes no room.
                    button.setVisibility(View.GONE);
                    break;
                case REPEAT:
                    button.setImageResource(R.drawable.player_repeat);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        button.setScale(.3f);
                    } else {
                        button.setScale(.4f);
                    }
                    break;
                case PRE:
                    button.setImageResource(R.drawable.player_pre);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        button.setScale(.4f);
                    } else {
                        button.setScale(.5f);
                    }
                    break;
                case NEXT:
                    button.setImageResource(R.drawable.player_next);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        button.setScale(.4f);
                    } else {
                        button.setScale(.5f);
                    }
                    break;
                case PLAY:

                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        button.setScale(.6f);
                    } else {
                        button.setScale(.9f);
                    }
                    // The PLAY icon follows current_state: loading, pause while playing, and play
                    // for any other state.
                    switch (current_state) {
                        case LOADING:
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                // In landscape the loading icon is cleared and only the spinner
                                // shows.
                                buttonMap.get(PLAY).setImageResource(R.color.transparent);
                            } else
                                buttonMap.get(PLAY).setImageResource(R.drawable.player_loading);
                            break;
                        case PLAYING:
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                buttonMap.get(PLAY).setImageResource(R.drawable.player_pause_small);
                            } else {
                                buttonMap.get(PLAY).setImageResource(R.drawable.player_pause);
                            }
                            break;
                        case PAUSED:
                        case FINISHED:
                        default:
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                button.setImageResource(R.drawable.player_play_small);
                            } else {
                                button.setImageResource(R.drawable.player_play);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // Stored for the favorite guard and passed on to the video view.
        this.isRequesting = refreshing;
        player.setRefreshing(refreshing);
    }

    public void setState(PlayerActivity.State state) {
        this.current_state = state;
        // Keeps retrying adoption on each state change until a player with a known duration is
        // found.
        if (!initiated) {
            adoptPlayer();
        }
        // Stops any pending tick first; only PLAYING starts a new chain, so paused or finished
        // playback stops updating the bar.
        repeatHandler.removeCallbacks(repeatRunnable);
        switch (state) {
            case LOADING:
                spinKitView.setVisibility(View.VISIBLE);
                break;
            case PLAYING:
                spinKitView.setVisibility(View.GONE);
                repeatHandler.post(repeatRunnable);
                break;
            case PAUSED:
                spinKitView.setVisibility(View.GONE);
                break;
            case FINISHED:
                spinKitView.setVisibility(View.GONE);
                // With repeat on and a player present, a finished video restarts from zero and
                // plays again.
                if (repeat && exoPlayer != null) {
                    exoPlayer.seekTo(0);
                    exoPlayer.setPlayWhenReady(true);
                }
                break;
        }

        setIcons();
    }

    private void adoptPlayer() {
        // Looks up the player for the media set by fetch; null means none is ready yet.
        ExoPlayer instance = PlayerInstance.getInstance().getPlayer(context, media);
        if (instance != null) {
            long duration = instance.getDuration();
            // ExoPlayer reports an unknown duration as a negative value, so adoption waits until
            // the length is known.
            if (duration > 0) {
                exoPlayer = instance;
                initiated = true;
                // For example, a duration of 125400 ms gives a bar max of 125 seconds.
                seekBar.getConfigBuilder().max(duration / 1000).build();
                updateTexts();
            }
        }
    }

    private void updateTexts() {
        if (seekBar == null || elapsing == null || remaining == null || exoPlayer == null)
            return;
        // For example, max 125 and progress 65 show 01:05 elapsed and 01:00 remaining.
        int max = (int) seekBar.getMax();
        int progress = seekBar.getProgress();
        elapsing.setText(format(progress));
        remaining.setText(format(max - progress));
    }

    /**
     * Negative input shows as 00:00; minutes are padded only below 10. For example, 3725 seconds
     * gives 62:05.
     */
    private String format(int seconds) {
        if (seconds < 0)
            seconds = 0;
        int minutes = seconds / 60;
        seconds %= 60;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    // Keeps the seek bar in step with the playback position, once a second
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the activity is closed the tick ends and does not reschedule.
            if (context.isClosed)
                return;

            // Without a player or a known duration, the chain ends until the next PLAYING state
            // posts it again.
            if (exoPlayer == null || exoPlayer.getDuration() <= 0) {
                return;
            }

            // The tick right after a seek leaves the bar alone and only clears the flag.
            if (!fromSeek) {
                int current = (int) exoPlayer.getContentPosition();
                // Milliseconds become whole seconds. For example, 65400 ms sets progress 65.
                int progress = current < 1000 ? 0 : current / 1000;
                seekBar.setProgress(progress);
            } else {
                fromSeek = false;
            }
            // Reschedules itself, so one post from setState keeps ticking once a second.
            repeatHandler.postDelayed(this, 1000);
        }
    };

    private void skip(boolean forward) {
        if (exoPlayer == null)
            return;
        long currentPos = exoPlayer.getContentPosition();
        // Moves by a tenth of the duration. For example, with 120000 ms at 30000, forward gives
        // 42000 and backward gives 18000.
        currentPos = (long) (forward ? currentPos + (exoPlayer.getDuration() * 1f / 10) : currentPos - (exoPlayer.getDuration() * 1f / 10));
        if (forward) {
            // Forward jumps past the end are held at the duration.
            if (currentPos > exoPlayer.getDuration()) {
                currentPos = exoPlayer.getDuration();
            } else if (currentPos < 1000) {
                currentPos = 0;
            }
        } else {
            // Backward jumps under one second go to zero. For example, from 5000 with a 120000
            // duration the result is −7000, which becomes 0.
            if (currentPos < 1000) {
                currentPos = 0;
            }
        }
        // The seek happens in the progress listener, which sees this flag when setProgress fires
        // it.
        userSeek = true;
        seekBar.setProgress(currentPos == 0 ? 0 : (int) (currentPos * 1f / 1000));
    }

    public void fetch(Video video) {
        // Stored so adoptPlayer can find this video's player later.
        this.media = video;
        ArrayList<Media> links = video.getLinks();
        player.setOptions(links, new AppVideoView.CallBack() {
            @Override
            public void onSelectType(Media media) {
                // A new link means a new player, so adoption must run again and the seek bar's max
                // is reset.
                initiated = false;
                player.fetch(video, video.getVideo_id(), media.getLink(), video.getVideo_description().getVideo_banner(), false, video.isAudio());
            }
        });
    }

    public void setAvatar(String img) {
        // The same image fills the screen background and is also handed to the video view.
        context.loadImage(img, imageView);
        player.fetch(img);
    }

    public void setLock(boolean lock) {
        this.lock.setVisibility(lock ? View.VISIBLE : View.GONE);
    }
}
