/*
 * Starts the customer app from its launcher against the test backend and follows LaunchActivity's
 * routing to the intro, the sign-in form or the main screen. Preconditions are set before launch
 * through stored user state and the backend's version offer. Error cases redirect the global api
 * property to a failing server or a closed port, then switch back before pressing retry so the
 * start can go on. restore resets the version offer and the property after every test, because
 * both outlive a single test.
 */
package branovio.account;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import branovio.activity.IntroActivity;
import branovio.activity.LaunchActivity;
import branovio.activity.MainActivity;
import branovio.activity.SignActivity;
import branovio.instance.UserInstance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer app from its launcher: the first-run intro, registration and sign-in by SMS code,
 * the session restored on the next start, the update offer, and the error paths they rest on.
 */
public class CustomerStartTest extends Screens {

    @After
    public void restore() {
        // Tests change the offered version and the api property; resetting them after each test
        // keeps one test's update dialog or dead server from reaching the next.
        backend.offerVersion("main", 41, false);
        System.setProperty("api", backend.url());
    }

    @Test
    public void signedInCustomerGoesStraightToTheMainScreen() {
        // Signing in before launch gives LaunchActivity a stored session, so it skips the intro
        // and the sign-in form.
        signIn("09120000001", "Sara Ahmadi", "female");
        MainActivity main = follow(launch(), MainActivity.class);
        tap(main, "پروفایل");
        assertNotNull(shown(main, "Sara Ahmadi"));
    }

    @Test
    public void firstStartShowsTheIntroOnceThenTheSignInForm() {
        LaunchActivity launch = launch();
        IntroActivity intro = follow(launch, IntroActivity.class);
        // Four taps on the right-hand button go through the intro pages and end it.
        for (int page = 0; page < 4; page++) tap(introButton(intro, Gravity.RIGHT));
        // The launch screen routes on only after the intro's result is returned to it.
        returnResult(launch, intro);
        follow(launch, SignActivity.class);
        assertTrue(UserInstance.isIntroduced(app()));
        // The next start goes to the sign-in form without the intro.
        follow(launch(), SignActivity.class);
    }

    @Test
    public void newCustomerRegistersWithNameGenderAndSmsCode() {
        // Marking the intro as seen sends the launch straight to the sign-in form.
        UserInstance.setIntroduced(app());
        LaunchActivity launch = launch();
        SignActivity sign = follow(launch, SignActivity.class);
        tap(sign, "حساب کاربری ندارم");
        input(sign, "نام و نام خانوادگی").setText("Mina Karimi");
        input(sign, "شماره موبایل").setText("09120000002");
        tap(sign, "زن");
        tap(sign, "ثبت نام");
        EditText code = input(sign, "__   __   __   __");
        // The code field fills itself with the four digits, so the test waits for that instead of
        // typing.
        waitFor(() -> code.length() == 4);
        tap(sign, "نهایی سازی");
        waitFor(sign::isFinishing);
        returnResult(launch, sign);
        MainActivity main = follow(launch, MainActivity.class);
        // The signed-in user on the main screen must carry the name, gender and phone that were
        // entered.
        assertEquals("Mina Karimi", main.user.getUsername());
        assertEquals("female", main.user.getProfile().getSex());
        assertEquals("09120000002", main.user.getPhone_number());
    }

    @Test
    public void customerSignsInByPhoneAndSmsCodeAfterAWrongCodeAndAResend() {
        // The account exists at the backend before the app is first started, so sign-in takes the
        // login path.
        register("09120000003", "Reza Nik");
        UserInstance.setIntroduced(app());
        LaunchActivity launch = launch();
        SignActivity sign = follow(launch, SignActivity.class);
        input(sign, "شماره موبایل").setText("09120000003");
        tap(sign, "ورود به حساب کاربری");
        EditText code = input(sign, "__   __   __   __");
        waitFor(() -> code.length() == 4);

        String sent = code.getText().toString();
        // Raising the first digit by one, mod 10, always gives a wrong code of the same length:
        // "4821" becomes "5821", and "9821" becomes "0821".
        code.setText((char) ('0' + (sent.charAt(0) - '0' + 1) % 10) + sent.substring(1));
        tap(sign, "نهایی سازی");
        waitFor(() -> says(dialog(), "کد وارد شده درست نیست"));
        press(dialog(), "بستن");

        // The resend button wakes once the minute has passed, and brings a new code.
        String pending = UserInstance.getToken(app());
        // Advancing the scheduler by 61 seconds passes the one-minute wait that keeps resend
        // disabled.
        idle(61_000);
        tap(sign, "ارسال مجدد کد تایید");
        waitFor(() -> !pending.equals(UserInstance.getToken(app())) && code.length() == 4);
        tap(sign, "نهایی سازی");
        waitFor(sign::isFinishing);
        returnResult(launch, sign);
        MainActivity main = follow(launch, MainActivity.class);
        assertEquals("Reza Nik", main.user.getUsername());
    }

