// Replacement backend for local runs and tests (a stand-in for the app's real server): small JSON,
// paging and date helpers that Backend uses.
package branovio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Null-safe readers and a builder for Gson trees, plus paging and date formatting. */
final class Json {
    private Json() {
    }

    /** An object from key/value pairs; values may be JsonElement, Number, Boolean, String or null. */
    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? null : v.toString());
        }
        return o;
    }

    static JsonObject list(String key, Collection<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return json(key, a);
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /** Adds delta to an int field, never below 0 (counters, stock, days). */
    static void add(JsonObject o, String key, double delta) {
        o.addProperty(key, (long) Math.max(0, num(o, key) + delta));
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) out.add(x.getAsString());
        return out;
    }

    /** True when the lower-case query occurs in any of the fields. */
    static boolean matches(String q, String... fields) {
        if (q == null || q.isBlank()) return true;
        for (String f : fields)
            if (f != null && f.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /**
     * page starts at 1; count 0 means everything; a count without a page is the first page, which
     * the "most viewed" rows rely on (they send count 10 and no page). Past the end gives [].
     */
    static List<JsonObject> page(List<JsonObject> all, JsonObject f) {
        int count = (int) num(f, "count"), from = (Math.max(1, (int) num(f, "page")) - 1) * count;
        if (count <= 0) return all;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + count));
    }

    /** One page of a list under its plural key, with "all_<key>" holding the full count. */
    static JsonObject paged(String key, List<JsonObject> all, JsonObject f) {
        JsonObject r = list(key, page(all, f));
        r.addProperty("all_" + key, all.size());
        return r;
    }

    static Comparator<JsonObject> byDesc(String key) {
        return Comparator.comparingDouble((JsonObject o) -> num(o, key)).reversed();
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Gregorian to Solar Hijri year, month, day (the usual 33-year-cycle arithmetic). */
    static int[] jalali(int gy, int gm, int gd) {
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        return days < 186 ? new int[]{jy, 1 + days / 31, 1 + days % 31}
                : new int[]{jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30};
    }
}
