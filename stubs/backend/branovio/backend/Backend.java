// Replacement backend for local runs and tests: a stand-in for the app's real server, which
// cannot be had. Loopback only, in-memory state, catalogue from catalogue.json.
package branovio.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static branovio.backend.Json.*;

/**
 * The replacement backend: serves every POST path of {@code branovio.Api} in the shapes the app
 * parses, from its own in-memory state. A purchase the wallet cannot cover waits on a bank page that
 * always answers unpaid; only {@link #pay(String)}, a Java call for tests, completes it.
 */
public class Backend {
    static final String FREE = "ویدیوهای رایگان", STORY = "استوری ها", WOMEN = "بانوان";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long DAY = 86_400_000L, CODE_LIFE = 300_000L;
    private static final String[] WEEKDAYS = {"یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private enum Auth { NONE, USER, COACH, SIGNED }

    private record Route(Auth auth, Function<Call, JsonElement> handler) {
    }

    /** A sign-in waiting for its SMS code. */
    private record Pending(String userId, String code, long expires) {
    }

    /** One request: its body, its token and whom that token signs in. */
    private static final class Call {
        JsonObject body = new JsonObject();
        String token, contentType;
        byte[] raw;
        JsonObject user, coach;
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    // Daemon threads, so a test that forgets stop() does not keep the JVM alive.
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject cat;
    private final Map<String, JsonObject> products = new LinkedHashMap<>(), videos = new LinkedHashMap<>(),
            posts = new LinkedHashMap<>(), coaches = new LinkedHashMap<>(), programs = new LinkedHashMap<>(),
            users = new LinkedHashMap<>(), baskets = new HashMap<>(), payments = new LinkedHashMap<>();
    private final Map<String, String> phones = new HashMap<>();
    /** token -> "user:<id>" or "coach:<id>". */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    /**
     * Favourites per user id ("p<id>", "v<id>", "f<id>"), suggested product ids per "coach|user",
     * read admin message ids per account.
     */
    private final Map<String, Set<String>> favourites = new HashMap<>(), suggestions = new HashMap<>(),
            adminRead = new HashMap<>();
    private final Map<String, List<JsonObject>> transactions = new HashMap<>();
    private final List<JsonObject> chats = new ArrayList<>(), orders = new ArrayList<>(), rates = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int seq = 1000;
    private long lastSend;

    /** Builds the server on 127.0.0.1; port 0 picks a free port. Call {@link #start()} next. */
    public Backend(int port) {
        try (InputStream in = Backend.class.getResourceAsStream("catalogue.json")) {
            cat = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        index("products", "product_id", products);
        index("videos", "video_id", videos);
        index("posts", "post_id", posts);
        index("coaches", "coach_id", coaches);
        index("programs", "program_id", programs);
        for (JsonObject p : products.values())
            if (!p.has("price_after_discount"))
                p.addProperty("price_after_discount", Math.round(num(p, "price") * (100 - num(p, "discount")) / 100));
        for (JsonObject c : coaches.values()) {
            c.addProperty("bio", str(obj(c, "coach_description"), "bio"));
            c.addProperty("sex", str(obj(c, "coach_description"), "sex"));
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        routes();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Completes a pending payment as a bank would: a charge credits the wallet, a subscription adds
     * 30 days, a coach hire starts 30 days with that coach, a shop order becomes paid.
     */
    public synchronized void pay(String paymentId) {
        JsonObject p = payments.get(paymentId);
        if (p == null) throw new IllegalArgumentException("no payment " + paymentId);
        if (bool(p, "paid")) throw new IllegalStateException("already paid " + paymentId);
        p.addProperty("paid", true);
        JsonObject u = users.get(str(p, "user_id"));
        if ("CHARGE".equals(str(p, "kind"))) {
            u.addProperty("wallet", num(u, "wallet") + num(p, "amount"));
            ledger(u, num(p, "amount"), str(p, "title"), "پرداخت آنلاین");
        } else {
            apply(str(p, "kind"), u, str(p, "ref"));
        }
    }

    /** For tests: the handshake offers this version of one app ("main" or "coach"), forced or not. */
    public synchronized void offerVersion(String app, int version, boolean force) {
        JsonObject h = obj(cat, "handshake");
        h.addProperty("android_" + app + "_app_version", version);
        h.addProperty("android_" + app + "_is_force", force);
    }

    public static void main(String[] args) {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        b.start();
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("Backend listening on " + b.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if ("GET".equals(method) && path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
            } else if ("GET".equals(method) && path.startsWith("/bank/")) {
                bankPage(ex, path.substring(6));
            } else if ("POST".equals(method) && routes.containsKey(path)) {
                Call c = new Call();
                c.raw = ex.getRequestBody().readAllBytes();
                c.contentType = ex.getRequestHeaders().getFirst("Content-Type");
                c.token = ex.getRequestHeaders().getFirst("token");
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if ((c.token == null || c.token.isEmpty()) && auth != null && auth.startsWith("Bearer "))
                    c.token = auth.substring(7).trim();
                JsonElement data;
                synchronized (this) {
                    data = run(routes.get(path), c);
                }
                send(ex, 200, JSON_TYPE, GSON.toJson(json("data", data)).getBytes(StandardCharsets.UTF_8));
            } else {
                throw new Fail(404, "آدرس پیدا نشد");
            }
        } catch (Fail f) {
            String body = GSON.toJson(json("data", JsonNull.INSTANCE, "message", f.getMessage()));
            send(ex, f.status, JSON_TYPE, body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, JSON_TYPE, "{\"data\":null,\"message\":\"خطای سرور\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonElement run(Route r, Call c) {
        if (c.raw.length > 0 && (c.contentType == null || !c.contentType.startsWith("multipart/"))) {
            try {
                JsonElement e = JsonParser.parseString(new String(c.raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) c.body = e.getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "درخواست نامعتبر است");
            }
        }
        // A TEMP token signs nobody in; only validateSMS reads it, from c.token.
        String who = c.token == null ? null : sessions.get(c.token);
        if (who != null && who.startsWith("user:")) c.user = users.get(who.substring(5));
        if (who != null && who.startsWith("coach:")) c.coach = coaches.get(who.substring(6));
        if ((r.auth == Auth.USER && c.user == null) || (r.auth == Auth.COACH && c.coach == null)
                || (r.auth == Auth.SIGNED && who == null))
            throw new Fail(401, "لطفا دوباره وارد حساب کاربری شوید");
        for (JsonObject o : new JsonObject[]{c.user, c.coach})
            if (o != null) o.addProperty("last_activity_date", date(System.currentTimeMillis()));
        JsonElement data = r.handler.apply(c);
        return data == null ? new JsonObject() : pub(data);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        if (data == null && name.matches("[\\w-]+\\.\\w+")) {
            try (InputStream in = Backend.class.getResourceAsStream("files/" + name)) {
                if (in != null) data = in.readAllBytes();
            }
        }
        if (data == null) throw new Fail(404, "فایل پیدا نشد");
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        send(ex, 200, Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "mp3", "audio/mpeg",
                "m4a", "audio/mp4", "mp4", "video/mp4").getOrDefault(ext, "application/octet-stream"), data);
    }

    /** The stand-in bank: it shows the payment's state and never completes it. */
    private void bankPage(HttpExchange ex, String id) throws IOException {
        JsonObject p;
        synchronized (this) {
            p = payments.get(id);
        }
        if (p == null) throw new Fail(404, "پرداخت پیدا نشد");
        String state = bool(p, "paid") ? "پرداخت شده" : "پرداخت انجام نشد (پرداخت نشده)";
        String html = "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>درگاه پرداخت</title>"
                + "</head><body><h1>درگاه پرداخت آزمایشی</h1><p>" + str(p, "title") + "، مبلغ "
                + Math.round(num(p, "amount")) + " تومان</p><p id=\"state\">" + state + "</p>"
                + "<p><a href=\"branovio://failure\">بازگشت به برنامه</a></p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void on(String path, Auth auth, Function<Call, JsonElement> handler) {
        routes.put(path, new Route(auth, handler));
    }

    private void routes() {
        on("/admins/user/handshake", Auth.NONE, c -> cat.get("handshake"));
        on("/upload", Auth.SIGNED, this::upload);
        for (String kind : new String[]{"rate", "coachRate", "videoRate"}) {
            on("/rates/user/" + kind, Auth.USER, c -> {
                rates.add(json("user_id", uid(c.user), "kind", kind, "body", c.body));
                c.user.addProperty(kind.equals("rate") ? "is_application_rate"
                        : kind.equals("coachRate") ? "is_coach_rate" : "is_videos_rate", 1);
                return null;
            });
        }
        users();
        coachSide();
        programs();
        media();
        shop();
    }

    private void users() {
        on("/users/user/login", Auth.NONE, c -> {
            String id = phones.get(phone(c.body));
            if (id == null) throw new Fail(404, "حسابی با این شماره نیست؛ ابتدا ثبت نام کنید");
            return sendCode(id);
        });
        on("/users/user/register", Auth.NONE, c -> {
            String phone = phone(c.body);
            if (phones.containsKey(phone)) throw new Fail(400, "این شماره قبلا ثبت نام شده است؛ وارد شوید");
            JsonObject info = obj(c.body, "register_information");
            String name = str(info, "name"), sex = str(info, "sex"), id = "u" + (++seq);
            if (name == null || name.isBlank()) throw new Fail(400, "نام را وارد کنید");
            if (!"male".equals(sex) && !"female".equals(sex)) throw new Fail(400, "جنسیت را انتخاب کنید");
            users.put(id, json("user_id", id, "phone_number", phone,
                    "profile", json("name", name.trim(), "sex", sex, "bio", ""),
                    "register_date", date(System.currentTimeMillis()), "invite_code", "BR" + id.substring(1),
                    "wallet", 0, "wallet_invite", 0, "invite_counter", 0, "invite_effective_counter", 0,
                    "video_subscription_remain", 0, "addresses", new JsonArray()));
            phones.put(phone, id);
            return sendCode(id);
        });
        on("/users/user/validateSMS", Auth.NONE, c -> {
            String t = c.token == null ? "" : c.token.startsWith("TEMP") ? c.token.substring(4) : c.token;
            Pending p = pending.get(t);
            if (p == null) throw new Fail(401, "ورود منقضی شده است؛ دوباره شماره را وارد کنید");
            if (System.currentTimeMillis() > p.expires()) {
                pending.remove(t);
                throw new Fail(400, "کد منقضی شده است؛ دوباره درخواست دهید");
            }
            if (!p.code().equals(str(c.body, "sms_code"))) throw new Fail(400, "کد وارد شده درست نیست");
            pending.remove(t);
            String token = newToken();
            sessions.put(token, "user:" + p.userId());
            return json("token", token);
        });
        on("/users/user/getProfile", Auth.USER, c -> userView(c.user, null));
        on("/users/user/setProfile", Auth.USER, c -> {
            JsonObject in = obj(c.body, "profile"), p = obj(c.user, "profile");
            if (in == null) throw new Fail(400, "اطلاعات پروفایل ارسال نشد");
            String name = str(in, "name"), bio = str(in, "bio"), birthday = str(in, "birthday");
            if (bio != null && bio.length() > 120) throw new Fail(400, "بیوگرافی حداکثر ۱۲۰ حرف است");
            if (name != null && !name.isBlank()) p.addProperty("name", name.trim());
            if (bio != null) p.addProperty("bio", bio);
            if (birthday != null) p.addProperty("birthday", birthday);
            return null;
        });
        on("/users/user/setAvatar", Auth.USER, c -> {
            String avatar = str(c.body, "avatar");
            if (avatar == null || avatar.isBlank()) throw new Fail(400, "تصویری انتخاب نشده است");
            c.user.addProperty("avatar", avatar);
            c.user.addProperty("user_avatar", avatar);
            return null;
        });
        on("/users/user/setAddressForce", Auth.USER, c -> {
            JsonElement a = c.body.get("addresses");
            c.user.add("addresses", a != null && a.isJsonArray() ? a.deepCopy() : new JsonArray());
            return null;
        });
        on("/users/user/setCoachInfo", Auth.USER, c -> {
            if (obj(c.body, "coach_info") == null) throw new Fail(400, "اطلاعات بدنی ارسال نشد");
            c.user.add("coach_info", obj(c.body, "coach_info").deepCopy());
            return null;
        });
        on("/users/user/setToken", Auth.USER, c -> {
            c.user.addProperty("push_token", str(c.body, "push_token"));
            return null;
        });
        on("/users/user/getAllPayments", Auth.USER, c -> {
            List<JsonObject> list = new ArrayList<>(transactions.getOrDefault(uid(c.user), List.of()));
            Collections.reverse(list);
            return list("payments", list);
        });
        on("/users/user/chargeWallet", Auth.USER, c -> {
            if (num(c.body, "amount") <= 0) throw new Fail(400, "مبلغ را وارد کنید");
            return json("payment_link", newPayment("CHARGE", c.user, num(c.body, "amount"), null, "شارژ کیف پول"));
        });
    }

    private void coachSide() {
        on("/coaches/coach/login", Auth.NONE, c -> {
            JsonObject t = obj(cat, "trainer");
            if (!str(t, "username").equals(str(c.body, "username"))
                    || !str(t, "password_md5").equalsIgnoreCase(String.valueOf(str(c.body, "password"))))
                throw new Fail(401, "نام کاربری یا رمز عبور اشتباه است");
            String token = newToken();
            sessions.put(token, "coach:" + str(t, "coach_id"));
            return json("token", token, "username", str(t, "username"),
                    "coach", coachProfile(coaches.get(str(t, "coach_id"))));
        });
        on("/coaches/coach/getProfile", Auth.COACH, c -> coachProfile(c.coach));
        on("/coaches/coach/setToken", Auth.COACH, c -> {
            c.coach.addProperty("_push_token", str(c.body, "push_token"));
            return null;
        });
        on("/users/coach/getAllUsers", Auth.COACH, c -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject u : users.values())
                if (cid(c.coach).equals(str(u, "_coach_id"))
                        && matches(str(c.body, "search"), str(obj(u, "profile"), "name"), str(u, "phone_number")))
                    out.add(userView(u, cid(c.coach)));
            return paged("users", out, c.body);
        });
        on("/users/coach/getProfile", Auth.COACH, c -> userView(customer(c), cid(c.coach)));
        on("/coaches/coach/getMessages", Auth.COACH, c -> messages(uid(customer(c)), cid(c.coach), "USER"));
        on("/coaches/coach/sendMessage", Auth.COACH, c -> chat(uid(customer(c)), cid(c.coach), "COACH", c.body, 0));
        on("/coaches/coach/getAdminMessages", Auth.COACH, c -> adminMessages("coach:" + cid(c.coach), "coach"));
        on("/messages/user/getAll", Auth.USER, c -> adminMessages("user:" + uid(c.user), "user"));
        on("/coaches/coach/sendProduct", Auth.COACH, c -> {
            String user = uid(customer(c));
            Set<String> s = suggestions.computeIfAbsent(cid(c.coach) + "|" + user, k -> new LinkedHashSet<>());
            for (String p : strings(c.body, "product_ids"))
                s.add(str(find(products, p, "محصول پیدا نشد"), "product_id"));
            return chat(user, cid(c.coach), "COACH", c.body, 3);
        });
        on("/coaches/coach/getProducts", Auth.COACH, c -> suggested(cid(c.coach), uid(customer(c))));
        on("/coaches/coach/deleteProduct", Auth.COACH, c -> {
            suggestions.getOrDefault(cid(c.coach) + "|" + uid(customer(c)), new HashSet<>())
                    .remove(str(c.body, "product_id"));
            return null;
        });
        on("/coaches/user/getMessages", Auth.USER, c -> messages(uid(c.user), myCoach(c), "COACH"));
        on("/coaches/user/sendMessage", Auth.USER, c -> chat(uid(c.user), myCoach(c), "USER", c.body, 0));
        on("/coaches/user/getProducts", Auth.USER, c -> suggested(myCoach(c), uid(c.user)));
        on("/coaches/user/getBanners", Auth.USER, c -> list("banners", nestedBanners("2")));
        on("/coaches/user/enroll", Auth.USER, c -> {
            JsonObject coach = find(coaches, str(c.body, "coach_id"), "مربی پیدا نشد");
            String sex = str(obj(c.user, "profile"), "sex");
            if (sex != null && !sex.equals(str(coach, "sex")))
                throw new Fail(400, "جنسیت شما با این مربی همخوانی ندارد");
            return purchase(c.user, "COACH", num(coach, "coach_price"), cid(coach), "مربی " + str(coach, "coach_name"));
        });
        on("/coaches/public/getCategories", Auth.NONE, c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : cat.getAsJsonArray("coach_categories")) {
                JsonObject k = e.getAsJsonObject().deepCopy();
                k.addProperty("all_coaches", filterCoaches(List.of(str(k, "category_name")), null).size());
                out.add(k);
            }
            return json("categories", out);
        });
        on("/coaches/public/getCoaches", Auth.NONE, c -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject co : filterCoaches(strings(c.body, "categories"), str(c.body, "search")))
                out.add(coachView(co));
            return paged("coaches", out, c.body);
        });
        on("/coaches/public/getOneCoach", Auth.NONE, c -> {
            JsonObject co = find(coaches, str(c.body, "coach_id"), "مربی پیدا نشد");
            add(co, "visit_counter", 1);
            return coachView(co);
        });
    }

