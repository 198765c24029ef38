/*
 * Drives the product page, favourites, basket and compare screens as a new signed-in customer
 * started by openStore(), tapping real views and checking the text and toolbar badges they show.
 * Each test walks from the store to a ProductActivity through clickRow() and next(), then goes on
 * from there. The basket count is read from two badges that must agree: the product toolbar's
 * third button and MainActivity's basket button. Favourites are checked both on screen and at the
 * backend through favourites(). ShopTest empties the shared basket before every test, so each test
 * starts from zero items.
 */
package branovio.shop;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import branovio.activity.BasketActivity;
import branovio.activity.CompareActivity;
import branovio.activity.MainActivity;
import branovio.activity.ProductActivity;
import branovio.activity.SelectActivity;
import branovio.adaptor.MainAdaptor;
import branovio.lib.ui.AppButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The product jobs: details with stock, favourites, the basket and comparing two products. */
public class ProductTest extends ShopTest {

    @Test
    public void productPageShowsDetailsPriceAndStock() {
        MainActivity main = openStore();
        clickRow(main, "پروتئین وی ۲ کیلویی");
        ProductActivity product = next(main, ProductActivity.class);
        for (String shown : new String[]{"Whey Protein 2kg", "۲۴ گرم پروتئین", "۲ کیلوگرم", "شکلات", "برانو"})
            assertNotNull(shown, text(product, shown));
        // The list price and the discounted price are matched as one text, so both must appear
        // together.
        assertNotNull(text(product, "1,200,000  1,080,000 تومان"));
        // An in-stock product shows no sold-out label.
        assertNull(text(product, "ناموجود"));
        // Back returns to the same MainActivity, which the rest of the test keeps using.
        product.onBackPressed();

        click(main, "ویتامین و مواد معدنی");
        // The tab's grid fills asynchronously, so the test waits on the adapter's list before
        // tapping.
        waitFor(() -> gridNames(main).contains("امگا ۳"));
        // Searching only the first grid with items keeps the tap off matching rows in other lists
        // on screen.
        clickRow(shownGrid(main), "امگا ۳");
        ProductActivity soldOut = next(main, ProductActivity.class);
        assertNotNull(text(soldOut, "ناموجود"));
        // Tapping add on a sold-out product must leave the badge hidden, which basketCount() reads
        // as 0.
        click(soldOut, "افزودن به سبد خرید");
        assertEquals(0, basketCount(soldOut));
    }

    @Test
    public void favouriteFromTheProductPageShowsInFavouritesAndLeavesFromThere() {
        MainActivity main = openStore();
        clickRow(main, "کراتین مونوهیدرات");
        ProductActivity product = next(main, ProductActivity.class);
        // Index 1 is the toolbar's favourite button; the backend, not the screen, is polled until
        // it records the product.
        toolbarButtons(product).get(1).performClick();
        waitFor(() -> favourites().contains("کراتین مونوهیدرات"));

        // The main toolbar's favourite button opens the favourites list in a SelectActivity.
        main.findViewById(FAVORITE).performClick();
        SelectActivity list = next(main, SelectActivity.class);
        // Waiting for a non-empty list and then checking it exactly shows the product is this new
        // customer's only favourite.
        waitFor(() -> gridNames(list).size() > 0);
        assertEquals(Arrays.asList("کراتین مونوهیدرات"), gridNames(list));

        // The row's heart takes it out again, and the list reloads without it.
        shownGrid(list).getChildAt(0).findViewById(MainAdaptor.FAVORITE).performClick();
        waitFor(() -> gridNames(list).isEmpty());
        // The backend's list must be empty too, not just the screen.
        assertTrue(favourites().isEmpty());
    }

    @Test
    public void basketCountFollowsAddsAndQuantityChangesEverywhere() {
        MainActivity main = openStore();
        clickRow(main, "کراتین مونوهیدرات");
        ProductActivity product = next(main, ProductActivity.class);
        click(product, "افزودن به سبد خرید");
        click(product, "افزودن به سبد خرید");
        // After two taps both toolbars show 2, so the badge follows the shared basket wherever it
        // is shown.
        assertEquals(2, basketCount(product));
        assertEquals(2, badge(main.findViewById(BASKET)));

        // Index 2 is the product page's basket button.
        toolbarButtons(product).get(2).performClick();
        BasketActivity basket = next(product, BasketActivity.class);
        // The product sells at 456,000 after discount, so two of them total 912,000.
        assertNotNull(text(basket, "912,000 تومان"));
        basketRow(basket).findViewById(MainAdaptor.PLUS).performClick();
        // The short idle lets the quantity change reach the views before they are read.
        idle(100);
        assertEquals("3", ((TextView) basketRow(basket).findViewById(MainAdaptor.TV)).getText().toString());
        // Three at 456,000 gives 1,368,000, and the ProductActivity still open underneath shows 3
        // as well.
        assertNotNull(text(basket, "1,368,000 تومان"));
        assertEquals(3, basketCount(product));
        assertEquals(3, badge(main.findViewById(BASKET)));

        // Minus takes one away, so the badge drops from 3 to 2.
        basketRow(basket).findViewById(MainAdaptor.MINUS).performClick();
        idle(100);
        assertEquals(2, badge(main.findViewById(BASKET)));
        // Delete removes the whole row whatever its quantity, so no PLUS button is left,
        // basketRow() returns null and the total reads a dash.
        basketRow(basket).findViewById(MainAdaptor.DELETE).performClick();
        idle(100);
        assertNull(basketRow(basket));
        assertNotNull(text(basket, "-"));
        assertEquals(0, badge(main.findViewById(BASKET)));
    }

