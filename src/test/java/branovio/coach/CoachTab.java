/*
 * Holds what the coach tests share: starting the app as the already signed-in user on its coaches
 * tab, and finding and clicking views by the text a user sees. coachTab builds the launch
 * activity, follows it to the main activity it starts, taps the coaches footer, and waits until
 * the given text is shown. The subclasses then look up and tap views by shown text.
 */
package branovio.coach;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

import branovio.AppTest;
import branovio.activity.LaunchActivity;
import branovio.activity.MainActivity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the coach tests share: the app started on its coaches tab, and the texts a user sees. */
abstract class CoachTab extends AppTest {
    /** Starts the app as the signed-in user and opens the coaches tab, once it shows the text. */
    static MainActivity coachTab(String showing) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launch activity starts the main activity asynchronously, so the test waits for that
        // start before taking the main activity.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        MainActivity main = next(launch, MainActivity.class);
        tap(main, "مربی");
        waitFor(() -> shown(main, showing) != null);
        return main;
    }

    static TextView shown(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    /** The first text shown under the root containing the text, or null. */
    static TextView shown(View root, String text) {
        for (TextView view : views(root, TextView.class))
            if (view.isShown() && view.getText() != null && view.getText().toString().contains(text)) return view;
        return null;
    }

    /** Clicks the shown text's view, or the nearest clickable view around it. */
    static void tap(Activity activity, String text) {
        View view = shown(activity, text);
        // Fails with the missing text and the activity's name instead of a null pointer when
        // nothing matches.
        assertNotNull("no \"" + text + "\" shown on " + activity.getClass().getSimpleName(), view);
        tap(view);
    }
}
