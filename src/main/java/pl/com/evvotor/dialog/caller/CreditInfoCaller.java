/*
 * Sends the login request built from the shared State and reads the user's credit count from the
 * JSON reply. As soon as a non-blank reply parses, the count is passed to the CreditInfo display,
 * and the parsed object is kept for later isCredit and getCredit calls.
 */
package pl.com.evvotor.dialog.caller;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.DownloadWebpageCaller;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.dialog.CreditInfo;

public class CreditInfoCaller implements DownloadWebpageCaller {

	private JSONObject jsonObject;
	private State state;
	private CreditInfo creditInfo;

	public CreditInfoCaller(State state, CreditInfo creditInfo) {
		this.state = state;
		this.creditInfo = creditInfo;
	}

	@Override
	public String getRequest() throws UnsupportedEncodingException {
		return Connection.getRequestLogin(state );
	}
	
	@Override
	public void setResult(String result) {
		// A null or blank reply is ignored, so the previous jsonObject stays and nothing is shown;
		// unparsable text is only logged.
		if (null != result && !"".equals(result.trim())) {
			try {
				jsonObject = new JSONObject(result);
				show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when the reply has a "status" key and "user_credits" is at least 1, so
	 * user_credits 0 or a missing status both give false.
	 */
	public boolean isCredit() {
        boolean credit = false;
		if (jsonObject != null && jsonObject.has("status")) {
			if (jsonObject.has("user_credits")) {
				int kredyt = jsonObject.optInt("user_credits");
				if (kredyt >= 1) {
					credit = true;
				}				
			}
		}
		
		return credit;
	}
	
	public int getCredit() {
		// No reply, zero or a negative count all come back as 0 rather than the raw value.
		return isCredit() ? jsonObject.optInt("user_credits") : 0;
	}
	
	private void show() {
		creditInfo.show(getCredit());
	}

}
