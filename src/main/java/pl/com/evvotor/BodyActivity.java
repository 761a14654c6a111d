/*
 * Shows the body screen, whose front and back image buttons each open a dialog fragment built from
 * the shared StateImpl state and the group intent. Ads take two steps: showAdMob() creates the
 * interstitial and wires the banner, then showAdMob(boolean) turns the banner on or off from the
 * stored advertising flag. The options menu flips that flag and calls the same method. A click
 * that leaves the app through the banner sends an add-credits request. Back moves the task to the
 * background, so returning runs onRestart and then onStart, which shows the project info dialog
 * once.
 */
package pl.com.evvotor;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.DownloadWebpageCaller;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.dialog.BodyBackFragment;
import pl.com.evvotor.dialog.BodyFrontFragment;
import pl.com.evvotor.dialog.ProjInfoFragment;

public class BodyActivity extends EvvotorActivity {
	/**
	 * Set only by onRestart and cleared by onStart, so the project info dialog appears on a return
	 * to the activity but not on its first start.
	 */
	private boolean pifShow = false;
	private InterstitialAd interstitial;
    private AdView adView;
    private AdRequest adRequest;

	protected void onRestart() {
		super.onRestart();
		pifShow = true;
	}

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
		setContentView(R.layout.activity_body);
		
		Log.d("BodyActivity", "onCreate");
	
		font();
		
		ImageView imageButton = (ImageView) findViewById(R.id.body_button_front);
	    imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new fragment is built on every click, with the state read at click time rather
				// than at onCreate.
				BodyFrontFragment bbf = new BodyFrontFragment();
				bbf.setFragmentManager(getSupportFragmentManager());
				bbf.setState(StateImpl.getState(BodyActivity.this));
		        bbf.setGroupIntent(getGroupIntent());
				bbf.show();
			}
		});	
		
		ImageView imageButtonBack = (ImageView) findViewById(R.id.body_button_back);
	    imageButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BodyBackFragment bbf = new BodyBackFragment();
				bbf.setFragmentManager(getSupportFragmentManager());
				bbf.setState(StateImpl.getState(BodyActivity.this));
		        bbf.setGroupIntent(getGroupIntent());
				bbf.show();
			}
		});	
	    // Order matters: showAdMob() assigns adView and adRequest, which showAdMob(boolean) then
	    // uses.
	    showAdMob();
	    showAdMob(StateImpl.getState(this).isAdvertising());
	}
	
	private void showAdMob() {
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView = (AdView) this.findViewById(R.id.adView);
        
        adView.setAdListener(new AdListener(){
        	@Override
        	public void onAdLeftApplication() {
        		// The reply is ignored, since setResult of AddCreditsCaller does nothing.
        		new Connection.DownloadWebpageTask(new AddCreditsCaller() ).execute("");

        	}
        });

        adRequest = new AdRequest.Builder()
        .build();
        adView.loadAd(adRequest);
	    

	    // The full-screen ad is loaded only when advertising is on.
	    if (StateImpl.getState(this).isAdvertising()) {
	    	interstitial.loadAd(adRequest);
	    }
	    
	    // As soon as the interstitial finishes loading it is shown through displayInterstitial.
	    interstitial.setAdListener(new AdListener() {
	        public void onAdLoaded() {
	          displayInterstitial();
	        }
	      });
	}
	
	/**
	 * true resumes, reloads and shows the banner. false pauses it and sets it to GONE, so turning it
	 * back on calls loadAd again.
	 */
	private void showAdMob(boolean show) {
		if (show) {
			adView.resume();
			adView.loadAd(adRequest);
	        adView.setVisibility(View.VISIBLE);
		} else {
			adView.pause();
			adView.setVisibility(View.GONE);
		}
	}
	
	public void displayInterstitial() {
		  if (interstitial.isLoaded()) {
		    interstitial.show();
		  }
		}
	
	private class AddCreditsCaller implements DownloadWebpageCaller {
	
		@Override
		public String getRequest() {
			// Builds the add-credits request from the state at the moment the task asks for it.
			return Connection.addCredits(StateImpl.getState(BodyActivity.this));
		}

		@Override
		public void setResult(String result) {
		}
		
	};	
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu offers the opposite of the current setting: with advertising on it inflates the
    	// menu holding the switch-off item, and the other way round.
    	if (StateImpl.getState(this).isAdvertising()) {
    		getMenuInflater().inflate(R.menu.body_advertising_off, menu);
    	} else {
    		getMenuInflater().inflate(R.menu.body_advertising_on, menu);
    	}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ExamineActivity", "onOptionsItemSelected");
		
        switch (item.getItemId()) {
		case R.id.advertisingOff:
			StateImpl.getState(this).setAdvertising(false);
			// Rebuilds the menu through onCreateOptionsMenu so that the other switch item appears.
			this.supportInvalidateOptionsMenu();
			showAdMob(false);

			return true;
        case R.id.advertisingOn:
			StateImpl.getState(this).setAdvertising(true);
			this.supportInvalidateOptionsMenu();
			showAdMob(true);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }	
	}
	
	private void font() {
		setFont((TextView) findViewById(R.id.top_bar_text));

		setFont((TextView) findViewById(R.id.body_msg));
		setFont((TextView) findViewById(R.id.body_front_msg));
		setFont((TextView) findViewById(R.id.body_back_msg));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing this activity;
			// coming back later runs onRestart, which sets pifShow.
			moveTaskToBack(true);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
