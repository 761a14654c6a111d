/*
 * Base for the Robolectric app tests. Before each test it makes sure one local API server is
 * running, puts its URL in a system property and clears the app's cached State. It also makes
 * AsyncTasks run on the thread that executes them. Subclasses drive activities with start, click
 * and idle, and see where the app went with next and started. They set up data on the server
 * directly with call and loggedIn, and jpeg builds the pictures they feed in.
 */
package pl.com.evvotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import mobileapi.MobileApiServer;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;

/**
 * Runs the app under Robolectric against the stand-in server, started once on a free local port.
 * Server calls run when the app starts them; their answers arrive on the next idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by every test in the JVM: the first test starts it, and it is never stopped, so
     * accounts made by one test stay on it.
     */
    private static MobileApiServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; getUrl then reports the port that was
            // chosen.
            server = MobileApiServer.start(0);
        }
        System.setProperty("evvotor.mobileapi", server.getUrl());
        // Sets StateImpl's static state field to null by reflection, so logins and flags from an
        // earlier test do not carry over.
        Field state = StateImpl.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, null);
        // Background work runs inline, but onPostExecute is still posted to the main looper, so
        // results appear only on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** One call to the stand-in server, outside the app. */
    protected static JSONObject call(String body) throws Exception {
        // A plain POST with the raw form body written as UTF-8; callers must URL-encode the values
        // themselves.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static int accounts;

    /** A new account on the server with the given credits, logged in in the app's State. */
    protected static State loggedIn(int credits) throws Exception {
        // The counter and nanoTime keep logins distinct even though the shared server keeps the
        // accounts of earlier tests.
        String login = "user" + (++accounts) + "." + System.nanoTime() + "@example.com";
        // The server makes up the password and returns it in the createAccount answer.
        String password = call("method=createAccount&login=" + login).getString("password");
        State state = StateImpl.getState(RuntimeEnvironment.getApplication());
        state.setLogin(login);
        state.setPassword(password);
        state.setToken("t");
        state.setLoginSuccessful(true);
        // Zero or negative credits skip the addCredits call.
        if (credits > 0) {
            call("method=addCredits&login=" + login + "&password=" + password + "&token=t&amount=" + credits
                    + "&description=test");
        }
        return state;
    }

    /** The device's camera and flash, present or not. */
    protected static void camera(boolean camera, boolean flash) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    /** A 640x480 JPEG: light skin with dark filled ovals (x, y, w, h each). */
    protected static byte[] jpeg(int... ovals) throws Exception {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(225, 190, 170));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(70, 40, 30));
        // Values are read four at a time; for example MOLES has twelve values, so three ovals. No
        // arguments gives plain skin.
        for (int i = 0; i < ovals.length; i += 4) {
            g.fillOval(ovals[i], ovals[i + 1], ovals[i + 2], ovals[i + 3]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so pixels may differ slightly from the drawing, but the image stays
        // 640x480.
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        // setup takes the activity through create, start, resume and visible; idle then delivers
        // any server answers it asked for.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task queued on the main looper, AsyncTask results included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static Intent next(Activity activity) {
        // Each call takes the recorded intent off the queue, so the next call returns a later one
        // or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class name of the next started activity, or null. */
    protected static String started(Activity activity) {
        Intent intent = next(activity);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static boolean shown(View view) {
        // isShown is false when the view or any of its ancestors is hidden or detached.
        return view != null && view.isShown();
    }
}
