/*
 * Shared screen helpers that drive the real app screens under Robolectric and find views by their
 * text or type rather than by id. startMain signs a customer in, builds LaunchActivity and follows
 * it to MainActivity. open follows an activity start but keeps the controller. row, listOf, names
 * and clickItem then find a list on a page, read its items and tap one. Every lookup walks the
 * live view tree, so callers poll with waitFor until server replies have filled the screens.
 */
package branovio.media;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import branovio.AppTest;
import branovio.activity.LaunchActivity;
import branovio.activity.MainActivity;
import branovio.adaptor.MainAdaptor;
import branovio.model.Feed;
import branovio.model.FeedCategory;
import branovio.model.Video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen helpers shared by the video and news tests: the main screen behind sign-in, rows of the
 * tabs, list items and icon buttons.
 */
abstract class MediaScreens extends AppTest {

    /** Signs a new customer in and starts the app, which goes on to the main screen. */
    static MainActivity startMain(String phone) {
        // The sign-in comes before LaunchActivity is built, so the launch screen starts with the
        // customer already in place.
        signIn(phone, "Test", "male");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // LaunchActivity moves on asynchronously, so this polls with peek, which leaves the
        // started intent queued for next to read.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        return next(launch, MainActivity.class);
    }

    /** Like next, but keeps the controller, for the intents and rotations Android delivers later. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a later lookup sees
        // the following start and not this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Short-circuit order matters: a null intent fails the test before getComponent is called
        // on it.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        // The activity is built from the very intent the app sent, so it gets the extras the real
        // screen would.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle(100);
        return controller;
    }

    /** The list under the row header with the given title, null while there is none. */
    static RecyclerView row(View page, String title) {
        // Every TextView on the page is checked, so a title repeated elsewhere is skipped unless a
        // RecyclerView follows its header.
        for (TextView view : views(page, TextView.class)) {
            // contentEquals compares the characters, so a styled CharSequence with the same text
            // still matches the plain title.
            if (!title.contentEquals(view.getText())) continue;
            // The title is taken to sit inside a header view, and that header sits in a column
            // whose next child is the row's list.
            View header = (View) view.getParent();
            ViewGroup column = (ViewGroup) header.getParent();
            // For the last child, getChildAt returns null, and the instanceof check below then
            // rejects it instead of failing.
            View next = column.getChildAt(column.indexOfChild(header) + 1);
            if (next instanceof RecyclerView) return (RecyclerView) next;
        }
        // Returning null rather than failing lets callers such as videoTab poll until the row has
        // been built.
        return null;
    }

    /** The list showing the adaptor. */
    static RecyclerView listOf(Activity activity, RecyclerView.Adapter<?> adaptor) {
        // The adaptor is matched by identity, so two lists whose adaptors hold equal items are
        // still told apart.
        for (RecyclerView list : views(activity.getWindow().getDecorView(), RecyclerView.class))
            if (list.getAdapter() == adaptor) return list;
        throw new AssertionError("no list for the adaptor");
    }

    /** The names of the videos, titles of the posts or names of the categories a list holds, in order. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Items that are neither Video nor Feed are read as FeedCategory, so a list mixing other
        // types cannot be named this way.
        for (Object item : ((MainAdaptor) list.getAdapter()).getList())
            names.add(item instanceof Video ? ((Video) item).getVideo_name() : item instanceof Feed
                    ? ((Feed) item).getPost_title() : ((FeedCategory) item).getCategory_name());
        return names;
    }

    /** Taps the list's item at the position on its clickable part, as a user would. */
    static void clickItem(RecyclerView list, int position) {
        // The view holder exists only once the position is laid out, so the list scrolls to it and
        // idles before the lookup.
        list.scrollToPosition(position);
        idle(100);
        // Only the first view with a click listener is tapped, so the item's clickable part is
        // found however deep it lies.
        for (View view : views(list.findViewHolderForAdapterPosition(position).itemView, View.class))
            if (view.hasOnClickListeners()) {
                view.performClick();
                idle(100);
                return;
            }
        fail("nothing to click at " + position);
    }

    /** The icon button under the root that shows the drawable. */}
