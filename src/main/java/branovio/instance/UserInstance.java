/*
 * Static accessors that read and write single keys in the preferences file from BaseActivity.db.
 * The user and the handshake are stored as JSON through the shared Gson, while the token and the
 * intro flag are stored as plain values. isEmpty combines the user and the token to decide whether
 * anyone is signed in.
 */
package branovio.instance;

import android.content.Context;

import branovio.lib.BaseActivity;
import branovio.model.Handshake;
import branovio.model.User;

/**
 * The signed-in user, its token, the last handshake and the intro flag, kept as JSON in the app's
 * preferences so they survive restarts. Every read parses a fresh copy, so a changed user has to
 * go back through setUser.
 */
public class UserInstance {
    /**
     * Every key starts with "DATABASE_", so USER is "DATABASE_USER", and all of them live in the
     * one file from db().
     */
    private static final String DB = "DATABASE_";
    private static final String USER = DB + "USER";
    private static final String TOKEN = DB + "TOKEN";
    private static final String HANDSHAKE = DB + "HANDSHAKE";
    private static final String INTRODUCED = DB + "INTRODUCED";
    /**
     * Login and register store "TEMP" + token until the SMS code is validated.
     */
    private static final String TEMP = "TEMP";

    /**
     * True when nobody is signed in: no stored user, no token, or a token still waiting for its
     * SMS code.
     */
    public static boolean isEmpty(Context context) {
        String token = getToken(context);
        // A token such as "TEMP" followed by the pending token counts as signed out until the
        // validated token replaces it.
        return getUser(context) == null || token == null || token.startsWith(TEMP);
    }

    /**
     * Returns null when no user is stored.
     */
    public static User getUser(Context context) {
        // Gson returns null for a null string, so a missing key becomes a null user.
        return BaseActivity.GSON.fromJson(BaseActivity.db(context).getString(USER, null), User.class);
    }

    public static void setUser(User user, Context context) {
        // apply() writes to disk later but updates the in-memory preferences at once, so a getUser
        // right after already sees the change. A null user is stored as "null" and read back as
        // null.
        BaseActivity.db(context).edit().putString(USER, BaseActivity.GSON.toJson(user)).apply();
    }

    /**
     * Kept apart from the user, since the profile that setUser later stores carries no token.
     */
    public static void setToken(String token, Context context) {
        BaseActivity.db(context).edit().putString(TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        return BaseActivity.db(context).getString(TOKEN, null);
    }

    /**
     * Returns null before the first handshake.
     */
    public static Handshake getHandshake(Context context) {
        return BaseActivity.GSON.fromJson(BaseActivity.db(context).getString(HANDSHAKE, null), Handshake.class);
    }

    public static void setHandshake(Handshake handshake, Context context) {
        BaseActivity.db(context).edit().putString(HANDSHAKE, BaseActivity.GSON.toJson(handshake)).apply();
    }

    public static boolean isIntroduced(Context context) {
        return BaseActivity.db(context).getBoolean(INTRODUCED, false);
    }

    public static void setIntroduced(Context context) {
        // The flag is only ever set to true; nothing here sets it back.
        BaseActivity.db(context).edit().putBoolean(INTRODUCED, true).apply();
    }

    /**
     * Forgets the user and the token. The intro flag and the handshake stay.
     */
    public static void clear(Context context) {
        // One edit, so the user and the token are removed together in a single apply.
        BaseActivity.db(context).edit().remove(USER).remove(TOKEN).apply();
    }
}
