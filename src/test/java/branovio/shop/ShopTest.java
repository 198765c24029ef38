/*
 * Base of the shop tests on top of AppTest: each test gets a new customer and a MainActivity on
 * the store tab, plus readers for the product grids, list rows and badges that the subclasses use.
 * forgetSharedState() runs before each test to empty the basket and drop the cached categories and
 * brands. openStore() or startStore() then signs in with a fresh phone number, lets the test seed
 * the backend, and starts the app from LaunchActivity. The grid helpers pick RecyclerViews by
 * their layout manager and MainAdaptor, and read product names from the adapter's list rather than
 * from laid-out rows.
 */
package branovio.shop;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import branovio.AppTest;
import branovio.activity.LaunchActivity;
import branovio.activity.MainActivity;
import branovio.adaptor.MainAdaptor;
import branovio.instance.AppInstance;
import branovio.instance.BasketInstance;
import branovio.instance.UserInstance;
import branovio.model.Product;
import branovio.view.main.StorePage2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the shop tests: a signed-in customer in the store, and reading its lists. */
abstract class ShopTest extends AppTest {
    /** MainView's toolbar buttons and the search overlay's input, by their view ids. */
    static final int SEARCH = 31648, FAVORITE = 361480, BASKET = 3616481, SEARCH_INPUT = 587178;
    /**
     * Static and bumped before each use, so every startStore() in the run signs in a different
     * customer: the first is 09121100001, the next 09121100002.
     */
    private static long phone = 9121100000L;

    @Before
    public void forgetSharedState() {
        // The app keeps the basket and the filter choices in process-wide instances.
        BasketInstance.getInstance().getBasket().clear();
        // Categories and brands are reset too, so filter data from one test does not carry into
        // the next.
        AppInstance.getInstance().setCategories(null);
        AppInstance.getInstance().setBrands(null);
    }

    /** A new customer starts the app and opens the store tab; returns once its home is shown. */
    MainActivity openStore() {
        // An empty Runnable: nothing is seeded at the backend.
        return openStore(() -> {
        });
    }

    /** As openStore(), with the test's own calls for the new customer made before the app starts. */
    MainActivity openStore(Runnable atBackend) {
        MainActivity main = startStore(atBackend);
        // A collection's see-all link is used as the sign that the store home has loaded.
        waitFor(() -> text(main, "مشاهده همه") != null);
        return main;
    }

    /** As openStore(), but returns once the store tab is tapped, while its home still loads. */
    MainActivity startStore(Runnable atBackend) {
        // The test's backend calls run after sign-in, so they can use this customer, and before
        // LaunchActivity, so the app finds their result when it starts.
        signIn("0" + (++phone), "مینا", "female");
        atBackend.run();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // LaunchActivity moves on by itself; waiting for its started intent keeps next() from
        // looking too early.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        MainActivity main = next(launch, MainActivity.class);
        click(main, "فروشگاه");
        return main;
    }

    static String token() {
        // Read from the app's stored user data through UserInstance.
        return UserInstance.getToken(RuntimeEnvironment.getApplication());
    }

    /** A test's own call whose reply's data is not an object: the whole reply as text. */
    static String postText(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The token travels as a header, and the body is always an empty JSON object.
        connection.setRequestProperty("token", token);
        connection.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        // For an error status HttpURLConnection throws from getInputStream(), so the test fails
        // with an IOException.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page the bank link opens in a browser. */
    static String bankPage(String link) throws Exception {
        // Fetches the page with a plain GET, as a browser would.
        try (InputStream in = new URL(link).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static StorePage2 store(MainActivity main) {
        // The first StorePage2 under the decor view; throws if the store tab has not been built.
        return views(main.getWindow().getDecorView(), StorePage2.class).get(0);
    }

    /** Product grids (tab pages and lists) on the screen. */
    static List<RecyclerView> grids(Activity activity) {
        List<RecyclerView> grids = new ArrayList<>();
        // Only grids backed by MainAdaptor count, so RecyclerViews with another layout manager or
        // adapter are left out.
        for (RecyclerView view : views(activity.getWindow().getDecorView(), RecyclerView.class))
            if (view.getLayoutManager() instanceof GridLayoutManager && view.getAdapter() instanceof MainAdaptor)
                grids.add(view);
        return grids;
    }

    static RecyclerView shownGrid(Activity activity) {
        // Shown here means holding items, not visible: returns the first non-empty grid, or null
        // while none has loaded.
        for (RecyclerView grid : grids(activity))
            if (grid.getAdapter().getItemCount() > 0) return grid;
        return null;
    }

    /** Names of the products the grids hold. */
    static List<String> gridNames(Activity activity) {
        List<String> names = new ArrayList<>();
        // Names come from the adapters' lists, so rows not yet laid out are counted too, as after
        // a page is added by scrolling.
        for (RecyclerView grid : grids(activity))
            for (Object item : ((MainAdaptor) grid.getAdapter()).getList())
                names.add(((Product) item).getProduct_name());
        return names;
    }

    /** Taps the row of a list whose text holds the given text (rows take taps on their own layer). */
    static void clickRow(Activity activity, String contains) {
        clickRow(activity.getWindow().getDecorView(), contains);
    }

    static void clickRow(View root, String contains) {
        // Only rows currently laid out are searched, and only those with a MainAdaptor.CLICK view;
        // the first match is tapped.
        for (RecyclerView list : views(root, RecyclerView.class))
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (text(row, contains) != null && row.findViewById(MainAdaptor.CLICK) != null) {
                    row.findViewById(MainAdaptor.CLICK).performClick();
                    // The short idle lets the tap's handlers run before the caller goes on.
                    idle(100);
                    return;
                }
            }
        // No match fails the test, naming the missing text.
        fail("no row \"" + contains + "\"");
    }

    /** The number on a toolbar button's badge, 0 when the badge is hidden. */
    static int badge(View button) {
        // The badge is the first TextView inside the button; a visible badge whose text is not a
        // number throws NumberFormatException.
        TextView badge = views(button, TextView.class).get(0);
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
    }

    /** A finger drag up the view, as a user scrolls to its end. */
    static void drag(View view) {
        long t = SystemClock.uptimeMillis();
        // Starts at the horizontal centre, 5 px above the bottom edge.
        float x = view.getWidth() / 2f, y = view.getHeight() - 5;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 40 px and 10 ms apart, then the lift 200 px above the start at 60 ms: in a
        // 1000 px tall view the finger goes from y 995 to 795.
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 200, 0));
        // Gives the scroll listeners time to react.
        idle(100);
    }
}
