/*
 * Drives the coach screens as a signed-in user through the real activities: the coaches tab with
 * its category bubbles and ads slider, a coach's page, coach search, and the hire flow. The hire
 * flow goes from the coach's page through the CV pages to the payment activity and the bank, and
 * this file asserts against the backend's profile and coach list as well as the screen. Each test
 * first calls coachesTab, which stores the session token that the profile helper reuses. Hire
 * success is simulated by paying through the backend and then delivering the app's success intent
 * to the payment activity.
 */
package branovio.coach;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import branovio.R;
import branovio.activity.CVActivity;
import branovio.activity.MainActivity;
import branovio.activity.PaymentActivity;
import branovio.activity.TrainerActivity;
import branovio.adaptor.MainAdaptor;
import branovio.instance.UserInstance;
import branovio.lib.ui.AppSlider;
import branovio.lib.ui.text.AppText;
import branovio.view.trainer.TrainerList2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The coach jobs before a hire is paid: browsing coaches by category, a coach's page, searching
 * coaches, and hiring one through the CV pages and the bank, with the rules they rest on.
 */
public class CoachHireTest extends CoachTab {
    /** MainView's toolbar search button. */
    private static final int SEARCH = 31648;

    /**
     * Session token of the user signed in by coachesTab, read back from the app's stored state;
     * profile uses it.
     */
    private String token;

    /** Signs in, starts the app and opens the coaches tab from the footer. */
    private MainActivity coachesTab(String phone, String sex) {
        signIn(phone, "کاربر", sex);
        token = UserInstance.getToken(RuntimeEnvironment.getApplication());
        // Waits for a coach from the first category, so the grid has loaded before any test taps
        // it.
        return coachTab("علی رضایی");
    }

    /** Opens the coach's page from the coaches grid. */
    private TrainerActivity coachPage(MainActivity main, String name) {
        tap(main, name);
        // next takes the activity that the tap started, so the coach's page is a real instance
        // built from the app's own intent.
        return next(main, TrainerActivity.class);
    }

