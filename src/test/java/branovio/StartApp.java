/*
 * Launches the app from its launcher intent and follows each screen it opens of its own package.
 * It stops once no new screen has appeared for a quiet period, then renders the last screen's
 * window to a PNG file. open builds and sets up each activity from an intent with an explicit
 * component. save draws a few frames so motion settles before the final capture.
 */
package branovio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app of the build's flavor as its launcher does, against the replacement backend on
 * loopback, follows the screens it opens by itself until none follows, and saves a screenshot of
 * the screen it reached to the PNG named by -Dscreenshot. Not part of the suite (its name ends in
 * no "Test"): the README's start commands run it with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
    /** Real time without a new screen after which the app counts as settled. */
    private static final long QUIET = 3000;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launcher);
        long quietSince = System.currentTimeMillis();
        // Each new screen resets quietSince, so the loop ends QUIET ms after the last change: with
        // screens opening at 0 ms and 1200 ms, it stops at about 4200 ms of real time.
        while (System.currentTimeMillis() - quietSince < QUIET) {
            idle(100);
            Thread.sleep(20);
            // Taking the intent removes it from the queue, so each started screen is opened once.
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Only the app's own screens open here; a browser or dialer link leaves the app where it is.
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(app.getPackageName())) {
                screen = open(started);
                quietSince = System.currentTimeMillis();
            }
        }
        // A relative default path lands in the working directory of the test run.
        File file = new File(System.getProperty("screenshot", "screen.png"));
        save(screen.getWindow().getDecorView(), file);
        System.out.println("Reached " + screen.getClass().getSimpleName() + "; screenshot in " + file.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name its component class; the loop's check ensures this for followed
        // screens, and a class missing from the classpath throws here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Draws the window as the display would, frames first so scrolls in progress come to rest. */
    private static void save(View decor, File file) throws Exception {
        // The decor must already be laid out, as a bitmap of zero width or height cannot be
        // created.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < 4; i++) {
            idle(200);
            decor.draw(canvas);
        }
        // Clearing before the last draw keeps the earlier frames from layering under translucent
        // areas of the saved image.
        bitmap.eraseColor(0);
        decor.draw(canvas);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument; a failed encode fails the run instead of leaving a
            // broken file.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
