/*
 * Exercises the trainer's programs: the sport and food lists on the coach screen, and PlanActivity
 * for adding, editing, copying and deleting. Programs are seeded straight into the backend through
 * sportProgram, changed through the item and save panels in plan.dragChild, and checked by reading
 * the stored program back. Seeding uses the stored token, so seeding tests call signInCoach first;
 * plans() then signs in again and opens the programs tab. After a save, returnResult hands
 * PlanActivity's result to the coach screen before its list is read.
 */
package branovio.trainer;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import branovio.R;
import branovio.activity.CoachActivity;
import branovio.activity.PlanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The trainer's programs: the list, and creating, editing, copying and deleting a program.
 */
public class CoachPlansTest extends CoachScreens {

    /**
     * These item bodies are comma-joined into the first day's items. The plan view shows
     * coach_value on the line below the item's title.
     */
    private static final String BENCH = "{item_id:'i1', item_title:'پرس سینه', coach_value:'۴ × ۱۰'}";
    private static final String SQUAT = "{item_id:'i3', item_title:'اسکوات', coach_value:'۴ × ۸'}";
    private static final String FLY = "{item_id:'i2', item_title:'قفسه سینه', coach_value:'۳ × ۱۰'}";

    @Test
    public void plansPageListsSportThenFoodPrograms() {
        CoachActivity coach = plans();
        waitFor(() -> find(coach, "برنامه مبتدی سه روزه") != null);
        View tab = text(coach, "برنامه های غذایی");
        while (!(tab instanceof TabLayout.TabView)) tab = (View) tab.getParent();
        tab.performClick();
        waitFor(() -> find(coach, "رژیم کاهش وزن") != null);
    }

    @Test
    public void createsProgramWithItemFromCatalogue() {
        CoachActivity coach = plans();
        clickIcon(coach, R.drawable.ic_add);
        PlanActivity plan = next(coach, PlanActivity.class);
        addBench(plan, "۳ × ۱۲");
        waitFor(() -> text(plan.planView, "پرس سینه\n۳ × ۱۲") != null);

        save(plan, "برنامه قدرتی");
        waitFor(plan::isFinishing);
        // The coach list only shows the new title after PlanActivity's result reaches the coach
        // screen.
        returnResult(coach, plan);
        waitFor(() -> find(coach, "برنامه قدرتی") != null);
        JsonObject item = firstItem(sportProgram(idOf("برنامه قدرتی")));
        assertEquals("i1", item.get("item_id").getAsString());
        assertEquals("۳ × ۱۲", item.get("coach_value").getAsString());
    }

    @Test
    public void editsItemsOfProgramAndSavesIt() {
        signInCoach();
        String id = sportProgram("برنامه ویرایشی", BENCH + "," + SQUAT);
        PlanActivity plan = open(plans(), "برنامه ویرایشی", null);
        waitFor(() -> text(plan.planView, "اسکوات") != null);

        clickIcon(row(plan, "پرس سینه"), R.drawable.ic_edit_dark);
        // The edit panel opens holding the stored value, so the sets field must read BENCH's
        // coach_value.
        assertEquals("۴ × ۱۰", field(plan, "تعداد ست و تکرار").getText().toString());
        type(plan, "تعداد ست و تکرار", "۵ × ۸");
        click(plan.dragChild, "ثبت در برنامه");
        clickIcon(row(plan, "اسکوات"), R.drawable.ic_delete);
        assertNull(text(plan.planView, "اسکوات"));

        clickIcon(plan, R.drawable.ic_check_white);
        // The save panel opens with the current title, and the save keeps the same id. The stored
        // first day then holds only the edited bench row.
        assertEquals("برنامه ویرایشی", field(plan, "نامی برای برنامه").getText().toString());
        click(plan.dragChild, "ذخیره برنامه");
        waitFor(plan::isFinishing);
        JsonArray items = sportProgram(id).getAsJsonArray("program").get(0).getAsJsonObject()
                .getAsJsonArray("days").get(0).getAsJsonObject().getAsJsonArray("items");
        assertEquals(1, items.size());
        assertEquals("۵ × ۸", items.get(0).getAsJsonObject().get("coach_value").getAsString());
    }

    @Test
    public void rowAddedAfterDeletingAMiddleOneIsARowOfItsOwn() {
        signInCoach();
        sportProgram("برنامه سه حرکتی", BENCH + "," + FLY + "," + SQUAT);
        PlanActivity plan = open(plans(), "برنامه سه حرکتی", null);
        waitFor(() -> text(plan.planView, "اسکوات") != null);
        clickIcon(row(plan, "قفسه سینه"), R.drawable.ic_delete);
        // The day's own add button, under its rows
        addBench(plan, (View) row(plan, "اسکوات").getParent().getParent(), "۳ × ۱۲");
        waitFor(() -> text(plan.planView, "پرس سینه\n۳ × ۱۲") != null);

        // Deleting the new row must remove it alone, leaving the squat row and the original bench
        // row with its own value.
        clickIcon(row(plan, "۳ × ۱۲"), R.drawable.ic_delete);
        assertNull(text(plan.planView, "۳ × ۱۲"));
        assertNotNull(text(plan.planView, "اسکوات"));
        assertNotNull(text(plan.planView, "پرس سینه\n۴ × ۱۰"));
    }

