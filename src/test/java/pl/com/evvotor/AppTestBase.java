package pl.com.evvotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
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
    private static MobileApiServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = MobileApiServer.start(0);
        }
        System.setProperty("evvotor.mobileapi", server.getUrl());
        Field state = StateImpl.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** One call to the stand-in server, outside the app. */
    protected static JSONObject call(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static int accounts;

    /** A new account on the server with the given credits, logged in in the app's State. */
    protected static State loggedIn(int credits) throws Exception {
        String login = "user" + (++accounts) + "." + System.nanoTime() + "@example.com";
        String password = call("method=createAccount&login=" + login).getString("password");
        State state = StateImpl.getState(RuntimeEnvironment.getApplication());
        state.setLogin(login);
        state.setPassword(password);
        state.setToken("t");
        state.setLoginSuccessful(true);
        if (credits > 0) {
            call("method=addCredits&login=" + login + "&password=" + password + "&token=t&amount=" + credits
                    + "&description=test");
        }
        return state;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
