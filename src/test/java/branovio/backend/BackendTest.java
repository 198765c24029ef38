/*
 * Exercises the replacement backend over real HTTP: sign-in codes and tokens, product paging,
 * basket pricing, favourites, and payments that stay unpaid until the test calls pay. Each test
 * gets a new Backend, started before it and stopped after it. Every request goes through post,
 * which records the reply's HTTP status in a shared field. data then asserts that status is 200
 * and unwraps the reply's data object. Because data reads the status left by the post call in its
 * own argument, the two must stay nested in that order.
 */
package branovio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules of the replacement backend that the app's jobs rest on, tested over HTTP. */
public class BackendTest {
    private Backend backend;
    /**
     * Status of the most recent post call. Every request overwrites it, so a check must read it
     * before the next request.
     */
    private int status;

    @Before
    public void start() {
        backend = new Backend(0);
        backend.start();
    }

    @After
    public void stop() {
        backend.stop();
    }

    // ---- Sign-in code and token ----

    @Test
    public void registerGivesACodeThatTurnsTheTempTokenIntoASession() throws Exception {
        JsonObject d = data(post("/users/user/register", null,
                "{phone_number:'09120000001', register_information:{name:'سارا تست', sex:'female'}}"));
        // The temporary token is the registration token with the TEMP prefix. It is the only token
        // validateSMS accepts, and getProfile refuses it with 401.
        String code = d.get("sms_code").getAsString(), temp = "TEMP" + d.get("token").getAsString();
        assertTrue(code.matches("\\d{4}"));
        post("/users/user/getProfile", temp, "{}");
        assertEquals(401, status);
        // Picks a code that surely differs from the real one: 1111 when the real code is 0000,
        // otherwise 0000. That makes the expected 400 hold whatever code was issued.
        post("/users/user/validateSMS", temp, "{sms_code:'" + (code.equals("0000") ? "1111" : "0000") + "'}");
        assertEquals(400, status);
        // Only the correct code turns the temporary token into a session token, and that token
        // then reads the profile that registration created, with an empty wallet.
        String token = data(post("/users/user/validateSMS", temp, "{sms_code:'" + code + "'}"))
                .get("token").getAsString();
        JsonObject user = data(post("/users/user/getProfile", token, null));
        assertEquals("09120000001", user.get("phone_number").getAsString());
        assertEquals("سارا تست", user.getAsJsonObject("profile").get("name").getAsString());
        assertEquals(0, user.get("wallet").getAsDouble(), 0);
    }

    @Test
    public void loginNeedsARegisteredPhoneAndRegisterAFreshOne() throws Exception {
        // An unregistered phone gets 404 with a null data field but a non-empty message. The same
        // phone is later refused by register with 400 once signIn has registered it, and login for
        // it then returns a code.
        JsonObject reply = post("/users/user/login", null, "{phone_number:'09120000002'}");
        assertEquals(404, status);
        assertTrue(reply.get("data").isJsonNull());
        assertFalse(reply.get("message").getAsString().isEmpty());
        signIn("09120000002", "male");
        post("/users/user/register", null,
                "{phone_number:'09120000002', register_information:{name:'دوباره', sex:'male'}}");
        assertEquals(400, status);
        assertTrue(data(post("/users/user/login", null, "{phone_number:'09120000002'}")).has("sms_code"));
    }

    @Test
    public void trainerSignsInWithTheMd5OfThePassword() throws Exception {
        // The password is sent as its MD5 hex digest. A wrong digest gives 401.
        post("/coaches/coach/login", null, "{username:'coach', password:'" + md5("wrong") + "'}");
        assertEquals(401, status);
        JsonObject d = data(post("/coaches/coach/login", null,
                "{username:'coach', password:'" + md5("coach1234") + "'}"));
        String token = d.get("token").getAsString();
        assertEquals("c1", d.getAsJsonObject("coach").get("coach_id").getAsString());
        assertEquals("c1", data(post("/coaches/coach/getProfile", token, null)).get("coach_id").getAsString());
        // A coach's session token is refused by the user profile endpoint, so coach and user
        // tokens are not interchangeable.
        post("/users/user/getProfile", token, null);
        assertEquals(401, status);
    }

    // ---- Paging ----

    @Test
    public void productPagesEndWithAnEmptyList() throws Exception {
        // A request with no page or count returns the whole catalogue, which is used as the total
        // to compare the pages against.
        int all = data(post("/products/user/get", null, "{}")).getAsJsonArray("products").size();
        Set<String> seen = new HashSet<>();
        int page = 1;
        // Walks pages of three, starting at 1, until a page comes back empty. Each product id must
        // be new, so a product repeated across pages fails the add.
        for (JsonArray rows; (rows = data(post("/products/user/get", null, "{page:" + page + ", count:3}"))
                .getAsJsonArray("products")).size() > 0; page++) {
            assertTrue(rows.size() <= 3);
            rows.forEach(p -> assertTrue(seen.add(p.getAsJsonObject().get("product_id").getAsString())));
        }
        assertEquals(all, seen.size());
        // The loop stops on the first empty page. For example, with 7 products pages 1 to 3 hold
        // 3, 3 and 1 rows, page 4 is empty, and page ends at 4, which is (7 + 2) / 3 + 1.
        assertEquals((all + 2) / 3 + 1, page);
        // A brand filter must return at least one product, and every returned product must carry
        // that brand.
        JsonArray brand = data(post("/products/user/get", null, "{brands:['اسپرتک'], page:1, count:25}"))
                .getAsJsonArray("products");
        assertTrue(brand.size() > 0);
        brand.forEach(p -> assertEquals("اسپرتک", p.getAsJsonObject().get("brand_name").getAsString()));
    }

