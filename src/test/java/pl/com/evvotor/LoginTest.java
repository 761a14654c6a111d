/*
 * Tests the login screen, the message after a failed login and the quick-account form against the
 * local server. Each test builds activities with Robolectric, types into fields, clicks, and then
 * checks the intent the app started or the dialog it showed. Accounts are made on the server first
 * with call, so real passwords exist. Small helpers read text from fields and dialogs, and fetch
 * the app's State.
 */
package pl.com.evvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.fragment.LoginMsgFormFragment;
import pl.com.evvotor.fragment.LoginMsgFragment;

/** Jobs 1-3: log in, the message after a failed login, the quick account. */
public class LoginTest extends AppTestBase {

    @Test
    public void startsAtLoginForm() {
        // setup takes the activity through to resumed; idle lets any startup work finish before
        // the form is checked.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertTrue(shown(activity.findViewById(R.id.login_login)));
        assertTrue(shown(activity.findViewById(R.id.login_password)));
        assertTrue(shown(activity.findViewById(R.id.login_button)));
        // With no saved login the field starts empty.
        assertEquals("", text(activity, R.id.login_login));
    }

    @Test
    public void loginOpensBody() throws Exception {
        // signs that the form body and its encoding would otherwise change
        String login = "jan+żółw&x=y@example.com";
        // The login is URL-encoded for this direct call; the app has to encode its own form body
        // so the same login matches.
        String password = call("method=createAccount&login=" + URLEncoder.encode(login, "UTF-8")).getString("password");
        Intent next = login(login, password);
        assertEquals(BodyActivity.class.getName(), next.getComponent().getClassName());
        // A successful login is recorded in State.
        assertTrue(state().isLoginSuccessful());
        // a login already marked successful goes straight on
        assertEquals(BodyActivity.class.getName(),
                next(Robolectric.buildActivity(LoginActivity.class).setup().get()).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrEmptyFieldOpensMessage() throws Exception {
        // The account exists, so the failure comes from the password alone.
        call("method=createAccount&login=ewa@example.com");
        for (String password : new String[] {"zle", ""}) {
            Intent next = login("ewa@example.com", password);
            assertEquals(LoginMsgActivity.class.getName(), next.getComponent().getClassName());
            // Without QUICK_LOGIN the message screen opens in message mode.
            assertFalse(next.hasExtra(LoginMsgActivity.QUICK_LOGIN));
            assertFalse(state().isLoginSuccessful());
        }
    }

    @Test
    public void messageLeadsToQuickAccountForm() {
        LoginMsgActivity activity = Robolectric.buildActivity(LoginMsgActivity.class).setup().get();
        // frame idles first, so pending fragment transactions have run.
        assertTrue(frame(activity) instanceof LoginMsgFragment);
        click(activity, R.id.login_msg_button);
        assertTrue(frame(activity) instanceof LoginMsgFormFragment);
    }

    @Test
    public void quickAccountComesBackWithLoginAndPassword() throws Exception {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // A com.google account on the device gives the quick form its suggested login.
        shadowOf(accounts).addAccount(new Account("anna@example.com", "com.google"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_quick_button);
        // turned once, as by a rotation, before the form is used
        LoginMsgActivity form = Robolectric.buildActivity(LoginMsgActivity.class, next(login)).setup().recreate().get();
        // The suggested login survives the recreate.
        assertEquals("anna@example.com", text(form, R.id.login_login));

        click(form, R.id.login_button);
        DialogFragment dialog = dialog(form);
        // Before creating the account, the dialog shows the password notice.
        assertEquals(form.getString(R.string.createAccuntInfoPassword), text(dialog, R.id.create_account_info));
        // Confirming creates the account on the server, and the app then starts LoginActivity.
        dialog.getDialog().findViewById(R.id.create_account_button).performClick();
        idle();

        LoginActivity back = Robolectric.buildActivity(LoginActivity.class, next(form)).setup().get();
        // The login screen comes back filled with the new account's login and password.
        assertEquals("anna@example.com", text(back, R.id.login_login));
        String password = text(back, R.id.login_password);
        // The returned password logs in on the server, status 1.
        assertEquals(1, call("method=login&login=anna@example.com&token=t&password=" + password).getInt("status"));
    }

    @Test
    public void quickAccountFormWarnsAndReportsTakenEmail() throws Exception {
        call("method=createAccount&login=zajety@example.com");
        // Each case gives the typed login and the name of the string resource expected in the
        // dialog.
        String[][] cases = {{"", "createAccuntWarningEmpty"}, {"nie-email", "createAccuntWarning"},
                {"zajety@example.com", "createAccuntError"}};
        for (String[] c : cases) {
            // QUICK_LOGIN opens the form straight away, without the message first.
            LoginMsgActivity form = Robolectric.buildActivity(LoginMsgActivity.class,
                    new Intent().putExtra(LoginMsgActivity.QUICK_LOGIN, true)).setup().get();
            ((EditText) form.findViewById(R.id.login_login)).setText(c[0]);
            click(form, R.id.login_button);
            // The expected message is looked up by its resource name.
            int id = form.getResources().getIdentifier(c[1], "string", form.getPackageName());
            assertEquals(form.getString(id), text(dialog(form), R.id.create_account_info));
            dialog(form).getDialog().findViewById(R.id.create_account_button).performClick();
            idle();
            // Confirming a warning or an error opens no other screen.
            assertEquals(null, next(form));
        }
    }

    /** Types both fields on a new LoginActivity, taps login; the screen it opens. */
    private Intent login(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_login)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        click(activity, R.id.login_button);
        return next(activity);
    }

    private static State state() {
        return StateImpl.getState(RuntimeEnvironment.getApplication());
    }

    private static Fragment frame(LoginMsgActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.login_msg_frame);
    }

    private static DialogFragment dialog(LoginMsgActivity activity) {
        // The dialog is found by the tag the app shows it under.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CreateAccountDialog");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }
}
