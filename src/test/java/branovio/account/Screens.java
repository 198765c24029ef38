/*
 * Shared helpers for the customer tests that find views by what is drawn on screen rather than by
 * id. Text, inputs and labels count only once they are visible. Views outside the visible area are
 * scrolled into sight with requestRectangleOnScreen, and frames are drawn between steps so scrolls
 * and page changes settle. launch and follow start activities from the intents the app itself
 * queues. Dialog helpers act on the latest dialog only while it is showing.
 */
package branovio.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import branovio.AppTest;
import branovio.activity.LaunchActivity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the customer account tests: the app started from its launcher, and taps and typing
 * on what the screen shows, after drawing its frames as the display would, on a phone-sized screen.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class Screens extends AppTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does. */
    static LaunchActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Passing the package manager's launch intent makes LaunchActivity see the same intent a
        // launcher would send.
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    /** Waits until the activity has started another, then starts that one as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Peeking leaves the started intent queued, so next can still take it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    /** Draws a few frames, so scrolls and page changes in progress come to rest as on a display. */
    static void settle(View root) {
        // The bitmap is at least 1x1 because a view not yet laid out has zero size, and a
        // zero-sized bitmap cannot be created.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 4; i++) {
            idle(200);
            root.draw(canvas);
        }
        idle(50);
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static boolean onScreen(View view) {
        // isShown requires every ancestor to be visible, and getGlobalVisibleRect returns false
        // when parents clip the view out completely.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /**
     * The on-screen text view whose text, trimmed, is the given text, scrolled into sight as a
     * user would; null when there is none.
     */
    static TextView shown(Activity activity, String exact) {
        settle(decor(activity));
        for (TextView view : views(decor(activity), TextView.class))
            if (exact.equals(view.getText().toString().trim()) && inSight(activity, view)) return view;
        return null;
    }

    private static boolean inSight(Activity activity, View view) {
        // Hidden views are rejected at once; only visible views that are clipped or off screen are
        // scrolled.
        if (!view.isShown()) return false;
        if (!onScreen(view)) {
            // Passing true asks the parents to scroll immediately, and the frames drawn next let
            // the layout catch up before the recheck.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            settle(decor(activity));
        }
        return onScreen(view);
    }

    /** Taps the on-screen text, or the nearest clickable view around it. */
    static void tap(Activity activity, String exact) {
        View view = shown(activity, exact);
        if (view == null) fail("no text \"" + exact + "\" on screen in " + activity.getClass().getSimpleName());
        tap(view);
    }

    /**
     * Back, as on a device. Robolectric's Activity.onBackPressed only marks the activity finished,
     * where Android calls its finish(), so the app's own finish() is called here.
     */
    static void back(Activity activity) {
        activity.onBackPressed();
        // finish is called only when back marked the activity as finishing; a back the activity
        // handles itself leaves it running.
        if (activity.isFinishing()) activity.finish();
        idle(100);
    }

    /** The on-screen input with the hint, once it is there: a reply may be what brings its page. */
    static EditText input(Activity activity, String hint) {
        // The one-element array carries the match out of the lambda, whose captured locals cannot
        // be reassigned.
        EditText[] found = new EditText[1];
        waitFor(() -> {
            // Each poll settles and searches again, because the page holding the input may appear
            // only after a network reply.
            settle(decor(activity));
            for (EditText input : views(decor(activity), EditText.class))
                if (input.getHint() != null && hint.equals(input.getHint().toString()) && inSight(activity, input)) {
                    found[0] = input;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** The input in the box under the label. */
    static EditText labelled(Activity activity, String label) {
        TextView text = shown(activity, label);
        if (text == null) fail("no label \"" + label + "\" on screen");
        // The first input found under the label's parent is the field.
        return views((ViewGroup) text.getParent(), EditText.class).get(0);
    }

    /** The dialog on screen, or null. */
    static Dialog dialog() {
        Dialog dialog = latestDialog();
        // A dismissed dialog counts as none, so callers can test for null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static boolean says(Dialog dialog, String text) {
        return dialog != null && text(decor(dialog), text) != null;
    }

    static void press(Dialog dialog, String label) {
        // The first button whose trimmed text matches is clicked, and idling lets its handler run.
        // With no match the test fails.
        for (Button button : views(decor(dialog), Button.class))
            if (label.equals(button.getText().toString().trim())) {
                button.performClick();
                idle(100);
                return;
            }
        fail("no button \"" + label + "\" in the dialog");
    }
}
