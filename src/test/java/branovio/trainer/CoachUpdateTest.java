package branovio.trainer;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import branovio.activity.CoachActivity;
import branovio.activity.LaunchActivity;
import branovio.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update offer at start: the trainer app reads the coach app's version, link and force flag
 * from the handshake.
 */
public class CoachUpdateTest extends CoachScreens {

    @Test
    public void newerCoachVersionOffersItsDownloadThenGoesOn() throws Exception {
        serve(42, "https://coach.example/app", 41);
        LaunchActivity launch = launch();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("بروزرسانی", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent browse = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://coach.example/app", browse.getDataString());

        assertEquals("صرف نظر", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(100);
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        next(launch, CoachActivity.class);
    }

    @Test
    public void newerCustomerVersionIsNotOfferedToTrainer() throws Exception {
        serve(41, "https://coach.example/app", 42);
        LaunchActivity launch = launch();
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        next(launch, CoachActivity.class);
        assertNull(latestDialog());
    }

    private static LaunchActivity launch() {
        signInCoach();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle(600);
        return launch;
    }

    /** Sets the versions the backend's handshake answers with (its catalogue, changed in place). */
    private static void serve(int coachVersion, String coachLink, int mainVersion) throws Exception {
        Field cat = Backend.class.getDeclaredField("cat");
        cat.setAccessible(true);
        JsonObject handshake = ((JsonObject) cat.get(backend)).getAsJsonObject("handshake");
        handshake.addProperty("android_coach_app_version", coachVersion);
        handshake.addProperty("android_coach_download_link", coachLink);
        handshake.addProperty("android_main_app_version", mainVersion);
    }
}
