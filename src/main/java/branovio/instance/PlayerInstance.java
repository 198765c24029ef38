/*
 * Runs one ExoPlayer per screen class and keeps the players from playing over each other.
 * getPlayer builds a player under the context's simple class name and attaches a listener. When a
 * player's playWhenReady turns on, that listener pauses every other player and requests audio
 * focus through enablePlayer. On each such change it also calls checkNotifications, which records
 * the playing key in currentKey and posts a media notification for audio videos. Parallel maps
 * keyed by that same name hold each player's last play flag, focus-pause mark, attached object and
 * playback state. Both release and stop cancel the notification, but only release discards the
 * players, so the next getPlayer builds fresh ones.
 */
package branovio.instance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;

import branovio.Application;
import branovio.R;
import branovio.activity.PlayerActivity;
import branovio.activity.StoryActivity;
import branovio.lib.BaseActivity;
import branovio.model.Video;

import java.util.HashMap;

public class PlayerInstance {
    private final static PlayerInstance instance = new PlayerInstance();
    /**
     * Maps a screen class's simple name to its player; the other maps below use the same keys.
     */
    private HashMap<String, SimpleExoPlayer> playerHashMap;
    /**
     * The last playWhenReady the listener saw for each key; it is used to skip repeated callbacks
     * and is read by the focus listener.
     */
    private HashMap<String, Boolean> playerStateHashMap;
    /**
     * True when a transient focus loss paused the player, so the next focus gain may resume it.
     */
    private HashMap<String, Boolean> pausedHashMap;
    /**
     * The object last passed to getPlayer for each key, handed on to the notification.
     */
    private HashMap<String, Object> objectHashMap;
    /**
     * The last playback state reported for each key, or AudioManager.AUDIOFOCUS_LOSS as a marker
     * set when playback starts, or 0 once that marker has been used.
     */
    private HashMap<String, Integer> stateMap;
    /**
     * Taken from the first context seen in getPlayer and kept across release.
     */
    private AudioManager audioManager;
    /**
     * Key of the last player checkNotifications found playing. It is not reset when that player
     * pauses, so the paused notification and setPlayWhenReady(boolean) still point at it.
     */
    private String currentKey;
    /**
     * The image load of the last notification, which re-posts it once the image arrives.
     */
    private NotificationTarget notificationTarget;
    /**
     * The focus listener of the last request; release() gives the focus up through it.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * ignore is true only while enablePlayer pauses the other players, so listener calls arriving
     * in that window record state and stop. changed is set when a focus gain resumes playback, and
     * it lets the next full focus loss pass without pausing.
     */
    private boolean ignore, changed;
    private final static String TAG = "REST####";
    /**
     * One fixed id, so each notify replaces the previous player notification and cancel removes
     * it.
     */
    private final static int NOTIFICATION_ID = 125;

    public static PlayerInstance getInstance() {
        return instance;
    }

    private PlayerInstance() {
        playerHashMap = new HashMap<>();
        playerStateHashMap = new HashMap<>();
        pausedHashMap = new HashMap<>();
        objectHashMap = new HashMap<>();
        stateMap = new HashMap<>();
    }

