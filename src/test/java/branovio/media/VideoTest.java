/*
 * Drives the videos tab and the player screens against the test backend. Each test enters at
 * startMain or sets AppInstance directly, picks a video from a row, a search or a list, and
 * follows the started PlayerActivity or StoryActivity. playerOf waits on the ExoPlayer that
 * PlayerInstance hands out, and the assertions read its media URI, position, state and repeat
 * mode. Payments go through PaymentActivity, which opens a bank link; backend.pay settles it, and
 * a redirect intent delivered with newIntent brings the result back. The notification and
 * audio-focus test reaches PlayerInstance's private audio manager by reflection and inflates the
 * posted notification to tap its controls.
 */
package branovio.media;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNotificationManager;

import branovio.R;
import branovio.activity.MainActivity;
import branovio.activity.PaymentActivity;
import branovio.activity.PlanActivity;
import branovio.activity.PlayerActivity;
import branovio.activity.SelectActivity;
import branovio.activity.StoryActivity;
import branovio.instance.AppInstance;
import branovio.instance.PlayerInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.AppSlider;
import branovio.model.Plan;
import branovio.model.User;
import branovio.model.Video;
import branovio.view.PlayerView;
import branovio.view.custom.SearchLayout;
import branovio.view.custom.bubble.BubbleSeekBar;
import branovio.view.drag.LoginView;
import branovio.view.drag.SubscribeView;
import branovio.view.main.VideoPage;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The videos tab and the player: browsing, searching, the free, paid and story videos, the
 * subscription that unlocks the paid ones, favourites, sharing and the audio notification.
 */
public class VideoTest extends MediaScreens {
    /** The main toolbar's search and favourites icons (MainView's ids). */
    private static final int SEARCH = 31648, FAVORITES = 361480;

    /**
     * Switches to the videos tab by its label, then waits for one known category row, because the
     * rows come from a server reply and do not exist right after the click.
     */
    private static VideoPage videoTab(MainActivity main) {
        click(main, "ویدیو");
        VideoPage page = views(decor(main), VideoPage.class).get(0);
        waitFor(() -> row(page, "تمرینات حرفه ای") != null);
        return page;
    }

    /** The activity's player once the video has loaded and a media item is set on it. */
    private static ExoPlayer playerOf(Activity activity) {
        // The first BaseView in the window is the screen whose refresh state shows when loading
        // has finished.
        BaseView<?> screen = views(decor(activity), BaseView.class).get(0);
        // Both conditions are needed: the media item shows that the video's URL is set, and the
        // refresh check shows that the screen's other requests are done.
        waitFor(() -> PlayerInstance.getInstance().getPlayer(activity, null).getCurrentMediaItem() != null
                && !screen.isRefreshing());
        // The player is looked up again after the wait, and the tests then use that same instance
        // across quality switches and repeats.
        return PlayerInstance.getInstance().getPlayer(activity, null);
    }