    private void programs() {
        for (boolean food : new boolean[]{false, true}) {
            String f = food ? "Food" : "", idKey = food ? "food_program_id" : "program_id";
            String titleKey = food ? "food_program_title" : "program_title";
            on("/programs/coach/get" + f + "Programs", Auth.COACH, c -> {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject p : programs.values()) {
                    if (bool(p, "food") != food || !cid(c.coach).equals(str(p, "coach_id"))) continue;
                    JsonObject row = p.deepCopy();
                    row.remove("program");
                    out.add(row);
                }
                out.sort(Comparator.comparing((JsonObject p) -> str(p, "edit_date")).reversed());
                return list("programs", out);
            });
            on("/programs/coach/getOne" + f + "ProgramFull", Auth.SIGNED, c -> {
                String id = str(c.body, "program_id");
                if (c.coach != null) return ownPlan(c, id, food);
                // A customer reads only the plan their coach assigned to them.
                if (id == null || !id.equals(str(c.user, idKey)))
                    throw new Fail(403, "این برنامه برای شما ارسال نشده است");
                JsonObject p = programs.get(id);
                if (p == null || bool(p, "food") != food) throw new Fail(404, "برنامه پیدا نشد");
                return p;
            });
            on("/programs/coach/edit" + f + "DayFull", Auth.COACH, c -> savePlan(c, food));
            on("/programs/coach/delete" + f + "Program", Auth.COACH, c -> {
                String id = str(ownPlan(c, str(c.body, "program_id"), food), "program_id");
                programs.remove(id);
                for (JsonObject u : users.values()) {
                    if (!id.equals(str(u, idKey))) continue;
                    u.remove(idKey);
                    u.remove(titleKey);
                }
                return null;
            });
            on("/programs/coach/assign" + f + "Program", Auth.COACH, c -> {
                JsonObject u = customer(c), p = ownPlan(c, str(c.body, "program_id"), food), body = c.body.deepCopy();
                u.addProperty(idKey, str(p, "program_id"));
                u.addProperty(titleKey, str(p, "program_title"));
                if (str(body, "message_body") == null)
                    body.addProperty("message_body", food ? "برنامه غذایی" : "برنامه ورزشی");
                chat(uid(u), cid(c.coach), "COACH", body, 4).addProperty("program_id", str(p, "program_id"));
                return null;
            });
        }
        on("/programs/public/getItems", Auth.NONE, c -> {
            JsonArray out = new JsonArray();
            int all = 0;
            for (JsonElement e : cat.getAsJsonArray("items")) {
                JsonObject k = e.getAsJsonObject().deepCopy();
                List<String> cats = strings(c.body, "categories");
                if (!cats.isEmpty() && !cats.contains(str(k, "category_title"))) continue;
                out.add(k);
                all += k.getAsJsonArray("items").size();
            }
            return json("items", out, "all_items", all);
        });
        on("/programs/public/getOneItem", Auth.NONE, c -> {
            for (JsonElement k : cat.getAsJsonArray("items")) {
                for (JsonElement e : k.getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject it = e.getAsJsonObject().deepCopy();
                    if (!str(it, "item_id").equals(str(c.body, "item_id"))) continue;
                    it.add("other_information", json("item_video", it.get("item_video")));
                    return json("item", it);
                }
            }
            throw new Fail(404, "حرکت پیدا نشد");
        });
    }

    private void media() {
        on("/videos/public/getCategories", Auth.NONE, c -> json("categories", cat.get("video_categories")));
        on("/videos/user/getAllVideos", Auth.NONE, c -> {
            List<String> cats = strings(c.body, "categories");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject v : videos.values()) {
                JsonObject d = obj(v, "video_description");
                if ((cats.isEmpty() || cats.contains(str(v, "category_name"))) && matches(str(c.body, "search"),
                        str(v, "video_name"), str(d, "video_information"), str(d, "video_bio")))
                    out.add(faved(v, c, "v"));
            }
            if ("View".equalsIgnoreCase(str(c.body, "sort"))) out.sort(byDesc("visit_counter"));
            return list("videos", page(out, c.body));
        });
        on("/videos/user/getOneVideo", Auth.NONE, c -> {
            JsonObject v = find(videos, str(c.body, "video_id"), "ویدیو پیدا نشد");
            String k = str(v, "category_name");
            if (!FREE.equals(k) && !STORY.equals(k) && num(c.user, "video_subscription_remain") <= 0)
                throw new Fail(403, "برای دیدن این ویدیو اشتراک تهیه کنید");
            add(v, "visit_counter", 1);
            return json("video", faved(v, c, "v"));
        });
        on("/videos/user/getFavoritesVideos", Auth.USER, c -> list("videos", favList(videos, c, "v")));
        on("/videos/user/favoriteAction", Auth.USER, c -> toggle(c, videos, "v"));
        on("/videos/user/subscribe", Auth.USER, c -> purchase(c.user, "SUBSCRIPTION",
                num(obj(obj(cat, "handshake"), "information"), "subscription_price"), null, "اشتراک ویدیو"));

        on("/blog/public/getCategories", Auth.NONE, c -> json("categories", cat.get("feed_categories")));
        on("/blog/user/getAllPosts", Auth.NONE, c -> {
            List<String> cats = strings(c.body, "post_categories");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : posts.values())
                if ((cats.isEmpty() || !Collections.disjoint(cats, strings(p, "post_categories")))
                        && matches(str(c.body, "search"), str(p, "post_title"), str(p, "post_brief"),
                        str(p, "post_body")))
                    out.add(faved(p, c, "f"));
            out.sort(Comparator.comparing((JsonObject p) -> str(p, "create_date")).reversed());
            return paged("posts", out, c.body);
        });
        on("/blog/user/getAllPostsByView", Auth.NONE, c -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : posts.values()) out.add(faved(p, c, "f"));
            out.sort(byDesc("post_visit"));
            return paged("posts", out, c.body);
        });
        on("/blog/user/getOnePost", Auth.NONE, c -> {
            JsonObject p = find(posts, str(c.body, "post_id"), "مطلب پیدا نشد");
            add(p, "post_visit", 1);
            return json("post", faved(p, c, "f"));
        });
        on("/blog/user/getFavoritePosts", Auth.USER, c -> list("posts", favList(posts, c, "f")));
        on("/blog/user/favoriteAction", Auth.USER, c -> toggle(c, posts, "f"));
    }

    private void shop() {
        on("/categories/public/get", Auth.NONE, c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : cat.getAsJsonArray("categories")) {
                JsonObject k = e.getAsJsonObject().deepCopy();
                k.addProperty("all_products", products.values().stream()
                        .filter(p -> str(k, "category_name").equals(str(p, "category_name"))).count());
                out.add(k);
            }
            return json("categories", out);
        });
        on("/brands/public/get", Auth.NONE, c -> json("brands", cat.get("brands")));
        on("/products/user/get", Auth.NONE, c -> productPage(c, filterProducts(c.body), "products"));
        on("/products/user/getOne", Auth.NONE, c -> {
            JsonObject p = find(products, str(c.body, "product_id"), "محصول پیدا نشد");
            add(p, "_visits", 1);
            return faved(p, c, "p");
        });
        on("/products/user/getPackages", Auth.NONE, c -> {
            List<JsonObject> all = new ArrayList<>();
            for (String id : strings(cat, "packages")) all.add(products.get(id));
            return productPage(c, all, "packages");
        });
        on("/products/user/getTopSells", Auth.NONE, c -> {
            List<JsonObject> all = new ArrayList<>(products.values());
            all.sort(byDesc("_sold"));
            return productPage(c, all, "products");
        });
        on("/products/user/getFaves", Auth.USER, c -> list("products", favList(products, c, "p")));
        on("/products/user/favoriteAction", Auth.USER, c -> toggle(c, products, "p"));
        on("/v2/getPacks", Auth.NONE, c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : cat.getAsJsonArray("packs")) {
                JsonObject pack = e.getAsJsonObject().deepCopy();
                String k = str(c.body, "category_name");
                if (k != null && !k.equals(str(pack, "category_name"))) continue;
                JsonArray array = new JsonArray();
                for (String id : strings(pack, "products")) array.add(faved(products.get(id), c, "p"));
                pack.remove("products");
                pack.add("array", array);
                out.add(pack);
            }
            return out;
        });
        on("/v2/getBanners", Auth.NONE, c -> {
            JsonArray out = new JsonArray();
            String type = str(c.body, "banner_type");
            for (JsonElement e : cat.getAsJsonArray("banners"))
                if (type == null || type.equals(str(e.getAsJsonObject(), "banner_type"))) out.add(e);
            return out;
        });
        on("/banners/user/get", Auth.NONE, c -> list("banners", nestedBanners("0")));
        on("/shopadv/user/get", Auth.NONE, c -> list("banners", nestedBanners("1")));
        on("/baskets/public/preSend", Auth.NONE, c -> deliveryTimes());
        on("/baskets/user/create", Auth.USER, this::prepareOrder);
        on("/baskets/user/setPayment", Auth.USER, c -> {
            JsonObject b = baskets.get(String.valueOf(str(c.body, "basket_id")));
            if (b == null || !uid(c.user).equals(str(b, "_user")))
                throw new Fail(404, "سبد خرید پیدا نشد؛ دوباره تلاش کنید");
            if (bool(b, "_paid")) throw new Fail(400, "این سفارش قبلا پرداخت شده است");
            for (String k : new String[]{"first_name", "last_name", "mobile", "phone", "address", "post_code",
                    "description", "part_date", "email"})
                if (str(c.body, k) != null) b.addProperty(k, str(c.body, k));
            for (JsonElement e : b.getAsJsonArray("basket_info")) {
                JsonObject line = e.getAsJsonObject();
                if (num(line, "quantity") > num(products.get(str(line, "product_id")), "quantity"))
                    throw new Fail(400, "موجودی «" + str(line, "product_name") + "» کافی نیست");
            }
            return purchase(c.user, "SHOP", num(b, "totalPayCost"), str(b, "basket_id"), "خرید از فروشگاه");
        });
        on("/v2/getMyOrders", Auth.USER, c -> {
            JsonArray out = new JsonArray();
            for (int i = orders.size() - 1; i >= 0; i--)
                if (uid(c.user).equals(str(orders.get(i), "_user"))) out.add(orders.get(i));
            return out;
        });
    }

    private static String uid(JsonObject user) {
        return str(user, "user_id");
    }

    private static String cid(JsonObject coach) {
        return str(coach, "coach_id");
    }

    private static String phone(JsonObject body) {
        String phone = str(body, "phone_number");
        if (phone == null || !phone.matches("09\\d{9}")) throw new Fail(400, "شماره موبایل معتبر نیست");
        return phone;
    }

    /** Starts a sign-in: the code is "sent" on the console and in the reply, which the app pre-fills. */
    private JsonObject sendCode(String userId) {
        String token = newToken(), code = String.format("%04d", random.nextInt(10000));
        pending.put(token, new Pending(userId, code, System.currentTimeMillis() + CODE_LIFE));
        System.out.println("SMS to " + str(users.get(userId), "phone_number") + ": code " + code);
        return json("token", token, "sms_code", code);
    }

    private String newToken() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) s.append(String.format("%02x", random.nextInt(256)));
        return s.toString();
    }

    /** The user's coach while the 30-day hire lasts, else null. */
    private JsonObject activeCoach(JsonObject u) {
        return num(u, "_coach_until") > System.currentTimeMillis() ? coaches.get(str(u, "_coach_id")) : null;
    }

    private static int daysLeft(JsonObject u) {
        return (int) Math.max(0, Math.ceil((num(u, "_coach_until") - System.currentTimeMillis()) / DAY));
    }

    /** A user as its owner sees it (viewer null) or as its coach (viewer = coach id) sees it. */
    private JsonObject userView(JsonObject u, String viewer) {
        JsonObject v = u.deepCopy(), coach = activeCoach(u);
        v.addProperty("username", str(obj(u, "profile"), "name"));
        v.addProperty("has_coach", coach == null ? 0 : 1);
        v.addProperty("subscription_remain", daysLeft(u));
        if (viewer == null) {
            if (coach != null) {
                v.add("coach", coachView(coach));
                obj(v, "coach").addProperty("subscription_remain", daysLeft(u));
            }
            v.addProperty("unread_messages", coach == null ? 0 : unread(uid(u), cid(coach), "COACH"));
            v.addProperty("admin_unread_messages", adminUnread("user:" + uid(u), "user"));
            return v;
        }
        for (String k : new String[]{"wallet", "wallet_invite", "addresses", "invite_code", "push_token"}) v.remove(k);
        v.addProperty("unread_messages", unread(uid(u), viewer, "USER"));
        for (JsonObject m : chats)
            if (uid(u).equals(str(m, "user_id")) && viewer.equals(str(m, "coach_id"))) v.add("last_message", m);
        return v;
    }

    private JsonObject coachView(JsonObject co) {
        JsonObject v = co.deepCopy();
        if (!v.has("categories")) v.add("categories", new JsonArray());
        v.addProperty("is_favorite", 0);
        return v;
    }

    /** The trainer's own coach record; unread_messages counts unread admin messages there. */
    private JsonObject coachProfile(JsonObject co) {
        JsonObject v = coachView(co);
        v.addProperty("unread_messages", adminUnread("coach:" + cid(co), "coach"));
        return v;
    }

    /** The customer named by body.user_id, who must have hired this coach. */
    private JsonObject customer(Call c) {
        JsonObject u = users.get(String.valueOf(str(c.body, "user_id")));
        if (u == null || !cid(c.coach).equals(str(u, "_coach_id"))) throw new Fail(404, "شاگرد پیدا نشد");
        return u;
    }

    /** body.coach_id, which must be the user's current coach. */
    private String myCoach(Call c) {
        JsonObject coach = activeCoach(c.user);
        if (coach == null || !cid(coach).equals(str(c.body, "coach_id")))
            throw new Fail(403, "شما شاگرد این مربی نیستید");
        return cid(coach);
    }

    private List<JsonObject> filterCoaches(List<String> cats, String q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject co : coaches.values()) {
            boolean inCat = cats.isEmpty();
            // SelectActivity sends the displayed name "Women" for this category.
            for (String k : cats) inCat |= strings(co, "categories").contains("Women".equals(k) ? WOMEN : k);
            if (inCat && matches(q, str(co, "coach_name"), str(co, "bio"))) out.add(co);
        }
        return out;
    }

    private JsonObject chat(String userId, String coachId, String sender, JsonObject body, int type) {
        String text = str(body, "message_body");
        JsonObject info = obj(body, "other_information") == null ? new JsonObject()
                : obj(body, "other_information").deepCopy();
        if (!info.has("type")) info.addProperty("type", type);
        if ((text == null || text.isBlank()) && num(info, "type") == 0 && str(info, "link") == null)
            throw new Fail(400, "پیام خالی است");
        // The app sorts by send_date as a string, so each message gets a later second than the last.
        long t = Math.max(System.currentTimeMillis(), lastSend + 1000);
        lastSend = t;
        if (!info.has("timeStamp")) info.addProperty("timeStamp", t);
        JsonObject m = json("message_id", "m" + (++seq), "user_id", userId, "coach_id", coachId, "sender", sender,
                "message_body", text == null ? "" : text, "send_date", date(t), "other_information", info,
                "_read", false);
        if (body.has("product_ids")) m.add("product_ids", body.get("product_ids").deepCopy());
        chats.add(m);
        return m;
    }

    /** The conversation newest first; reading it marks the other side's messages read. */
    private JsonObject messages(String userId, String coachId, String from) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : chats) {
            if (!userId.equals(str(m, "user_id")) || !coachId.equals(str(m, "coach_id"))) continue;
            out.add(0, m);
            if (from.equals(str(m, "sender"))) m.addProperty("_read", true);
        }
        return paged("messages", out, new JsonObject());
    }

    private int unread(String userId, String coachId, String from) {
        return (int) chats.stream().filter(m -> userId.equals(str(m, "user_id")) && coachId.equals(str(m, "coach_id"))
                && from.equals(str(m, "sender")) && !bool(m, "_read")).count();
    }

    private JsonObject suggested(String coachId, String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (String p : suggestions.getOrDefault(coachId + "|" + userId, Set.of()))
            out.add(products.get(p));
        JsonObject r = list("products", out);
        r.add("packages", new JsonArray());
        r.add("messages", new JsonArray());
        return r;
    }

    private List<JsonObject> adminFor(String role) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("admin_messages"))
            if (List.of("all", role).contains(str(e.getAsJsonObject(), "role"))) out.add(e.getAsJsonObject());
        return out;
    }

    private int adminUnread(String account, String role) {
        Set<String> read = adminRead.getOrDefault(account, Set.of());
        return (int) adminFor(role).stream().filter(m -> !read.contains(str(m, "message_id"))).count();
    }

    private JsonObject adminMessages(String account, String role) {
        Set<String> read = adminRead.computeIfAbsent(account, k -> new HashSet<>());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : adminFor(role)) {
            JsonObject v = m.deepCopy();
            v.remove("role");
            v.addProperty("is_read", read.add(str(m, "message_id")) ? 0 : 1);
            out.add(0, v);
        }
        return list("messages", out);
    }

    private JsonObject ownPlan(Call c, String id, boolean food) {
        JsonObject p = id == null ? null : programs.get(id);
        if (p == null || bool(p, "food") != food || !cid(c.coach).equals(str(p, "coach_id")))
            throw new Fail(404, "برنامه پیدا نشد");
        return p;
    }

    /** Creates a plan when the body has no program_id (new or copied), else replaces that plan. */
    private JsonElement savePlan(Call c, boolean food) {
        String title = str(c.body, "program_title"), id = str(c.body, "program_id");
        if (title == null || title.isBlank()) throw new Fail(400, "عنوان برنامه را وارد کنید");
        JsonObject p;
        if (id == null) {
            id = (food ? "fp" : "sp") + (++seq);
            programs.put(id, p = json("program_id", id, "coach_id", cid(c.coach), "food", food));
        } else {
            p = ownPlan(c, id, food);
        }
        JsonArray weeks = c.body.get("program") instanceof JsonArray a ? a.deepCopy() : new JsonArray();
        for (JsonElement w : weeks) {
            w.getAsJsonObject().addProperty("program_id", id);
            if (w.getAsJsonObject().get("days") instanceof JsonArray days)
                for (JsonElement d : days) {
                    d.getAsJsonObject().addProperty("program_id", id);
                    d.getAsJsonObject().add("week_index", w.getAsJsonObject().get("week_index"));
                }
        }
        p.addProperty("program_title", title.trim());
        p.add("program", weeks);
        p.addProperty("edit_date", date(System.currentTimeMillis()));
        for (JsonObject u : users.values())
            if (id.equals(str(u, food ? "food_program_id" : "program_id")))
                u.addProperty(food ? "food_program_title" : "program_title", title.trim());
        return p;
    }

    private List<JsonObject> filterProducts(JsonObject f) {
        List<String> cats = strings(f, "categories"), brands = strings(f, "brands");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : products.values())
            if ((cats.isEmpty() || cats.contains(str(p, "category_name")))
                    && (brands.isEmpty() || brands.contains(str(p, "brand_name")))
                    && matches(str(f, "search"), str(p, "product_name"), str(p, "english_name"),
                    str(p, "brand_name"), str(p, "category_name")))
                out.add(p);
        String sort = String.valueOf(str(f, "sort"));
        if (sort.equalsIgnoreCase("View")) out.sort(byDesc("_visits"));
        if (sort.equalsIgnoreCase("Sell")) out.sort(byDesc("_sold"));
        if (sort.equalsIgnoreCase("PriceDesc")) out.sort(byDesc("price_after_discount"));
        if (sort.equalsIgnoreCase("PriceAsc")) out.sort(byDesc("price_after_discount").reversed());
        return out;
    }

    private JsonObject productPage(Call c, List<JsonObject> all, String key) {
        return paged(key, all.stream().map(p -> faved(p, c, "p")).toList(), c.body);
    }

    /** Prices the basket from the stored prices (the client sends 0), checks stock, adds delivery. */
    private JsonElement prepareOrder(Call c) {
        if (!(c.body.get("basket_info") instanceof JsonArray info) || info.size() == 0)
            throw new Fail(400, "سبد خرید خالی است");
        if (str(c.body, "address") == null || str(c.body, "address").isBlank())
            throw new Fail(400, "نشانی را وارد کنید");
        JsonArray lines = new JsonArray();
        double sum = 0;
        for (JsonElement e : info) {
            JsonObject p = find(products, str(e.getAsJsonObject(), "product_id"), "محصول پیدا نشد");
            int q = (int) num(e.getAsJsonObject(), "quantity");
            if (q <= 0) throw new Fail(400, "تعداد نامعتبر است");
            if (q > num(p, "quantity")) throw new Fail(400, "موجودی «" + str(p, "product_name") + "» کافی نیست");
            lines.add(json("product_id", str(p, "product_id"), "product_name", str(p, "product_name"), "quantity", q,
                    "price", num(p, "price"), "price_after_discount", num(p, "price_after_discount")));
            sum += num(p, "price_after_discount") * q;
        }
        boolean courier = false;
        for (JsonElement pr : cat.getAsJsonArray("provinces"))
            for (JsonElement ci : pr.getAsJsonObject().getAsJsonArray("cities"))
                if (str(ci.getAsJsonObject(), "ID").equals(str(c.body, "city_id")))
                    courier = bool(ci.getAsJsonObject(), "tehran");
        JsonObject d = obj(cat, "delivery");
        double delivery = sum >= num(d, "free_over") ? 0 : num(d, courier ? "courier_cost" : "post_cost");
        JsonObject b = json("basket_id", "b" + (++seq), "basket_info", lines, "items_cost", sum,
                "totalPayCost", sum + delivery, "deliveryCost", delivery, "deliveryType", courier,
                "total_pay_cost", sum + delivery, "delivery_cost", delivery, "delivery_type", courier,
                "_user", uid(c.user), "_paid", false);
        for (String k : new String[]{"province_id", "city_id", "neighbourhood_id", "address", "post_code"})
            if (str(c.body, k) != null) b.addProperty(k, str(c.body, k));
        baskets.put(str(b, "basket_id"), b);
        return b;
    }

    /** Delivery slots for the next three working days; each paid order takes one place. */
    private JsonObject deliveryTimes() {
        JsonObject d = obj(cat, "delivery");
        JsonArray days = new JsonArray();
        Calendar cal = Calendar.getInstance();
        while (days.size() < 3) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            if (dow == Calendar.FRIDAY) continue;
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
            int[] j = jalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            JsonObject t = json("DayName", WEEKDAYS[dow - 1], "PersianDate", j[0] + "/" + j[1] + "/" + j[2],
                    "PartTitle1", "۹ تا ۱۳", "PartDate1", day + " 09-13",
                    "PartTitle2", "۱۶ تا ۲۰", "PartDate2", day + " 16-20");
            for (int i = 1; i <= 2; i++) {
                String slot = str(t, "PartDate" + i);
                long used = orders.stream().filter(o -> slot.equals(str(o, "_part_date"))).count();
                t.addProperty("Capacity" + i, Math.max(0, (long) num(d, "slot_capacity") - used));
            }
            days.add(t);
        }
        return json("post_data", json("PostID", (int) num(d, "post_id"), "PostName", str(d, "post_name")),
                "inner", false, "message", str(d, "post_message"), "tehran_times_data", days);
    }

    /** Pays from the wallet when it holds enough; otherwise answers with a link to the bank page. */
    private JsonObject purchase(JsonObject u, String kind, double amount, String ref, String title) {
        if (num(u, "wallet") < amount) return json("payment_link", newPayment(kind, u, amount, ref, title));
        u.addProperty("wallet", num(u, "wallet") - amount);
        ledger(u, -amount, title, "پرداخت از کیف پول");
        apply(kind, u, ref);
        return new JsonObject();
    }

    private String newPayment(String kind, JsonObject u, double amount, String ref, String title) {
        String id = "pay" + (++seq);
        payments.put(id, json("kind", kind, "user_id", uid(u), "amount", amount, "ref", ref, "title", title,
                "paid", false));
        return url() + "/bank/" + id;
    }

    private void ledger(JsonObject u, double amount, String title, String message) {
        transactions.computeIfAbsent(uid(u), k -> new ArrayList<>()).add(json("payment_title", title,
                "payment_message", message, "payment_date", date(System.currentTimeMillis()), "amount", amount));
    }

    /** What a completed purchase does, whether paid from the wallet or by {@link #pay(String)}. */
    private void apply(String kind, JsonObject u, String ref) {
        long now = System.currentTimeMillis();
        if ("SUBSCRIPTION".equals(kind)) {
            add(u, "video_subscription_remain", 30);
        } else if ("COACH".equals(kind)) {
            boolean renew = ref.equals(str(u, "_coach_id")) && num(u, "_coach_until") > now;
            if (!renew)
                for (String k : new String[]{"program_id", "program_title", "food_program_id", "food_program_title"})
                    u.remove(k);
            u.addProperty("_coach_until", (renew ? (long) num(u, "_coach_until") : now) + 30 * DAY);
            u.addProperty("_coach_id", ref);
        } else if ("SHOP".equals(kind)) {
            JsonObject b = baskets.get(ref);
            // Two links for one basket must not make two orders.
            if (bool(b, "_paid")) return;
            b.addProperty("_paid", true);
            JsonArray basket = new JsonArray();
            for (JsonElement e : b.getAsJsonArray("basket_info")) {
                JsonObject line = e.getAsJsonObject(), p = products.get(str(line, "product_id"));
                add(p, "quantity", -num(line, "quantity"));
                add(p, "_sold", num(line, "quantity"));
                basket.add(json("name", str(line, "product_name"), "quantity", (int) num(line, "quantity")));
            }
            orders.add(json("code", "BR-" + ref.substring(1), "price", num(b, "totalPayCost"),
                    "status_text", "پرداخت شده؛ در حال آماده سازی",
                    "address", json("address", str(b, "address"), "postcode", str(b, "post_code")),
                    "basket", basket, "create_date", date(now), "_user", uid(u), "_part_date", str(b, "part_date")));
        }
    }

    /** Stores the multipart part "file" and answers with the URL that serves it back. */
    private JsonElement upload(Call c) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(c.contentType));
        if (!b.find()) throw new Fail(400, "فایلی ارسال نشد");
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
        for (String part : new String(c.raw, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !Pattern.compile("[^e]name=\"file\"").matcher(part.substring(0, head)).find()) continue;
            Matcher fn = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(part.substring(0, head));
            String ext = fn.find() && fn.group(1) != null ? fn.group(1).toLowerCase(Locale.ROOT) : ".bin";
            String name = "up" + (++seq) + ext;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            return json("image_address", url() + "/files/" + name);
        }
        throw new Fail(400, "فایلی ارسال نشد");
    }

    /** Banners of one type in the older nested shape, with banner_info filled. */
    private List<JsonObject> nestedBanners(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            if (!type.equals(str(b, "banner_type"))) continue;
            b.addProperty("banner_image", str(b, "banner_poster"));
            b.add("banner_info", json("banner_poster", str(b, "banner_poster"), "banner_image", str(b, "banner_poster"),
                    "is_brand", str(b, "brand_name") != null ? 1 : 0, "brand_name", str(b, "brand_name"),
                    "brand_icon", str(b, "brand_icon")));
            out.add(b);
        }
        return out;
    }

    private static String idKey(String kind) {
        return kind.equals("p") ? "product_id" : kind.equals("v") ? "video_id" : "post_id";
    }

    private Set<String> favs(JsonObject u) {
        return favourites.computeIfAbsent(uid(u), k -> new HashSet<>());
    }

    /** A public copy of a catalogue item with is_favorite for the caller (0 for guests). */
    private JsonObject faved(JsonObject item, Call c, String kind) {
        JsonObject v = item.deepCopy();
        v.addProperty("is_favorite", c.user != null && favs(c.user).contains(kind + str(item, idKey(kind))) ? 1 : 0);
        return v;
    }

    private List<JsonObject> favList(Map<String, JsonObject> items, Call c, String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject it : items.values())
            if (favs(c.user).contains(kind + str(it, idKey(kind)))) out.add(faved(it, c, kind));
        return out;
    }

    /** Flips the caller's favourite, as the app flips is_favorite locally on success. */
    private JsonObject toggle(Call c, Map<String, JsonObject> items, String kind) {
        JsonObject it = find(items, str(c.body, idKey(kind)), "مورد پیدا نشد");
        String key = kind + str(it, idKey(kind));
        boolean on = favs(c.user).add(key);
        if (!on) favs(c.user).remove(key);
        add(it, "favorite_counter", on ? 1 : -1);
        return json("is_favorite", on ? 1 : 0, "favorite_counter", it.get("favorite_counter"));
    }

    private void index(String key, String idKey, Map<String, JsonObject> into) {
        for (JsonElement e : cat.getAsJsonArray(key)) into.put(str(e.getAsJsonObject(), idKey), e.getAsJsonObject());
    }

    private static JsonObject find(Map<String, JsonObject> items, String id, String message) {
        JsonObject o = id == null ? null : items.get(id);
        if (o == null) throw new Fail(404, message);
        return o;
    }

    /** What a reply shows: a deep copy without internal "_" keys, with /files/ paths made absolute URLs. */
    private JsonElement pub(JsonElement e) {
        if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
                if (!en.getKey().startsWith("_")) o.add(en.getKey(), pub(en.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(pub(x)));
            return a;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isString() && p.getAsString().startsWith("/files/") ? new JsonPrimitive(url() + p.getAsString()) : p;
    }
}
