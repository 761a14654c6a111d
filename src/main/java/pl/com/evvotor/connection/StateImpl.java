/*
 * Keeps the application state as key/value entries in a private SharedPreferences file, reached
 * through one shared instance. getState must run before any getter or setter, because it is what
 * binds the static preferences field. Each setter opens an editor, writes one key and commits it,
 * and each getter reads a key with its own default. The stored naevus flag decides which method
 * name getTypeCheck and getTypeCheckForGetStrippedHistory hand to the Connection request builders.
 * The two check-name setters also set the newExamine flag.
 */
package pl.com.evvotor.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import pl.com.evvotor.util.Region;

/**
 * Implementacja State przechowująca stan w SharedPreferences.
 */
public class StateImpl implements State {

	/** SharedPreferences przchoujący stan aplikacji */
	private static SharedPreferences preferences;

	/** Nazwa pliku */
	private static final String PREFERENCES = "pl.com.evvotor";

	/** Istancja State przechowywujaca stan */
	private static State state;

	/* Nazwy parametrów */

	private static final String LOGIN_SUCCESSFUL = "loginSuccessful";

	private static final String LOGIN = "login";

	private static final String PASSWORD = "password";

	private static final String TOKEN = "token";

	private static final String REGION = "region";

	private static final String NAEVUS = "nevadus";

	private static final String NEW_EXAMINE = "newExamine";

	private static final String CHECK_NAME = "checkName";
	
	private static final String STATUS = "status";
	
	private static final String STATUS_ACCEPT = "1";
	
	private static final String PICTURE_NAME = "pictureName";
	
	private static final String ADVERTISING = "advertising";

	/**
	 * Konstruktor chroniony.
	 */
	protected StateImpl() {

	}

	/**
	 * Tworzy i zwraca instancję State, która przechowuje stan aplikacji.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	public static State getState(Context contextWrapper) {
		// Only the first call uses its Context, to open the file and create the instance; later
		// calls ignore the argument and return that same instance.
		if (state == null) {
			Log.i("State", "create neew");
			preferences = contextWrapper.getSharedPreferences(PREFERENCES,
					Context.MODE_PRIVATE);
			state = new StateImpl();
		}
		return state;
	}

	@Override
	public boolean isLoginSuccessful() {
		return preferences.getBoolean(LOGIN_SUCCESSFUL, false);
	}

	@Override
	public void setLoginSuccessful(boolean loginSuccessful) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean(LOGIN_SUCCESSFUL, loginSuccessful);
		// commit writes synchronously before returning, so a value set here is already stored when
		// the next getter runs; every setter below follows this pattern.
		prefsEditor.commit();
	}

	@Override
	public String getLogin() {
		// Returns null until setLogin has stored a value; the password, token, check name, status
		// and picture name getters behave the same way.
		return preferences.getString(LOGIN, null);
	}

	@Override
	public void setLogin(String login) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString(LOGIN, login);
		prefsEditor.commit();
	}

	@Override
	public String getPassword() {
		return preferences.getString(PASSWORD, null);
	}

	@Override
	public void setPassword(String password) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString(PASSWORD, password);
		prefsEditor.commit();
	}

	@Override
	public String getToken() {
		return preferences.getString(TOKEN, null);
	}

	@Override
	public void setToken(String token) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString(TOKEN, token);
		prefsEditor.commit();
	}

	@Override
	public Region getRegion() {
		// A region that was never stored reads as 0, and that value is passed unchanged to
		// Region.getRegionByValue.
		int region = preferences.getInt(REGION, 0);
		return Region.getRegionByValue(region);
	}

	@Override
	public void setRegion(Region region) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putInt(REGION, region.getValue());
		prefsEditor.commit();
	}

	@Override
	public boolean isNaevus() {
		// Defaults to true, so with nothing stored the state counts as naevus and getTypeCheck
		// returns "naevus".
		return preferences.getBoolean(NAEVUS, true);
	}

	@Override
	public void setNaevus(boolean naevus) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean(NAEVUS, naevus);
		prefsEditor.commit();
	}

	@Override
	public boolean isNewExamine() {
		// Defaults to true, so before either check-name setter runs, the examination counts as
		// new.
		return preferences.getBoolean(NEW_EXAMINE, true);
	}

	@Override
	public void setNewExamine(boolean newExamine) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean(NEW_EXAMINE, newExamine);
		prefsEditor.commit();
	}

	@Override
	public String getCheckName() {
		return preferences.getString(CHECK_NAME, null);
	}

	@Override
	public void setCheckName(String checkName) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString(CHECK_NAME, checkName);
		prefsEditor.commit();
		// Choosing a name directly marks a new examination, while setJsonCheckName stores a name
		// and marks the opposite; the name and the flag are written in two separate commits.
		setNewExamine(true);
	}
	
	@Override
	public void setJsonCheckName(JSONObject checkNameJSON) {
		// optString returns an empty string when "name" is absent, so an empty name is stored
		// rather than null.
		String checkName = checkNameJSON.optString("name");
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString(CHECK_NAME, checkName);
		prefsEditor.commit();
		setNewExamine(false);
	}

	@Override
	public String getStatus() {
		return preferences.getString(STATUS, null);
	}

	@Override
	public boolean isAcceptStatus() {
		// equals is called on the constant, so a status that was never stored (null) gives false
		// instead of throwing.
		return STATUS_ACCEPT.equals(getStatus());
	}

	@Override
	public void setStatus(String status) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString(STATUS, status);
		prefsEditor.commit();
	}

	@Override
	public String getPictureName() {
		return preferences.getString(PICTURE_NAME, null);
	}

	@Override
	public void setPictureName(String pictureName) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString(PICTURE_NAME, pictureName);
		prefsEditor.commit();
	}

	@Override
	public String getTypeCheck() {
		// For example, with naevus false this returns "sidus", while the history variant below
		// returns "progres" for the same flag.
		return isNaevus() ? Connection.NAEVUS : Connection.SIDUS;
	}

	@Override
	public String getTypeCheckForGetStrippedHistory() {
		return isNaevus() ? Connection.NAEVUS : Connection.PROGRES;
	}
	
	@Override
	public void setAdvertising(boolean advertising) {
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean(ADVERTISING, advertising);
		prefsEditor.commit();
	}

	@Override
	public boolean isAdvertising() {
		// Defaults to true, so advertising counts as available until setAdvertising(false) is
		// stored.
		return preferences.getBoolean(ADVERTISING, true);
	}

	@Override
	public String toString() {
		return "StateImpl [isLoginSuccessful()=" + isLoginSuccessful()
				+ ", getLogin()=" + getLogin() + ", getPassword()="
				+ getPassword() + ", getToken()=" + getToken()
				+ ", getRegion()=" + getRegion() + ", isNaevus()="
				+ isNaevus() + ", isNewExamine()=" + isNewExamine()
				+ ", getCheckName()=" + getCheckName() + ", getStatus()="
				+ getStatus() + ", isAcceptStatus()=" + isAcceptStatus()
				+ ", getPictureName()=" + getPictureName() + ", getTypeCheck()="
				+ getTypeCheck() + ", getTypeCheckForGetStrippedHistory()="
				+ getTypeCheckForGetStrippedHistory() + ", isAdvertising()="
				+ isAdvertising() + "]";
	}

}
