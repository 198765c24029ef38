/*
 * Starts the app the way the launcher does, with a user, a token and the introduced flag already
 * stored. It checks that the launch screen appears and that the app's first request is the
 * handshake carrying the stored token. The API address is pointed at a request recorder before any
 * activity is built, and the recorder is stopped after the test.
 */
package branovio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import branovio.AppTest;
import branovio.instance.UserInstance;
import branovio.lib.oracle.RestTest;
import branovio.model.User;
import branovio.view.LaunchView;

import static org.junit.Assert.assertEquals;

/** The app's start as the launcher makes it. */
public class LaunchActivityTest extends AppTest {
    private RestTest.Recorder recorder;

    @After
    public void stopRecorder() {
        recorder.stop();
    }

    @Test
    public void launcherStartShowsLaunchViewAndSendsTheHandshakeWithTheToken() throws Exception {
        recorder = new RestTest.Recorder();
        // Set before the activity is built, so the requests the app sends reach the recorder that
        // the assertions below read.
        System.setProperty("api", recorder.url());
        Context context = RuntimeEnvironment.getApplication();
        UserInstance.setUser(new User(), context);
        UserInstance.setToken("T7", context);
        UserInstance.setIntroduced(context);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving the launcher intent through the package manager takes the activity class from
        // the manifest, so the test starts whatever activity the launcher would.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> launch = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launch, launcher).setup().get();
        assertEquals(1, views(activity.getWindow().getDecorView(), LaunchView.class).size());

        // The handshake arrives asynchronously, so the test waits until the recorder holds a
        // request before it reads the first one.
        waitFor(() -> !recorder.requests.isEmpty());
        RestTest.Request handshake = recorder.requests.get(0);
        assertEquals("/admins/user/handshake", handshake.path);
        assertEquals("T7", handshake.headers.getFirst("token"));
    }
}
