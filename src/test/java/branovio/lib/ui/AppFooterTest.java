/*
 * Signs in, starts the main activity and clicks each footer tab, checking that the main pager
 * turns to the page matching that tab's enum ordinal. The pager is found inside MainView, not the
 * whole window, so pagers inside the pages can't be taken for it.
 */
package branovio.lib.ui;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import branovio.AppTest;
import branovio.activity.MainActivity;
import branovio.lib.ui.lock.AppLockPager;
import branovio.view.MainView;

import static org.junit.Assert.assertEquals;

/** The customer footer: each of its tabs turns the main pager to that tab's page. */
public class AppFooterTest extends AppTest {

    @Test
    public void eachCustomerTabTurnsTheMainPagerToItsPage() {
        signIn("09120000041", "مریم تست", "female");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        View root = activity.getWindow().getDecorView();
        AppFooter footer = views(root, AppFooter.class).get(0);
        // The main pager comes before the pagers inside its pages, depth first
        AppLockPager pager = views(views(root, MainView.class).get(0), AppLockPager.class).get(0);

        assertEquals(AppFooter.LIST.length, footer.getChildCount());
        // Going from the last tab down means each click asks for a different page from the one the
        // previous click left, so a tab that did nothing would fail.
        for (int i = AppFooter.LIST.length - 1; i >= 0; i--) {
            footer.getChildAt(i).performClick();
            idle(100);
            // Uses the tab's name as the failure message, and expects page index to equal enum
            // ordinal, so LIST and the pager's pages must follow the enum's declaration order.
            assertEquals(AppFooter.LIST[i].name(), AppFooter.LIST[i].ordinal(), pager.getCurrentItem());
        }
    }
}
