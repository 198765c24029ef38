/*
 * Checks the profile tab's order tracking, transaction list and wallet top-up against the shop
 * backend. Where a test needs a paid order or wallet charge, it creates it through the API inside
 * openStore's setup, before the app starts. pay settles a reply's bank link through backend.pay.
 * The top-up test checks the amount rules, that a double tap sends one request, and that an unpaid
 * bank visit leaves the wallet at zero.
 */
package branovio.shop;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;

import branovio.activity.MainActivity;
import branovio.activity.OrderListActivity;
import branovio.activity.PaymentActivity;
import branovio.activity.TransactionActivity;
import branovio.lib.ui.text.AppEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer's orders and wallet, from the profile tab. */
public class AccountTest extends ShopTest {

    @Test
    public void orderTrackingListsThePaidOrder() {
        MainActivity main = openStore(() -> {
            // The basket holds one p6 and is created straight through the API; paying its link
            // below turns it into a paid order.
            String basket = post("/baskets/user/create", token(), "{address:'خیابان آزادی', city_id:'1',"
                    + " basket_info:[{product_id:'p6', quantity:1}]}").get("basket_id").getAsString();
            pay(post("/baskets/user/setPayment", token(), "{basket_id:'" + basket + "'}"));
        });
        click(main, "پروفایل");
        click(main, "پیگیری سفارش");
        OrderListActivity orders = next(main, OrderListActivity.class);
        waitFor(() -> text(orders, "شماره سفارش") != null);
        // The list shows the order's number and its paid, in-preparation state.
        assertNotNull(text(orders, "BR-"));
        assertNotNull(text(orders, "پرداخت شده؛ در حال آماده سازی"));
    }

    @Test
    public void transactionsListTheWalletPayments() {
        // A wallet charge of 50000 is paid through its bank link, so it appears as an online
        // payment in the transactions list.
        MainActivity main = openStore(() -> pay(post("/users/user/chargeWallet", token(), "{amount:50000}")));
        click(main, "پروفایل");
        click(main, "تراکنش ها");
        TransactionActivity transactions = next(main, TransactionActivity.class);
        waitFor(() -> text(transactions, "شارژ کیف پول") != null);
        // Amounts are shown with thousands separators, so 50000 appears as 50,000 with the
        // currency word.
        assertNotNull(text(transactions, "50,000 تومان"));
        assertNotNull(text(transactions, "پرداخت آنلاین"));
    }

    @Test
    public void topUpRefusesNoAmountAndSendsARealOneToTheBankUnpaid() throws Exception {
        MainActivity main = openStore();
        click(main, "پروفایل");
        click(main, "افزایش اعتبار");
        // The top-up form opens as the main screen's drag child, and its field and button are
        // looked up inside it.
        View panel = main.dragChild;
        AppEditText amount = views(panel, AppEditText.class).get(0);
        Button send = views(panel, Button.class).get(0);
        // Both an empty field and zero must raise the field error and start no payment screen.
        for (String refused : new String[]{"", "0"}) {
            amount.setText(refused);
            send.performClick();
            idle(500);
            assertEquals("مبلغ وارد شده معتبر نیست", String.valueOf(amount.getError()));
            assertNull(shadowOf(main).peekNextStartedActivity());
        }

        amount.setText("50000");
        send.performClick();
        // A second tap while the first request runs sends nothing
        send.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        PaymentActivity payment = next(main, PaymentActivity.class);
        // The payment screen loads its amount from the server, so the test waits for replies
        // before reading the text.
        awaitReplies();
        idle(100);
        assertNotNull(text(payment, "50,000 تومان"));
        Intent browser = shadowOf(payment).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(bankPage(browser.getDataString()).contains("پرداخت نشده"));
        // The bank page was only opened, never paid, so the server still reports a wallet of zero.
        assertEquals(0, post("/users/user/getProfile", token(), null).get("wallet").getAsDouble(), 0);
        // next took the one payment start, so an empty queue here shows the second tap sent no
        // request.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    /** Completes a purchase's bank payment, as only a test may. */
    private static void pay(com.google.gson.JsonObject reply) {
        // The payment id is the last path segment of the link that the server returned.
        String link = reply.get("payment_link").getAsString();
        backend.pay(link.substring(link.lastIndexOf('/') + 1));
    }
}
