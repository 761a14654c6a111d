/*
 * Lets a user request a new account by email. The field is prefilled with the device's first
 * Google account whose name looks like an email. On click, the entry is checked, a progress dialog
 * is shown, and a background task runs with a caller that reads the field again, stores the login
 * in State and builds the request. A reply with status 1 saves the returned password to State and
 * shows a success dialog; any other status shows an error dialog.
 */
package pl.com.evvotor.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.R;
import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.Connection.DownloadWebpageTask;
import pl.com.evvotor.connection.DownloadWebpageCaller;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.dialog.CreateAccountDialog;
import pl.com.evvotor.util.LoginPrepare;

public class LoginMsgFormFragment extends Fragment {
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	/**
	 * getEmail accepts only accounts of this type.
	 */
	private static final String PRIMARY = "com.google";
	
    private Pattern pattern;
    
    private View view;
    private FragmentActivity context;
    
    private ProgressDialog progressDialog;
	
	public LoginMsgFormFragment() {
	}

	public LoginMsgFormFragment(FragmentActivity context) {
		this.context = context;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A fragment restored by the system comes through the empty constructor.
		context = getActivity();
		view = inflater.inflate(R.layout.fragment_login_msg_form,
				container, false);


		// validate needs this pattern, so it works only after onCreateView has run.
		pattern = Pattern.compile(EMAIL_PATTERN);
		
		// login
		EditText editText = (EditText) view.findViewById(R.id.login_login);
		// If no account qualifies, getEmail returns "" and the field stays empty.
		editText.setText(getEmail());

		ImageView imageButton = (ImageView)view.findViewById(R.id.login_button);
		imageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText login = (EditText) view.findViewById(R.id.login_login);
				String loginS = LoginPrepare.getLogin(login);
				// An empty login and a malformed one get different warnings; only a valid address
				// starts the request.
				if ("".equals(loginS) ) {
					showDialog(R.string.createAccuntWarningEmpty);
				} else if ( !validate(loginS) ) {
					showDialog(R.string.createAccuntWarning);
				} else {
					
					showProgressDialog();
					
					new DownloadWebpageTask(new CreateAccountCaller()).execute("");					
				}
			}			
		});
		
		return view;
	}
	
    private String getEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        String possibleEmail = "";
        // The first qualifying account, in the order AccountManager returns them, wins.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches() && PRIMARY.equals(account.type)) {
            	possibleEmail = account.name;
                break;
            }
        }
        return possibleEmail;
    }
    
    public boolean validate(final String email) {
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }	
	
	private class CreateAccountCaller implements DownloadWebpageCaller {

		@Override
		public String getRequest() throws UnsupportedEncodingException {
			// The login is read from the field again when the request is built, and stored in
			// State before Connection builds the request from it. An empty field yields a null
			// request.
			EditText login = (EditText) view.findViewById(R.id.login_login);
			String loginS = LoginPrepare.getLogin(login);
			String s;
			if ("".equals(loginS)) {
				s = null;
			} else {
				State state = StateImpl.getState(context);
				state.setLogin(loginS);
				
				s = Connection.createAccount(state);
			}
			
			return s;
		}

		@Override
		public void setResult(String result) {
			
			// The progress dialog is closed before parsing, so it closes even when the reply is
			// unusable. A reply that is not JSON or lacks the expected keys is only logged, with
			// no dialog.
			dismissProgressDialog();
			
			try {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("status");
				if (1 == status) {
					String password = jsonObject.getString("password");
					
					State state = StateImpl.getState(context);
					state.setPassword( password );
					
					showDialog(R.string.createAccuntInfoPassword, true);
				} else {
					showDialog(R.string.createAccuntError);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
		
	private void showDialog(final int text) {
		showDialog(text, false);
	}
	
	/**
	 * The success flag tells the dialog whether it is reporting a created account or a warning.
	 */
	private void showDialog(final int text, boolean success) {
		CreateAccountDialog createAccountDialog = new CreateAccountDialog();
		createAccountDialog.setSuccess(success);
		createAccountDialog.setText(text);
		
		createAccountDialog.show(getFragmentManager(), "CreateAccountDialog");
	}
	
	/**
	 * A dialog is created only when none is recorded, so repeated clicks do not stack dialogs.
	 */
	protected void showProgressDialog() {
		Log.d("showProgressDialog", toString());
		if (progressDialog != null) {
			Log.d("showProgressDialog", "isShowing");
		} else {
			progressDialog = new ProgressDialog(getActivity(), R.style.MyAlertTheme);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	
	/**
	 * Only a dialog that is still showing is dismissed and forgotten.
	 */
	protected void dismissProgressDialog() {
		Log.d("dismissProgressDialog", toString());
		if (progressDialog != null) {
			if (!progressDialog.isShowing()) {
				Log.d("dismissProgressDialog", "isShowing: " + progressDialog.isShowing());
			} else {
				Log.d("dismissProgressDialog", "after dismiss");
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
}
