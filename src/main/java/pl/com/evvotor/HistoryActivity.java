/*
 * Shows the user's past results for the current region as text rows with a separator after each
 * one. In naevus mode one request is made. Otherwise ProgresHistory's reply starts a second,
 * "sidus" request, and both replies append to the same container, so the rows from the first reply
 * are added before the second request's rows. Which text each row gets depends on the naevus flag
 * in State and on the reply type passed to fillHistory.
 */
package pl.com.evvotor;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.DownloadWebpageCaller;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;

public class HistoryActivity extends EvvotorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        
        setRegionMsg();
		
        font();
		
		ImageView imageButton = (ImageView) findViewById(R.id.to_photo_button);
		imageButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// The photo button returns to the examination list, where a new check can be
				// started.
				goExamineList();
			}
		});
		
        showProgressDialog();
		// In non-naevus mode the first response starts a second, "sidus" request; both add rows
		// to the same container.
		new Connection.DownloadWebpageTask(new ProgresHistory()).execute("");
	}
	
	/**
	 * Set fonts
	 */
	private void font() {
        setFont((TextView) findViewById(R.id.top_bar_text));
        setFont((TextView) findViewById(R.id.region_msg));
	}

	/**
	 * A reply that cannot be parsed is printed and adds no rows.
	 */
	private void fillHistory(String result, String type) {
		try {
			fillHistory(new JSONObject(result), type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void fillHistory(JSONObject jsonObject, String type) throws JSONException {
		// Elements with "status_badania" are shown only when it reads as "1". getString turns a
		// number into text, so a numeric 1 also matches. Elements without that key are always
		// shown.
		if (jsonObject.has("user_history")) {
			LinearLayout container = (LinearLayout) findViewById(R.id.contexthistory_container);
			JSONObject array_element;
			JSONArray jsonArray = jsonObject.getJSONArray("user_history");
		    for (int i = 0; i < jsonArray.length(); ++i) {
		        // A non-object element throws and ends the loop, but rows added before it stay in
		        // the container.
		        array_element = jsonArray.getJSONObject(i);
		        if (array_element.has("status_badania")) {
		        	if ("1".equals(array_element.getString("status_badania"))) {
		        		container.addView(createTextView(array_element, type));
		        	    container.addView(new ExamineListActivity.ActionSeparatorView(this));
		        	}
		        } else {
		    		container.addView(createTextView(array_element, type));
		    		container.addView(new ExamineListActivity.ActionSeparatorView(this));		        	
		        }
		    }
		}
	}

	private TextView createTextView(JSONObject jsonObject, String type) throws JSONException {
		TextView valueTV = new TextView(this);
		// The size is in scaled pixels, and the colour is opaque black.
		valueTV.setTextSize(22);
		valueTV.setTextColor(0xFF000000);
		valueTV.setPadding(10, 0, 0, 0);
		
		State state = StateImpl.getState(this);
		if (state.isNaevus()) {
			// "%%" prints a literal percent sign after the risk value.
			valueTV.setText(String.format("Data badania: %s\nRyzyko: %s%%", 
					jsonObject.getString("data"), jsonObject.getString("risk")));
		} else {
			// "sidus" rows count "points". Other rows add "old" and "new", so old 3 and new 2 show
			// 5. getInt throws when a key is missing, which stops the rows for that reply.
			if ("sidus".equals(type)) {
				valueTV.setText(String.format("Data badania: %s\nLiczba znamion: %s", 
						jsonObject.getString("data"), jsonObject.getInt("points")));
			} else {
				valueTV.setText(String.format("Data badania: %s\nLiczba znamion: %s", 
						jsonObject.getString("data"), 
						jsonObject.getInt("old") + jsonObject.getInt("new")));
			}
		}
		
		return valueTV;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back returns to the examination screen rather than to the list.
        	goExamine();
        	handled = true;
        } else {
        	handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

	/**
	 * Second request, with type "sidus". It is used only in non-naevus mode.
	 */
	private class SidusHistory implements DownloadWebpageCaller{

		/**
		 * interface
		 */
		public String getRequest() throws UnsupportedEncodingException {
			return Connection.getRequestGetStrippedHistory(StateImpl.getState(HistoryActivity.this), 
					"sidus");
		}

		/**
		 * interface
		 */
		public void setResult(String result) {
        	// In non-naevus mode the dialog closes only here, after the second response.
        	dismissProgressDialog();
			fillHistory(result, "sidus");
		}	
	}

	/**
	 * First request. Its type comes from State, and in non-naevus mode its reply triggers the
	 * sidus request.
	 */
	private class ProgresHistory implements DownloadWebpageCaller{

		/**
		 * interface
		 */
		public String getRequest() throws UnsupportedEncodingException {
			State state = StateImpl.getState(HistoryActivity.this);
			return Connection.getRequestGetStrippedHistory(state, state.getTypeCheckForGetStrippedHistory());
		}

		/**
		 * interface
		 */
		public void setResult(String result) {
			State state = StateImpl.getState(HistoryActivity.this);
			if (state.isNaevus()) {
	        	dismissProgressDialog();
				fillHistory(result, "naevus");				
			} else {
				// The sidus request is started before this reply is parsed. Its own rows are
				// appended when its reply is handled.
				new Connection.DownloadWebpageTask(new SidusHistory()).execute("");
				fillHistory(result, "progres");
			}
		}
		
	}
}
