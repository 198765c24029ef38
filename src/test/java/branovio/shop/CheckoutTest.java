/*
 * Checks the basket checkout from the stored delivery address through the delivery slot and the
 * server's invoice to the bank and back. Each test opens the store with one address saved at the
 * backend and puts two of one product in the basket from its page. The tests then move through the
 * basket's steps with "next". payForBasket follows the basket into PaymentActivity, whose bank
 * link is settled with backend.pay or left unpaid. A success or failure URI, delivered as a new
 * intent, stands for the bank's return. The assertions compare the screens with the server's
 * profile and orders, read back through the API.
 */
package branovio.shop;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import branovio.R;
import branovio.activity.AddressActivity;
import branovio.activity.BasketActivity;
import branovio.activity.MainActivity;
import branovio.activity.PaymentActivity;
import branovio.activity.ProductActivity;
import branovio.instance.BasketInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.ui.text.AppEditText;
import branovio.model.Address;
import branovio.model.User;
import branovio.view.custom.AddressLayout;
import branovio.view.custom.TimeLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checking out the basket: a delivery address, the delivery time, the invoice and the bank. */
public class CheckoutTest extends ShopTest {
    @Test
    public void addAndRemoveDeliveryAddressesFromTheBasket() {
        // storeAddress runs before the app starts, so the basket opens with one saved address.
        MainActivity main = openStore(CheckoutTest::storeAddress);
        BasketActivity basket = basketWithTwoCreatine(main);
        click(basket, "مرحله بعد");
        click(basket, "افزودن آدرس جدید");
        AddressActivity address = next(basket, AddressActivity.class);
        click(address, "انتخاب استان");
        // Province and city share the same name, so the same row title is tapped twice, once on
        // each list, before the zone.
        clickRow(address, "تهران");
        clickRow(address, "تهران");
        clickRow(address, "منطقه ۶");
        // The inputs come in screen order: the street address first, then the postcode.
        AppEditText[] inputs = views(address.getWindow().getDecorView(), AppEditText.class).toArray(new AppEditText[0]);
        inputs[0].setText("خیابان انقلاب، پلاک ۲");
        inputs[1].setText("۱۲۳۴۵۶۷۸۹۰");
        click(address, "ثبت آدرس");
        waitFor(address::isFinishing);
        // returnResult passes the address screen's result to the basket, which then lists the new
        // address.
        returnResult(basket, address);

        assertNotNull(text(basket, "خیابان انقلاب، پلاک ۲"));
        // The chosen province, city and zone are shown joined into one line.
        assertNotNull(text(basket, "تهران، تهران، منطقه ۶"));
        Address[] stored = addresses();
        assertEquals(2, stored.length);
        assertEquals("1234567890", stored[0].getPostCode());

        // A row's delete button opens the review screen, which asks before removing.
        AddressActivity review = removeOnReview(basket, 2, "خیابان آزادی، پلاک ۱");
        stored = addresses();
        assertEquals(1, stored.length);
        assertEquals("خیابان انقلاب، پلاک ۲", stored[0].getPostAddress());
        assertEquals(1, views(review.getWindow().getDecorView(), AddressLayout.class).size());
        assertNull(text(review, "خیابان آزادی، پلاک ۱"));
        review.onBackPressed();
        returnResult(basket, review);
        // After returning, the basket shows the single remaining address, so it reloaded from the
        // server.
        assertEquals(1, views(basket.getWindow().getDecorView(), AddressLayout.class).size());
        assertNull(text(basket, "خیابان آزادی، پلاک ۱"));

        // Removing the last address leaves an empty-state message on the review screen and then on
        // the basket.
        review = removeOnReview(basket, 1, "خیابان انقلاب، پلاک ۲");
        assertEquals(0, addresses().length);
        assertNotNull(text(review, "آدرسی در پروفایل شما ذخیره نشده است"));
        review.onBackPressed();
        returnResult(basket, review);
        assertNotNull(text(basket, "آدرسی در پروفایل شما ذخیره نشده است، برای ایجاد آدرس اقدام کنید"));
        assertTrue(views(basket.getWindow().getDecorView(), AddressLayout.class).isEmpty());
    }

