/*
 * Writes a user list as one Gson JSON string under the preference key DATABASE_USERS and reads it
 * back into a new list.
 */
package branovio.instance;

import branovio.lib.BaseActivity;
import branovio.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The trainer's customer list as last seen, kept as JSON in the app's preferences like
 * UserInstance's values.
 */
public class DownloadInstance {
    private static final String DB = "DATABASE_";
    private static final String USERS = DB + "USERS";

    public static File getFile(String url, BaseActivity baseActivity) {
        return null;
    }

    public static ArrayList<User> getUsers(BaseActivity baseActivity) {
        ArrayList<User> result = new ArrayList<>();
        // When nothing is stored, getString returns null and Gson returns null for it, so the
        // result is an empty list.
        User[] users = BaseActivity.GSON.fromJson(BaseActivity.db(baseActivity).getString(USERS, null), User[].class);
        if (users != null)
            Collections.addAll(result, users);
        return result;
    }

    public static void setUsers(BaseActivity baseActivity, ArrayList<User> users) {
        // Replaces the whole stored list; apply writes it in the background.
        BaseActivity.db(baseActivity).edit().putString(USERS, BaseActivity.GSON.toJson(users)).apply();
    }
}