    // ---- Basket priced by the server ----

    @Test
    public void basketTotalComesFromTheServersPrices() throws Exception {
        String token = signIn("09120000003", "male");
        double p1 = 0, p3 = 0;
        // Reads the server's discounted prices for p1 and p3, so the expected total is built from
        // the same numbers the server uses.
        for (JsonElement e : data(post("/products/user/get", token, "{}")).getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("product_id").getAsString().equals("p1")) p1 = p.get("price_after_discount").getAsDouble();
            if (p.get("product_id").getAsString().equals("p3")) p3 = p.get("price_after_discount").getAsDouble();
        }
        // The price 0 sent for p1 plays no part: the expected total below uses the server's price,
        // so a total based on the client's price would fail.
        JsonObject order = data(post("/baskets/user/create", token, "{city_id:'3', province_id:'2',"
                + " address:'خیابان یک', post_code:'1234567890',"
                + " basket_info:[{product_id:'p1', quantity:1, price:0}, {product_id:'p3', quantity:2}]}"));
        double delivery = order.get("deliveryCost").getAsDouble();
        assertTrue(delivery > 0);
        assertFalse(order.get("deliveryType").getAsBoolean());
        // Total is one p1 plus two p3 plus the delivery cost, and the same value must appear under
        // both the camel-case and the snake-case keys.
        assertEquals(p1 + 2 * p3 + delivery, order.get("totalPayCost").getAsDouble(), 0.001);
        assertEquals(order.get("totalPayCost"), order.get("total_pay_cost"));
        assertNotNull(order.get("basket_id").getAsString());
        // A basket asking 99 of p2 with only an address is refused with 400.
        post("/baskets/user/create", token, "{address:'x', basket_info:[{product_id:'p2', quantity:99}]}");
        assertEquals(400, status);
    }

    // ---- Favourites ----

    @Test
    public void favouriteTogglesForItsOwnUserOnly() throws Exception {
        // Two separate users, so the checks below show that a favourite belongs to the user who
        // set it.
        String a = signIn("09120000004", "male"), b = signIn("09120000005", "female");
        assertEquals(1, toggle(a, "p2"));
        assertEquals(1, favourites(a).size());
        assertEquals(0, favourites(b).size());
        assertEquals(1, isFavourite(a, "p2"));
        assertEquals(0, isFavourite(b, "p2"));
        // Without a token the product listing still answers and marks the product as not a
        // favourite.
        assertEquals(0, isFavourite(null, "p2"));
        // A second toggle on the same product removes it, so the action flips the state rather
        // than only adding.
        assertEquals(0, toggle(a, "p2"));
        assertEquals(0, favourites(a).size());
    }

    // ---- Payments stay unpaid until a test pays ----

    @Test
    public void subscriptionWaitsOnTheBankUntilTheTestPays() throws Exception {
        String token = signIn("09120000006", "male");
        String link = data(post("/videos/user/subscribe", token, null)).get("payment_link").getAsString();
        // The link points at the backend's own bank page, whose last path segment is the payment
        // id that backend.pay takes.
        assertTrue(link.startsWith(backend.url() + "/bank/"));
        HttpURLConnection bank = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, bank.getResponseCode());
        // Before payment the bank page reports the payment as unpaid, the subscription has no
        // days, and a video request is refused with 403.
        assertTrue(new String(bank.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("پرداخت نشده"));
        assertEquals(0, profile(token).get("video_subscription_remain").getAsInt());
        post("/videos/user/getOneVideo", token, "{video_id:'v6'}");
        assertEquals(403, status);

        // Paying through the backend, not through the bank page, is what completes the payment.
        // Only then do 30 days appear and the video open.
        backend.pay(link.substring(link.lastIndexOf('/') + 1));
        assertEquals(30, profile(token).get("video_subscription_remain").getAsInt());
        assertEquals("v6", data(post("/videos/user/getOneVideo", token, "{video_id:'v6'}"))
                .getAsJsonObject("video").get("video_id").getAsString());
    }

    @Test
    public void shopOrderIsListedAndStockTakenOnlyAfterPayment() throws Exception {
        String token = signIn("09120000007", "female");
        String basket = data(post("/baskets/user/create", token, "{city_id:'1', address:'تهران', post_code:'1',"
                + " basket_info:[{product_id:'p6', quantity:3}]}")).get("basket_id").getAsString();
        String link = data(post("/baskets/user/setPayment", token, "{basket_id:'" + basket + "'}"))
                .get("payment_link").getAsString();
        // The order list comes straight from the reply's data array, outside the data helper.
        // Before payment it is empty and p6's stock is still 8.
        assertEquals(0, ((JsonArray) post("/v2/getMyOrders", token, "{}").get("data")).size());
        assertEquals(8, stock("p6"));

        backend.pay(link.substring(link.lastIndexOf('/') + 1));
        JsonArray orders = (JsonArray) post("/v2/getMyOrders", token, "{}").get("data");
        assertEquals(1, orders.size());
        assertEquals(3, orders.get(0).getAsJsonObject().getAsJsonArray("basket").get(0).getAsJsonObject()
                .get("quantity").getAsInt());
        // Paying takes the ordered 3 from stock, so 8 becomes 5, and lists the order with that
        // quantity.
        assertEquals(5, stock("p6"));
    }

    @Test
    public void chargedWalletPaysWithoutABankLink() throws Exception {
        String token = signIn("09120000008", "male");
        String link = data(post("/users/user/chargeWallet", token, "{amount:200000}"))
                .get("payment_link").getAsString();
        // Charging the wallet also waits on the bank: the balance stays 0 until the payment is
        // made.
        assertEquals(0, profile(token).get("wallet").getAsDouble(), 0);
        backend.pay(link.substring(link.lastIndexOf('/') + 1));
        assertEquals(200000, profile(token).get("wallet").getAsDouble(), 0);

        // With a funded wallet the subscription is paid at once, so no bank link comes back.
        JsonObject paid = data(post("/videos/user/subscribe", token, null));
        assertFalse(paid.has("payment_link"));
        JsonObject user = profile(token);
        assertEquals(30, user.get("video_subscription_remain").getAsInt());
        // The subscription takes 99000 from the wallet, so 200000 leaves 101000. The payment list
        // then holds two entries: the charge and the subscription.
        assertEquals(200000 - 99000, user.get("wallet").getAsDouble(), 0);
        assertEquals(2, data(post("/users/user/getAllPayments", token, null)).getAsJsonArray("payments").size());
    }

    // ---- Helpers ----

    private String signIn(String phone, String sex) throws IOException {
        // Registers the phone, then validates the issued code with the TEMP-prefixed token, and
        // returns the session token that validation gives.
        JsonObject d = data(post("/users/user/register", null,
                "{phone_number:'" + phone + "', register_information:{name:'کاربر آزمایشی', sex:'" + sex + "'}}"));
        return data(post("/users/user/validateSMS", "TEMP" + d.get("token").getAsString(),
                "{sms_code:'" + d.get("sms_code").getAsString() + "'}")).get("token").getAsString();
    }

    private JsonObject profile(String token) throws IOException {
        return data(post("/users/user/getProfile", token, null));
    }

    private JsonArray favourites(String token) throws IOException {
        return data(post("/products/user/getFaves", token, "{}")).getAsJsonArray("products");
    }

    private int toggle(String token, String id) throws IOException {
        return data(post("/products/user/favoriteAction", token, "{product_id:'" + id + "'}"))
                .get("is_favorite").getAsInt();
    }

    private int isFavourite(String token, String id) throws IOException {
        for (JsonElement p : data(post("/products/user/get", token, "{}")).getAsJsonArray("products"))
            if (p.getAsJsonObject().get("product_id").getAsString().equals(id))
                return p.getAsJsonObject().get("is_favorite").getAsInt();
        // Reached only when the listing has no product with that id.
        throw new AssertionError("no product " + id);
    }

    private int stock(String id) throws IOException {
        return data(post("/products/user/getOne", null, "{product_id:'" + id + "'}")).get("quantity").getAsInt();
    }

    private JsonObject data(JsonObject reply) {
        // The reply's text is the assertion message, so a failed call shows what the server
        // answered.
        assertEquals(reply.toString(), 200, status);
        return reply.getAsJsonObject("data");
    }

    /** POSTs a JSON body (written leniently, sent strict) with the app's token header. */
    private JsonObject post(String path, String token, String body) throws IOException {
        // The request is always a POST with doOutput set, and the output stream is opened even
        // when body is null, so a null body is sent as an empty body.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) c.setRequestProperty("token", token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is parsed leniently and written back out with toString, so the
            // single-quoted, unquoted-key bodies in the tests go out as standard JSON.
            if (body != null) out.write(JsonParser.parseString(body).toString().getBytes(StandardCharsets.UTF_8));
        }
        status = c.getResponseCode();
        // For a status of 400 or more the error stream is read, because getInputStream throws on
        // error statuses. Error replies are JSON objects too, which the tests read as well.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 keeps the digest non-negative, and %032x pads leading zero
        // nibbles, so the hex is always 32 characters even when the digest starts with zero bytes.
        return String.format("%032x", new BigInteger(1, d));
    }
}