    @Test
    public void copySavesNewProgramAndKeepsOriginal() {
        signInCoach();
        String original = sportProgram("برنامه پایه", BENCH);
        CoachActivity coach = plans();
        PlanActivity plan = open(coach, "برنامه پایه", R.drawable.ic_content_copy);
        waitFor(() -> text(plan.planView, "پرس سینه") != null);

        save(plan, "برنامه کپی");
        waitFor(plan::isFinishing);
        returnResult(coach, plan);
        waitFor(() -> find(coach, "برنامه کپی") != null);
        // The copy gets a new id and keeps the bench item, while the original keeps its title.
        assertNotEquals(original, idOf("برنامه کپی"));
        assertEquals("i1", firstItem(sportProgram(idOf("برنامه کپی"))).get("item_id").getAsString());
        assertEquals("برنامه پایه", sportProgram(original).get("program_title").getAsString());
    }

    @Test
    public void deleteRemovesProgram() {
        signInCoach();
        String id = sportProgram("برنامه حذفی", BENCH);
        CoachActivity coach = plans();
        waitFor(() -> find(coach, "برنامه حذفی") != null);
        clickIcon((View) find(coach, "برنامه حذفی").getParent(), R.drawable.ic_remove_dark);
        waitFor(() -> find(coach, "برنامه حذفی") == null);
        // After the delete, the backend's answer for the old id is expected to be null.
        assertNull(sportProgram(id));
    }

    @Test
    public void itemWithoutSetsAndShortTitleAreRefused() {
        CoachActivity coach = plans();
        clickIcon(coach, R.drawable.ic_add);
        PlanActivity plan = next(coach, PlanActivity.class);
        addBench(plan, "");
        // An empty sets value is refused with an error on the field, and no row is added.
        assertNotNull(field(plan, "تعداد ست و تکرار").getError());
        assertNull(text(plan.planView, "پرس سینه"));

        save(plan, "abc");
        // A three-letter title is refused as well, and PlanActivity stays open.
        assertNotNull(field(plan, "نامی برای برنامه").getError());
        assertFalse(plan.isFinishing());
    }

    /** The coach screen on its programs page. */
    private static CoachActivity plans() {
        CoachActivity coach = startCoach();
        click(coach, "برنامه\u200cها");
        return coach;
    }

    /** Opens the program from its row: the row itself, or one of its buttons. */
    private static PlanActivity open(CoachActivity coach, String title, Integer button) {
        waitFor(() -> find(coach, title) != null);
        // The title's parent is taken as the row, which either takes the click itself or holds the
        // icon buttons.
        View row = (View) find(coach, title).getParent();
        if (button == null) row.performClick();
        else clickIcon(row, button);
        return next(coach, PlanActivity.class);
    }

    /** Adds the bench press with the sets to a day of the plan through the item panel. */
    private static void addBench(PlanActivity plan, String sets) {
        waitFor(() -> text(plan.planView, "+ حرکت ورزشی") != null);
        addBench(plan, plan.planView, sets);
    }

    /** As addBench, through the add button under the root: a day's own. */
    private static void addBench(PlanActivity plan, View root, String sets) {
        click(root, "+ حرکت ورزشی");
        // The item panel opens in plan.dragChild, and its category list must appear before a
        // category and then an item can be picked.
        waitFor(() -> text(plan.dragChild, "سینه") != null);
        click(plan.dragChild, "سینه");
        click(plan.dragChild, "پرس سینه");
        type(plan, "تعداد ست و تکرار", sets);
        click(plan.dragChild, "ثبت در برنامه");
    }

    /** Names the plan in the save panel and saves it. */
    private static void save(PlanActivity plan, String title) {
        // The check icon opens the save panel, whose title field is found by its hint.
        clickIcon(plan, R.drawable.ic_check_white);
        type(plan, "نامی برای برنامه", title);
        click(plan.dragChild, "ذخیره برنامه");
    }

    /** The plan's row of the item: the view holding its text and buttons. */
    private static View row(PlanActivity plan, String item) {
        return (View) text(plan.planView, item).getParent();
    }

    /** The id of the trainer's sport program with the title. */
    private static String idOf(String title) {
        // Returns the first program whose title matches; if none does, the test fails.
        for (JsonElement p : post("/programs/coach/getPrograms", coachToken(), null).getAsJsonArray("programs"))
            if (title.equals(p.getAsJsonObject().get("program_title").getAsString()))
                return p.getAsJsonObject().get("program_id").getAsString();
        throw new AssertionError("no program " + title);
    }

    private static JsonObject firstItem(JsonObject program) {
        // Weeks without days are skipped. The first day found returns its first item, and a day
        // with no items makes get(0) throw.
        for (JsonElement week : program.getAsJsonArray("program"))
            for (JsonElement day : week.getAsJsonObject().getAsJsonArray("days"))
                return day.getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        throw new AssertionError("no item");
    }
}
