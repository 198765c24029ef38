/*
 * Drives the signed-in customer's profile page through taps and dialogs, then checks both the
 * screen and the backend's stored profile. Each test signs in its own phone number through
 * profile, which dismisses any rating prompt and opens the profile tab. Changes made on a child
 * screen reach the main screen only after returnResult hands back that screen's result. Outside
 * calls such as the gallery, share target and dialer are checked as intents; the gallery's answer
 * and an installed messenger are supplied through Robolectric shadows.
 */
package branovio.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import branovio.R;
import branovio.activity.AboutActivity;
import branovio.activity.EditProfileActivity;
import branovio.activity.LaunchActivity;
import branovio.activity.MainActivity;
import branovio.activity.MessageActivity;
import branovio.activity.ShareActivity;
import branovio.activity.SignActivity;
import branovio.instance.UserInstance;
import branovio.lib.ui.AppButton;

import de.hdodenhof.circleimageview.CircleImageView;
import im.delight.android.webview.AdvancedWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in customer's account jobs, from the profile page of the main screen: log out, edit
 * the profile, change the avatar, read admin messages, about, invite friends, call support, and
 * the rating prompt of the main screen.
 */
public class CustomerAccountTest extends Screens {

    @Test
    public void customerLogsOutBackToTheSignInForm() {
        MainActivity main = profile("09130000001");
        AppButton exit = null;
        // The exit button is found by its icon resource, not by text. If several on-screen buttons
        // match, the last one found is used.
        for (AppButton button : views(decor(main), AppButton.class))
            if (onScreen(button) && shadowOf(views(button, ImageView.class).get(0).getDrawable()).getCreatedFromResId()
                    == R.drawable.ic_sign_out) exit = button;
        tap(exit);
        press(dialog(), "بله خارج می‌شوم");
        // Logging out finishes the main screen and clears the stored token, then the launch screen
        // routes to the sign-in form.
        assertTrue(main.isFinishing());
        assertNull(UserInstance.getToken(app()));
        follow(next(main, LaunchActivity.class), SignActivity.class);
    }

    @Test
    public void customerEditsNameBioAndBirthdayWithThePersianDatePicker() {
        MainActivity main = profile("09130000002");
        tap(main, "Sara Ahmadi");
        EditProfileActivity edit = next(main, EditProfileActivity.class);
        labelled(edit, "نام و نام خانوادگی").setText("Sara Rahimi");
        labelled(edit, "بیو").setText("Runner");
        // The birthday field's box holds the picker button as its second child; tapping it opens
        // the date picker dialog.
        tap(((ViewGroup) labelled(edit, "تاریخ تولد").getParent()).getChildAt(1));

        Dialog picker = dialog();
        List<NumberPicker> wheels = views(decor(picker), NumberPicker.class);
        // The wheels are taken in view order: day, then month, then year.
        NumberPicker day = wheels.get(0), month = wheels.get(1), year = wheels.get(2);
        int thisYear = year.getValue();
        // Settling first gives the wheel its layout, because a touch on an unmeasured wheel lands
        // nowhere.
        settle(decor(picker));
        // A touch at one sixth of the height falls in the upper of the three visible rows, so the
        // wheel steps back one: a year of Y becomes Y-1.
        touch(year, year.getHeight() / 6f);
        settle(decor(picker));
        assertEquals(thisYear - 1, year.getValue());
        // The expected text uses the wheel values without padding, for example 1402, 5 and 9 give
        // "1402/5/9". The field and the backend must both show exactly that form.
        String birthday = year.getValue() + "/" + month.getValue() + "/" + day.getValue();
        press(picker, "تایید");
        assertEquals(birthday, labelled(edit, "تاریخ تولد").getText().toString());

        tap(edit, "ثبت ویرایش");
        // Saving is asynchronous; the edit screen finishes only after the backend has answered.
        waitFor(edit::isFinishing);
        returnResult(main, edit);
        assertNotNull(shown(main, "Sara Rahimi"));
        assertNotNull(shown(main, "Runner"));
        // Reads the stored profile back with the session token and no body, so the check covers
        // the server as well as the screen.
        JsonObject saved = post("/users/user/getProfile", UserInstance.getToken(app()), null).getAsJsonObject("profile");
        assertEquals("Sara Rahimi", saved.get("name").getAsString());
        assertEquals("Runner", saved.get("bio").getAsString());
        assertEquals(birthday, saved.get("birthday").getAsString());
    }

