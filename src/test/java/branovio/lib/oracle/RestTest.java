/*
 * Runs the REST client against a real HTTP server on loopback and checks what each call sends,
 * which callback each reply reaches, that cancelling works, and that the error dialogs retry.
 * startRecorder starts a fresh Recorder and points the "api" system property at it, then builds
 * the Host activity whose oracle() makes the calls. Recorder's handler thread appends each request
 * and answers with the status and reply the test set last. Events records callbacks in order and
 * notes if any ran off the main looper. The second test changes the property mid-test and expects
 * the next call to go there, so the client reads the address on every call.
 */
package branovio.lib.oracle;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import branovio.AppTest;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The client's rules against a recording server on loopback: what each call sends, which
 * callback each reply reaches, cancelling, and the retry of the error dialogs.
 */
public class RestTest extends AppTest {
    /**
     * Replaced before every test and stopped after it, so no requests or reply settings carry over
     * between tests.
     */
    private Recorder recorder;
    private Host host;

    /** An activity with an empty screen, to reach the client and dialogs through BaseActivity. */
    public static class Host extends BaseActivity {
        @Override
        public void onCreate() {
            setContentView();
        }

        @Override
        public View createViewObject() {
            return new FrameLayout(this);
        }
    }

    /** A server on 127.0.0.1 that records every request and answers with the status and body set. */
    public static class Recorder {
        /**
         * CopyOnWriteArrayList because the server's handler thread appends while the test thread
         * polls the size and iterates.
         */
        public final List<Request> requests = new CopyOnWriteArrayList<>();
        /**
         * Volatile so a status or reply set on the test thread is seen by the handler thread for
         * the next request; the defaults answer 200 with a null data field.
         */
        public volatile int status = 200;
        public volatile String reply = "{\"data\":null}";
        private final HttpServer server;