    /**
     * Returns the player for the context's class, building it on first use. Two instances of the
     * same activity class share one player, and its listener keeps the context from the call that
     * built it until release empties the map.
     */
    public ExoPlayer getPlayer(final Context context, Object object) {
        if (playerHashMap == null) {
            return null;
        }
        final String key = context.getClass().getSimpleName();
        SimpleExoPlayer player = playerHashMap.get(key);
        // A null object leaves the earlier one for this key in place.
        if (object != null) {
            objectHashMap.put(key, object);
        }
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build();
            // The false argument keeps ExoPlayer from handling audio focus itself; enablePlayer
            // does that instead.
            player.setAudioAttributes(audioAttributes, false);
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The screen gets every callback, before the checks below drop repeated ones.
                    if (context != null && context instanceof PlayerActivity) {
                        PlayerActivity playerActivity = (PlayerActivity) context;
                        playerActivity.mediaStateChanges(playWhenReady, playbackState);
                    } else if (context != null && context instanceof StoryActivity) {
                        StoryActivity storyActivity = (StoryActivity) context;
                        storyActivity.mediaStateChanges(playWhenReady, playbackState);
                    }
                    stateMap.put(key, playbackState);
                    final Boolean lastPlayWhenReady = playerStateHashMap.get(key);
                    // Only a change of playWhenReady goes on; for example, going from buffering to
                    // ready with the flag still true ends here.
                    if (lastPlayWhenReady != null && lastPlayWhenReady == playWhenReady) {
                        return;
                    }
                    playerStateHashMap.put(key, playWhenReady);
                    // The new flag is already recorded above, so a callback that arrives while
                    // enablePlayer's loop runs still leaves the maps current.
                    if (ignore) {
                        return;
                    }
                    if (playWhenReady) {
                        // Marker: the next focus loss right after starting playback is ignored
                        stateMap.put(key, AudioManager.AUDIOFOCUS_LOSS);
                        enablePlayer(key);
                    }
                    // Runs on both starts and pauses, so the notification button follows the
                    // current state.
                    checkNotifications(context, objectHashMap.get(key));
                }
            });
            playerHashMap.put(key, player);
        }
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return player;
    }

    /**
     * Pauses every other player, then requests focus with a new listener bound to this key. Each
     * call registers a new listener; the one it replaces gets the system's focus loss.
     */
    private void enablePlayer(final String currentKey) {
        if (currentKey == null || playerHashMap == null) {
            return;
        }
        // Brackets the loop so that listener callbacks arriving during it stop early instead of
        // starting another round.
        ignore = true;
        for (String key : playerHashMap.keySet()) {
            SimpleExoPlayer player = playerHashMap.get(key);
            if (player != null && key != null && !currentKey.equals(key)) {
                setPlayWhenReady(false, player);
            }
        }
        ignore = false;
        if (audioManager != null) {
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // The maps are read when focus changes, not when focus was requested, so they
                    // reflect the latest state.
                    SimpleExoPlayer exoPlayer = playerHashMap.get(currentKey);
                    Boolean isPaused = pausedHashMap.get(currentKey);
                    Boolean isEnabled = playerStateHashMap.get(currentKey);
                    Integer state = stateMap.get(currentKey);
                    if (exoPlayer != null) {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                // Resumes only a player that is off and was paused by a transient
                                // loss; a player paused any other way has no mark and stays off.
                                if (isEnabled != null && !isEnabled && isPaused != null && isPaused) {
                                    setPlayWhenReady(true, exoPlayer);
                                    changed = true;
                                    // Playing again, so the next transient loss pauses it again
                                    pausedHashMap.put(currentKey, false);
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                // For example, a playing player that briefly loses focus is marked
                                // and paused, and the later gain restarts it.
                                if (isEnabled != null && isEnabled && (isPaused == null || !isPaused)) {
                                    pausedHashMap.put(currentKey, true);
                                    setPlayWhenReady(false, exoPlayer);
                                } else if (isEnabled != null && !isEnabled) {
                                    // The player was already off before the loss, so the mark is
                                    // cleared and a later gain will not start it.
                                    pausedHashMap.put(currentKey, false);
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                                // A full loss is passed over once, either when a gain has just
                                // resumed playback or when the start marker is still in stateMap;
                                // resetting the state to 0 lets the next loss pause.
                                if (changed || (state != null && state == AudioManager.AUDIOFOCUS_LOSS)) {
                                    changed = false;
                                    stateMap.put(currentKey, 0);
                                    break;
                                }
                                // A replaced listener's loss comes from the newer request, whose
                                // playback it must not pause.
                                if (this != focusListener) break;
                                // A full loss pauses without setting the pause mark.
                                if (isEnabled != null && isEnabled) {
                                    setPlayWhenReady(false, exoPlayer);
                                }
                                changed = false;
                                break;
                        }
                    }
                }
            };
            // Requests lasting focus on the music stream; the returned result is not checked.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void setPlayWhenReady(boolean value, ExoPlayer exoPlayer) {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(value);
        }
    }

    /**
     * Acts only on the player under currentKey. Until checkNotifications has seen a player play,
     * currentKey is null and nothing happens.
     */
    public void setPlayWhenReady(boolean value) {
        if (playerHashMap == null || currentKey == null) {
            return;
        }
        for (String key : playerHashMap.keySet()) {
            SimpleExoPlayer player = playerHashMap.get(key);
            if (player != null && key != null && currentKey.equals(key)) {
                setPlayWhenReady(value, player);
                break;
            }
        }
    }

    private void checkNotifications(Context context, Object object) {
        try {
            if (playerHashMap == null || context == null) {
                return;
            }
            boolean isActive = false;
            int counter = 0;
            // If several players are playing, currentKey ends on the last one in the map's
            // iteration order.
            for (String key : playerHashMap.keySet()) {
                ExoPlayer player = playerHashMap.get(key);
                if (player != null) {
                    if (player.getPlayWhenReady()) {
                        isActive = true;
                        currentKey = key;
                    }
                    counter++;
                }
            }
            // The screen is told whether any player is playing.
            if (context instanceof PlayerActivity) {
                PlayerActivity playerActivity = (PlayerActivity) context;
                playerActivity.setScreenMode(isActive);
            } else if (context instanceof StoryActivity) {
                StoryActivity storyActivity = (StoryActivity) context;
                storyActivity.setScreenMode(isActive);
            }
            // No notification is posted while there are no players, or while none has played since
            // the class loaded.
            if (counter == 0 || currentKey == null) {
                return;
            }
            setNotification(isActive, context, currentKey, object);
        } catch (Throwable e) {
            // Any failure here is printed and dropped, so the player listener keeps running.
            e.printStackTrace();
        }
    }

    private void setNotification(boolean isActive, Context context, String currentKey, Object object) {
        // Only a Video whose isAudio is true gets a notification; other objects and null leave any
        // earlier notification as it is.
        if (context == null || currentKey == null || object == null || !(object instanceof Video)) {
            return;
        }
        Video video = (Video) object;
        if (!video.isAudio()) {
            return;
        }
        // One fixed channel for the player. On O and later, earlier player channels under another
        // id are deleted first, so only this one is left beside the app's other channels.
        String NOTIFICATION_CHANNEL_ID = "player";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Notification Service";
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                    if (channel != null && channel.getId() != null && !channel.getId().equals(NOTIFICATION_CHANNEL_ID)
                            && channelName.equals(String.valueOf(channel.getName()))) {
                        notificationManager.deleteNotificationChannel(channel.getId());
                    }
                }
                // High importance with no sound and a vibration pattern of a single zero. Creating
                // a channel again with an existing id does not add a second one.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(null, null);
                notificationChannel.setVibrationPattern(new long[]{0});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Throwable e) {
            // A failure in channel setup is only printed; the notification is still built and
            // posted.
            e.printStackTrace();
        }
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            // Before O there are no channels, so sound and vibration are set on the builder
            // itself.
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setVibrate(new long[]{0});
            notificationBuilder.setSound(null);
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        // Ongoing and not auto-cancelled, so it stays until release or stop cancels it.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        Notification notification = notificationBuilder.build();
        // The custom view is set on the built notification, replacing its default content.
        notification.contentView = createCustomView(context, isActive, notification, object);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private RemoteViews createCustomView(Context context, boolean isActive, Notification notification, Object object) {
        // While playing, the function button shows pause and sends ACTION_PAUSE; otherwise it
        // shows play and sends ACTION_PLAY. The exit button sends ACTION_EXIT.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        if (isActive) {
            remoteViews.setImageViewResource(R.id.notification_function, R.drawable.ic_pause);
        } else {
            remoteViews.setImageViewResource(R.id.notification_function, R.drawable.ic_play_arrow);
        }
        Intent functionIntent = new Intent(isActive ? "ACTION_PAUSE" : "ACTION_PLAY");
        // Both pending intents use request code 0 and flags 0; they differ by action, so the
        // system keeps them apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, functionIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_function, pendingIntent);

        Intent exitIntent = new Intent("ACTION_EXIT");
        PendingIntent pendingIntentExit = PendingIntent.getBroadcast(context, 0, exitIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_exit, pendingIntentExit);

        remoteViews.setTextViewText(R.id.notification_title, "Branovio");

        if (object != null && Application.getInstance() != null) {
            // The cast holds because setNotification returns early for anything but a Video.
            Video video = (Video) object;
            remoteViews.setTextViewText(R.id.notification_description, video.getVideo_name());
            // A load still pending for an earlier notification would re-post its stale controls
            // over this one, so it is dropped.
            if (notificationTarget != null) Glide.with(Application.getInstance()).clear(notificationTarget);
            // Once the bitmap loads, the target sets it into remoteViews and posts the
            // notification again under NOTIFICATION_ID.
            notificationTarget = new NotificationTarget(
                    Application.getInstance(),
                    R.id.notification_image,
                    remoteViews,
                    notification,
                    NOTIFICATION_ID);
            // The image comes from the banner in the video's description.
            Glide
                    .with(Application.getInstance())
                    .asBitmap()
                    .load(video.getVideo_description().getVideo_banner())
                    .into(notificationTarget);
        }
        return remoteViews;
    }

    /**
     * Cancels the notification, gives up the audio focus and releases every player. objectHashMap
     * and stateMap are not cleared, and the next getPlayer builds new players.
     */
    public void release(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A pending image load would post the notification again after the cancel
            if (notificationTarget != null) Glide.with(Application.getInstance()).clear(notificationTarget);
            notificationManager.cancel(NOTIFICATION_ID);
            // Only the listener from the latest request is abandoned; earlier ones were replaced
            // by later requests.
            if (audioManager != null && focusListener != null) audioManager.abandonAudioFocus(focusListener);
            for (ExoPlayer player : playerHashMap.values()) {
                if (player != null) {
                    player.release();
                }
            }
            // Play flags and focus marks go with the players. currentKey keeps its value, so
            // setPlayWhenReady(boolean) finds no player until getPlayer builds one under that key
            // again.
            playerStateHashMap.clear();
            playerHashMap.clear();
            pausedHashMap.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stop(Context context) {
        try {
            // Players are paused but kept, so a screen can resume them afterward.
            for (ExoPlayer player : playerHashMap.values()) {
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
            }
            // The pause above rebuilt the notification with a pending image load, which would
            // post it again after the cancel
            if (notificationTarget != null) Glide.with(Application.getInstance()).clear(notificationTarget);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks the player for this screen's class to progress milliseconds; if that class has no
     * player, nothing happens.
     */
    public void setProgress(BaseActivity baseActivity, long progress) {
        try {
            String key = baseActivity.getClass().getSimpleName();
            for (String s : playerHashMap.keySet()) {
                ExoPlayer player = playerHashMap.get(s);
                if (player != null && s != null && key != null && key.equals(s)) {
                    player.seekTo(progress);
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the position in milliseconds, or 0 when this screen's class has no player or a call
     * fails.
     */
    public long getProgress(BaseActivity baseActivity) {
        try {
            String key = baseActivity.getClass().getSimpleName();
            for (String s : playerHashMap.keySet()) {
                ExoPlayer player = playerHashMap.get(s);
                if (player != null && s != null && key != null && key.equals(s)) {
                    return player.getCurrentPosition();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns false when this screen's class has no player.
     */
    public boolean getPlayState(BaseActivity baseActivity) {
        try {
            String key = baseActivity.getClass().getSimpleName();
            for (String s : playerHashMap.keySet()) {
                ExoPlayer player = playerHashMap.get(s);
                if (player != null && s != null && key != null && key.equals(s)) {
                    return player.getPlayWhenReady();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