    @Test
    public void checkOutPaysAtTheBankAndTheSuccessReturnClearsTheBasket() throws Exception {
        MainActivity main = openStore(CheckoutTest::storeAddress);
        BasketActivity basket = basketWithTwoCreatine(main);
        ActivityController<PaymentActivity> payment = payForBasket(basket);
        // bankLink peeks, so the start it reads stays queued.
        String link = bankLink(payment.get());
        // The bank stand-in answers unpaid, and the server holds no order yet.
        assertTrue(bankPage(link).contains("پرداخت نشده"));
        // The server's orders data is an empty JSON array until the bank payment is made.
        assertEquals("[]", orders());

        backend.pay(link.substring(link.lastIndexOf('/') + 1));
        // Changed at the server, so the profile reload can be seen.
        post("/users/user/setProfile", token(), "{profile:{name:'مینا رضایی'}}");
        // The success URI is the bank's return after payment; the payment screen then reports
        // success and clears the basket.
        payment.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("branovio://success")));
        waitFor(() -> text(payment.get(), "پرداخت شما موفقیت آمیز بود.") != null);
        // getAll is the basket's item count: 2 before checkout, 0 here.
        assertEquals(0, BasketInstance.getInstance().getAll());
        // The store's basket badge hears of it too.
        waitFor(() -> badge(main.findViewById(BASKET)) == 0);
        // The profile name set at the server above shows the app reloaded the profile after the
        // payment.
        waitFor(() -> "مینا رضایی".equals(UserInstance.getUser(main).getUsername()));
        assertNotNull(text(main, "مینا رضایی"));
        assertTrue(orders().contains("پرداخت شده"));

        click(payment.get(), "بازگشت به صفحه اصلی");
        // The payment screen's result goes back to the basket, which then finishes.
        returnResult(basket, payment.get());
        assertTrue(basket.isFinishing());
    }

    @Test
    public void returningFromTheBankUnpaidKeepsTheBasketAndNoOrder() throws Exception {
        MainActivity main = openStore(CheckoutTest::storeAddress);
        BasketActivity basket = basketWithTwoCreatine(main);
        ActivityController<PaymentActivity> payment = payForBasket(basket);
        // The bank page's only way back.
        payment.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("branovio://failure")));
        assertNotNull(text(payment.get(), "متاسفانه پرداخت شما موفقیت آمیز نبود."));
        // After an unpaid return, both units of the product stay in the basket.
        assertEquals(2, BasketInstance.getInstance().getAll());
        assertEquals("[]", orders());
        assertTrue(bankPage(bankLink(payment.get())).contains("پرداخت نشده"));
    }

    // ---- helpers ----

    /** A saved Tehran address, set at the backend before the app starts. */
    private static void storeAddress() {
        // One address with province, city and zone ID 1 is forced onto the profile through the
        // API.
        post("/users/user/setAddressForce", token(), "{addresses:[{province:{ID:'1', title:'تهران'},"
                + " city:{ID:'1', title:'تهران'}, zone:{ID:'1', title:'منطقه ۱'}, address:'خیابان آزادی، پلاک ۱',"
                + " postcode:'1234567890'}]}");
    }

    private static Address[] addresses() {
        // The profile reply is parsed with the app's own Gson, so the addresses are read as the
        // app reads them.
        return BaseActivity.GSON.fromJson(post("/users/user/getProfile", token(), null), User.class).getAddresses();
    }

    /** Taps a basket row's delete button; on the review screen listing every address, deletes one and confirms. */
    private static AddressActivity removeOnReview(BasketActivity basket, int listed, String remove) {
        // The delete icon on the basket's first address opens the review screen instead of
        // deleting at once.
        tap(button(views(basket.getWindow().getDecorView(), AddressLayout.class).get(0), R.drawable.ic_delete));
        AddressActivity review = next(basket, AddressActivity.class);
        assertNotNull(text(review, "آدرس های من"));
        assertEquals(listed, views(review.getWindow().getDecorView(), AddressLayout.class).size());
        // The delete button sits under the same parent as the address text, so the chosen row is
        // found by its text.
        tap(button((View) text(review, remove).getParent(), R.drawable.ic_delete));
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertNotNull(text(confirm.getWindow().getDecorView(), "این آدرس حذف شود؟"));
        assertEquals("حذف", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Deletion happens only on the dialog's positive button, which is labelled as delete.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row count drops after the server confirms, so the test polls for one fewer than were
        // listed.
        waitFor(() -> views(review.getWindow().getDecorView(), AddressLayout.class).size() == listed - 1);
        return review;
    }

    /** Two of one product into the basket from its page, then the basket opened from the store. */
    private static BasketActivity basketWithTwoCreatine(MainActivity main) {
        clickRow(main, "کراتین مونوهیدرات");
        ProductActivity product = next(main, ProductActivity.class);
        click(product, "افزودن به سبد خرید");
        // Two taps add two units: the basket total of 912,000 is two units of 456,000.
        click(product, "افزودن به سبد خرید");
        product.onBackPressed();
        // The basket is opened from the store's basket button, found by its numeric id.
        main.findViewById(BASKET).performClick();
        BasketActivity basket = next(main, BasketActivity.class);
        assertNotNull(text(basket, "912,000 تومان"));
        return basket;
    }

    /** The stored address, the first delivery slot, the server's invoice, then online payment. */
    private static ActivityController<PaymentActivity> payForBasket(BasketActivity basket) {
        click(basket, "مرحله بعد");
        // The first child of the first address row is its selectable part, and tapping it picks
        // that address for delivery.
        views(basket.getWindow().getDecorView(), AddressLayout.class).get(0).getChildAt(0).performClick();
        click(basket, "مرحله بعد");
        // Delivery days and slots as getConfig gives them.
        waitFor(() -> views(basket.getWindow().getDecorView(), TimeLayout.class).size() == 3);
        assertNotNull(text(basket, "پست پیشتاز"));
        assertNotNull(text(basket, "۹ تا ۱۳"));
        TimeLayout firstDay = views(basket.getWindow().getDecorView(), TimeLayout.class).get(0);
        // The first slot of the first day is taken as the delivery time.
        views(firstDay, RadioButton.class).get(0).performClick();
        click(basket, "مرحله بعد");
        // The invoice as the server prices it: Tehran goes by courier for 25,000.
        waitFor(() -> text(basket, "هزینه کل") != null);
        assertNotNull(text(basket, "کراتین مونوهیدرات\n2 عدد"));
        assertNotNull(text(basket, "هزینه ارسال:    25,000 تومان"));
        // The total is the goods plus shipping: 912,000 + 25,000 = 937,000.
        assertNotNull(text(basket, "هزینه کل:    937,000 تومان"));
        click(basket, "پرداخت آنلاین");
        // The payment screen starts only after the server answers, so the test waits before
        // reading the intent.
        waitFor(() -> shadowOf(basket).peekNextStartedActivity() != null);
        Intent started = shadowOf(basket).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        // The screen is built from the basket's own intent, and the idle lets it open the bank
        // link.
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, started).setup();
        idle(100);
        return payment;
    }

    /** The link PaymentActivity opened in the browser. */
    private static String bankLink(PaymentActivity payment) {
        Intent browser = shadowOf(payment).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A valid link lies under the backend's bank path, and its last segment is the id that
        // backend.pay accepts.
        assertTrue(browser.getDataString().startsWith(backend.url() + "/bank/"));
        return browser.getDataString();
    }

    private static String orders() throws Exception {
        // The orders reply is plain text; its data member is returned as JSON text, so no orders
        // read as an empty array.
        return com.google.gson.JsonParser.parseString(postText("/v2/getMyOrders", token()))
                .getAsJsonObject().get("data").toString();
    }
}