    @Test
    public void optionalUpdateCanBeSkipped() {
        signIn("09120000004", "Ali Rad", "male");
        // The backend now offers a newer version without forcing it, so the update dialog offers a
        // skip.
        backend.offerVersion("main", 42, false);
        LaunchActivity launch = launch();
        waitFor(() -> says(dialog(), "نسخه جدیدی از برنامه در دسترس است"));
        press(dialog(), "بروزرسانی");
        // Update opens the link in a browser intent and leaves the dialog up, so the customer can
        // still choose.
        assertEquals("https://app.example", shadowOf(launch).getNextStartedActivity().getDataString());
        assertNotNull("the dialog is still showing", dialog());
        press(dialog(), "صرف نظر");
        follow(launch, MainActivity.class);
    }

    @Test
    public void forcedUpdateClosesTheApp() {
        signIn("09120000005", "Ali Rad", "male");
        // A forced offer replaces skip with exit.
        backend.offerVersion("main", 42, true);
        LaunchActivity launch = launch();
        waitFor(() -> says(dialog(), "نسخه جدیدی از برنامه در دسترس است"));
        press(dialog(), "بروزرسانی");
        assertEquals("https://app.example", shadowOf(launch).getNextStartedActivity().getDataString());
        assertNotNull("the dialog is still showing", dialog());
        press(dialog(), "خروج");
        assertTrue(launch.isFinishing());
        // Exit finishes the launch screen and starts nothing.
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void serverErrorShowsAnErrorDialogWhoseRetrySendsAgain() throws Exception {
        signIn("09120000006", "Ali Rad", "male");
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system choose a free port on loopback.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every request is counted and answered with status 500 and a JSON body whose data is
        // null.
        failing.createContext("/", exchange -> {
            calls.incrementAndGet();
            byte[] body = "{\"data\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            System.setProperty("api", "http://127.0.0.1:" + failing.getAddress().getPort());
            LaunchActivity launch = launch();
            waitFor(() -> says(dialog(), "خطایی رخ داده است"));
            press(dialog(), "تلاش مجدد");
            // Two calls with the dialog shown again prove that retry resent the request and hit
            // the same error.
            waitFor(() -> calls.get() == 2 && says(dialog(), "خطایی رخ داده است"));

            // Once the server answers, the retry carries the start on.
            System.setProperty("api", backend.url());
            press(dialog(), "تلاش مجدد");
            follow(launch, MainActivity.class);
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void unreachableServerShowsTheConnectionDialog() throws Exception {
        register("09120000007", "Reza Nik");
        UserInstance.setIntroduced(app());
        SignActivity sign = follow(launch(), SignActivity.class);
        // The api points at a loopback port with no listener, so the connection is refused instead
        // of answered.
        System.setProperty("api", "http://127.0.0.1:" + closedPort());
        input(sign, "شماره موبایل").setText("09120000007");
        tap(sign, "ورود به حساب کاربری");
        waitFor(() -> says(dialog(), "ارتباط با سرور برقرار نشد"));

        System.setProperty("api", backend.url());
        press(dialog(), "تلاش مجدد");
        // The retry resends the sign-in request, and the code page appears once the backend
        // answers.
        EditText code = input(sign, "__   __   __   __");
        waitFor(() -> code.length() == 4);
    }

    @Test
    public void signInFormRefusesAnEmptyPhoneAndAShortName() {
        UserInstance.setIntroduced(app());
        SignActivity sign = follow(launch(), SignActivity.class);
        // With an empty phone, the form sets an error on the phone field and sends nothing.
        tap(sign, "ورود به حساب کاربری");
        assertEquals("شماره موبایل خود را به صورت 11 رقمی وارد نمایید.",
                String.valueOf(input(sign, "شماره موبایل").getError()));

        // In the register form, a valid phone with an empty name fails on the name length.
        tap(sign, "حساب کاربری ندارم");
        input(sign, "شماره موبایل").setText("09120000008");
        tap(sign, "ثبت نام");
        assertEquals("حداقل نام و نام خانوادگی 4 حرف میباشد.",
                String.valueOf(input(sign, "نام و نام خانوادگی").getError()));
        // After a second of idling there is still no token, so neither refused form reached the
        // backend.
        idle(1000);
        assertNull(UserInstance.getToken(app()));
    }

    /** Registers the phone at the backend, as an earlier install would have. */
    private static void register(String phone, String name) {
        // All accounts registered this way are male; only the phone and name vary.
        post("/users/user/register", null, "{phone_number:'" + phone + "', register_information:{name:'"
                + name + "', sex:'male'}}");
    }

    private static int closedPort() throws Exception {
        // The socket closes on return and leaves the port free with no listener behind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** The intro's round button on the given side: right goes on, left skips. */
    private static FloatingActionButton introButton(IntroActivity intro, int side) {
        for (FloatingActionButton button : views(decor(intro), FloatingActionButton.class))
            if ((((FrameLayout.LayoutParams) button.getLayoutParams()).gravity & side) == side) return button;
        throw new AssertionError("no intro button");
    }
}
