/*
 * Sets up process-wide services at startup. It keeps a static handle to itself, installs an emoji
 * provider and registers a receiver that turns three action strings into pause, play or release of
 * the shared player. Analytics start only in the customer build. MultiDex is installed in
 * attachBaseContext, before onCreate runs.
 */
package branovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import branovio.instance.PlayerInstance;
import branovio.lib.BaseApplication;

import ir.metrix.sdk.Metrix;
import ir.metrix.sdk.MetrixConfig;

public class Application extends BaseApplication {
    private static BaseApplication instance;
    private static final boolean IS_DIRECT = false;
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_EXIT = "ACTION_EXIT";
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final Gson GSON = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();

        // Until this runs, getInstance returns null.
        instance = this;

        EmojiManager.install(new IosEmojiProvider());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_EXIT);
        filter.addAction(ACTION_PLAY);

        // The receiver is registered on the application and stays for the life of the process.
        // Catching Throwable keeps a player error from crashing whichever component sent the
        // broadcast.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent != null && intent.getAction() != null) {
                        switch (intent.getAction()) {
                            case ACTION_PAUSE:
                                PlayerInstance.getInstance().setPlayWhenReady(false);
                                break;
                            case ACTION_PLAY:
                                PlayerInstance.getInstance().setPlayWhenReady(true);
                                break;
                            case ACTION_EXIT:
                                PlayerInstance.getInstance().release(context);
                                // After releasing the player, the exit is relayed through the
                                // local broadcast manager so that in-process listeners also
                                // receive it.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_EXIT));
                                break;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, filter);

        // With FLAVOR "customer" and IS_DIRECT false, isTrainer is false, so Metrix starts.
        if (!isTrainer())
            initMetrix();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public synchronized static Context getInstance() {
        return instance;
    }

    private void initMetrix() {

        MetrixConfig metrixConfig = new MetrixConfig(this, "YOUR_METRIX_APP_ID");
        // app secret: secret id followed by its four info parts
        metrixConfig.setAppSecret(0L, 0L, 0L, 0L, 0L);
        metrixConfig.setStore("Google PlayStore");
        Metrix.onCreate(metrixConfig);
    }

    public static boolean isTrainer() {
        // Example: FLAVOR "Customer" matches ignoring case, which gives false, and false OR
        // IS_DIRECT(false) is false. Any other flavor gives true. Setting IS_DIRECT to true makes
        // every build a trainer build.
        return !BuildConfig.FLAVOR.equalsIgnoreCase("customer") || IS_DIRECT;
    }
}