        public Recorder() throws IOException {
            // Port 0 lets the system pick a free port, so consecutive tests never fight over a
            // fixed one.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                Headers headers = new Headers();
                // Copies the headers into a new Headers object so they stay readable after the
                // exchange is closed.
                headers.putAll(exchange.getRequestHeaders());
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        headers, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
                // The length sent is the UTF-8 byte count, not the string length; a reply with
                // Persian text has more bytes than chars, and the char count would cut the body
                // short.
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            // With no executor set, exchanges run on the server's own dispatcher thread, not on
            // the test or main thread.
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public void stop() {
            // Zero delay stops at once without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    public static class Request {
        public final String method, path, body;
        public final Headers headers;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Records the callbacks in order, and whether any ran off the main thread. */
    private static class Events extends ResultClass {
        final List<String> list = new CopyOnWriteArrayList<>();
        volatile boolean offMain;

        private void add(String event) {
            // Sticky OR: one callback on another thread keeps the flag true, and myLooper() is
            // null on a thread without a looper, which also counts as off main.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            list.add(event);
        }

        @Override
        public void onBefore() {
            add("before");
        }

        @Override
        public void onResult(String result) {
            add("result " + result);
        }

        @Override
        public void onError(String error) {
            add("error " + error);
        }

        @Override
        public void onConnection() {
            add("connection");
        }

        @Override
        public void onRetry() {
            add("retry");
        }
    }

    @Before
    public void startRecorder() throws IOException {
        recorder = new Recorder();
        // Set before any call so the client's requests reach this test's server.
        System.setProperty("api", recorder.url());
        // setup() drives the activity through create, start and resume, so its content view exists
        // before the test runs.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void stopRecorder() {
        recorder.stop();
    }

    @Test
    public void callsPostTheirArgumentToTheirPathAtTheApiAddressWithTheToken() throws IOException {
        // Set before the calls so all three requests carry it, which the last assertion checks.
        UserInstance.setToken("T42", host);
        User user = new User();
        user.setPhone_number("09120000009");
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        // Known bytes in a .png file, so the multipart part's content and its image/png type can
        // be matched exactly.
        Files.write(file.toPath(), "PNGDATA".getBytes(StandardCharsets.US_ASCII));
        HashMap<String, Object> form = new HashMap<>();
        form.put("type", "avatar");
        // A File value makes uploadFile send a file part named by the map key, next to the plain
        // "type" field.
        form.put("file", file);

        Events events = new Events();
        host.oracle().login(events, user);
        host.oracle().uploadFile(events, form);
        host.oracle().getProfile(events);
        // Three calls, each giving "before" plus one reply callback, make six events.
        waitFor(() -> events.list.size() == 6);
        waitFor(() -> recorder.requests.size() == 3);

        // request() finds the request by path, so the test doesn't depend on the order the calls
        // reached the server.
        Request json = request("/users/user/login");
        assertEquals("POST", json.method);
        assertTrue(json.headers.getFirst("Content-Type").startsWith("application/json"));
        assertEquals("09120000009", JsonParser.parseString(json.body).getAsJsonObject()
                .get("phone_number").getAsString());

        Request multipart = request("/upload");
        assertTrue(multipart.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
        // A multipart field's value sits between the blank line after its headers and the CRLF
        // before the next boundary.
        assertTrue(multipart.body.contains("name=\"type\"") && multipart.body.contains("\r\n\r\navatar\r\n"));
        assertTrue(multipart.body.contains("name=\"file\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/png"));
        assertTrue(multipart.body.contains("\r\n\r\nPNGDATA\r\n"));

        // getProfile takes no argument and sends an empty body.
        assertEquals("", request("/users/user/getProfile").body);
        for (Request request : recorder.requests) assertEquals("T42", request.headers.getFirst("token"));
    }

    @Test
    public void replyStatusPicksTheCallbackRunOnTheMainThreadAfterOnBefore() throws IOException {
        recorder.reply = "{\"data\":{\"last_version\":41}}";
        Events success = new Events();
        host.oracle().getProfile(success);
        // onBefore has run by the time the call returns, before any reply
        assertEquals(List.of("before"), success.list);
        waitFor(() -> success.list.size() == 2);
        assertEquals(List.of("before", "result {\"data\":{\"last_version\":41}}"), success.list);

        // A 400 status must route to onError with the reply's message field, not the raw body as
        // onResult gets.
        recorder.status = 400;
        recorder.reply = "{\"data\":null,\"message\":\"کد اشتباه است\"}";
        Events error = new Events();
        host.oracle().getProfile(error);
        waitFor(() -> error.list.size() == 2);
        assertEquals(List.of("before", "error کد اشتباه است"), error.list);

        // Nothing listens on closedPort(), so the call fails to connect and must end in
        // onConnection.
        System.setProperty("api", "http://127.0.0.1:" + closedPort());
        Events unreachable = new Events();
        host.oracle().getProfile(unreachable);
        waitFor(() -> unreachable.list.size() == 2);
        assertEquals(List.of("before", "connection"), unreachable.list);

        assertFalse(success.offMain || error.offMain || unreachable.offMain);
    }

    @Test
    public void cancelledCallRunsNoCallbackEvenWithItsReplyIn() throws InterruptedException {
        // Drains main-looper work left from setup, so the looper reads as busy below only once the
        // reply's callback is queued.
        idle(100);
        Events events = new Events();
        Rest rest = host.oracle().getProfile(events);
        // Without running the main looper, wait until the reply's callback is queued on it
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            if (i == 2000) fail("no reply queued");
            Thread.sleep(10);
        }
        // Cancels after the reply arrived but before its queued callback runs; idling then runs
        // that callback, which must do nothing.
        rest.cancel();
        idle(500);
        assertEquals(List.of("before"), events.list);
    }

    @Test
    public void errorAndConnectionDialogsRetryTheCall() {
        Events events = new Events();
        // showError and showConnection each take the ResultClass and must call its onRetry from
        // the dialog's positive button.
        host.showError(events, "کد اشتباه است");
        AlertDialog error = (AlertDialog) latestDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets anything the click posted run before the second dialog is opened.
        idle(100);

        host.showConnection(events);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(List.of("retry", "retry"), events.list);
    }

    private Request request(String path) {
        for (Request request : recorder.requests) if (request.path.equals(path)) return request;
        // A missing call fails the test with the path named, not with a null pointer later on.
        throw new AssertionError("no request to " + path);
    }

    private static int closedPort() throws IOException {
        // Binds a free loopback port and closes it on leaving the try, returning a port with
        // nothing listening; another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