    private static String message(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        // Joins every text view in the dialog, so callers can search the whole message without
        // knowing which view holds it.
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) all.append(view.getText());
        return all.toString();
    }

    /** Answers the CV pages as a user does; the birthday only when asked to. */
    private static void fillCv(CVActivity cv, boolean birthday) {
        tap(cv, "مبتدی");
        tap(cv, "عضله سازی");
        // The two body-form strips: the user swipes each to a fat level
        for (RecyclerView strip : views(cv.getWindow().getDecorView(), RecyclerView.class)) strip.scrollBy(300, 0);
        // The confirm-and-continue text is tapped twice in a row, moving through two CV pages
        // before the weight and height fields appear.
        tap(cv, "تایید و ادامه");
        tap(cv, "تایید و ادامه");
        field(cv, "وزن").setText("82");
        field(cv, "قد").setText("178");
        if (birthday) {
            field(cv, "13**").performClick();
            AlertDialog picker = (AlertDialog) latestDialog();
            // Sets the third number picker in the birthday dialog. The later check expects the
            // stored birth_date to begin with 199.
            views(picker.getWindow().getDecorView(), NumberPicker.class).get(2).setValue(1370);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Gives the dialog's result time to reach the form before the next page is requested.
            idle(100);
        }
        tap(cv, "تایید و ادامه");
        field(cv, "بیماری").setText("ندارم");
        // Without a birthday this final submit is refused with a dialog, which the incomplete-CV
        // test reads.
        tap(cv, "ثبت اطلاعات");
    }

    private JsonObject profile() {
        return post("/users/user/getProfile", token, null);
    }

    /**
     * Reads a coach's visit counter from the public coach list. A coach id that is not listed
     * fails the test instead of returning a count.
     */
    private static int visits(String coachId) {
        JsonObject page = post("/coaches/public/getCoaches", null, "{}");
        for (JsonElement coach : page.getAsJsonArray("coaches"))
            if (coach.getAsJsonObject().get("coach_id").getAsString().equals(coachId))
                return coach.getAsJsonObject().get("visit_counter").getAsInt();
        throw new AssertionError("no coach " + coachId);
    }

    @Test
    public void browsingCoachesShowsEachCategorysCoachesAndTheAds() {
        MainActivity main = coachesTab("09121110001", "male");
        // The first bubble is chosen by itself: its coaches fill the grid
        assertNotNull(shown(main, "محمد کریمی"));
        assertNull(shown(main, "سارا احمدی"));
        // The ads slider gets its adapter asynchronously, so the test waits for it before counting
        // two ads.
        waitFor(() -> views(main.getWindow().getDecorView(), AppSlider.class).get(0).getAdapter() != null);
        assertEquals(2, views(main.getWindow().getDecorView(), AppSlider.class).get(0).getAdapter().getCount());

        tap(main, "Women");
        waitFor(() -> shown(main, "سارا احمدی") != null);
        assertNotNull(shown(main, "مریم نوری"));
        assertNull(shown(main, "علی رضایی"));

        // Three categories leave the fourth bubble without one: a tap on it changes nothing
        for (AppText bubble : views(views(main.getWindow().getDecorView(), TrainerList2.class).get(0), AppText.class))
            if (bubble.hasOnClickListeners() && bubble.getText().length() == 0) tap(bubble);
        assertNotNull(shown(main, "سارا احمدی"));
    }

    @Test
    public void moreCategoriesThanBubblesShowTheFirstFour() throws Exception {
        JsonArray categories = new JsonArray();
        // Five categories with a shared banner stand in for the backend's coach_categories while
        // the block runs.
        for (String name : new String[]{"بدنسازی", "بانوان", "کاهش وزن", "یوگا", "کراس فیت"})
            categories.add(JsonParser.parseString("{category_name:'" + name + "', category_banner:'/files/banner.png'}"));
        withCatalogue("coach_categories", categories, () -> {
            MainActivity main = coachesTab("09121110007", "male");
            assertNotNull(shown(main, "یوگا"));
            // The fourth category is shown and the fifth is not, so only as many categories as
            // there are bubbles appear.
            assertNull(shown(main, "کراس فیت"));
        });
    }

    @Test
    public void openingACoachPageShowsTheCoachAndCountsTheVisit() {
        MainActivity main = coachesTab("09121110002", "male");
        // Read before the page opens, so the expected count is exactly one more.
        int before = visits("c2");
        TrainerActivity page = coachPage(main, "محمد کریمی");
        assertNotNull(shown(page, "قهرمان پاورلیفتینگ"));
        assertNotNull(shown(page, "380,000"));
        // The visit is recorded asynchronously, so the test waits for the counter rather than
        // reading it once.
        waitFor(() -> visits("c2") == before + 1);
    }

    @Test
    public void searchingCoachesListsTheMatchesAndOpensOne() {
        MainActivity main = coachesTab("09121110003", "male");
        main.findViewById(SEARCH).performClick();
        // Leaves the search bar time to appear before its field is looked up.
        idle(600);
        field(main, "جستجوی مربی").setText("سارا");
        waitFor(() -> shown(main, "سارا احمدی") != null);
        // The row's touch lands on the overlay drawn over its texts
        View row = (View) shown(main, "سارا احمدی").getParent().getParent();
        row.findViewById(MainAdaptor.CLICK).performClick();
        TrainerActivity page = next(main, TrainerActivity.class);
        assertNotNull(shown(page, "مربی تناسب اندام بانوان"));
    }

    @Test
    public void hiringACoachSendsTheCvAndStaysUnpaidUntilTheBankPays() {
        MainActivity main = coachesTab("09121110004", "male");
        TrainerActivity page = coachPage(main, "علی رضایی");
        tap(page, "انتخاب مربی");
        CVActivity cv = next(page, CVActivity.class);
        // The body-form strip begins with the first form
        RecyclerView strip = views(cv.getWindow().getDecorView(), RecyclerView.class).get(0);
        // Binds a fresh holder of the view type at position 1 and reads the form image it gets.
        View firstForm = strip.getAdapter().createViewHolder(strip, strip.getAdapter().getItemViewType(1)).itemView;
        assertEquals(R.mipmap.male_body_form_0,
                shadowOf(views(firstForm, ImageView.class).get(0).getDrawable()).getCreatedFromResId());
        fillCv(cv, true);
        // The CV is sent before the payment activity starts, so waiting for that start also means
        // the CV has reached the profile read below.
        waitFor(() -> shadowOf(cv).peekNextStartedActivity() != null);
        JsonObject info = profile().getAsJsonObject("coach_info");
        assertEquals(82, info.get("weight").getAsInt());
        assertEquals(178, info.get("height").getAsInt());
        assertTrue(info.get("birth_date").getAsString().startsWith("199"));
        assertTrue(info.get("fat_level").getAsInt() > 0);

        ActivityController<PaymentActivity> payment =
                Robolectric.buildActivity(PaymentActivity.class, shadowOf(cv).getNextStartedActivity()).setup();
        Intent browser = shadowOf(payment.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String link = browser.getData().toString();
        assertTrue(link.startsWith(backend.url() + "/bank/"));
        // Before payment the profile has no coach, even though the CV is already stored.
        assertEquals(0, profile().get("has_coach").getAsInt());

        backend.pay(link.substring(link.lastIndexOf('/') + 1));
        // The success intent is delivered only after the backend has marked the payment paid, so
        // the activity's profile reload finds the hire.
        payment.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("branovio://success")));
        waitFor(cv::isFinishing);
        assertNotNull(shown(payment.get(), "پرداخت شما موفقیت آمیز بود"));
        // The reloaded profile turns the coaches tab into the hired coach's panel
        assertNotNull(shown(main, "30 روز باقیمانده"));
        assertNotNull(shown(main, "ارتباط با مربی"));
    }

    @Test
    public void theGenderRuleRefusesACoachOfTheOtherGenderOnly() {
        // A female user trying the first category's male coach gets the refusal dialog, and no CV
        // page starts.
        MainActivity main = coachesTab("09121110005", "female");
        TrainerActivity man = coachPage(main, "علی رضایی");
        tap(man, "انتخاب مربی");
        assertTrue(message(latestDialog()).contains("شما امکان انتخاب این مربی را ندارید"));
        assertNull(shadowOf(man).getNextStartedActivity());

        // The male coach's page is closed first, so the women's category is chosen from the main
        // tab and the female coach's page is the one started next.
        man.finish();
        tap(main, "Women");
        waitFor(() -> shown(main, "سارا احمدی") != null);
        TrainerActivity woman = coachPage(main, "سارا احمدی");
        tap(woman, "انتخاب مربی");
        next(woman, CVActivity.class);
    }

    @Test
    public void theCvIsNotSentWithoutEveryRequiredAnswer() {
        MainActivity main = coachesTab("09121110006", "male");
        TrainerActivity page = coachPage(main, "علی رضایی");
        tap(page, "انتخاب مربی");
        CVActivity cv = next(page, CVActivity.class);
        fillCv(cv, false);
        // Without the birthday the CV is refused with a dialog. After a second of idle no activity
        // has started and the profile still has no coach_info.
        assertTrue(message(latestDialog()).contains("لطفا تمامی اطلاعات را با دقت پر کنید"));
        idle(1000);
        assertNull(shadowOf(cv).getNextStartedActivity());
        assertFalse(profile().has("coach_info"));
    }
}
