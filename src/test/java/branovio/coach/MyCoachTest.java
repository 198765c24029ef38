/*
 * Drives the screens a user has once a coach is hired and paid: the my-coach panel, the chat with
 * text, image and file messages and search, the sport and food plans with their overview, and the
 * suggested supplements. myCoach pays the hire through the backend before the app starts, so the
 * first profile the app loads already has a coach. It also signs the trainer account in, and coach
 * then posts as that trainer for the stored customer id. Chat contents are read with messages,
 * which binds every adapter row, so the tests check order even for rows not on screen.
 */
package branovio.coach;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonParser;
import com.vanniktech.emoji.EmojiEditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import branovio.R;
import branovio.activity.ChatActivity;
import branovio.activity.ImageSliderActivity;
import branovio.activity.MainActivity;
import branovio.activity.OverViewActivity;
import branovio.activity.PlanActivity;
import branovio.activity.SelectActivity;
import branovio.activity.StoryActivity;
import branovio.adaptor.ChatAdaptor;
import branovio.instance.PlayerInstance;
import branovio.instance.UserInstance;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppSlider;
import branovio.view.trainer.MyTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The coach jobs after a hire is paid: the my-coach panel, the chat with the coach (text, image,
 * file, search), the sport and food plans with their overview, and the suggested supplements.
 * The coach's side comes from the backend as the trainer's own calls.
 */
public class MyCoachTest extends CoachTab {
    /** ChatView's send and chat-tools buttons. */
    private static final int SEND = 8141957, DASHBOARD = 774144;

    /**
     * Set by myCoach and used by coach, upload and the getMessages checks. Tests must call myCoach
     * before any of these.
     */
    private String coachToken, userId;

    /**
     * Signs in, hires the trainer account's coach and pays (the test's own payment call), then
     * starts the app and opens the coaches tab, which shows the panel.
     */
    private MainActivity myCoach(String phone) {
        // The user is enrolled with coach c1 and the payment is completed before the app starts,
        // so the app's first profile load already shows the hired-coach panel.
        userId = signIn(phone, "کاربر", "male").getUser_id();
        String token = UserInstance.getToken(RuntimeEnvironment.getApplication());
        String link = post("/coaches/user/enroll", token, "{coach_id:'c1'}").get("payment_link").getAsString();
        backend.pay(link.substring(link.lastIndexOf('/') + 1));
        // The trainer signs in with the password already hashed, as the backend's coach login
        // expects.
        coachToken = post("/coaches/coach/login", null,
                "{username:'coach', password:'aa80517db54ee90716e487dfb9df1c40'}").get("token").getAsString();
        return coachTab("روز باقیمانده");
    }

    /** The coach's side: posts as the trainer account for this customer. */
    private void coach(String path, String fields) {
        // user_id goes first and the caller's lenient JSON fields follow, so every coach call
        // targets this test's customer.
        post(path, coachToken, "{user_id:'" + userId + "', " + fields + "}");
    }

    private void coachSays(String text) {
        coach("/coaches/coach/sendMessage", "message_body:'" + text + "'");
    }

    private ChatActivity chat(MainActivity main, String waitingFor) {
        tap(main, "ارتباط با مربی");
        ChatActivity chat = next(main, ChatActivity.class);
        waitFor(() -> shown(chat, waitingFor) != null);
        return chat;
    }

    private PlanActivity plan(MainActivity main, String box, String waitingFor) {
        tap(main, box);
        // Opening a plan starts the plan activity only after its data loads, so the test waits for
        // that start before taking it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        PlanActivity plan = next(main, PlanActivity.class);
        waitFor(() -> shown(plan, waitingFor) != null);
        return plan;
    }

