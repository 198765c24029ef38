/*
 * Tests the trainer app's sign-in under Robolectric. On a first launch the app moves to the
 * sign-in screen. A correct password sends a result back to the launch screen, which then opens
 * the coach screen. A wrong password leaves a dialog up and stores no token. A stored session
 * skips sign-in altogether. Each test drives the activities through inherited helpers and waits
 * for their asynchronous replies before asserting.
 */
package branovio.trainer;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import branovio.activity.CoachActivity;
import branovio.activity.LaunchActivity;
import branovio.activity.SignActivity;
import branovio.instance.UserInstance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trainer app's start: signing in with username and password, and a stored session going
 * straight to the coach screen.
 */
public class CoachSignInTest extends CoachScreens {

    @Test
    public void signInWithPasswordOpensCoachScreen() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Time is advanced first so that the launch screen, which has no stored session here, gets
        // as far as starting the sign-in screen.
        idle(1100);
        SignActivity sign = next(launch, SignActivity.class);
        signIn(sign, "coach1234");
        waitFor(sign::isFinishing);
        // The launch screen goes on only once it gets the finished sign-in screen's result, so the
        // test passes that result back by hand.
        returnResult(launch, sign);
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        CoachActivity coach = next(launch, CoachActivity.class);
        // The name comes from the coach record returned with the sign-in, and it must also be
        // shown on the coach screen.
        assertEquals("علی رضایی", coach.user.getCoach().getCoach_name());
        assertNotNull(text(coach, "علی رضایی"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        signIn(sign, "coach12345");
        // The refusal arrives asynchronously and is shown in a dialog, so the test waits until one
        // is showing.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertNotNull(text(latestDialog().getWindow().getDecorView(), "رمز عبور اشتباه است"));
        assertFalse(sign.isFinishing());
        // A refused sign-in must leave no stored token behind.
        assertNull(UserInstance.getToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void storedSessionRestartsOnCoachScreen() {
        // With a session already stored, the launch screen must open the coach screen directly,
        // carrying the stored coach id.
        signInCoach();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle(600);
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        CoachActivity coach = next(launch, CoachActivity.class);
        assertEquals("c1", coach.user.getCoach().getCoach_id());
    }

    /** Types the trainer's username and the password on the sign-in page and presses its button. */
    private static void signIn(SignActivity sign, String password) {
        type(sign, "نام کاربری", "coach");
        type(sign, "رمز عبور", password);
        // Page 0 shows the same button text; the trainer's is on the password page.
        text((View) field(sign, "رمز عبور").getParent(), "ورود به حساب کاربری").performClick();
    }
}