    private static String uri(ExoPlayer player) {
        // Callers reach this through playerOf first, so a current media item is set when its URI
        // is read.
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /** Whether the lock, the player's topmost layer, covers its controls. */
    private static boolean locked(PlayerActivity player) {
        PlayerView view = views(decor(player), PlayerView.class).get(0);
        // The last child draws on top, so a visible last child means the lock layer covers the
        // controls.
        return view.getChildAt(view.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** A touch on the bar at the fraction of its width, as a finger's tap. */
    private static void touch(View bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // For example, a bar 500 pixels wide with fraction 0.6 is touched at x = 300, halfway down
        // its height.
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        // A down and an up at the same time and point make a tap with no drag, so the bar takes it
        // as a seek to that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Opens the first item of the free-videos row and returns the player screen it starts.
     */
    private static PlayerActivity openFreeVideo(String phone) {
        MainActivity main = startMain(phone);
        clickItem(row(videoTab(main), "ویدیوهای رایگان"), 0);
        return next(main, PlayerActivity.class);
    }

    @Test
    public void videosTabShowsBannerMostViewedAndARowPerCategory() {
        MainActivity main = startMain("09120000101");
        VideoPage page = videoTab(main);

        // The image category feeds the banner; the others get a row each, most viewed after the first
        AppSlider banner = views(page, AppSlider.class).get(0);
        // A count of one shows that the single image category became one banner page.
        assertEquals(1, banner.getAdapter().getCount());
        ImageView picture = views(banner, ImageView.class).get(0);
        // The banner picture loads asynchronously, so the test waits for its drawable before
        // moving on.
        waitFor(() -> picture.getDrawable() != null);
        assertEquals(List.of("گرم کردن ۵ دقیقه ای", "نکته تغذیه روز"), names(row(page, "استوری ها")));
        List<String> mostViewed = names(row(page, "پر بازدید"));
        // The most-viewed row holds seven videos, and its first is the one the banner opens below.
        assertEquals(7, mostViewed.size());
        assertEquals("برنامه کامل سینه", mostViewed.get(0));
        assertEquals(List.of("اسکوات درست", "پادکست انگیزشی"), names(row(page, "ویدیوهای رایگان")));
        assertEquals(List.of("هایپرتروفی پیشرفته", "کاردیو هیت"), names(row(page, "تمرینات حرفه ای")));

        // Tapping the banner's first page starts the player on that page's video, whose title the
        // new screen shows.
        tap(banner.getChildAt(0));
        assertNotNull(text(next(main, PlayerActivity.class), "برنامه کامل سینه"));
    }

    @Test
    public void categoryMoreListsItsVideosAndOpensOne() {
        MainActivity main = startMain("09120000102");
        // The title's parent is the row header, a FrameLayout whose second child is the control
        // that opens the category's full list.
        View header = (View) text(videoTab(main), "تمرینات حرفه ای").getParent();
        tap(((FrameLayout) header).getChildAt(1));
        SelectActivity list = next(main, SelectActivity.class);
        // The list on SelectActivity is found through the screen's own adaptor, because the window
        // may hold other lists.
        RecyclerView videos = listOf(list, list.selectView.adaptor);
        waitFor(() -> videos.getAdapter().getItemCount() > 0);
        assertEquals(List.of("هایپرتروفی پیشرفته", "کاردیو هیت"), names(videos));

        clickItem(videos, 1);
        assertNotNull(text(next(list, PlayerActivity.class), "کاردیو هیت"));
    }

    @Test
    public void searchFindsVideosAndOpensOne() {
        MainActivity main = startMain("09120000103");
        videoTab(main);
        // The search icon is found by its numeric view id, not by text.
        tap(main.findViewById(SEARCH));
        SearchLayout search = views(decor(main), SearchLayout.class).get(0);
        // Setting the text starts the search; results arrive from the server later, so the next
        // lines poll for them.
        views(search, EditText.class).get(0).setText("کاردیو");
        RecyclerView results = views(search, RecyclerView.class).get(0);
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(List.of("کاردیو هیت"), names(results));

        clickItem(results, 0);
        assertNotNull(text(next(main, PlayerActivity.class), "کاردیو هیت"));
    }

    @Test
    public void freeVideoPlaysInTheChosenQualitySeeksRepeatsAndRotates() {
        MainActivity main = startMain("09120000104");
        clickItem(row(videoTab(main), "ویدیوهای رایگان"), 0);
        // open is used instead of next because the controller is needed later to deliver the
        // rotation.
        ActivityController<PlayerActivity> controller = open(main, PlayerActivity.class);
        PlayerActivity player = controller.get();
        ExoPlayer exo = playerOf(player);
        // The lowest quality loads first; a tap on another reloads in that one
        assertTrue(uri(exo).endsWith("/files/clip.mp3?q=360"));
        click(player, "720p");
        assertTrue(uri(exo).endsWith("/files/clip.mp3?q=720"));

        // The bar counts the clip's five seconds once it plays; a tap on it seeks there
        BubbleSeekBar bar = views(decor(player), BubbleSeekBar.class).get(0);
        // The bar's maximum is in whole seconds, so it reaches 5 only once the five-second clip's
        // duration is known.
        waitFor(() -> bar.getMax() == 5);
        touch(bar, 0.6f);
        assertTrue(bar.getProgress() > 0);
        // Bar progress is in seconds and the player position in milliseconds; for example,
        // progress 3 means a position of 3000.
        assertEquals(bar.getProgress() * 1000L, exo.getCurrentPosition());
        // Repeat is on: the end starts the clip again; turned off, the clip stays at its end
        waitFor(() -> exo.getCurrentPosition() < 1000 && exo.getPlaybackState() == Player.STATE_READY);
        tap(button(decor(player), R.drawable.player_repeat));
        waitFor(() -> exo.getPlaybackState() == Player.STATE_ENDED);
        // Idling a further second and still seeing ENDED shows the clip did not restart after
        // repeat was turned off.
        idle(1000);
        assertEquals(Player.STATE_ENDED, exo.getPlaybackState());

        // Rotate asks for landscape; once turned, the video takes the screen
        tap(button(decor(player), R.drawable.ic_expand));
        // Tapping expand only requests landscape. That request changes no configuration here, so
        // the lines below set landscape qualifiers and deliver the change through the controller.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // In landscape the video fills the screen, so the quality label and the title are still in
        // the tree but not shown.
        assertFalse(text(player, "720p").isShown());
        assertFalse(text(player, "اسکوات درست").isShown());
    }

    @Test
    public void paidVideoStaysLockedUntilTheSubscriptionIsPaid() {
        MainActivity main = startMain("09120000105");
        clickItem(row(videoTab(main), "تمرینات حرفه ای"), 0);
        PlayerActivity player = next(main, PlayerActivity.class);
        // Without a subscription the player swaps in a SubscribeView as its drag child and keeps
        // the lock layer up.
        waitFor(() -> player.dragChild instanceof SubscribeView);
        assertTrue(locked(player));

        click(player, "خرید اشتراک دمبل");
        // The subscribe button starts PaymentActivity asynchronously, so the test waits before
        // open reads the start.
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        ActivityController<PaymentActivity> payment = open(player, PaymentActivity.class);
        // PaymentActivity hands the bank link to the browser as a VIEW intent, and that link is
        // read back below.
        Intent bank = shadowOf(payment.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        // Back from the bank page unpaid, the video stays locked
        payment.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("branovio://failure")));
        idle(500);
        assertTrue(locked(player));

        String link = bank.getData().toString();
        // The payment id is the link's last path segment; for example, a link ending in /bank/abc
        // settles payment abc.
        backend.pay(link.substring(link.lastIndexOf('/') + 1));
        payment.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("branovio://success")));
        // The success return makes the app recheck the subscription, after which the lock layer is
        // hidden.
        waitFor(() -> !locked(player));
        // Once unlocked, the paid video is expected to load in the 720 quality.
        assertTrue(uri(playerOf(player)).endsWith("/files/clip.mp3?q=720"));
    }

    @Test
    public void storyPlaysThroughAndCloses() {
        MainActivity main = startMain("09120000106");
        clickItem(row(videoTab(main), "استوری ها"), 0);
        StoryActivity story = next(main, StoryActivity.class);
        // A story loads in the 360 quality, and the story screen finishes by itself once the clip
        // has played through.
        assertTrue(uri(playerOf(story)).endsWith("/files/clip.mp3?q=360"));
        waitFor(story::isFinishing);
    }

    @Test
    public void exerciseClipOfTheSportPlanPlaysOnALoop() {
        Context app = RuntimeEnvironment.getApplication();
        // The sign-in returns the User whose id the coach assigns the programme to below.
        User user = signIn("09120000107", "Test", "male");
        // Hired coach c1, who sent his three-day plan
        String hire = post("/coaches/user/enroll", UserInstance.getToken(app), "{coach_id:'c1'}")
                .get("payment_link").getAsString();
        backend.pay(hire.substring(hire.lastIndexOf('/') + 1));
        String coach = post("/coaches/coach/login", null,
                "{username:'coach', password:'aa80517db54ee90716e487dfb9df1c40'}").get("token").getAsString();
        // The coach's own token, from the coach login, is what assigns programme sp1 to this user.
        post("/programs/coach/assignProgram", coach, "{user_id:'" + user.getUser_id() + "', program_id:'sp1'}");
        Plan plan = new Plan();
        plan.setProgram_id("sp1");
        // The plan and its type are set on AppInstance before PlanActivity is built, so the screen
        // finds them when it starts.
        AppInstance.getInstance().setPlan(plan);
        AppInstance.getInstance().setPlanType(PlanActivity.Type.SPORT);
        PlanActivity planScreen = Robolectric.buildActivity(PlanActivity.class).setup().get();
        waitFor(() -> text(planScreen, "پرس سینه") != null);

        // The play button sits in the same row as the exercise's title, so it is looked up under
        // the title's parent.
        tap(button((View) text(planScreen, "پرس سینه").getParent(), R.drawable.player_play_big));
        StoryActivity clip = next(planScreen, StoryActivity.class);
        ExoPlayer exo = playerOf(clip);
        // Exercise clips carry no q parameter, unlike videos chosen from the tab.
        assertTrue(uri(exo).endsWith("/files/clip.mp3"));
        // REPEAT_MODE_ONE replays the single clip, which is the loop this test expects.
        waitFor(() -> exo.getRepeatMode() == Player.REPEAT_MODE_ONE);
    }

    @Test
    public void favouriteVideoIsListedInFavourites() {
        MainActivity main = startMain("09120000108");
        clickItem(row(videoTab(main), "ویدیوهای رایگان"), 0);
        PlayerActivity player = next(main, PlayerActivity.class);
        // playerOf is called only to wait until the video and its details have loaded before the
        // favourite button is tapped.
        playerOf(player);
        tap(button(decor(player), R.drawable.ic_favorite_border_gray));
        // The flag changes only after the server replies, so the test polls the shared video
        // object on AppInstance.
        waitFor(() -> AppInstance.getInstance().getVideo().getIs_favorite() == 1);
        player.onBackPressed();
        // returnResult passes the closed player's result back to the main screen before the
        // favourites list is opened.
        returnResult(main, player);

        // The favourites icon is found by its numeric toolbar id, and it opens the list on a
        // SelectActivity.
        tap(main.findViewById(FAVORITES));
        SelectActivity favourites = next(main, SelectActivity.class);
        RecyclerView videos = listOf(favourites, favourites.selectView.adaptor);
        waitFor(() -> videos.getAdapter().getItemCount() > 0);
        assertEquals(List.of("اسکوات درست"), names(videos));
    }

    @Test
    public void shareVideoSendsItsText() {
        PlayerActivity player = openFreeVideo("09120000109");
        tap(button(decor(player), R.drawable.ic_share_gray));
        // Sharing starts a chooser, and the SEND intent with the text sits in the chooser's
        // EXTRA_INTENT extra.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the video name, a blank line and then its description.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("اسکوات درست\n\nفرم صحیح اسکوات"));
    }

    @Test
    public void audioNotificationPausesPlaysAndExits() {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel of the app's own is created first, so that the check below shows the player's
        // notification leaves it in place.
        manager.createNotificationChannel(new NotificationChannel("news", "اخبار", NotificationManager.IMPORTANCE_DEFAULT));
        MainActivity main = startMain("09120000110");
        // The second free item is the audio one, whose URL has no quality parameter.
        clickItem(row(videoTab(main), "ویدیوهای رایگان"), 1);
        ActivityController<PlayerActivity> controller = open(main, PlayerActivity.class);
        PlayerActivity player = controller.get();
        ExoPlayer exo = playerOf(player);
        assertTrue(uri(exo).endsWith("/files/clip.mp3"));

        // Audio plays on behind other screens, under its notification
        ShadowNotificationManager notifications = shadowOf(manager);
        waitFor(() -> notifications.size() == 1);
        // Pausing the activity stands for leaving the screen; playWhenReady staying true shows the
        // audio keeps playing.
        controller.pause();
        assertTrue(exo.getPlayWhenReady());
        // The same function control toggles, first pausing the player and then resuming it.
        press(notifications, R.id.notification_function);
        waitFor(() -> !exo.getPlayWhenReady());
        press(notifications, R.id.notification_function);
        waitFor(exo::getPlayWhenReady);
        // The player's notification leaves the app's other channels alone
        assertNotNull(manager.getNotificationChannel("news"));

        // A call takes the sound for a while, twice: each time the audio pauses and comes back
        ShadowAudioManager audio = shadowOf(audioManager());
        // The focus listener is read afresh from the last request each time, so the second loop
        // also shows that focus is still held after the first return.
        for (int call = 0; call < 2; call++) {
            audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            assertFalse(exo.getPlayWhenReady());
            audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertTrue(exo.getPlayWhenReady());
        }
        // The exit control finishes the player screen as well as stopping playback.
        press(notifications, R.id.notification_exit);
        waitFor(player::isFinishing);
    }

    /** The audio manager the app's players ask for the focus. */
    private static AudioManager audioManager() {
        try {
            // audioManager is a private field of PlayerInstance, read through reflection because
            // the tests need the AudioManager whose focus requests the shadow records.
            Field field = PlayerInstance.class.getDeclaredField("audioManager");
            field.setAccessible(true);
            return (AudioManager) field.get(PlayerInstance.getInstance());
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers fail the test without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the control of the notification on show as the status bar would, once the video's
     * image has come in: that load posts its notification again, so it must not land after a tap.
     */
    private static void press(ShadowNotificationManager notifications, int control) {
        Context app = RuntimeEnvironment.getApplication();
        // The notification image shows the app icon until the video's image arrives, so a
        // different intrinsic width marks the video image.
        int appIcon = app.getDrawable(R.mipmap.web_hi_res_512).getIntrinsicWidth();
        // A one-slot array lets the polling lambda hand the inflated view out, since a lambda
        // cannot assign a local variable.
        View[] shown = new View[1];
        waitFor(() -> {
            // The notification is inflated afresh on every poll, because a re-post replaces its
            // RemoteViews.
            shown[0] = notifications.getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
            return ((ImageView) shown[0].findViewById(R.id.notification_image)).getDrawable().getIntrinsicWidth() != appIcon;
        });
        tap(shown[0].findViewById(control));
    }

    @Test
    public void storyScreenWithoutAStoryClosesAtOnce() {
        // With no story type set, StoryActivity finishes during create, before any player starts.
        AppInstance.getInstance().setStoryType(null);
        ActivityController<StoryActivity> story = Robolectric.buildActivity(StoryActivity.class).create();
        assertTrue(story.get().isFinishing());
        // The controller is destroyed so that the finished activity does not stay alive after the
        // test.
        story.destroy();
    }

    @Test
    public void videosTabWithoutCategoryRowsStopsLoading() throws Exception {
        // withCatalogue swaps the video categories for a single image category, which feeds the
        // banner and leaves no category rows.
        withCatalogue("video_categories", JsonParser.parseString("[{category_name:'ویژه', category_banner_type:'image'}]"), () -> {
            MainActivity main = startMain("09120000112");
            click(main, "ویدیو");
            VideoPage page = views(decor(main), VideoPage.class).get(0);
            // An adaptor on the banner shows the categories were processed, and the refresh must
            // then stop even though no row appeared.
            waitFor(() -> views(page, AppSlider.class).get(0).getAdapter() != null);
            waitFor(() -> !page.isRefreshing());
        });
    }

    @Test
    public void accessLetsFreeAndStoryVideosPlayAndAsksGuestsToSignInForPaidOnes() {
        // Clearing the stored user makes the player run as a guest.
        UserInstance.clear(RuntimeEnvironment.getApplication());
        PlayerActivity paid = play("v6", "تمرینات حرفه ای");
        // A guest opening a paid video gets a LoginView as the drag child, and the lock stays up.
        waitFor(() -> paid.dragChild instanceof LoginView);
        assertTrue(locked(paid));

        // Each pair is a video id and a category constant; free and story videos must play
        // unlocked in 360 even for a guest.
        for (String[] open : new String[][]{{"v4", Video.FREE}, {"v2", Video.STORY}}) {
            PlayerActivity player = play(open[0], open[1]);
            assertFalse(locked(player));
            assertTrue(uri(playerOf(player)).endsWith("/files/clip.mp3?q=360"));
        }
    }

    /** Opens the player on a video as a list row hands it over. */
    private static PlayerActivity play(String id, String category) {
        Video video = new Video();
        video.setVideo_id(id);
        video.setCategory_name(category);
        // The player reads the video that a row would hand over through AppInstance, so it is set
        // before the activity is built.
        AppInstance.getInstance().setVideo(video);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // A fixed idle gives the player's requests time to answer, because callers assert on the
        // lock right away.
        idle(600);
        return player;
    }

    @Test
    public void favouriteFlipsOnlyWhenTheServerConfirms() {
        PlayerActivity player = openFreeVideo("09120000111");
        playerOf(player);
        Video video = AppInstance.getInstance().getVideo();
        String token = UserInstance.getToken(player);
        // The button is found by its drawable, so the empty-heart icon finds it while the video is
        // not a favourite and the red one once it is.
        tap(button(decor(player), R.drawable.ic_favorite_border_gray));
        waitFor(() -> video.getIs_favorite() == 1);
        // The server's own list is checked with the same token, so the local flag and the server
        // must agree.
        assertEquals(1, favourites(token));
        tap(button(decor(player), R.drawable.ic_favorite_red));
        waitFor(() -> video.getIs_favorite() == 0);
        assertEquals(0, favourites(token));

        // A refused request leaves the video as it was
        UserInstance.setToken("expired", player);
        tap(button(decor(player), R.drawable.ic_favorite_border_gray));
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(0, video.getIs_favorite());
        assertEquals(0, favourites(token));
    }

    private static int favourites(String token) {
        // Counts the videos array in the server's favourites reply for that token.
        return post("/videos/user/getFavoritesVideos", token, null).getAsJsonArray("videos").size();
    }
}
