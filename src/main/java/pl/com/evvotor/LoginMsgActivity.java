/*
 * Hosts the login message fragments in a single frame. When QUICK_LOGIN is true, the account form
 * fragment is shown. When it is false or there are no extras, the info fragment is shown.
 */
package pl.com.evvotor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import pl.com.evvotor.fragment.LoginMsgFormFragment;
import pl.com.evvotor.fragment.LoginMsgFragment;

public class LoginMsgActivity extends FragmentActivity {
    /**
     * Intent extra keys. QUICK_LOGIN is read here, and QUICK_LOGIN_CREATE is read by LoginActivity
     * to prefill its fields.
     */
    public static final String QUICK_LOGIN = "quickLogin";
    public static final String QUICK_LOGIN_CREATE = "quickLoginCreate";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginmsg);

        Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			boolean quickLogin = bundle.getBoolean(QUICK_LOGIN);
			if (quickLogin) {
				showLoginForms();
			} else {
				showInfoForms();
			}
		} else {
			showInfoForms();
		}
	}

	private void showInfoForms() {
		// Uses add, so the info fragment is placed into an empty frame at creation.
		getSupportFragmentManager().beginTransaction().add(R.id.login_msg_frame, new LoginMsgFragment()).commit();
	}

    public void showLoginForms() {
    	// Uses replace, so this public method can also swap out an info fragment already shown.
    	getSupportFragmentManager().beginTransaction().replace(R.id.login_msg_frame, new LoginMsgFormFragment(this)).commit();
    }
}
