/*
 * Walks a trainer through the chat tools panel against the test backend. Each test makes a
 * customer, may set backend state through the coach's calls, opens that customer's chat from
 * CoachActivity and uses the panel at ChatActivity.dragChild. Results are checked at the backend
 * from the customer's side, through getProfile for programs and getProducts for suggestions, and
 * are polled with waitFor until they appear.
 */
package branovio.trainer;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import branovio.R;
import branovio.activity.ChatActivity;
import branovio.activity.CoachActivity;
import branovio.activity.PlanActivity;
import branovio.activity.SelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat tools panel and what the trainer does from it for the customer of the chat: send
 * programs, suggest products, review the suggestions and open the customer's program.
 */
public class ChatToolsTest extends CoachScreens {

    @Test
    public void panelListsToolsWithCustomersPrograms() {
        Customer ali = customer("09120000011", "علی موسوی");
        // Assigned at the backend before the chat opens, so the panel shows it as the current
        // sport program.
        assign(ali, "sp1");
        ChatActivity chat = openChat(ali);
        // The dashboard icon opens the tools panel.
        clickIcon(chat, R.drawable.ic_dashboard);
        View panel = chat.dragChild;
        assertNotNull(text(panel, "ابزار گفتگو با علی موسوی"));
        // Each program row shows its title and the current value on a second line, matched as one
        // text with a newline.
        assertNotNull(text(panel, "برنامه ورزشی فعلی\nبرنامه مبتدی سه روزه"));
        // No food program was sent, so that row shows the not-sent text instead.
        assertNotNull(text(panel, "برنامه غذایی فعلی\nبرنامه ای ارسال نشده است"));
        assertNotNull(text(panel, "پیشنهاد مکمل"));
    }

    @Test
    public void sendsSportAndFoodProgram() {
        Customer mehdi = customer("09120000012", "مهدی عباسی");
        ChatActivity chat = openChat(mehdi);
        pick(chat, "ارسال برنامه ورزشی", "برنامه مبتدی سه روزه");
        // The wait ends once the customer's profile holds the picked program's id, sp1 here and
        // fp1 for food below.
        waitFor(() -> "sp1".equals(profile(mehdi, "program_id")));
        pick(chat, "ارسال برنامه غذایی", "رژیم کاهش وزن");
        waitFor(() -> "fp1".equals(profile(mehdi, "food_program_id")));
    }

    @Test
    public void suggestsChosenProducts() {
        Customer saeed = customer("09120000013", "سعید رحیمی");
        ChatActivity chat = openChat(saeed);
        SelectActivity select = tool(chat, "پیشنهاد مکمل");
        waitFor(() -> find(select, "کراتین مونوهیدرات") != null);
        // Products are tapped in the select list's own window.
        click(select.getWindow().getDecorView(), "کراتین مونوهیدرات");
        waitFor(() -> find(select, "امگا ۳") != null);
        click(select.getWindow().getDecorView(), "امگا ۳");
        // The first FloatingActionButton confirms the picks before the result goes back.
        views(select.getWindow().getDecorView(), FloatingActionButton.class).get(0).performClick();
        returnResult(chat, select);
        waitFor(() -> suggested(saeed).size() == 2);
        // The suggestions come back in the order checked here: p3 first, then p5.
        assertEquals("p3", suggested(saeed).get(0).getAsJsonObject().get("product_id").getAsString());
        assertEquals("p5", suggested(saeed).get(1).getAsJsonObject().get("product_id").getAsString());
    }

    @Test
    public void reviewsAndRemovesSuggestions() {
        Customer babak = customer("09120000014", "بابک شریفی");
        signInCoach();
        // Seeds two suggestions straight at the backend, so the list shows them without the
        // panel's send step.
        post("/coaches/coach/sendProduct", coachToken(), "{user_id:'" + babak.id
                + "', product_ids:['p3','p5'], message_body:'مکمل ها'}");
        ChatActivity chat = openChat(babak);
        SelectActivity select = tool(chat, "مکمل های پیشنهادی");
        waitFor(() -> find(select, "کراتین مونوهیدرات") != null && find(select, "امگا ۳") != null);
        // Climbs from the name until the next parent is the RecyclerView, so row is the list item
        // itself and its close icon can be found inside it.
        View row = (View) find(select, "کراتین مونوهیدرات").getParent();
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        clickIcon(row, R.drawable.ic_close_red);
        // The removed product leaves the screen, the other stays, and the backend holds one
        // suggestion.
        waitFor(() -> text(select, "کراتین مونوهیدرات") == null);
        assertNotNull(find(select, "امگا ۳"));
        assertEquals(1, suggested(babak).size());
    }

    @Test
    public void opensCustomersCurrentProgram() {
        Customer vahid = customer("09120000015", "وحید کاظمی");
        assign(vahid, "sp1");
        ChatActivity chat = openChat(vahid);
        clickIcon(chat, R.drawable.ic_dashboard);
        click(chat.dragChild, "برنامه ورزشی فعلی");
        // Waits for the row's tap to start an activity.
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        PlanActivity plan = next(chat, PlanActivity.class);
        // The plan's view fills once the program loads; its id must be sp1.
        waitFor(() -> text(plan.planView, "پرس سینه") != null);
        assertEquals("sp1", plan.plan.getProgram_id());
    }

    @Test
    public void currentProgramNotSentIsNotOpened() {
        Customer hadi = customer("09120000016", "هادی زمانی");
        ChatActivity chat = openChat(hadi);
        clickIcon(chat, R.drawable.ic_dashboard);
        click(chat.dragChild, "برنامه غذایی فعلی");
        // With no food program sent, the tap shows only a toast and starts nothing.
        waitFor(() -> "برنامه ای ارسال نشده است".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(chat).peekNextStartedActivity());
    }

    /** Opens the customer's chat from the trainer's customer list. */
    private static ChatActivity openChat(Customer customer) {
        // Starts a new CoachActivity and waits for the customer's name in its list before tapping
        // it.
        CoachActivity coach = startCoach();
        waitFor(() -> find(coach, customer.name) != null);
        click(coach.getWindow().getDecorView(), customer.name);
        return next(coach, ChatActivity.class);
    }

    /** Opens the tools panel and the list its row leads to. */
    private static SelectActivity tool(ChatActivity chat, String row) {
        clickIcon(chat, R.drawable.ic_dashboard);
        // The row is tapped inside the panel, dragChild.
        click(chat.dragChild, row);
        return next(chat, SelectActivity.class);
    }

    /** Picks a program from the list a panel row opens and hands it back to the chat. */
    private static void pick(ChatActivity chat, String row, String program) {
        SelectActivity select = tool(chat, row);
        // Waits for the program's title before tapping it.
        waitFor(() -> text(select, program) != null);
        click(select, program);
        returnResult(chat, select);
    }

    /** The trainer assigns a program to the customer at the backend. */
    private static void assign(Customer customer, String program) {
        // Signs in as the coach first, since the assign call is made with the coach's token.
        signInCoach();
        post("/programs/coach/assignProgram", coachToken(), "{user_id:'" + customer.id + "', program_id:'" + program + "'}");
    }

    private static String profile(Customer customer, String field) {
        JsonObject user = post("/users/user/getProfile", customer.token, null);
        // Null when the profile has no such field.
        return user.has(field) ? user.get(field).getAsString() : null;
    }

    private static JsonArray suggested(Customer customer) {
        // The customer's list of products suggested by coach c1.
        return post("/coaches/user/getProducts", customer.token, "{coach_id:'c1'}").getAsJsonArray("products");
    }
}