    @Test
    public void customerChangesTheAvatarWithAPictureFromTheGallery() throws Exception {
        MainActivity main = profile("09130000003");
        // Every avatar view that is visible is tapped. Only the visible one opens the picker.
        for (CircleImageView avatar : views(decor(main), CircleImageView.class))
            if (onScreen(avatar)) tap(avatar);
        // The picker is started for a result, so the answer must go back through receiveResult
        // with the same intent.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // The gallery answers with a content URI whose bytes it serves.
        byte[] picture;
        try (InputStream in = getClass().getResourceAsStream("/branovio/backend/files/coach.png")) {
            picture = in.readAllBytes();
        }
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registering the stream makes the activity's content resolver return the picture's bytes
        // when it opens this URI.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The upload is asynchronous; the stored user gets its avatar URL only after the backend
        // replies.
        waitFor(() -> UserInstance.getUser(app()).getAvatar() != null);
        String avatar = UserInstance.getUser(app()).getAvatar();
        assertEquals(avatar, post("/users/user/getProfile", UserInstance.getToken(app()), null).get("avatar").getAsString());
        // Downloading the avatar back and comparing bytes shows the backend stored the picked
        // picture unchanged.
        try (InputStream in = new URL(avatar).openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }

    @Test
    public void readingAdminMessagesClearsTheUnreadDot() {
        MainActivity main = profile("09130000004");
        // The unread dot is the second child of the row that holds the messages label, two parents
        // above the text.
        View dot = ((ViewGroup) shown(main, "پیام ها").getParent().getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, dot.getVisibility());
        tap(main, "پیام ها");
        MessageActivity messages = next(main, MessageActivity.class);
        // The message list loads from the backend, so the test waits for the last message to be on
        // screen.
        waitFor(() -> shown(messages, "راهنمای استفاده از برنامه: https://app.example") != null);
        assertNotNull(text(messages, "به برانویو خوش آمدید"));
        assertEquals(0, UserInstance.getUser(app()).getAdmin_unread_messages());
        back(messages);
        // The dot is refreshed only when the message screen's result returns to the main screen.
        returnResult(main, messages);
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(0, post("/users/user/getProfile", UserInstance.getToken(app()), null)
                .get("admin_unread_messages").getAsInt());
    }

    @Test
    public void aboutShowsTheAboutPage() {
        MainActivity main = profile("09130000005");
        tap(main, "درباره ما");
        AboutActivity about = next(main, AboutActivity.class);
        AdvancedWebView web = views(decor(about), AdvancedWebView.class).get(0);
        // Only the URL handed to the web view is checked, not page content.
        assertEquals("https://app.example", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void inviteSharesTheTextWithTheInviteCodeThroughTheChosenApp() {
        // A messenger that takes shared text is installed.
        ComponentName messenger = new ComponentName("org.messenger", "org.messenger.ShareActivity");
        // Registering a package with an ACTION_SEND text/plain filter gives the share screen
        // exactly one app to list. The checked exception from addDataType becomes a test failure.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(messenger, filter);

        MainActivity main = profile("09130000006");
        tap(main, "اشتراک گذاری");
        ShareActivity share = next(main, ShareActivity.class);
        settle(decor(share));
        RecyclerView apps = views(decor(share), RecyclerView.class).get(0);
        // The first row of the app list is the only one, the registered messenger.
        tap(apps.getChildAt(0));
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(messenger, sent.getComponent());
        String code = UserInstance.getUser(app()).getInvite_code();
        // The expected text is the handshake's share text, a blank line, then the introduce link
        // carrying the user's invite code.
        assertEquals(UserInstance.getHandshake(app()).getInformation().getShare_sign_text()
                + "\n\nhttps://app.example/introduce.html?id=" + code, sent.getStringExtra(Intent.EXTRA_TEXT));
        // A non-empty code guarantees that the link's id is not blank.
        assertTrue(code.length() > 0);
    }

    @Test
    public void supportCallDialsTheHandshakeNumber() {
        MainActivity main = profile("09130000007");
        tap(main, "تماس با پشتیبانی");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());
    }

    @Test
    public void ratePromptSendsTheChosenRatingOnce() {
        signIn("09130000008", "Sara Ahmadi", "female");
        // The main screen is built directly here rather than through profile, because profile
        // would dismiss the rating prompt this test needs.
        Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        Dialog prompt = dialog();
        assertTrue(says(prompt, "به برنامه چه امتیازی می دهید؟"));
        settle(decor(prompt));
        RatingBar stars = views(decor(prompt), RatingBar.class).get(0);
        // A touch 70% across the bar picks a nonzero rating. Only rating > 0 is asserted, so the
        // exact star count does not matter.
        touch(stars, stars.getWidth() * 0.7f, stars.getHeight() / 2f);
        assertTrue(stars.getRating() > 0);
        press(prompt, "ثبت امتیاز");
        // Comparing through Integer.valueOf(1) keeps a still-null rate flag from throwing while
        // the test waits.
        waitFor(() -> Integer.valueOf(1).equals(UserInstance.getUser(app()).getIs_application_rate()));
        assertEquals(1, post("/users/user/getProfile", UserInstance.getToken(app()), null)
                .get("is_application_rate").getAsInt());

        // Rated once, the next start asks no more.
        Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // A second start that shows no new dialog leaves either the old prompt or nothing as the
        // latest dialog; a new prompt would fail this check.
        assertTrue(dialog() == prompt || dialog() == null);
    }

    /** A signed-in customer's main screen, on its profile page. */
    private static MainActivity profile(String phone) {
        signIn(phone, "Sara Ahmadi", "female");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly started main screen may show the rating prompt first; it is dismissed so taps
        // reach the page below.
        if (dialog() != null) press(dialog(), "بعدا");
        tap(main, "پروفایل");
        settle(decor(main));
        return main;
    }

    private static void touch(View view, float y) {
        // Touches at the horizontal centre of the view.
        touch(view, view.getWidth() / 2f, y);
    }

    /** A finger's short tap at the point of the view. */
    private static void touch(View view, float x, float y) {
        long at = SystemClock.uptimeMillis();
        // Down and up at the same point, 20 ms apart, form a tap rather than a drag or long press.
        // Both use the current uptime so the view accepts their times.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the click handler and any scroll it starts run before the caller checks
        // results.
        idle(100);
    }
}