    @Test
    public void basketKeepsOneRowPerProductAndTotalsDiscountedPrices() {
        MainActivity main = openStore();
        // The same product, once from the store home and once from its category tab.
        clickRow(main, "کراتین مونوهیدرات");
        addOnceAndLeave(next(main, ProductActivity.class));
        click(main, "مکمل پروتئین");
        waitFor(() -> gridNames(main).contains("کراتین مونوهیدرات"));
        clickRow(shownGrid(main), "کراتین مونوهیدرات");
        addOnceAndLeave(next(main, ProductActivity.class));
        click(main, "همه محصولات");
        clickRow(main, "طناب ورزشی");
        addOnceAndLeave(next(main, ProductActivity.class));
        assertEquals(3, badge(main.findViewById(BASKET)));

        main.findViewById(BASKET).performClick();
        BasketActivity basket = next(main, BasketActivity.class);
        // Two rows, not three: the product added twice shares one row.
        assertEquals(2, basketRows(basket).size());
        // 2 × 456,000 + 120,000, the prices after discount.
        assertNotNull(text(basket, "1,032,000 تومان"));
    }

    @Test
    public void stockLimitsHowManyGoIntoTheBasket() {
        MainActivity main = openStore();
        click(main, "مکمل پروتئین");
        waitFor(() -> gridNames(main).contains("پک حجم"));
        clickRow(shownGrid(main), "پک حجم");
        ProductActivity product = next(main, ProductActivity.class);
        for (int i = 0; i < 5; i++) click(product, "افزودن به سبد خرید");
        // Four in stock: the fifth tap adds nothing and the page says sold out.
        assertEquals(4, basketCount(product));
        assertNotNull(text(product, "ناموجود"));
    }

    @Test
    public void compareWithASecondProductPickedFromTheList() {
        MainActivity main = openStore();
        clickRow(main, "پروتئین وی ۲ کیلویی");
        ProductActivity product = next(main, ProductActivity.class);
        // The compare screen opens with this product and a button to add a second one.
        click(product, "مقایسه محصول");
        CompareActivity compare = next(product, CompareActivity.class);
        click(compare, "افزودن محصول");
        SelectActivity select = next(compare, SelectActivity.class);
        waitFor(() -> gridNames(select).contains("کراتین مونوهیدرات"));
        clickRow(select, "کراتین مونوهیدرات");
        // Hands the list's pick back to CompareActivity, the activity that started it.
        returnResult(compare, select);
        assertNotNull(text(compare, "پروتئین وی ۲ کیلویی"));
        assertNotNull(text(compare, "کراتین مونوهیدرات"));
        // Both products' values side by side under the keys they share.
        assertNotNull(text(compare, "۳۰۰ گرم"));
        assertNotNull(text(compare, "۲ کیلوگرم"));
        // Once two products are compared, the add button is gone.
        assertNull(text(compare, "افزودن محصول"));
    }

    // ---- helpers ----

    /** The product page's toolbar: back, favourite, basket. */
    private static List<AppButton> toolbarButtons(ProductActivity product) {
        // Callers index this list, so an extra AppButton ahead of these three would shift both the
        // favourite and basket lookups.
        return views(product.getWindow().getDecorView(), AppButton.class);
    }

    private static int basketCount(ProductActivity product) {
        // The basket count as the product page shows it, 0 while its badge is hidden.
        return badge(toolbarButtons(product).get(2));
    }

    private static void addOnceAndLeave(ProductActivity product) {
        // Adds one unit and goes back, so the next clickRow() runs on the main screen.
        click(product, "افزودن به سبد خرید");
        product.onBackPressed();
    }

    private static List<View> basketRows(BasketActivity basket) {
        List<View> rows = new ArrayList<>();
        // A row is found through its PLUS button: each PLUS view's parent is taken as the row,
        // giving one entry per product in the basket.
        for (View view : views(basket.getWindow().getDecorView(), View.class))
            if (view.getId() == MainAdaptor.PLUS) rows.add((View) view.getParent());
        return rows;
    }

    private static View basketRow(BasketActivity basket) {
        List<View> rows = basketRows(basket);
        // Null when the basket is empty, which the delete step asserts.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Names of the signed-in customer's favourite products, as the backend holds them. */
    private List<String> favourites() {
        List<String> names = new ArrayList<>();
        // Takes product_name from each entry of the reply's products array, in the order the
        // backend sends them.
        post("/products/user/getFaves", token(), "{}").getAsJsonArray("products")
                .forEach(p -> names.add(p.getAsJsonObject().get("product_name").getAsString()));
        return names;
    }
}
