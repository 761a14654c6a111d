package pl.com.evvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    @Test
    public void startsAtLoginForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertTrue(shown(activity.findViewById(R.id.login_login)));
        assertTrue(shown(activity.findViewById(R.id.login_password)));
        assertTrue(shown(activity.findViewById(R.id.login_button)));
        assertEquals("", ((EditText) activity.findViewById(R.id.login_login)).getText().toString());
    }
}
