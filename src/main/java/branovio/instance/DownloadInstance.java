package branovio.instance;

import branovio.lib.BaseActivity;
import branovio.model.User;

import java.io.File;
import java.util.ArrayList;

public class DownloadInstance {
    private static final String DB = "DATABASE_";

    public static File getFile(String url, BaseActivity baseActivity) {
        return null;
    }

    /**
     * Callers get a new empty list, never null.
     */
    public static ArrayList<User> getUsers(BaseActivity baseActivity) {
        ArrayList<User> result = new ArrayList<>();
        return result;
    }

    public static void setUsers(BaseActivity baseActivity, ArrayList<User> users) {
    }
}
