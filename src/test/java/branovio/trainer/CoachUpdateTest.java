/*
 * Tests the update offer that the trainer app reads from the handshake at launch. Each test stores
 * a coach session and raises one app's offered version in the backend. Only a newer coach version
 * brings up a dialog: its update button opens the offered link and leaves the dialog showing, and
 * its skip button lets launch go on to the coach screen. restore() puts both offers back after
 * every test.
 */
package branovio.trainer;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import branovio.activity.CoachActivity;
import branovio.activity.LaunchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update offer at start: the trainer app reads the coach app's version, link and force flag
 * from the handshake.
 */
public class CoachUpdateTest extends CoachScreens {

    @Test
    public void newerCoachVersionOffersItsDownloadThenGoesOn() {
        backend.offerVersion("coach", 42, false);
        LaunchActivity launch = launch();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("بروزرسانی", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Version 42 is above the 41 that restore() puts back, so the dialog offers the update.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent browse = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://app.example", browse.getDataString());
        // Opening the link must not dismiss the dialog; the user still has to choose to skip.
        assertTrue(dialog.isShowing());

        assertEquals("صرف نظر", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(100);
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        next(launch, CoachActivity.class);
    }

    @Test
    public void newerCustomerVersionIsNotOfferedToTrainer() {
        // Only the "coach" entries of the handshake concern the trainer app. A newer "main"
        // version must reach the coach screen with no dialog at all.
        backend.offerVersion("main", 42, false);
        LaunchActivity launch = launch();
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        next(launch, CoachActivity.class);
        assertNull(latestDialog());
    }

    private static LaunchActivity launch() {
        // The session is stored before launch so that, once any offer is passed, launch goes
        // straight to the coach screen.
        signInCoach();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle(600);
        return launch;
    }

    @After
    public void restore() {
        // Puts both offers back to version 41, not forced. The backend keeps handshake changes in
        // memory, so without this a raised version would show up in later tests.
        backend.offerVersion("coach", 41, false);
        backend.offerVersion("main", 41, false);
    }
}
