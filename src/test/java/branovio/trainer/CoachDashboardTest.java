/*
 * Checks the coach screen's dashboard page: its plan shortcuts, the unread-messages dot as the
 * admin messages screen reads them, and signing out through the launcher to the sign-in screen.
 * Each test starts the coach through startCoach and switches to the dashboard tab. Clicks are
 * scoped to the DashboardPage, so equal labels elsewhere are never hit.
 */
package branovio.trainer;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import branovio.R;
import branovio.activity.CoachActivity;
import branovio.activity.LaunchActivity;
import branovio.activity.MessageActivity;
import branovio.activity.SignActivity;
import branovio.instance.UserInstance;
import branovio.view.coach.DashboardPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trainer's dashboard: shortcuts to the plans, the admin messages and signing out.
 */
public class CoachDashboardTest extends CoachScreens {

    @Test
    public void shortcutsOpenSportThenFoodPlans() {
        CoachActivity coach = startCoach();
        click(coach, "داشبورد");
        click(dashboard(coach), "برنامه ورزشی");
        waitFor(() -> find(coach, "برنامه مبتدی سه روزه") != null);
        // The sport shortcut must show sport programs only, so the food program's title must be
        // absent.
        assertNull(text(coach, "رژیم کاهش وزن"));

        click(coach, "داشبورد");
        click(dashboard(coach), "برنامه غذایی");
        waitFor(() -> find(coach, "رژیم کاهش وزن") != null);
    }

    @Test
    public void adminMessagesAreShownAndMarkedRead() {
        CoachActivity coach = startCoach();
        click(coach, "داشبورد");
        assertEquals(View.VISIBLE, unreadDot(coach).getVisibility());

        click(coach, "پیام ها");
        MessageActivity messages = next(coach, MessageActivity.class);
        waitFor(() -> text(messages, "راهنمای استفاده از برنامه") != null);
        assertNotNull(text(messages, "به پنل مربیان برانویو خوش آمدید"));
        // Opening the messages screen resets the stored user's unread count. Once that screen
        // closes, the dashboard must hide the dot.
        assertEquals(0, UserInstance.getUser(coach).getCoach().getUnread_messages());
        messages.finish();
        idle(100);
        assertEquals(View.GONE, unreadDot(coach).getVisibility());
    }

    @Test
    public void signOutAsksThenForgetsSessionAndSignsInAgain() {
        CoachActivity coach = startCoach();
        click(coach, "داشبورد");
        clickIcon(coach, R.drawable.ic_sign_out);
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().contains("بله خارج می"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        assertTrue(UserInstance.isEmpty(RuntimeEnvironment.getApplication()));
        assertTrue(coach.isFinishing());
        Intent restart = shadowOf(coach).peekNextStartedActivity();
        // The restart intent must clear the task, so the signed-out coach screen is not left
        // behind. With the session empty, the launcher goes on to SignActivity after idle(1100).
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        LaunchActivity launch = next(coach, LaunchActivity.class);
        idle(1100);
        assertNotNull(next(launch, SignActivity.class));
    }

    private static View dashboard(CoachActivity coach) {
        return views(coach.getWindow().getDecorView(), DashboardPage.class).get(0);
    }

    /** The red dot on the dashboard's messages shortcut. */
    private static View unreadDot(CoachActivity coach) {
        // Only plain View instances are considered, never subclasses, and only those whose
        // background was inflated from shape_circle_red. A missing dot fails the test instead of
        // returning null.
        for (View view : views(dashboard(coach), View.class))
            if (view.getClass() == View.class && view.getBackground() != null
                    && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.shape_circle_red)
                return view;
        throw new AssertionError("no unread dot");
    }
}
