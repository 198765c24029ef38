/*
 * Exercises StorePage2, the store tab of MainActivity: category tabs and their paged grids, the
 * home's slider, banners and collections, the filter panel, and the search overlay. Each test
 * starts a fresh customer through ShopTest, then taps views and waits on grid contents,
 * StorePage2's refreshing state and started activities. Paging is checked by seeding the backend's
 * catalogue with addRopes() before the app starts, so one category holds more products than a
 * single page.
 */
package branovio.shop;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import branovio.activity.MainActivity;
import branovio.activity.ProductActivity;
import branovio.activity.SelectActivity;
import branovio.lib.ui.AppSlider;
import branovio.view.custom.SearchLayout;
import branovio.view.main.StorePage2;
import de.hdodenhof.circleimageview.CircleImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store jobs: category tabs with paging, the store home, the product filter and search. */
public class StoreTest extends ShopTest {

    @Test
    public void categoryTabListsItsProductsAndScrollingToTheEndLoadsTheNextPage() throws Exception {
        // Adds 30 copies before openStore(), so the app reads the larger catalogue from the start.
        addRopes(30);
        MainActivity main = openStore();
        click(main, "لوازم ورزشی");
        // Only the chosen tab reads bold
        assertEquals(Typeface.BOLD, text(store(main), "لوازم ورزشی").getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, text(store(main), "همه محصولات").getTypeface().getStyle());
        // The first page holds 25 products; with the 30 added ropes the category has 32, so 7 come
        // with the next page.
        waitFor(() -> gridNames(main).size() == 25);
        assertTrue(gridNames(main).containsAll(Arrays.asList("دمبل ۱۰ کیلویی", "طناب ورزشی", "طناب 23")));
        StorePage2 store = store(main);
        // The drag is made only after the first page's refresh has ended.
        waitFor(() -> !store.isRefreshing());
        drag(shownGrid(main));
        waitFor(() -> gridNames(main).size() == 32);
        // The new page is appended: the 32nd name, at index 31, is the last rope.
        assertEquals("طناب 30", gridNames(main).get(31));
    }

    @Test
    public void scrollingPastTheLastPageKeepsTheList() {
        MainActivity main = openStore();
        click(main, "ویتامین و مواد معدنی");
        // This category has just two products, fewer than a page.
        waitFor(() -> gridNames(main).size() == 2);
        StorePage2 store = store(main);
        waitFor(() -> !store.isRefreshing());
        // The spinner of each reply goes off a second later: let those run out first.
        idle(1500);
        drag(shownGrid(main));
        // Page 2 is asked for, and comes back empty.
        waitFor(store::isRefreshing);
        waitFor(() -> !store.isRefreshing());
        // Order and contents are unchanged by the empty page.
        assertEquals(Arrays.asList("مولتی ویتامین ورزشکاران", "امگا ۳"), gridNames(main));
    }

    @Test
    public void storeHomeShowsBannersCollectionsAndTheirLists() {
        MainActivity main = openStore();
        StorePage2 store = store(main);
        // Waits for both texts, which come with the home's data.
        waitFor(() -> text(store, "تجهیزات خانگی") != null && text(store, "پرفروش ها") != null);
        AppSlider slider = views(store, AppSlider.class).get(0);
        // Two banners in the slider's adapter.
        assertEquals(2, slider.getAdapter().getCount());
        // The slider's and the inline banners' posters are loaded from the backend.
        List<ImageView> inline = bannerImages(store);
        assertEquals(2, inline.size());
        // A poster counts as loaded once its drawable is a BitmapDrawable; any other drawable
        // keeps the wait going.
        waitFor(() -> loaded(views(slider, ImageView.class)) && loaded(inline));

        // The see-all link is looked up inside the parent of the collection title, so this
        // collection's link is tapped and not another's.
        text((View) text(store, "پرفروش ها").getParent(), "مشاهده همه").performClick();
        SelectActivity collection = next(main, SelectActivity.class);
        waitFor(() -> gridNames(collection).size() > 0);
        // The collection's products, in the order the grid holds them.
        assertEquals(Arrays.asList("پروتئین وی ۲ کیلویی", "کراتین مونوهیدرات", "پک حجم"), gridNames(collection));

        // The first inline banner is the brand banner of اسپرتک.
        inline.get(0).performClick();
        SelectActivity brand = next(main, SelectActivity.class);
        waitFor(() -> gridNames(brand).size() > 0);
        assertTrue(gridNames(brand).containsAll(Arrays.asList("دمبل ۱۰ کیلویی", "طناب ورزشی")));
        assertFalse(gridNames(brand).contains("پروتئین وی ۲ کیلویی"));

        // Of the slider's two banners only the second, برانو's, is a brand banner.
        for (int i = 0; i < slider.getChildCount(); i++) slider.getChildAt(i).performClick();
        // Checks that tapping every child queued no start beyond the one next() took.
        SelectActivity sliderBrand = next(main, SelectActivity.class);
        assertNull(shadowOf(main).peekNextStartedActivity());
        waitFor(() -> gridNames(sliderBrand).size() > 0);
        assertTrue(gridNames(sliderBrand).contains("پروتئین وی ۲ کیلویی"));
        assertFalse(gridNames(sliderBrand).contains("دمبل ۱۰ کیلویی"));
    }

