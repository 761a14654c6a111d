/*
 * Offers accept and delay buttons for a captured picture shown with the DrawView overlay. Each
 * button writes a status to the shared State ("1" for accept, "0" for delay), shows a progress
 * dialog and runs a confirm request through one lazily made caller; delay also clears the
 * overlay's data. When the reply arrives, the progress dialog closes and the base dialog class
 * handles the result. State's accept and naevus flags then pick the next screen: diagnosis,
 * examine list or camera.
 */
package pl.com.evvotor.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import pl.com.evvotor.CameraActivity;
import pl.com.evvotor.DiagnosisActivity;
import pl.com.evvotor.ExamineListActivity;
import pl.com.evvotor.R;
import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.Connection.DownloadWebpageTask;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.connection.EvvotorAlertDialog;

public class PictureAcceptFragment extends Fragment {

	private PictureAcceptAlertDialog pictureAcceptAlertDialog;
	
	private ProgressDialog progressDialog;
	private DrawView drawView;
	
	/**
	 * The view setup and both click handlers use drawView without a null check, so it must be
	 * non-null.
	 */
	public PictureAcceptFragment(DrawView drawView) {
		this.drawView = drawView;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final State state = StateImpl.getState(getActivity());
		
		final View view = inflater.inflate(R.layout.picture_accept_fragment,
				container, false);
		
        ImageView captureDelayButton = (ImageView)view.findViewById(R.id.camera_delay);
        captureDelayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The status is written before the task starts so the confirm request, built from
				// State, can carry it.
				state.setStatus("0");
				// With the data cleared, the overlay draws nothing and goDiagnosis sends no JSON
				// extra.
				drawView.setJsonObject(null);
				
				showProgressDialog();  
				
		        new DownloadWebpageTask(getPictureAcceptAlertDialog()).execute("");
			}
		});
        
        ImageView captureAcceptButton = (ImageView)view.findViewById(R.id.camera_accept);
        captureAcceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				state.setStatus("1");
				
				showProgressDialog();  
				
		        new DownloadWebpageTask(getPictureAcceptAlertDialog()).execute("");
			}
		});
        
        // Asks the overlay to redraw so its current data shows when this view is created.
        drawView.invalidateSelf();
        
		return view;
	}
	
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
	
	/**
	 * Both buttons share this one caller, which is made on first use.
	 */
	protected PictureAcceptAlertDialog getPictureAcceptAlertDialog() {
		if (this.pictureAcceptAlertDialog != null) {
			return pictureAcceptAlertDialog;
		} else {
			this.pictureAcceptAlertDialog = new PictureAcceptAlertDialog();
			return pictureAcceptAlertDialog;
		}	
	}
	
	private class PictureAcceptAlertDialog extends EvvotorAlertDialog {
		@Override
		public String getRequest() throws UnsupportedEncodingException {
			State state = StateImpl.getState( getActivity() );
			return Connection.getRequestConfirmCheckByName(state);
		}
		
		@Override
		public void setResult(String result) {
    		
			// The progress dialog is closed before the base class handles the reply, so it closes
			// whatever the outcome.
			dismissProgressDialog();
		    	
	    	super.setResult(result);
	    	
	    	State state = StateImpl.getState( getActivity() );
	  		// If accepted, naevus mode opens the diagnosis and any other case opens the examine list.
	  		// If not accepted, the camera opens again.
	  		if (state.isAcceptStatus()) {
	  			if (state.isNaevus()) {
  					goDiagnosis();     				
  				} else {
  					goExamineList();
  				}
	  		} else {
	  			goCamera();    			
	  		}   	
		}

		@Override
		protected String getStringFromStrings(int string) {
			// Lets the base class resolve string resources through this fragment.
			return getString(string);
		}

		@Override
		public void evvotorShowDialog(int id) {
		}			
	}
	
	private void goDiagnosis() {
        Intent myIntent = new Intent(getActivity(), DiagnosisActivity.class);
        // The overlay's JSON is passed as text under CameraActivity.JSON_OBJECT only when there is
        // data to pass.
        if (drawView != null) {
        	if (drawView.getJsonObject() != null) {
        		myIntent.putExtra(CameraActivity.JSON_OBJECT, drawView.getJsonObject().toString());
        	}
        }
        
        startActivity(myIntent);
	}
	
	private void goExamineList() {
		Intent myIntent = new Intent(getActivity(), ExamineListActivity.class);
		startActivity(myIntent);
	}
	
	private void goCamera() {
		Intent myIntent = new Intent(getActivity(), CameraActivity.class);
		startActivity(myIntent); 
	}
	
	/**
	 * Only hands the data to the overlay; no redraw is requested here.
	 */
	public void setJsonObject(JSONObject jsonObject) {
		drawView.setJsonObject(jsonObject);
	}
}
