/*
 * Drives the trainer's chat screens against the test backend. Customers are registered and made to
 * write through the CoachScreens helpers, the coach screen is started from the launcher, and each
 * test then checks both the views and the messages the backend stored. Lists and chats load
 * asynchronously, so nearly every action is followed by waitFor until the expected text appears.
 * The tests share no state: each registers its own customers under its own phone numbers and opens
 * a fresh coach screen.
 */
package branovio.trainer;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import branovio.R;
import branovio.activity.ChatActivity;
import branovio.activity.CoachActivity;
import branovio.activity.ImageSliderActivity;
import branovio.adaptor.ChatAdaptor;
import branovio.view.custom.SearchLayout;
import branovio.view.coach.HistoryPage;
import branovio.view.drag.DashBoardView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trainer's chats: the customer list, finding a customer, and a chat's messages, search,
 * attachments and voice messages.
 */
public class CoachChatTest extends CoachScreens {

    @Test
    public void customerListShowsLastMessageAndUnreadAndPollsAndKeepsWhatItSaw() {
        // Both customers hire coach c1 through customer(), so both appear in the list, but only
        // the first writes, so only that row should carry an unread count.
        Customer reza = customer("09120000001", "رضا کریمی");
        Customer sina = customer("09120000007", "سینا امیری");
        reza.say("سلام مربی");
        CoachActivity coach = startCoach();
        waitFor(() -> find(coach, "سلام مربی") != null);
        View row = row(coach, "رضا کریمی");
        // exact needs the whole text to match, so the badge "1" cannot be confused with a longer
        // text that merely contains a 1.
        assertNotNull(exact(row, "1"));

        reza.say("برنامه را فرستادید؟");
        // Advancing the looper by 20 seconds lets the list poll again without being reopened, and
        // the count rises to 2 for the second unread message.
        idle(20000);
        waitFor(() -> find(coach, "برنامه را فرستادید؟") != null);
        assertNotNull(exact(row(coach, "رضا کریمی"), "2"));

        // The server stops returning one customer, who hires another coach, and renames the other.
        hire(sina.token, "c2");
        post("/users/user/setProfile", reza.token, "{profile:{name:'رضا احمدی'}}");
        // Confirms that the backend now lists only one customer for this coach before the list's
        // next poll is checked.
        assertEquals(1, post("/users/coach/getAllUsers", coachToken(), null).getAsJsonArray("users").size());
        idle(20000);
        // After the poll the new name replaces the old one, the customer who left is still shown,
        // and the adapter holds exactly those two rows.
        waitFor(() -> find(coach, "رضا احمدی") != null);
        assertNotNull(find(coach, "سینا امیری"));
        assertNull(find(coach, "رضا کریمی"));
        View customers = views(coach.getWindow().getDecorView(), HistoryPage.class).get(0);
        assertEquals(2, views(customers, RecyclerView.class).get(0).getAdapter().getItemCount());
    }

    @Test
    public void searchFindsCustomerAndOpensChat() {
        Customer hamid = customer("09120000002", "حمید نوری");
        CoachActivity coach = startCoach();
        // The search icon opens the customer search, and idle(500) lets the panel appear before
        // its field is looked up by hint.
        clickIcon(coach, R.mipmap.ic_search);
        idle(500);
        type(coach, "جستجوی کاربران", "حمید");
        // The result is searched for inside the SearchLayout, so the same name elsewhere on the
        // coach screen cannot satisfy the wait or take the click.
        View search = views(coach.getWindow().getDecorView(), SearchLayout.class).get(0);
        waitFor(() -> text(search, "حمید نوری") != null);
        click(search, "حمید نوری");
        ChatActivity chat = next(coach, ChatActivity.class);
        assertEquals(hamid.id, chat.user.getUser_id());
    }

    @Test
    public void chatShowsCustomerMessagesAndSendsText() {
        Customer kaveh = customer("09120000003", "کاوه صالحی");
        kaveh.say("برنامه من چیست؟");
        ChatActivity chat = openChat(kaveh);
        waitFor(() -> text(chat, "برنامه من چیست؟") != null);

        type(chat, "بنویس", "برنامه امروز ارسال می شود");
        clickIcon(chat, R.drawable.ic_insert_chat);
        // The input field is cleared once the send is handled. The backend lists messages newest
        // first, so get(0) is the one just sent.
        waitFor(() -> field(chat, "بنویس").length() == 0);
        JsonObject last = messages(kaveh).get(0).getAsJsonObject();
        assertEquals("برنامه امروز ارسال می شود", last.get("message_body").getAsString());
        assertEquals("COACH", last.get("sender").getAsString());
    }