    @Test
    public void filterByCategoryAndBrandThenClearIt() {
        MainActivity main = openStore();
        StorePage2 store = store(main);
        View panel = openFilter(main);
        // The category is chosen by its label, the brand by its icon.
        text(panel, "مکمل پروتئین").performClick();
        // Brands are shown by their icons, in the server's order: برانو, نوتری, اسپرتک.
        views(panel, CircleImageView.class).get(1).performClick();
        click(main, "اعمال فیلتر");
        waitFor(() -> gridNames(main).size() > 0);
        // Both choices together leave a single product.
        assertEquals(Arrays.asList("کازئین شبانه"), gridNames(main));
        // Applying a filter swaps the home for the filtered grid; clearing it swaps them back.
        assertTrue(shownGrid(main).isShown());
        assertFalse(text(store, "پرفروش ها").isShown());

        openFilter(main);
        click(main, "حذف فیلتر");
        assertFalse(shownGrid(main).isShown());
        assertTrue(text(store, "پرفروش ها").isShown());
    }

    @Test
    public void aFilteredListAddsItsNextPageOnlyAtItsEnd() throws Exception {
        // The same 30 copies, so the filtered category has 32 products and fills a first page of
        // 25.
        addRopes(30);
        MainActivity main = openStore();
        StorePage2 store = store(main);
        View panel = openFilter(main);
        text(panel, "لوازم ورزشی").performClick();
        click(main, "اعمال فیلتر");
        // shownGrid() stays null until a grid has items, hence the null check.
        waitFor(() -> shownGrid(main) != null && shownGrid(main).getAdapter().getItemCount() == 25);
        // Kept so the count below is read from this same grid after the tab switches.
        RecyclerView filtered = shownGrid(main);
        waitFor(() -> !store.isRefreshing());
        // To another tab and back, with no scroll to the end
        tap(text(store, "ویتامین و مواد معدنی"));
        tap(text(store, "همه محصولات"));
        // Lets pending replies and UI work finish, so a stray next page would show in the count.
        awaitReplies();
        idle(100);
        // Still one page: coming back to the tab must not load page two.
        assertEquals(25, filtered.getAdapter().getItemCount());
    }

    @Test
    public void leavingTheStoreHomeWhileItLoadsShowsItsCollectionsOnce() throws Exception {
        MainActivity main = startStore(() -> {
        });
        StorePage2 store = store(main);
        // A bold label marks the chosen tab, so this waits until the all-products tab is selected.
        waitFor(() -> text(store, "همه محصولات") != null
                && text(store, "همه محصولات").getTypeface().getStyle() == Typeface.BOLD);
        // The home has begun to load: to another tab and back before it is done
        text(store, "لوازم ورزشی").performClick();
        text(store, "همه محصولات").performClick();
        waitFor(() -> text(store, "پرفروش ها") != null);
        awaitReplies();
        // The second-long spinner timers are let run out too, so a late second load would have had
        // time to add its views.
        idle(1500);
        // text() returns a single view, so the title's TextViews are counted here; two would mean
        // the collections were added twice.
        long shown = views(store, TextView.class).stream().filter(view -> view.getText().toString().contains("پرفروش ها")).count();
        assertEquals(1, shown);
    }

    @Test
    public void searchFindsProductsAndOpensOne() {
        MainActivity main = openStore();
        main.findViewById(SEARCH).performClick();
        // Half a second for the overlay to open before its input is used.
        idle(500);
        ((TextView) main.findViewById(SEARCH_INPUT)).setText("کراتین");
        // A result row carries a price label, so that text marks that results have arrived.
        waitFor(() -> text(main, "قیمت:") != null);
        // Only the SearchLayout is searched, so the tap lands on a search result and not on a
        // store row with the same name.
        clickRow(views(main.getWindow().getDecorView(), SearchLayout.class).get(0), "کراتین مونوهیدرات");
        ProductActivity product = next(main, ProductActivity.class);
        assertNotNull(text(product, "کراتین مونوهیدرات"));
        // List price and discounted price, as the product page shows them.
        assertNotNull(text(product, "480,000  456,000 تومان"));
    }

    // ---- helpers ----

    /** More rope than one page holds: copies of p7 put straight into the backend's catalogue. */
    @SuppressWarnings("unchecked")
    private static void addRopes(int count) throws Exception {
        // Reaches the backend's private products map by reflection; the field name must match the
        // backend class.
        Field field = backend.getClass().getDeclaredField("products");
        field.setAccessible(true);
        Map<String, JsonObject> products = (Map<String, JsonObject>) field.get(backend);
        // Writes under the backend object's monitor, so they cannot interleave with the backend's
        // own synchronized code.
        synchronized (backend) {
            for (int i = 1; i <= count; i++) {
                // Each entry is a deep copy of p7, so changing its id and name leaves p7 and the
                // other copies alone; p7 must exist, or get() returns null and deepCopy() throws.
                JsonObject copy = products.get("p7").deepCopy();
                copy.addProperty("product_id", "rope" + i);
                copy.addProperty("product_name", "طناب " + i);
                // Keys rope1 to ropeN replace nothing in the map except entries that already have
                // those ids.
                products.put("rope" + i, copy);
            }
        }
    }

    /** The inline banners: the store home's only images that take a tap themselves. */
    private static List<ImageView> bannerImages(View store) {
        List<ImageView> images = views(store, ImageView.class);
        // FloatingActionButton is an ImageView with a click listener, so it is taken out by type.
        images.removeIf(image -> !image.hasOnClickListeners() || image instanceof FloatingActionButton);
        return images;
    }

    private static boolean loaded(List<ImageView> images) {
        // An empty list counts as loaded, so the caller checks the inline count separately.
        for (ImageView image : images)
            if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
        return true;
    }

    private static View openFilter(MainActivity main) {
        // The first FloatingActionButton on the store page opens the filter panel, which
        // MainActivity keeps as dragChild.
        views(store(main), FloatingActionButton.class).get(0).performClick();
        View panel = main.dragChild;
        // The panel is ready once all three brand icons are in it.
        waitFor(() -> views(panel, CircleImageView.class).size() == 3);
        return panel;
    }
}
