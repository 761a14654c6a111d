/*
 * Signs the user in and sends them to the body screen. onCreate skips straight ahead when State
 * already records a successful login. The login button sends a request that getRequest builds from
 * the two fields, and permit handles the reply: status 1 opens BodyActivity, and anything else
 * opens LoginMsgActivity. The project info fragment is shown on the first onStart and again after
 * each restart, driven by pifShow. The camera dialog is offered on create and on restart.
 */
package pl.com.evvotor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.DownloadWebpageCaller;
import pl.com.evvotor.connection.EvvotorAlertDialog;
import pl.com.evvotor.connection.GenerateToken;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.connection.StrictModeWrapper;
import pl.com.evvotor.dialog.ProjInfoFragment;
import pl.com.evvotor.util.FeatureCameeraCheck;
import pl.com.evvotor.util.LoginPrepare;

public class LoginActivity extends EvvotorActivity implements DownloadWebpageCaller {
    /**
     * onCreateDialog reads this field, so it must be assigned before showDialog(CAMERA) runs.
     */
    private FeatureCameeraCheck fcameraCheck;

    /**
     * Starts true, is set again by onRestart and is cleared by onStart. This way the info fragment
     * shows once per start that follows a create or a restart.
     */
    private boolean pifShow = true;

    @Override
    protected void onRestart() {
        super.onRestart();
        pifShow = true;
        // The camera check is rebuilt on restart so that the CAMERA dialog uses a fresh check.
        fcameraCheck = new FeatureCameeraCheck(this);
        if (fcameraCheck.isDialogToShow()) {
            showDialog(EvvotorAlertDialog.CAMERA);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (pifShow) {
            pifShow = false;
            ProjInfoFragment pif = new ProjInfoFragment();
            pif.setFragmentManager(getSupportFragmentManager());
            pif.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setFont();

        try {
            // Any failure while setting the thread policy is swallowed, including a Throwable
            // raised where the policy classes are not available.
            StrictModeWrapper.checkAvailable();
            StrictModeWrapper.setThreadPolicy();
        } catch (Throwable t) {
        }


        fcameraCheck = new FeatureCameeraCheck(this);
        if (fcameraCheck.isDialogToShow()) {
            showDialog(EvvotorAlertDialog.CAMERA);
        }

        State state = StateImpl.getState(this);
        Log.d("LoginActivity", state.toString());
        // This starts the body screen, but the rest of onCreate still runs for this activity.
        if (state.isLoginSuccessful()) {
            goNext();
        }

        ImageView imageButton = (ImageView) findViewById(R.id.login_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProgressDialog();
                new Connection.DownloadWebpageTask(LoginActivity.this).execute("");
            }
        });

        ImageView imageQuickButton = (ImageView) findViewById(R.id.login_quick_button);
        imageQuickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goQuickAccount();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getBoolean gives false when the extra is absent. When it is true, the fields are
            // prefilled from the login and password held in State.
            boolean success = bundle.getBoolean(LoginMsgActivity.QUICK_LOGIN_CREATE);
            if (success) {
                EditText login = (EditText) findViewById(R.id.login_login);
                EditText password = (EditText) findViewById(R.id.login_password);
                login.setText(state.getLogin());
                password.setText(state.getPassword());
            }
        }
    }

    private void goNext() {
        Intent myIntent = new Intent(this, BodyActivity.class);
        startActivity(myIntent);
    }

    private void goQuickAccount() {
        Intent myIntent = new Intent(this, LoginMsgActivity.class);
        myIntent.putExtra(LoginMsgActivity.QUICK_LOGIN, true);
        startActivity(myIntent);
    }

    private void permit(String result) {
        try {
            State state = StateImpl.getState(this);
            // The flag is reset first, so a reply that is not a success leaves the user logged
            // out.
            state.setLoginSuccessful(false);
            JSONObject jsonObject = new JSONObject(result);
            dismissProgressDialog();

            int status = jsonObject.getInt("status");
            // Any status other than 1 opens LoginMsgActivity with no extras, which shows its info
            // fragment.
            if (1 == status) {
                state.setLoginSuccessful(true);
                goNext();
            } else {
                Intent myIntent = new Intent(this, LoginMsgActivity.class);
                startActivity(myIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added, but returning true lets the (empty) menu be displayed.
        return true;
    }

    /**
     * Set fonts
     */
    private void setFont() {
        super.setFont((TextView) findViewById(R.id.login_text_button));
        super.setFont((TextView) findViewById(R.id.login_text));
    }

    /**
     * interface
     */
    public void setResult(String result) {
        permit(result);
    }

    /**
     * interface
     */
    public String getRequest() {
        EditText login = (EditText) findViewById(R.id.login_login);
        EditText password = (EditText) findViewById(R.id.login_password);
        // The login goes through LoginPrepare, while the password is only trimmed.
        String loginS = LoginPrepare.getLogin(login);
        String passwordS = password.getText().toString().trim();
        State state = StateImpl.getState(this);
        state.setLogin(loginS);
        state.setPassword(passwordS);
        // A new token is generated and stored in State on each attempt, before the request is
        // built.
        state.setToken(GenerateToken.getToken());
        String requestLogin = null;

        // If either field is empty, the request stays null.
        if (!"".equals(loginS) && !"".equals(passwordS)) {
            // fixed token for the demo account
            if ("demo.user".equals(loginS) && "demo.user".equals(passwordS)) {
                state.setToken("TOKEN_PLACEHOLDER");
            }
            requestLogin = Connection.getRequestLogin(state);
        }

        return requestLogin;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d("onCreateDialog", "id: " + id);
        // CAMERA is the camera-check dialog, which is also shown from onCreate and onRestart.
        if (id == EvvotorAlertDialog.CAMERA) {
            // Dialog creation is delegated to the camera check object currently held in
            // fcameraCheck.
            return fcameraCheck.createDialog(this);
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The whole task moves to the background, and this activity is not finished.
            moveTaskToBack(true);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