    /** Uploads a file as the trainer app does (multipart part "file"); returns its address. */
    private String upload(String name, byte[] bytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/upload").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("token", coachToken);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = connection.getOutputStream()) {
            // One multipart part named file under the boundary part. The data's image_address is
            // returned as the file's address for a coach message.
            out.write(("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data").get("image_address").getAsString();
    }

    /** The first text shown under the root that is exactly the text, or null. */
    private static TextView exactly(View root, String text) {
        // Unlike shown, this needs the whole text to be equal, so a short text such as a count or
        // the footer label does not match longer texts that contain it.
        for (TextView view : views(root, TextView.class))
            if (view.isShown() && view.getText() != null && view.getText().toString().equals(text)) return view;
        return null;
    }

    private static TextView exactly(Activity activity, String text) {
        return exactly(activity.getWindow().getDecorView(), text);
    }

    /** The chat's message texts, newest first, each bound to a row as the list binds it. */
    @SuppressWarnings("unchecked")
    private static String messages(ChatActivity chat) {
        RecyclerView list = views(chat.getWindow().getDecorView(), RecyclerView.class).get(0);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adaptor = list.getAdapter();
        StringBuilder texts = new StringBuilder();
        // The last row is the loading footer
        for (int i = 0; i < adaptor.getItemCount() - 1; i++) {
            RecyclerView.ViewHolder row = adaptor.createViewHolder(list, adaptor.getItemViewType(i));
            adaptor.bindViewHolder(row, i);
            TextView text = row.itemView.findViewById(ChatAdaptor.DESCRIPTION);
            texts.append(text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
        }
        return texts.toString();
    }

    @Test
    public void myCoachPanelShowsTheCoachDaysLeftUnreadCountAndAds() {
        MainActivity main = myCoach("09122220001");
        MyTrainer panel = views(main.getWindow().getDecorView(), MyTrainer.class).get(0);
        assertNotNull(shown(panel, "علی رضایی"));
        assertNotNull(shown(panel, "30 روز باقیمانده"));
        waitFor(() -> views(panel, AppSlider.class).get(0).getAdapter() != null);
        assertEquals(2, views(panel, AppSlider.class).get(0).getAdapter().getCount());
        // The unread marker is the second child beside the exact footer label. It stays hidden
        // while there are no unread messages.
        View trainAlert = ((ViewGroup) exactly(main, "مربی").getParent()).getChildAt(1);
        assertEquals(View.GONE, trainAlert.getVisibility());

        coachSays("سلام");
        coachSays("برنامه را دیدی؟");
        // The panel reloads the profile every 20 s
        idle(20000);
        waitFor(() -> exactly(panel, "2") != null);
        assertEquals(View.VISIBLE, trainAlert.getVisibility());

        // Back from the chat, the panel reloads the profile: the messages are read
        ChatActivity chat = chat(main, "برنامه را دیدی؟");
        chat.finish();
        // Returning from the chat makes the panel reload the profile. The messages now count as
        // read, so the marker hides and the count goes.
        returnResult(main, chat);
        waitFor(() -> trainAlert.getVisibility() == View.GONE);
        assertNull(exactly(panel, "2"));
    }

    @Test
    public void chattingSendsMyTextAndPollingShowsTheCoachsReply() {
        MainActivity main = myCoach("09122220002");
        coachSays("خوش آمدی");
        ChatActivity chat = chat(main, "خوش آمدی");
        assertNotNull(shown(chat, "علی رضایی"));

        EditText input = views(chat.getWindow().getDecorView(), EmojiEditText.class).get(0);
        input.setText("سلام مربی");
        chat.findViewById(SEND).performClick();
        // The input is cleared only after a send, so an empty field is the sign that the message
        // went out. The coach's own message list then confirms it arrived.
        waitFor(() -> input.length() == 0);
        assertTrue(post("/coaches/coach/getMessages", coachToken, "{user_id:'" + userId + "'}").toString()
                .contains("سلام مربی"));

        coachSays("امروز پا بزن");
        // Idling 15 s lets the chat's poll run and fetch the coach's reply.
        idle(15000);
        waitFor(() -> shown(chat, "امروز پا بزن") != null);
    }

    @Test
    public void chatKeepsMessagesNewestFirstAndEachPollAddsOnlyNewOnes() {
        MainActivity main = myCoach("09122220003");
        coachSays("یک");
        coachSays("دو");
        ChatActivity chat = chat(main, "دو");
        assertEquals("دو|یک|", messages(chat));

        EditText input = views(chat.getWindow().getDecorView(), EmojiEditText.class).get(0);
        input.setText("سه");
        chat.findViewById(SEND).performClick();
        waitFor(() -> input.length() == 0);
        idle(1000);
        // After the user's own send the list holds three entries, newest first, with no repeats.
        assertEquals("سه|دو|یک|", messages(chat));

        coachSays("چهار");
        idle(15000);
        // The next poll adds only the new coach message at the top, so the earlier three are not
        // duplicated.
        waitFor(() -> messages(chat).equals("چهار|سه|دو|یک|"));
    }

    @Test
    public void messagesTheServerRefusesStayInOrderAndAreOfferedAgain() {
        MainActivity main = myCoach("09122220013");
        coachSays("خوش آمدی");
        ChatActivity chat = chat(main, "خوش آمدی");
        String token = UserInstance.getToken(chat);
        // With a token the server refuses, each send fails and shows a dialog. The loop waits for
        // a new dialog each time before sending the next text.
        UserInstance.setToken("expired", chat);
        EditText input = views(chat.getWindow().getDecorView(), EmojiEditText.class).get(0);
        for (String text : new String[]{"یک", "دو", "سه"}) {
            Dialog before = latestDialog();
            input.setText(text);
            chat.findViewById(SEND).performClick();
            waitFor(() -> latestDialog() != before && latestDialog().isShowing());
        }
        // The refused texts stay in the list in the order sent, newest first, above the message
        // that came from the coach.
        assertEquals("سه|دو|یک|خوش آمدی|", messages(chat));

        UserInstance.setToken(token, chat);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> input.length() == 0);
        assertTrue(post("/coaches/coach/getMessages", coachToken, "{user_id:'" + userId + "'}").toString()
                .contains("سه"));
    }

    @Test
    public void anImageISendOpensFullScreen() throws IOException {
        MainActivity main = myCoach("09122220004");
        ChatActivity chat = chat(main, "علی رضایی");
        chat.findViewById(DASHBOARD).performClick();
        // Leaves the chat tools time to appear before the send-image text is tapped.
        idle(2500);
        tap(chat, "ارسال تصویر");
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery answers with a picture
        Uri picture = Uri.parse("content://media/external/images/1");
        byte[] png;
        try (InputStream in = new URL(backend.url() + "/files/coach.png").openStream()) {
            png = in.readAllBytes();
        }
        // The gallery's answer is stood in by registering the backend's PNG under a content
        // address and returning that address as the picked result.
        shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The image is uploaded and sent asynchronously. The coach's message list showing a type 2
        // message confirms it before the test looks for it in the chat.
        waitFor(() -> post("/coaches/coach/getMessages", coachToken, "{user_id:'" + userId + "'}").toString()
                .contains("\"type\":2"));

        waitFor(() -> chat.findViewById(ChatAdaptor.IMAGE).isShown());
        chat.findViewById(ChatAdaptor.IMAGE).performClick();
        ImageSliderActivity slider = next(chat, ImageSliderActivity.class);
        assertFalse(slider.isFinishing());
        // Tapping the image opens the slider with exactly one page, the single image.
        assertEquals(1, views(slider.getWindow().getDecorView(), ViewPager.class).get(0).getAdapter().getCount());
    }

    @Test
    public void aFileFromTheCoachDownloadsAndOpensInAnotherApp() throws IOException {
        MainActivity main = myCoach("09122220005");
        // Uploads 4096 zero bytes as the trainer app does, and sends them as a type 1 file message
        // with the returned link, name and size.
        String voice = upload("note.m4a", new byte[4096]);
        coach("/coaches/coach/sendMessage", "message_body:'', other_information:{type:1, link:'" + voice
                + "', name:'note.m4a', size:4096}");
        ChatActivity chat = chat(main, "فایل صوتی");
        // Storage permission is granted before the tap, since the download writes to external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(chat, "برای دانلود فایل لمس کنید");
        waitFor(() -> shown(chat, "برای اجرا شدن فایل لمس کنید") != null);
        // The download is saved under external storage in a folder named after the app, with a
        // name ending in -note.m4a. Exactly one such file of 4096 bytes must exist.
        File[] saved = new File(Environment.getExternalStorageDirectory(), chat.getString(R.string.app_name))
                .listFiles((dir, name) -> name.endsWith("-note.m4a"));
        assertEquals(1, saved.length);
        assertEquals(4096, saved[0].length());

        tap(chat, "برای اجرا شدن فایل لمس کنید");
        // Once downloaded, a tap opens the saved file in another app through a view intent with an
        // audio type.
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getType().startsWith("audio/"));
        assertTrue(open.getData().toString().endsWith(saved[0].getName()));
    }