    @Test
    public void chatTitleReadsOnlineForACustomerActiveJustNowAtNoon() {
        TimeZone zone = TimeZone.getDefault();
        // A zone whose clock reads 12:30 now: hour 12 is the one a 12-hour pattern misreads
        long day = 86_400_000L, offset = (45_000_000L - System.currentTimeMillis() % day + day) % day;
        // Offsets over half a day are shifted back one day, so 51,400,000 becomes −35,000,000,
        // which keeps the raw offset within ±12 hours and inside an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "noon"));
        try {
            ChatActivity chat = openChat(customer("09120000008", "بهرام نیکو"));
            waitFor(() -> text(chat, "بهرام نیکو\nآنلاین") != null);
        } finally {
            // Restoring the default in finally keeps the shifted zone out of later tests, even
            // when the wait fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchInChatStepsThroughMatches() {
        Customer nima = customer("09120000004", "نیما رستمی");
        nima.say("تمرین سینه سخت بود");
        nima.say("امروز استراحت");
        nima.say("فردا تمرین پا");
        ChatActivity chat = openChat(nima);
        waitFor(() -> text(chat, "فردا تمرین پا") != null);

        clickIcon(chat, R.mipmap.ic_search);
        idle(600);
        type(chat, "جست و جوی متن", "تمرین");
        // Two of the three messages contain the searched word, so the counter starts at the first
        // of two matches, and the left chevron steps to the second.
        assertNotNull(exact(chat.getWindow().getDecorView(), "1/2"));
        clickIcon(chat, R.drawable.ic_chevron_left_dark);
        assertNotNull(exact(chat.getWindow().getDecorView(), "2/2"));
    }

    @Test
    public void chatOpensImageAndDownloadsThenPlaysFile() {
        Customer omid = customer("09120000005", "امید فرهادی");
        // Both posts have empty bodies and carry only other_information: one has an image link
        // with width and height, the other a file link with a name and size.
        post("/coaches/user/sendMessage", omid.token, "{coach_id:'c1', message_body:'', other_information:"
                + "{type:2, link:'/files/coach.png', width:100, height:100}}");
        post("/coaches/user/sendMessage", omid.token, "{coach_id:'c1', message_body:'', other_information:"
                + "{type:1, link:'/files/video.png', name:'voice.m4a', size:10}}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat(omid);
        waitFor(() -> text(chat, "برای دانلود فایل لمس کنید") != null);

        click(chat, "برای دانلود فایل لمس کنید");
        // The download prompt gives way to the play prompt, and tapping the play prompt must start
        // an ACTION_VIEW activity.
        waitFor(() -> text(chat, "برای اجرا شدن فایل لمس کنید") != null);
        click(chat, "برای اجرا شدن فایل لمس کنید");
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        // Hidden image views are skipped, so only a shown image with the ChatAdaptor.IMAGE id is
        // clicked to open ImageSliderActivity.
        for (ImageView image : views(chat.getWindow().getDecorView(), ImageView.class))
            if (image.getId() == ChatAdaptor.IMAGE && image.getVisibility() == View.VISIBLE) image.performClick();
        next(chat, ImageSliderActivity.class);
    }

    @Test
    public void voiceMessageIsRecordedAndSent() throws Exception {
        Customer arash = customer("09120000006", "آرش نادری");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = openChat(arash);
        clickIcon(chat, R.drawable.ic_dashboard);
        click(chat, "ارسال پیام صوتی");
        assertNotNull(text(chat, "در حال ضبط پیام صوتی"));

        // The recorder's stand-in writes nothing, so the test gives the recording its bytes.
        Field voice = DashBoardView.class.getDeclaredField("voice");
        voice.setAccessible(true);
        Files.write(((File) voice.get(chat.dragChild)).toPath(), new byte[]{1, 2, 3});
        click(chat, "در حال ضبط پیام صوتی");
        waitFor(() -> messages(arash).size() > 0);
        JsonObject info = messages(arash).get(0).getAsJsonObject().getAsJsonObject("other_information");
        // The send is checked at the backend: the newest message must carry the VOICE ordinal as
        // its type and an .m4a link.
        assertEquals(ChatActivity.ChatType.VOICE.ordinal(), info.get("type").getAsInt());
        assertTrue(info.get("link").getAsString().endsWith(".m4a"));
    }

    /** Opens the customer's chat from the trainer's customer list. */
    private static ChatActivity openChat(Customer customer) {
        // Each call signs the trainer in again and starts a new coach screen through the launcher
        // before clicking the customer's name.
        CoachActivity coach = startCoach();
        waitFor(() -> find(coach, customer.name) != null);
        click(coach.getWindow().getDecorView(), customer.name);
        return next(coach, ChatActivity.class);
    }

    /** The customer's row in the list: the view around their name. */
    private static View row(CoachActivity coach, String name) {
        // Relies on the name's text view sitting directly in the row layout, which also holds the
        // unread badge.
        return (View) text(coach, name).getParent();
    }

    /** The first text view under the root whose text is exactly the given one, or null. */
    private static TextView exact(View root, String text) {
        for (TextView view : views(root, TextView.class))
            if (text.contentEquals(view.getText())) return view;
        return null;
    }
}
