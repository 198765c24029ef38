/*
 * Stores the trainer's login reply directly, builds CoachActivity without the launcher, and checks
 * that each footer tab turns the pager inside CoachView to the page its enum entry maps to.
 */
package branovio.trainer;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import branovio.AppTest;
import branovio.activity.CoachActivity;
import branovio.activity.SignActivity;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.lock.AppLockPager;
import branovio.model.User;
import branovio.view.CoachView;

import static org.junit.Assert.assertEquals;

/** The trainer footer: its three tabs turn the coach pager to their pages, ordinal less 5. */
public class CoachFooterTest extends AppTest {

    @Test
    public void eachTrainerTabTurnsTheCoachPagerToItsPage() {
        // Stored as SignActivity.loginCoach stores the reply
        JsonObject login = post("/coaches/coach/login", null,
                "{username:'coach', password:'" + SignActivity.MD5("coach1234") + "'}");
        // Only the token and user are stored; unlike signInCoach, no handshake is stored.
        User user = BaseActivity.GSON.fromJson(login, User.class);
        Context context = RuntimeEnvironment.getApplication();
        UserInstance.setToken(user.getToken(), context);
        UserInstance.setUser(user, context);

        CoachActivity activity = Robolectric.buildActivity(CoachActivity.class).setup().get();
        idle(100);
        View root = activity.getWindow().getDecorView();
        AppFooter footer = views(root, AppFooter.class).get(0);
        AppLockPager pager = views(views(root, CoachView.class).get(0), AppLockPager.class).get(0);

        assertEquals(AppFooter.COACH_LIST.length, footer.getChildCount());
        // Worked case: an entry with ordinal 7 must land on page 2. Tabs are clicked from last to
        // first, so each later click must move the pager off the previous tab's page, and a
        // failure reports the entry's name.
        for (int i = AppFooter.COACH_LIST.length - 1; i >= 0; i--) {
            footer.getChildAt(i).performClick();
            idle(100);
            assertEquals(AppFooter.COACH_LIST[i].name(), AppFooter.COACH_LIST[i].ordinal() - 5, pager.getCurrentItem());
        }
    }
}
