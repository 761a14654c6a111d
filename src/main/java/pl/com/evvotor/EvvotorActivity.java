/*
 * Base for the app's screens that hides the support action bar, holds a bright-screen wake lock
 * from each resume to the next pause, and shows the shared options menu as a popup anchored to a
 * button. It also gathers navigation helpers, font setters, a progress dialog and the credit
 * checks. Menu and popup clicks go through onOptionsItemSelected, where the credit item starts a
 * download whose reply fills a CreditInfo dialog. The inner CreditInfoX reads a login reply. It
 * shows an error through onCreateDialog, shows a lack-of-credit notice, or starts an intent it was
 * given.
 */
package pl.com.evvotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.DownloadWebpageCaller;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.connection.EvvotorAlertDialog;
import pl.com.evvotor.dialog.CreditInfo;
import pl.com.evvotor.dialog.HelpDialog;
import pl.com.evvotor.dialog.EvvotorProgressDialog;
import pl.com.evvotor.dialog.caller.CreditInfoCaller;
import pl.com.evvotor.util.FeatureCameeraCheck;

abstract class EvvotorActivity extends ActionBarActivity implements
		EvvotorProgressDialog {
	
	private static final String FONT_PATH = "fonts/Roboto-Medium.ttf";
	private static final String FONT_PATH_BOLD = "fonts/Roboto-Bold.ttf";
	/**
	 * Built lazily by getCreditInfo and kept for the life of the activity; onCreateDialog reads it
	 * directly.
	 */
	private CreditInfoX creditInfo;
	/**
	 * Shared by creditInfoDialogFragment, showCreditLackInfo and closeCreditInfo; a null or closed
	 * value lets a new credit dialog open.
	 */
	private CreditInfo creditInfoDialog;
	private ProgressDialog progressDialog;
	
	/**
	 * Non-null only between acquire and release, so release can tell whether a lock is held.
	 */
	private PowerManager.WakeLock wl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the bar hidden, the menu is reached only through showPopup.
		getSupportActionBar().hide();
	}
	
	/**
	 * The wake lock is taken on each resume and dropped in onPause.
	 */
	@Override
	protected void onResume() {
		Log.d("EvvotorActivity", "onResume");
		super.onResume();
		acquire();
	}
	
	@Override
	protected void onPause() {
		Log.d("EvvotorActivity", "onPause");
		super.onPause();
		release();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ExamineActivity", "onOptionsItemSelected");
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.exit:
	    	// Sends the whole task to the background rather than finishing this activity.
	    	moveTaskToBack(true);
	    	return true;
	    case R.id.login:
			goLogin();
			return true;
	    case R.id.kredyt:
    		creditInfoDialogFragment();
	    	return true;
	    case R.id.logout:
	    	// Clears the login flag in the shared State before the login screen opens.
	    	StateImpl.getState(this).setLoginSuccessful(false);
			goLogin();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	public void showPopup(View v) {
		Log.d("ExamineActivity", "showPopup");
		showOptionsPopup(this, v);
	}

	/**
	 * Shows the activity's options menu as a popup at the button; openOptionsMenu opens nothing
	 * with the hidden action bar, and on the other screens only the first time.
	 */
	static void showOptionsPopup(final Activity activity, View v) {
		PopupMenu popup = new PopupMenu(activity, v);
		// Fills the popup through the activity's own onCreateOptionsMenu, so it has the same items
		// as the options menu, and its clicks go to the activity's onOptionsItemSelected.
		activity.onCreateOptionsMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return activity.onOptionsItemSelected(item);
			}
		});
		popup.show();
	}

	/**
	 * Pokazuje okno pomocy
	 * @param v
	 */
	public void showHelp(View v) {
		HelpDialog helpDialog = new HelpDialog();
		
		// The clicked view's id goes to the dialog.
		helpDialog.setHelpButtonId(v.getId());
		helpDialog.setContext(getApplicationContext());
		helpDialog.show(getSupportFragmentManager(), "HelpDialog");
	}
	
	protected void goLogin() {
		Intent myIntent = new Intent(this, LoginActivity.class);
		startActivity(myIntent);		
	}
	
	protected void goBody() {
		Intent myIntent = new Intent(this, BodyActivity.class);
		startActivity(myIntent);
	}
	
	protected void goExamineList() {
		Intent myIntent = new Intent(this, ExamineListActivity.class);
		startActivity(myIntent);
	}
	
	protected void goExamine() {
		Intent myIntent = new Intent(this, ExamineActivity.class);
		startActivity(myIntent);
	}
	
	/**
	 * Kept apart from goGroup so a subclass can add extras or flags to the intent before it is
	 * started.
	 */
	protected Intent getGroupIntent() {
		return new Intent(this, GroupActivity.class);
	}
	
	protected void goGroup() {
		startActivity(getGroupIntent());
	}
	
	protected void goCamera() {
		Intent myIntent = new Intent(this, CameraActivity.class);
		startActivity(myIntent);
	}
	
	protected void goContextHistory() {
		Intent myIntent = new Intent(this, HistoryActivity.class);
		startActivity(myIntent);
	}
	
	protected CreditInfoX getCreditInfo() {
		// One instance per activity: the first call creates it and later calls return the same
		// object.
		if (creditInfo != null) {
			return creditInfo;
		} else {
			creditInfo = new CreditInfoX();
			return creditInfo;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d("EvvotorActivity", "onCreateDialog id: " + id);
		Dialog dialog;
		// ERROR and STATUS_WRONG_AND_EXIT_CODE need creditInfo to exist already, created through
		// getCreditInfo, or these calls fail on null.
		if (id == EvvotorAlertDialog.ERROR) {
			// Returns null when the reply lacks the fields createErrorDialog checks.
			dialog = creditInfo.createErrorDialog(this);
		} else if (id == EvvotorAlertDialog.STATUS_WRONG_AND_EXIT_CODE) {
			dialog = creditInfo.createStatusDialog(this);
		} else if (id == EvvotorAlertDialog.CAMERA) {
			FeatureCameeraCheck fcameraCheck = new FeatureCameeraCheck(this);
			dialog = fcameraCheck.createDialog(this);
		} else {
			// Ids this class does not know fall through to the platform's handling.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	public void setFont(TextView textView) {
		// A new Typeface is loaded from the assets on each call.
		Typeface tf = Typeface.createFromAsset(getAssets(), FONT_PATH);
		textView.setTypeface(tf);
	}
	public void setFontBold(TextView textView) {
		Typeface tf = Typeface.createFromAsset(getAssets(), FONT_PATH_BOLD);
		textView.setTypeface(tf);
	}
	
	protected void showProgressDialog() {
		setProgressBarIndeterminateVisibility(true);
		
		// Each call builds a new dialog and overwrites the field, so dismissProgressDialog closes
		// only the most recent one.
		progressDialog = new ProgressDialog(this, R.style.MyAlertTheme);		
		progressDialog.setTitle(getString(R.string.alertDialogTitle));
		progressDialog.setMessage(getString(R.string.alertDialogprogressMessage));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
		
	@Override
	public void dismissProgressDialog() {
		// Guards calls made before any dialog was shown; the field is never cleared here, so a
		// repeat call dismisses the same dialog again.
		if ( progressDialog != null) {
			setProgressBarIndeterminateVisibility(false);
			progressDialog.dismiss();
		}
	}
	
	protected void setRegionMsg() {
		TextView textView = (TextView) findViewById(R.id.region_msg);
		State state = StateImpl.getState(EvvotorActivity.this);
		// Needs a region_msg view in the current layout and a region set in State.
		textView.setText("Obszar: " + state.getRegion().getDescription());
	}
	
	protected void setCheckNameMsg() {
		TextView textView = (TextView) findViewById(R.id.check_name_msg);
		State state = StateImpl.getState(EvvotorActivity.this);
		textView.setText("Nazwa badania: " + state.getCheckName());
	}
	
	public void creditInfoDialogFragment() {
		// A new request starts only when no credit dialog is open, so repeated menu taps do not
		// start parallel downloads.
		if (creditInfoDialog == null || creditInfoDialog.isClosed()) {
	    	showProgressDialog();
	    	
	    	creditInfoDialog = new CreditInfo();
	    	creditInfoDialog.setFragmentManager(getSupportFragmentManager());
	    	// The CreditInfo gets this activity as its progress handler.
	    	creditInfoDialog.setProgressDialog(this);
	    	
	        CreditInfoCaller cic = new CreditInfoCaller(
	        		StateImpl.getState(this), creditInfoDialog);
	        // CreditInfoCaller supplies the request and receives the reply for the CreditInfo
	        // dialog.
	        new Connection.DownloadWebpageTask(cic).execute("");
		}
	}
	
	/**
	 * Takes a View so a layout button can call it; clearing the field lets the next credit request
	 * start.
	 */
	public void closeCreditInfo(View v) {
		Log.d("CreditInfo", "closeCreditInfo");
		if (creditInfoDialog != null) {
			creditInfoDialog.cancel();
			creditInfoDialog = null;
		}
	}
	
	/**
	 * Keeps the screen on (bright) while the activity is active.
	 */
	@SuppressWarnings("deprecation")
	private void acquire() {
		Log.i("EvvotorActivity.acquire()", "acquire");
		
		// A fresh lock is made on every resume; onPause releases it, so they stay paired.
		wl = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						"MyCameraActivityTag");
		wl.acquire();
	}

	private void release() {
		Log.i("EvvotorActivity.release()", "release");
		
		if (wl != null) {
			wl.release();
			wl = null;
		}
	}
	
	/**
	 * Replies come from a login request; messageKind and myIntent decide what follows a reply
	 * without an error.
	 */
	public class CreditInfoX extends EvvotorAlertDialog implements
			DownloadWebpageCaller {
		
		/**
		 * setMessageKind switches setResult into the branch that starts myIntent when credit
		 * remains.
		 */
		public static final int WARNING = 21;
		private int messageKind = 0;
		private Intent myIntent;
		
		@Override
		public String getRequest() {
			State state = StateImpl.getState(EvvotorActivity.this);
			return Connection.getRequestLogin(state);
		}
		
		@Override
		public void setResult(String result) {
			// The superclass keeps the raw reply, which getResultJSONObject and isCredit parse
			// again.
			super.setResult(result);		
			// The progress dialog is closed before parsing, so it also closes when the reply
			// cannot be read.
			EvvotorActivity.this.dismissProgressDialog();
			
			JSONObject jsonObject = getResultJSONObject();
			if (jsonObject == null) {
				return;
			}
			if ( isError(jsonObject) ) {
				// Goes through removeDialog and showDialog, so onCreateDialog builds a new dialog
				// from this reply.
				evvotorShowDialog(ERROR);
			} else if ( WARNING == messageKind ) {
				// to jest ostrzeżeni jeŝeli brakuje kredytów
				if ( !isCredit() ) {
					// kredyt się skończył
					showCreditLackInfo();
				} else {
					// kiedyt jest, więc przechodzimy do mojej akcji
					if ( myIntent != null ) {
						// With no intent set, a reply showing credit does nothing.
						EvvotorActivity.this.startActivity(myIntent);
					}
				}				
			} else {
				if ( !isCredit() ) {
					// sprawdzamy komunikat
					showCreditLackInfo();
				}
			}
		}
		
		private void showCreditLackInfo() {
			// Shares the field with creditInfoDialogFragment, so only one credit dialog is open at
			// a time until it is closed.
			if (EvvotorActivity.this.creditInfoDialog == null
					|| EvvotorActivity.this.creditInfoDialog.isClosed()) {
	    		EvvotorActivity.this.creditInfoDialog = new CreditInfo();
	    		EvvotorActivity.this.creditInfoDialog.
	    				setFragmentManager(EvvotorActivity.this.getSupportFragmentManager());
	    		EvvotorActivity.this.creditInfoDialog.setTextId(R.string.creditLack);
	    		// Unlike creditInfoDialogFragment, no progress dialog is attached and the text
	    		// comes from a string resource.
	    		EvvotorActivity.this.creditInfoDialog.show(0);
			}
		}

		private boolean isError(JSONObject jsonObject) {
			// Only a present code counts: a code of -2 or 0 is an error and 1 is not; a value
			// optInt cannot read as a number gives 0, an error.
			return jsonObject.has("error_code") &&
					jsonObject.optInt("error_code") < 1;
		}
		
		private Dialog createErrorDialog(Context context) {		
			AlertDialog dialog = null;
			JSONObject jsonObject = getResultJSONObject();
			if (jsonObject == null) {
				return dialog;
			}
			  
			// A dialog is built only when error_desc and status are present and status is below 1;
			// otherwise null is returned.
			if ( jsonObject.has("error_desc") &&
			     jsonObject.has("status") &&
			     jsonObject.optInt("status") < 1 ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,  R.style.MyAlertTheme));
				
				dialog = builder.create();
				
				dialog.setTitle(EvvotorActivity.this.getString(R.string.alertDialogTitle));
				final TextView valueTV = new TextView(dialog.getContext());
				valueTV.setText(getErrorDesc(jsonObject));
				dialog.setView(valueTV);
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						" OK ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
			}		  
			return dialog;
		}
		 
		private String getErrorDesc(JSONObject jsonObject) {
			String s = null;
			if ( jsonObject.has("error_code") ) {
				int errorCode = jsonObject.optInt("error_code");
				// Codes -1 to -4 map to local strings, for example -3 to errorCode3; other codes
				// show the server's error_desc text, and a missing code gives null.
				switch (errorCode) {
				case -1:
					s = EvvotorActivity.this.getString(R.string.errorCode1);
					break;
				case -2:
					s = EvvotorActivity.this.getString(R.string.errorCode2);
					break;
				case -3:
					s = EvvotorActivity.this.getString(R.string.errorCode3);
					break;
				case -4:
					s = EvvotorActivity.this.getString(R.string.errorCode4);
					break;
				default:
					// nie oczekuje, że to nastąpi
					s = jsonObject.optString("error_desc");
					break;
				}
			}
			return s;
		}
		
		private boolean isCredit() {
			boolean isCredit = false;		
			// A null or blank reply means no credit without trying to parse.
			if (getResult() != null && ! "".equals(getResult().trim()) ) {
				try {
					JSONObject jsonObject = new JSONObject(getResult());
					if ( jsonObject.has("status") &&
						 jsonObject.has("user_credits") ) {
						int kredyt = jsonObject.getInt("user_credits");
						// At least one credit is needed: user_credits 0 gives false and 3 gives
						// true; a non-numeric value throws, is logged, and also gives false.
						isCredit = kredyt >= 1; 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return isCredit;
		}
		
		protected void setMessageKind(int messageKind) {
			this.messageKind = messageKind;
		}
		
		public void setMyIntent(Intent myIntent) {
			this.myIntent = myIntent;
		}
		
		@Override
		public void evvotorShowDialog(int id) {
			// Drops the cached managed dialog so onCreateDialog runs again for the current reply.
			EvvotorActivity.this.removeDialog(id);
			EvvotorActivity.this.showDialog(id);
		}

		@Override
		protected String getStringFromStrings(int resId) {
			// Lets the superclass resolve strings through the outer activity's resources.
			return EvvotorActivity.this.getString(resId);
		}
		
	}

}