    @Test
    public void searchingTheChatStepsThroughTheMatches() {
        MainActivity main = myCoach("09122220006");
        coachSays("تمرین امروز سنگین بود");
        coachSays("سلام");
        coachSays("تمرین فردا سبک است");
        ChatActivity chat = chat(main, "تمرین فردا");
        // The search button is found by its icon, since it has no text to match.
        button(chat.getWindow().getDecorView(), R.mipmap.ic_search).performClick();
        idle(600);
        EditText search = views(chat.getWindow().getDecorView(), EditText.class).stream()
                .filter(e -> "جست و جوی متن".contentEquals(e.getHint())).findFirst().get();
        search.setText("تمرین");
        // Two coach messages contain the search word, so the counter starts at 1 of 2, and the
        // chevron button moves it to 2 of 2.
        assertNotNull(shown(chat, "1/2"));
        button(chat.getWindow().getDecorView(), R.drawable.ic_chevron_left_dark).performClick();
        assertNotNull(shown(chat, "2/2"));
        search.setText("دویدن");
        // A word with no match leaves no counter of the form x/2 on screen.
        assertNull(shown(chat, "/2"));
    }

    @Test
    public void mySportPlanShowsTheCoachsExercisesAndPlaysTheirClip() {
        MainActivity main = myCoach("09122220007");
        coach("/programs/coach/assignProgram", "program_id:'sp1'");
        PlanActivity plan = plan(main, "برنامه ورزشی", "پرس سینه");
        assertNotNull(shown(plan, "اسکوات"));
        // The exercise's row: its play button, then the coach's note
        ViewGroup row = (ViewGroup) shown(plan, "پرس سینه").getParent();
        views(row, AppButton.class).get(1).performClick();
        idle(100);
        assertTrue(views(latestDialog().getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().contains("آرام پایین بیاورید")));

        views(row, AppButton.class).get(0).performClick();
        StoryActivity clip = next(plan, StoryActivity.class);
        // The clip loads asynchronously into the shared player, so the test waits for a current
        // media item before it checks the item's address.
        waitFor(() -> PlayerInstance.getInstance().getPlayer(clip, null).getCurrentMediaItem() != null);
        assertEquals(backend.url() + "/files/clip.mp3", PlayerInstance.getInstance().getPlayer(clip, null)
                .getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void myFoodPlanShowsTheMealsOfEachDay() {
        MainActivity main = myCoach("09122220008");
        coach("/programs/coach/assignFoodProgram", "program_id:'fp1'");
        // The food plan opens once the breakfast heading shows, and the assertions that follow
        // check that meals from the plan are shown too.
        PlanActivity plan = plan(main, "برنامه غذایی", "صبحانه");
        assertNotNull(shown(plan, "دو تخم مرغ و نان سبوس دار"));
        assertNotNull(shown(plan, "سینه مرغ و برنج"));
    }

    @Test
    public void withoutAPlanFromTheCoachNoPlanOpens() {
        MainActivity main = myCoach("09122220009");
        tap(main, "برنامه ورزشی");
        // With no plan assigned, a toast says so and no plan activity starts.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("مربی برنامه ای برای شما در نظر نگرفته است", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void thePlanOverviewOpensThePlansPreviewPage() {
        MainActivity main = myCoach("09122220010");
        coach("/programs/coach/assignProgram", "program_id:'sp1'");
        PlanActivity plan = plan(main, "برنامه ورزشی", "پرس سینه");
        // The first floating button on the plan page opens the overview, whose web view must load
        // the preview address for plan sp1.
        views(plan.getWindow().getDecorView(), FloatingActionButton.class).get(0).performClick();
        OverViewActivity overview = next(plan, OverViewActivity.class);
        assertEquals("https://fitness.example/preview?id=sp1",
                shadowOf(views(overview.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void theCoachsSuggestedSupplementsAreListed() {
        MainActivity main = myCoach("09122220011");
        // Only p1 and p2 are suggested, so a third catalogue product must not appear in the list.
        coach("/coaches/coach/sendProduct", "product_ids:['p1','p2'], message_body:'این ها را بخرید'");
        tap(main, "مکمل های توصیه شده");
        SelectActivity list = next(main, SelectActivity.class);
        waitFor(() -> shown(list, "کازئین شبانه") != null);
        assertNotNull(shown(list, "پروتئین وی ۲ کیلویی"));
        assertNull(shown(list, "کراتین مونوهیدرات"));
    }

    @Test
    public void aPlanOrSuggestionFromTheCoachReadsAsTextInTheChat() {
        MainActivity main = myCoach("09122220012");
        coach("/programs/coach/assignProgram", "program_id:'sp1'");
        // The product message carries type 3. Together with the assigned plan, both appear in the
        // chat as plain text rows.
        coach("/coaches/coach/sendProduct", "product_ids:['p1'], message_body:'این ها را بخرید', other_information:{type:3}");
        ChatActivity chat = chat(main, "علی رضایی");
        // Waits until at least one row has been read before comparing the whole list.
        waitFor(() -> messages(chat).contains("|"));
        // Newest first: the product suggestion sent last comes before the plan message.
        assertEquals("این ها را بخرید|برنامه ورزشی|", messages(chat));
    }
}
