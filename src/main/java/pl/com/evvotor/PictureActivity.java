/*
 * Shows the photo whose path is in the shared State, rotated a quarter turn, with a DrawView
 * overlay in a 4:3 frame. The overlay can take a JSON object passed in the intent. A send fragment
 * goes into picture_frame. It holds a prepared, uncommitted transaction that puts an accept
 * fragment, built around the same DrawView, in its place. The class also repeats the base
 * activity's menu, help and credit handling, because it extends FragmentActivity instead of
 * EvvotorActivity. The back key also starts the camera screen.
 */
package pl.com.evvotor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.dialog.CreditInfo;
import pl.com.evvotor.dialog.HelpDialog;
import pl.com.evvotor.dialog.EvvotorProgressDialog;
import pl.com.evvotor.dialog.caller.CreditInfoCaller;
import pl.com.evvotor.fragment.DrawView;
import pl.com.evvotor.fragment.PictureAcceptFragment;
import pl.com.evvotor.fragment.PictureSendFragment;

public class PictureActivity extends FragmentActivity implements 
		EvvotorProgressDialog {
	
    /**
     * Stays null when there is no picture path or the file is missing, and the accept fragment is
     * then given null.
     */
    private DrawView drawView;
    
    private CreditInfo creditInfoDialog;
	/**
	 * Set only while a dialog is shown; dismissProgressDialog clears it.
	 */
	private ProgressDialog progressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("PictureActivity", "onCreate");
        // The fragments are handed this screen's DrawView and transaction, which no saved state
        // can carry, so they are built again below instead of being restored.
        super.onCreate(null);
        setContentView(R.layout.activity_picture);
        
        // Runs first so the frame has its size before the picture and overlay are set on it.
        create43RatioSurface();
        
        // odczytanie ścieźki pliku
        State state = StateImpl.getState(this);
        Log.d("PictureActivity", "PictureName: " + state.getPictureName());
        String pictureName = state.getPictureName();
        if (pictureName != null) {
	        File imgFile = new  File(pictureName);
	        if(imgFile.exists()){
	            // odczyt pliku
	            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	            Matrix mat = new Matrix();
	            // The rotation swaps the sides: a 1600x1200 bitmap becomes 1200x1600.
	            mat.postRotate( 90 );
	            Bitmap bMapRotate = Bitmap.createBitmap(myBitmap, 0, 0,
	            		myBitmap.getWidth(), myBitmap.getHeight(), mat, false);
	            
	            // wyświetlenie w imageView
	            ImageView imageView = (ImageView) findViewById(R.id.picture_view);
	            imageView.setImageBitmap(bMapRotate);
	            
	            // odczytanie robak
	            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.picture_draw_frame);
	            // The overlay is built over the rotated bitmap, not the decoded one.
	            drawView = new DrawView(bMapRotate, state);
	            
	        	Bundle bundle = getIntent().getExtras();
	            if (bundle != null && bundle.containsKey(CameraActivity.JSON_OBJECT)) {
	                String jsonObjectString = bundle.getString(CameraActivity.JSON_OBJECT);
	                // Malformed text in the "JSONObject" extra is only logged, and nothing is drawn.
	                try {
	                    JSONObject jsonObject = new JSONObject(jsonObjectString);
	                    drawView.setJsonObject(jsonObject);
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }
	            
	            // wyświetłenie na canvas
	            frameLayout.setBackgroundDrawable(drawView);
	        }
        }
        
        // przeniesienie wysyłania na dół...
        PictureSendFragment pictureSendFragment = createPictureSendFragment();
        // Only the send fragment's transaction is committed here.
        getSupportFragmentManager().beginTransaction().
        	add(R.id.picture_frame, 
        			pictureSendFragment
    			).commit();
    }
    
    private PictureSendFragment createPictureSendFragment() {
        // przygotowanie fragmentu akceptującego robaki
        PictureAcceptFragment pictureAcceptFragment = createPictureAcceptFragment();
        
        // The transaction is only prepared here; the send fragment receives it along with the
        // accept fragment.
        return new PictureSendFragment(getSupportFragmentManager().beginTransaction().
            	replace(R.id.picture_frame, 
            			pictureAcceptFragment
        			), pictureAcceptFragment);
    }

	private PictureAcceptFragment createPictureAcceptFragment() {
		return new PictureAcceptFragment(drawView);
	}
    
    private void create43RatioSurface() {
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        if (metrics.widthPixels < metrics.heightPixels) {
        	// Integer division comes first: a 1080-wide portrait screen gives 360*4 = 1440 rows,
        	// and 1081 wide also gives 1440; in landscape the full height is kept.
        	height = (metrics.widthPixels/3) * 4;
        }
        
        FrameLayout surfaceView43 = (FrameLayout) findViewById(R.id.picture_draw_frame);
        ViewGroup.LayoutParams params  = surfaceView43.getLayoutParams();
        params.height = height;
        params.width  = metrics.widthPixels;
        surfaceView43.setLayoutParams(params);
    }
    
    private void goCamera() {
		Intent myIntent = new Intent(this, CameraActivity.class);
		startActivity(myIntent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		Log.d("PictureActivity", "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The camera screen is started, and the key event is still passed on to the
			// superclass.
			goCamera();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Pokazuje okno pomocy
	 * @param v
	 */
	public void showHelp(View v) {
		HelpDialog helpDialog = new HelpDialog();
		
		helpDialog.setHelpButtonId(v.getId());
		helpDialog.setContext(getApplicationContext());
		// Unlike the base activity's help, the dialog also gets the shared State.
		helpDialog.setState(StateImpl.getState(this));
		helpDialog.show(getSupportFragmentManager(), "HelpDialog");
	}
	
	public void showPopup(View v) {
		Log.d("ExamineActivity", "showPopup");
		// Reuses the base activity's popup builder, so clicks come back to this class's
		// onOptionsItemSelected.
		EvvotorActivity.showOptionsPopup(this, v);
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

	protected void goLogin() {
		Intent myIntent = new Intent(this, LoginActivity.class);
		startActivity(myIntent);		
	}
	
	public void creditInfoDialogFragment() {
		// Only one credit request runs at a time, until its dialog is closed.
		if (creditInfoDialog == null || creditInfoDialog.isClosed()) {
	    	showProgressDialog();
	    	
	    	creditInfoDialog = new CreditInfo();
	    	creditInfoDialog.setFragmentManager(getSupportFragmentManager());
	    	creditInfoDialog.setProgressDialog(this);
	    	
	        CreditInfoCaller cic = new CreditInfoCaller(
	        		StateImpl.getState(this), creditInfoDialog);
	        new Connection.DownloadWebpageTask(cic).execute("");
		}
	}

	public void closeCreditInfo(View v) {
		Log.d("CreditInfo", "closeCreditInfo");
		if (creditInfoDialog != null) {
			// Cancelling and clearing the field lets the next credit menu tap start a new request.
			creditInfoDialog.cancel();
			creditInfoDialog = null;
		}
	}
	
	protected void showProgressDialog() {
		Log.d("showProgressDialog", this.toString());
		
		// While the field is set, no new dialog is made, so overlapping requests share one dialog.
		if (progressDialog != null) {
			Log.d("showProgressDialog", "isShowing");
		} else { 
			setProgressBarIndeterminateVisibility(true);
			progressDialog = new ProgressDialog(this, R.style.MyAlertTheme);
			// No title or message is set here, unlike the base activity's dialog.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	
	@Override
	public void dismissProgressDialog() {
		Log.d("dismissProgressDialog", this.toString());
		
		if (progressDialog != null) {
			// The field is cleared only after a showing dialog is dismissed; a dialog that is no
			// longer showing keeps it set.
			if (!progressDialog.isShowing()) {
				Log.d("dismissProgressDialog", "isShowing: " + progressDialog.isShowing());
			} else {
				Log.d("dismissProgressDialog", "after dismiss");
				setProgressBarIndeterminateVisibility(false);
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
}
