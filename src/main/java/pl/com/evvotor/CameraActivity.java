/*
 * Runs the camera screen. It opens the camera, sizes a 4:3 portrait preview and lays a DrawView
 * overlay on it, then saves each taken picture to a public pictures folder before opening
 * PictureActivity. onCreate builds everything once; onPause releases the wake lock, empties the
 * preview frame and releases the camera, and onResume rebuilds them only when the frame was
 * emptied. Outside naevus and new-examine mode, setting up the preview shows a progress dialog and
 * fetches the last record through CameraAlertDialog, whose result feeds the overlay.
 * progressDialog is shared by that fetch, the credit info request and the error dialogs, which
 * dismiss it.
 */
package pl.com.evvotor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.connection.EvvotorAlertDialog;
import pl.com.evvotor.dialog.CreditInfo;
import pl.com.evvotor.dialog.HelpDialog;
import pl.com.evvotor.dialog.EvvotorProgressDialog;
import pl.com.evvotor.dialog.caller.CreditInfoCaller;
import pl.com.evvotor.util.FeatureCameeraCheck;

public class CameraActivity extends FragmentActivity implements
		EvvotorProgressDialog {
	private static final String TAG = "TAG";
	public static final String JSON_OBJECT = "JSONObject";
	/**
	 * Media type codes understood by getOutputMediaFile; any other value yields a null file.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Set in onPictureTaken; the file's absolute path is also stored in State as the picture name.
	 */
	private File pictureFile = null;
	private byte[] pictureData = null;

	private PowerManager.WakeLock wl;

	private Camera mCamera;
	private CameraPreview mPreview;
	private Camera.PictureCallback mPicture;
	private DrawView drawView;
	
	
	private CameraAlertDialog cameraAlertDialog;
	private CreditInfo creditInfoDialog;

	private ProgressDialog progressDialog;
	/**
	 * Minimum gap in milliseconds between capture button clicks that start a picture.
	 */
	private static final long MIN_CLICK_INTERVAL = 6000;
	/**
	 * Time of the last click, updated on every click including dropped ones; it starts at 0, so
	 * the first click always passes.
	 */
	private long mLastClickTime;


	@Override
	protected void onPause() {
		// Undone in onResume. The wake lock is released, the preview and overlay views are
		// removed, and mCamera is nulled so that getCameraInstance opens a new camera.
		Log.d("CameraActivity", "onPause");
		super.onPause();
		release();
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.removeAllViews();
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
		}
		mCamera = null;
	}

	@Override
	protected void onResume() {
		Log.d("CameraActivity", "onResume");
		super.onResume();
		// Only after onPause emptied the frame; onCreate has set everything up already.
		if (mPreview.getParent() != null) {
			return;
		}
		acquire();
		// Create an instance of Camera
		mCamera = getCameraInstance();

		// The same CameraPreview object is reused and given the new camera before it is added back
		// to the frame.
		mPreview.setmCamera(mCamera);
		// This also builds a new DrawView and, outside naevus and new-examine mode, starts another
		// fetch of the last record.
		setCameraPreview(mPreview);
		FeatureCameeraCheck fcameraCheck = new FeatureCameeraCheck(this);
	    if (fcameraCheck.isDialogToShow()) {
	    	showDialog(EvvotorAlertDialog.CAMERA);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("CameraActivity", "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_camera);
		acquire();
		// Must run before setCameraPreview, which reads the frame's height and width from these
		// layout params to size the DrawView.
		create43RatioSurface();
		final State state = StateImpl.getState(this);

		// Saves the taken picture and opens the picture screen
		mPicture = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Log.d("onPictureTaken", "l: " + data.length + "data: "
						+ data.toString());
				pictureData = data;
				// getOutputMediaFile deletes every file already in the folder, so only the newest
				// picture is kept.
				pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);

				// Null when storage is not mounted or the folder cannot be made, both of which
				// have already shown a dialog, or when the type is unknown.
				if (pictureFile == null) {
					Log.d(TAG,
							"Error creating media file, check storage permissions: ");
					return;
				}
				// The picture name is set in State before the write. After either error dialog,
				// whose OK leads to the examine list, the picture screen is not opened.
				state.setPictureName(pictureFile.getAbsolutePath());
				// try-with-resources closes the stream on success and on failure.
				try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
					fos.write(data);
					Log.d(TAG, "l: " + data.length + "data: " + data.toString());
				} catch (FileNotFoundException e) {
					Log.d(TAG, "File not found: " + e.getMessage());
					Dialog dialog = createDialogReturning(CameraActivity.this,
							R.string.mediaStorageFileNotFoundException);
					dialog.show();
					return;

				} catch (IOException e) {
					Log.d(TAG, "Error accessing file: " + e.getMessage());
					Dialog dialog = createDialogReturning(CameraActivity.this,
							R.string.mediaStorageIOException);
					dialog.show();
					return;
				}
				// Reached only after a complete write.
				mPreview.setFlashModeOff();
				goPictureActivity();
			}
		};
		
		// Add a listener to the Capture button
		ImageView captureButton = (ImageView) findViewById(R.id.button_capture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentClickTime = System.currentTimeMillis();
                long elapsedTime = currentClickTime - mLastClickTime;
                mLastClickTime = currentClickTime;

				// A click within 6000 ms of the previous click is dropped, and because the time is
				// stored first, steady tapping stays dropped: capture at 0, taps at 2000 and 4000
				// are dropped (2000 elapsed each), a tap at 11000 captures (7000 elapsed).
				if (elapsedTime > MIN_CLICK_INTERVAL) {
					// get an image from the camera
					cameraCapture();
				}
			}
		});

		// Create an instance of Camera
		mCamera = getCameraInstance();

		mPreview = new CameraPreview(this, mCamera);
		mPreview.setState(state);
		setCameraPreview(mPreview);
		FeatureCameeraCheck fcameraCheck = new FeatureCameeraCheck(this);
	    if (fcameraCheck.isDialogToShow()) {
	    	showDialog(EvvotorAlertDialog.CAMERA);
	    }
	}
	
	private void setCameraPreview(CameraPreview mPreview) {
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);
		ViewGroup.LayoutParams params = preview.getLayoutParams();
		State state = StateImpl.getState(this);
		// The overlay is sized from the frame's layout params, which create43RatioSurface set to
		// 4:3.
		drawView = new DrawView(this, state, params.height, params.width);
		drawView.setPreview(preview);
		drawView.setViewfinder((ImageView) findViewById(R.id.camera_viewfinder));
		preview.addView(drawView);
		// Naevus or new-examine mode draws without server data; otherwise the overlay waits for
		// the last record, which CameraAlertDialog.setResult passes in.
		if (StateImpl.getState(this).isNaevus() || StateImpl.getState(this).isNewExamine()) {
			drawView.setNaevus(true);
		} else {
			showProgressDialog();
			new Connection.DownloadWebpageTask(getCameraAlertDialog() ).execute("");
		}
	}
	
	private void cameraCapture() {
		// Uses the current mCamera; the picture arrives in mPicture's onPictureTaken.
		mCamera.takePicture(null, null, mPicture);
	}

	private Camera getCameraInstance() {
		Camera c;
		// Reuses an already open camera, so calling this again before onPause does not open a
		// second one.
		if (mCamera != null) {
			Log.d("getCameraInstance", "mCamera: " + mCamera.toString());
			c = mCamera;
		} else {
			c = null;
			try {
				c = Camera.open(); // attempt to get a Camera instance
				// rotate the preview to portrait via reflection
				Method rotateMethod = Camera.class.getMethod(
						"setDisplayOrientation", new Class[] { int.class });
				// If open succeeds but this reflective call fails, the exception is caught and the
				// opened camera is still returned, unrotated.
				rotateMethod.invoke(c, 90);
			} catch (Exception e) {
				Log.d("getCameraInstance", "Exception: " + e.getMessage());
			}
			if (c == null) {
				Log.d("getCameraInstance", "Camera is NULL!");
			}
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * 
	 * Helper method to create a file to store the image
	 * 
	 * @param type
	 *            : MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO
	 * @return return file path
	 */
	private File getOutputMediaFile(int type) {
		File file = null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Dialog dialog = createDialogReturning(this,
					R.string.externalStorageStateError);
			dialog.show();
		} else {
			File mediaStorageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"EvvotorApp");
			// A folder created just now is also emptied; either way every existing entry is
			// deleted before the new name is made.
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.d("EvvotorApp", "failed to create directory");
					Dialog dialog = createDialogReturning(this,
							R.string.mediaStorageDirError);
					dialog.show();
					return file;
				} else {
					cleanStorageDir(mediaStorageDir);
				}
			} else {
				cleanStorageDir(mediaStorageDir);
			}
			// The name has one-second resolution: IMG_, then year, month and day, an underscore,
			// hour, minute and second, then .jpg.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			if (type == MEDIA_TYPE_IMAGE) {
				file = new File(mediaStorageDir.getPath() + File.separator
						+ "IMG_" + timeStamp + ".jpg");
			} else if (type == MEDIA_TYPE_VIDEO) {
				file = new File(mediaStorageDir.getPath() + File.separator
						+ "VID_" + timeStamp + ".mp4");
			}
		}
		return file;
	}

	private void cleanStorageDir(File mediaStorageDir) {
		// Deletes each entry directly inside the folder.
		for (File file : mediaStorageDir.listFiles()) {
			file.delete();
		}
	}

	private String getRequest(String fileExtension, byte[] imageInByte)
			throws UnsupportedEncodingException {
		final State state = StateImpl.getState(this);
		String result;
		// Naevus wins over new examine when both flags are set; the progress request is the
		// fallback.
		if (state.isNaevus()) {
			result = Connection.getRequestNaevus(state, fileExtension,
					imageInByte);
		} else if (state.isNewExamine()) {
			result = Connection.getRequestSidus(state, fileExtension,
					imageInByte);
		} else {
			result = Connection.getRequestProgres(state, fileExtension,
					imageInByte);
		}
		return result;
	}

	/**
	 * Sizes the preview frame to a 4:3 ratio in portrait orientation.
	 */
	private void create43RatioSurface() {
		FrameLayout surfaceView43 = (FrameLayout) findViewById(R.id.camera_preview);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Log.d("create43RatioSurface metrics", "create43 width: " + metrics.widthPixels
				+ " height: " + metrics.heightPixels);
		int height = metrics.heightPixels;
		// Portrait only: 1080 wide gives 1080 / 3 * 4 = 1440 high, and with integer division 1000
		// wide gives 333 * 4 = 1332. In landscape the full display height is kept.
		if (metrics.widthPixels < metrics.heightPixels) {
			height = metrics.widthPixels / 3 * 4;
		}
		Log.d("create43RatioSurface", "width: " + "width" + "  height: " + height);
		ViewGroup.LayoutParams params = surfaceView43.getLayoutParams();
		params.height = height;
		params.width = metrics.widthPixels;
		surfaceView43.setLayoutParams(params);
	}

	private void acquire() {
		Log.i("CameraActivity.acquire()", "acquire");
		// get the power manager
		if (wl == null || !wl.isHeld()) {
			wl = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
							"MyCameraActivityTag");
			wl.acquire();
		}
	}

	private void release() {
		Log.i("CameraActivity.release()", "release");
		if (wl != null) {
			wl.release();
			wl = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the examine list in new-examine mode and to ExamineActivity otherwise.
			if (StateImpl.getState(this).isNewExamine()) {
				goPhotoActivity();
			} else {
				goExamine();
			}
		} else	if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Log.d("CameraActivity", "KEYCODE_CAMERA");
			// The camera key skips the click interval check used by the capture button.
			cameraCapture();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Called from a layout click; the clicked view's id is passed to HelpDialog.
	 */
	public void showHelp(View v) {
		HelpDialog helpDialog = new HelpDialog();
		helpDialog.setHelpButtonId(v.getId());
		helpDialog.setContext(getApplicationContext());
		helpDialog.setState(StateImpl.getState(this));
		helpDialog.show(getSupportFragmentManager(), "HelpDialog");
	}

	private void goPhotoActivity() {
		Intent myIntent = new Intent(this, ExamineListActivity.class);
		startActivity(myIntent);
	}

	private void goPictureActivity() {
		Intent myIntent = new Intent(this, PictureActivity.class);
		// Passes the overlay's JSON, if there is any, as a string under JSON_OBJECT.
		if (drawView != null && drawView.getJsonObject() != null) {
			myIntent.putExtra(JSON_OBJECT, drawView.getJsonObject().toString());
		}
		startActivity(myIntent);
	}

	public void showPopup(View v) {
		Log.d("ExamineActivity", "showPopup");
		EvvotorActivity.showOptionsPopup(this, v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ExamineActivity", "onOptionsItemSelected");

		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.exit:
			moveTaskToBack(true);
			break;
		case R.id.login:
			goLogin();
			break;
		case R.id.kredyt:
			creditInfoDialogFragment();
			break;
		case R.id.logout:
			// Logout clears the login flag before opening the login screen.
			StateImpl.getState(this).setLoginSuccessful(false);
			goLogin();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d("CameraActivity", "onCreateDialog id: " + id);
		Dialog dialog;
		// PROGRESS_EXIT_CODE and POLYGON_BORDER_SIZE are error dialogs that only dismiss the
		// progress dialog. STATUS_WRONG_AND_EXIT_CODE is the status dialog from CameraAlertDialog.
		// CAMERA is the camera feature dialog shown from onCreate and onResume.
		if (id == EvvotorAlertDialog.PROGRESS_EXIT_CODE) {
			dialog = createDialogProgressExitCode(this,
					R.string.progressErrorCode31);
		} else if (id == EvvotorAlertDialog.POLYGON_BORDER_SIZE) {
			dialog = createDialogProgressExitCode(this,
					R.string.polygonBorderSize);
		} else if (id == EvvotorAlertDialog.STATUS_WRONG_AND_EXIT_CODE && cameraAlertDialog != null) {
			dialog = cameraAlertDialog.createStatusDialog(this);
		} else if (id == EvvotorAlertDialog.CAMERA) {
			FeatureCameeraCheck fcameraCheck = new FeatureCameeraCheck(this);
			dialog = fcameraCheck.createDialog(this);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	public void creditInfoDialogFragment() {
		// An open creditInfoDialog blocks a second request until the dialog is closed.
		if (creditInfoDialog == null || creditInfoDialog.isClosed()) {
			// CreditInfo receives this activity as its EvvotorProgressDialog, so it can dismiss
			// this progress dialog.
			showProgressDialog();
			creditInfoDialog = new CreditInfo();
			creditInfoDialog.setFragmentManager(getSupportFragmentManager());
			creditInfoDialog.setProgressDialog(this);
			CreditInfoCaller cic = new CreditInfoCaller(StateImpl.getState(this), creditInfoDialog);
			new Connection.DownloadWebpageTask(cic ).execute("");
		}
	}
	
	public void closeCreditInfo(View v) {
		Log.d("CreditInfo", "closeCreditInfo");
		if (creditInfoDialog != null) {
			creditInfoDialog.cancel();
			// Nulling lets the next creditInfoDialogFragment call send a new request.
			creditInfoDialog = null;
		}
	}

	/**
	 * Error dialog whose OK only dismisses the progress dialog and itself; createDialogReturning
	 * is the same but also opens the examine list.
	 */
	private Dialog createDialogProgressExitCode(Context context, int rString) {
		Context contextThemeWrapper = new ContextThemeWrapper(context,
				R.style.MyAlertTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				contextThemeWrapper);
		final AlertDialog dialog = builder.create();

		dialog.setTitle(getString(R.string.alertDialogTitle));
		TextView valueTV = new TextView(dialog.getContext());
		valueTV.setText(getString(rString));
		dialog.setView(valueTV);

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, " OK ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dismissProgressDialog();
						dialog.dismiss();
					}
				});
		return dialog;
	}

	private Dialog createDialogReturning(Context context, int rString) {
		Context contextThemeWrapper = new ContextThemeWrapper(context,
				R.style.MyAlertTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				contextThemeWrapper);
		final AlertDialog dialog = builder.create();

		dialog.setTitle(getString(R.string.alertDialogTitle));
		TextView valueTV = new TextView(dialog.getContext());
		valueTV.setText(getString(rString));
		dialog.setView(valueTV);

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, " OK ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dismissProgressDialog();
						dialog.dismiss();
						// goPhotoActivity opens ExamineListActivity.
						goPhotoActivity();
					}
				});
		return dialog;
	}

	protected void goExamineList() {
		Intent myIntent = new Intent(this, ExamineListActivity.class);
		startActivity(myIntent);
	}

	protected void goExamine() {
		Intent myIntent = new Intent(this, ExamineActivity.class);
		startActivity(myIntent);
	}

	protected void goLogin() {
		Intent myIntent = new Intent(this, LoginActivity.class);
		startActivity(myIntent);
	}
	
	protected void goDiagnosis(JSONObject jsonObject) {
		Intent myIntent = new Intent(this, DiagnosisActivity.class);
		// Like goPictureActivity, it sends drawView's JSON under JSON_OBJECT.
		if (drawView != null && drawView.getJsonObject() != null) {
			myIntent.putExtra(JSON_OBJECT, drawView.getJsonObject().toString());
		}
		startActivity(myIntent);
	}

	protected void showProgressDialog() {
		Log.d("showProgressDialog", this.toString());
		// Keeps one progress dialog at most: while a reference exists, a call only logs.
		if (progressDialog != null) {
			Log.d("showProgressDialog", "isShowing");
		} else {
			this.setProgressBarIndeterminateVisibility(true);
			progressDialog = new ProgressDialog(this, R.style.MyAlertTheme);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	@Override
	public void dismissProgressDialog() {
		 Log.d("dismissProgressDialog", this.toString());
		if (progressDialog != null) {
			// The reference is cleared only when the dialog was showing and is dismissed here.
			if (!progressDialog.isShowing()) {
				Log.d("dismissProgressDialog",
						"isShowing: " + progressDialog.isShowing());
			} else {
				Log.d("dismissProgressDialog", "after dismiss");
				this.setProgressBarIndeterminateVisibility(false);
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	protected CameraAlertDialog getCameraAlertDialog() {
		// Created lazily and kept, so onCreateDialog builds the status dialog from the same object
		// that received the result.
		if (cameraAlertDialog == null) {
			cameraAlertDialog = new CameraAlertDialog();
		}
		return cameraAlertDialog;
	}

	private class CameraAlertDialog extends EvvotorAlertDialog {
		private boolean dialogToShow = false;

		@Override
		public void evvotorShowDialog(int id) {
			dialogToShow = true;
			// removeDialog drops the activity's cached dialog for this id, so showDialog calls
			// onCreateDialog again and builds it from the latest result.
			removeDialog(id);
			showDialog(id);
		}
		
		@Override
		public String getRequest() throws UnsupportedEncodingException {
			State state = StateImpl.getState(CameraActivity.this);
			return Connection.getRequestLastSidusForNameMark(state);
		}
		
		@Override
		public void setResult(String result) {
			// Dismisses the progress dialog shown by setCameraPreview before parsing, so it closes
			// even when the result yields no JSON object.
			dismissProgressDialog();
			super.setResult(result);
			JSONObject jsonObject = getResultJSONObject();
			if (jsonObject == null) {
				return;
			}
			
			// With data, the overlay leaves naevus mode, draws from the JSON object and is redrawn
			// at once; goPictureActivity later passes that object on.
			drawView.setNaevus(false);
			drawView.setJsonObject(jsonObject);
			drawView.invalidate();

		}

		@Override
		protected String getStringFromStrings(int resId) {
			return getString(resId);
		}
	};
}
