/*
 * Gives Robolectric test classes a shared harness around a replacement backend. The backend starts
 * once per test class and its URL is published as the api system property. After each test, the
 * harness waits for the app's HTTP client to go idle and releases the shared players. The static
 * helpers run the main looper, follow started activities and results, find views by text, hint or
 * icon, and call the backend directly; signIn stores a full session so a test can open screens
 * past sign-in.
 */
package branovio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import branovio.backend.Backend;
import branovio.instance.PlayerInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.Rest;
import branovio.lib.ui.AppButton;
import branovio.model.Handshake;
import branovio.model.User;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests: the replacement backend runs on loopback for each test
 * class with the `api` setting pointing the app at it, and the helpers drive screens the way
 * Android would (started activities, results, clicks, dialogs).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static because the class-level hooks start and stop it; subclasses use it for URLs and
     * catalogue swaps.
     */
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() {
        backend = new Backend(0);
        backend.start();
        // The property is set once the backend runs, so the app's requests go to it for the whole
        // class.
        System.setProperty("api", backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        // Cleared so a later class cannot reach the stopped backend through a stale URL.
        System.clearProperty("api");
    }

    @Before
    public void startProviders() {
        // Robolectric starts no manifest provider; the chat's Picasso needs its own.
        Robolectric.setupContentProvider(PicassoProvider.class, "app.branovio.android.com.squareup.picasso");
    }

    /**
     * Replies still in flight when a test ends would reach the next test's screens (the app's
     * classes, and so its client and players, live on across tests): let them arrive while this
     * test runs.
     */
    @After
    public void drainRequests() throws Exception {
        awaitReplies();
        // The app's players outlive a test's screens too; the player screen releases them when it ends.
        PlayerInstance.getInstance().release(RuntimeEnvironment.getApplication());
    }

    /** Waits until every request the app has sent is answered; the main looper then takes the replies. */
    protected static void awaitReplies() throws Exception {
        // Reads Rest's private static CLIENT field by reflection, so renaming that field breaks
        // every test here.
        Field client = Rest.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(null)).dispatcher();
        // runningCallsCount counts only calls already executing, not async calls still queued in
        // the dispatcher.
        waitFor(() -> dispatcher.runningCallsCount() == 0);
    }

    /**
     * Runs the steps while the backend's catalogue holds the value under the key, as a server
     * whose data reads so; the catalogue's own value is put back afterwards.
     */
    protected static void withCatalogue(String key, JsonElement value, Runnable steps) throws Exception {
        // The backend's private catalogue object is changed in place, so the running backend
        // serves the new value without being rebuilt.
        Field field = Backend.class.getDeclaredField("cat");
        field.setAccessible(true);
        JsonObject catalogue = (JsonObject) field.get(backend);
        JsonElement kept;
        // The swap and the later restore both hold the backend object's monitor.
        synchronized (backend) {
            kept = catalogue.get(key);
            catalogue.add(key, value);
        }
        try {
            steps.run();
        } finally {
            synchronized (backend) {
                catalogue.add(key, kept);
            }
        }
    }

    /** Runs the main looper in small steps until the condition holds (replies come from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // 400 rounds of 50 ms looper time plus 10 ms real sleep give about 4 s of real waiting and
        // 20 s of looper time before the test fails.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) return;
            // Idling first runs replies already posted to the main looper; the real sleep lets the
            // client's own threads deliver more.
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    protected static void idle(long millis) {
        // Advances the main looper's clock by the given time, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity that the given one started last, as Android would, and checks its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(expected.getName()))
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        // The activity is built from the very intent that was started, so its extras reach it, and
        // setup takes it through the normal start-up lifecycle.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Hands a finished activity's result back to the one that redirected to it (request 2033). */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        // Fails unless the child has called finish, since only then is its result set.
        if (!child.isFinishing()) fail(child.getClass().getSimpleName() + " has not finished");
        // The parent receives the child's result code and data as if returning from the child's
        // class.
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadow.getResultCode(),
                shadow.getResultIntent());
        idle(100);
    }

    /** Every view of the type under the root, depth first. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is checked first, so a matching root is the first entry; each child's subtree
        // is collected in full before the next child.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    /** The first text view under the root whose text contains the given text, or null. */
    protected static TextView text(View root, String contains) {
        // Buttons and inputs are TextViews too, so their text matches as well.
        for (TextView view : views(root, TextView.class))
            if (view.getText() != null && view.getText().toString().contains(contains)) return view;
        return null;
    }

    protected static TextView text(Activity activity, String contains) {
        return text(activity.getWindow().getDecorView(), contains);
    }

    /** Clicks the text's view, or the nearest clickable view around it. */
    protected static void click(Activity activity, String contains) {
        View view = text(activity, contains);
        if (view == null) fail("no text \"" + contains + "\" on " + activity.getClass().getSimpleName());
        tap(view);
    }

    /** Taps the view, or the nearest clickable view around it. */
    protected static void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(100);
    }

    /** The first input on the screen whose hint contains the given text. */
    protected static EditText field(Activity activity, String hint) {
        for (EditText edit : views(activity.getWindow().getDecorView(), EditText.class))
            if (edit.getHint() != null && edit.getHint().toString().contains(hint)) return edit;
        throw new AssertionError("no input " + hint + " on " + activity.getClass().getSimpleName());
    }

    /** The first button under the root that shows the icon. */
    protected static AppButton button(View root, int icon) {
        for (AppButton button : views(root, AppButton.class)) {
            // Each AppButton's first ImageView is the one compared.
            ImageView image = views(button, ImageView.class).get(0);
            // Matches by the resource id the drawable was created from, as recorded by
            // Robolectric's shadow.
            if (image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == icon)
                return button;
        }
        throw new AssertionError("no button with icon " + icon);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Posts JSON to the backend, as a test's own call; returns the reply's `data` object. */
    protected static JsonObject post(String path, String token, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (token != null) connection.setRequestProperty("token", token);
            try (OutputStream out = connection.getOutputStream()) {
                // A null body is sent as an empty JSON object.
                out.write((json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8));
            }
            // Replies with status 400 and up are read from the error stream, so a failing call
            // still returns its data.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // A data field that is not an object gives null.
                return reply.get("data").isJsonObject() ? reply.getAsJsonObject("data") : null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers a customer at the backend and stores the session as the app does after signing
     * in and starting (token, profile, intro seen, handshake), so a test can start behind them.
     */
    protected static User signIn(String phone, String name, String sex) {
        // The registration reply carries a pending token and the SMS code; validation sends the
        // code back with the token, prefixed by TEMP, in the token header.
        JsonObject pending = post("/users/user/register", null, "{phone_number:'" + phone
                + "', register_information:{name:'" + name + "', sex:'" + sex + "'}}");
        String token = post("/users/user/validateSMS", "TEMP" + pending.get("token").getAsString(),
                "{sms_code:'" + pending.get("sms_code").getAsString() + "'}").get("token").getAsString();
        // The profile is parsed with the app's own Gson, so the stored User has the shape the app
        // would hold.
        User user = BaseActivity.GSON.fromJson(post("/users/user/getProfile", token, null), User.class);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Token, profile, intro flag and handshake are stored the way the app keeps them, so
        // screens that check these start signed in.
        UserInstance.setToken(token, context);
        UserInstance.setUser(user, context);
        UserInstance.setIntroduced(context);
        UserInstance.setHandshake(BaseActivity.GSON.fromJson(post("/admins/user/handshake", null,
                "{app_version:41}"), Handshake.class), context);
        return user;
    }
}
