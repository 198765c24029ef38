/*
 * Shared helpers for the trainer tests, built on AppTest's post, idle, waitFor and view lookups.
 * Sessions and data are created at the backend, not through the UI. signInCoach stores what a
 * login would; customer registers, verifies and hires coach c1; sportProgram seeds programs.
 * coachToken, and so sportProgram, need signInCoach or startCoach to have run first. The UI
 * helpers find views by text, hint or icon resource, and follow each action with idle so queued
 * work runs before the next lookup.
 */
package branovio.trainer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import branovio.AppTest;
import branovio.activity.CoachActivity;
import branovio.activity.LaunchActivity;
import branovio.activity.SignActivity;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.model.Handshake;
import branovio.model.User;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the trainer app's tests share: the trainer's session, customers who hired coach c1 through
 * the backend, and finding inputs by hint and buttons by icon.
 */
abstract class CoachScreens extends AppTest {

    /** A customer of coach c1 as the backend knows them. */
    static final class Customer {
        /**
         * id is the backend's user_id, token is the session from SMS validation, and name is the
         * registered name the coach's list shows.
         */
        final String id, token, name;

        Customer(String id, String token, String name) {
            this.id = id;
            this.token = token;
            this.name = name;
        }

        /** The customer writes to their coach. */
        void say(String text) {
            // The text is placed between single quotes in the request body, so it must not contain
            // one.
            post("/coaches/user/sendMessage", token, "{coach_id:'c1', message_body:'" + text + "'}");
        }
    }

    /** Stores the trainer's session as signing in and starting do (token, login reply as the user, handshake). */
    static void signInCoach() {
        // The password is sent as its MD5, as SignActivity computes it, and the reply serves as
        // both the stored token and the stored user.
        JsonObject reply = post("/coaches/coach/login", null,
                "{username:'coach', password:'" + SignActivity.MD5("coach1234") + "'}");
        android.content.Context context = RuntimeEnvironment.getApplication();
        UserInstance.setToken(reply.get("token").getAsString(), context);
        UserInstance.setUser(BaseActivity.GSON.fromJson(reply, User.class), context);
        UserInstance.setHandshake(BaseActivity.GSON.fromJson(post("/admins/user/handshake", null,
                "{app_version:41}"), Handshake.class), context);
    }

    /** The trainer's session, the app from its launcher, and the coach screen on the chats page, its first poll answered. */
    static CoachActivity startCoach() {
        signInCoach();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launcher starts its next activity only after a delay, so this wait must come before
        // next() looks for CoachActivity.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        CoachActivity coach = next(launch, CoachActivity.class);
        idle(1500);
        return coach;
    }

    /** The token the app sends for the trainer. */
    static String coachToken() {
        return UserInstance.getToken(RuntimeEnvironment.getApplication());
    }

    /** Registers a male customer who hires coach c1; the test pays the hire at the bank. */
    static Customer customer(String phone, String name) {
        JsonObject pending = post("/users/user/register", null, "{phone_number:'" + phone
                + "', register_information:{name:'" + name + "', sex:'male'}}");
        // Registration returns a temporary token and the SMS code. Validating with "TEMP" prefixed
        // to that token yields the token used for every later call.
        String token = post("/users/user/validateSMS", "TEMP" + pending.get("token").getAsString(),
                "{sms_code:'" + pending.get("sms_code").getAsString() + "'}").get("token").getAsString();
        hire(token, "c1");
        // The id is read only after the hire is paid, so a returned Customer is always one of
        // c1's.
        String id = post("/users/user/getProfile", token, null).get("user_id").getAsString();
        return new Customer(id, token, name);
    }

    /** The customer hires the coach, and the test pays the hire at the bank. */
    static void hire(String token, String coachId) {
        String link = post("/coaches/user/enroll", token, "{coach_id:'" + coachId + "'}").get("payment_link").getAsString();
        // The payment id is the link's last path segment, so a link ending in /abc passes abc.
        backend.pay(link.substring(link.lastIndexOf('/') + 1));
    }

    /** Saves a sport program of the trainer with items on its first day; returns its id. */
    static String sportProgram(String title, String items) {
        // items must already be comma-joined item objects. All of them go into week 0, day 0, and
        // the new program's id is returned.
        return post("/programs/coach/editDayFull", coachToken(), "{program_title:'" + title
                + "', program:[{week_index:0, days:[{week_index:0, day_index:0, items:[" + items + "]}]}]}")
                .get("program_id").getAsString();
    }

    /** A sport program of the trainer as the backend keeps it. */
    static JsonObject sportProgram(String id) {
        return post("/programs/coach/getOneProgramFull", coachToken(), "{program_id:'" + id + "'}");
    }

    static void type(Activity activity, String hint, String text) {
        field(activity, hint).setText(text);
        idle(100);
    }

    /** Clicks the text's view under the root, or the nearest clickable view around it. */
    static void click(View root, String contains) {
        View view = text(root, contains);
        if (view == null) fail("no text \"" + contains + "\"");
        // Climbs until a view with a click listener is found or the parent is no longer a View.
        // performClick runs on the last view reached either way.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            // Some list rows take clicks on a layer over their texts rather than around them: the
            // row's largest clickable view.
            if (view.getParent() instanceof RecyclerView) {
                View row = view;
                // The first layer with a listener replaces the unclickable row, and a larger
                // listening layer then replaces it. For example, with layers of 100×40 and 300×80,
                // the 300×80 one is clicked.
                for (View layer : views(row, View.class))
                    if (layer.hasOnClickListeners() && (!view.hasOnClickListeners()
                            || layer.getWidth() * layer.getHeight() > view.getWidth() * view.getHeight()))
                        view = layer;
                break;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle(100);
    }

    /** The text view, scrolling the screen's lists row by row until one shows it; null if none does. */
    static TextView find(Activity activity, String contains) {
        TextView found = text(activity, contains);
        for (RecyclerView list : views(activity.getWindow().getDecorView(), RecyclerView.class)) {
            // Each list is scrolled one row at a time, with idle(10) for layout, until the text
            // appears. Once it is found, later lists are not scrolled, and a list without an
            // adapter is never scrolled.
            for (int i = 0; found == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                idle(10);
                found = text(activity, contains);
            }
        }
        return found;
    }

    /** The messages of the customer's chat with coach c1, newest first, as the customer reads them. */
    static JsonArray messages(Customer customer) {
        return post("/coaches/user/getMessages", customer.token, "{coach_id:'c1'}").getAsJsonArray("messages");
    }

    /** Clicks the button drawn with the icon, the first one under the root. */
    static void clickIcon(View root, int drawable) {
        for (ImageView image : views(root, ImageView.class)) {
            Drawable d = image.getDrawable();
            // Views without a drawable are skipped. The first icon built from the resource is
            // tapped, and a missing one fails the test with the resource id.
            if (d == null || shadowOf(d).getCreatedFromResId() != drawable) continue;
            tap(image);
            return;
        }
        fail("no button with icon " + drawable);
    }

    static void clickIcon(Activity activity, int drawable) {
        clickIcon(activity.getWindow().getDecorView(), drawable);
    }
}
