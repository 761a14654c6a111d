package pl.com.evvotor.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.R;

/**
 *  Metody i stałe wykorzystywane przez silnik asynchroniczny.
 */
public abstract class EvvotorAlertDialog implements DownloadWebpageCaller {
	
	/** Kod błędu */
	public static final int ERROR = -1;
	
	public static final int PROGRESS_EXIT_CODE = 31;
	
	public static final int POLYGON_BORDER_SIZE = 32;
	
	/** Kod kamery */
	public static final int CAMERA = 11;
	
	/** Kod dialogu: status różny od 1 i exit_code różny od 0. */
	public static final int STATUS_WRONG_AND_EXIT_CODE = -10;
	
	/** Result */
	private String result;

	protected abstract String getStringFromStrings(int id);
	
	public abstract void evvotorShowDialog(int id);
	
	/**
	 * Zapisuje wynik i wyświetla dialog, gdy status w wyniku jest błędny.
	 * @param result
	 */
	@Override
	public void setResult(String result) {
		this.result = result;
		JSONObject js = getResultJSONObject();
		if (js != null && isStatusWrongAndExitCode(js)) {
			evvotorShowDialog(STATUS_WRONG_AND_EXIT_CODE);
		}
	}
	
	public String getResult(){
		return result;
	}

	/**
	 * Zwraca zapisany wynik jako obiekt JSON albo null, gdy wynik nie jest poprawnym JSON-em.
	 */
	protected JSONObject getResultJSONObject() {
		try {
			return new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Metoda sprawdza czy pole status w obiekcie JSON jest różne od 1.
	 * @param rootObject
	 * @return true jeżeli zawiera status i jest on różny od 1.
	 */
	private boolean isStatusWrong(JSONObject rootObject){
		return rootObject.has("status") && !"1".equals(rootObject.optString("status"));
	}
	
	/**
	 * Metoda sprawdza czy pole exit_code w obiekcie JSON jest różne od 0.
	 * @param rootObject
	 * @return true jeżeli zawiera exit_code i jest on różny od 0.
	 */
	private boolean isExitCode(JSONObject rootObject){
		return rootObject.has("exit_code") && !"0".equals(rootObject.optString("exit_code"));
	}
	
	/**
	 * Metoda sprawdza czy pole status jest różne od 1 oraz exit_code różne od 0.
	 * @param rootObject
	 * @return
	 */
	private boolean isStatusWrongAndExitCode(JSONObject rootObject){
		return isStatusWrong(rootObject) && isExitCode(rootObject) ;
	}
	
	/**
	 * Metoda zwracająca okno dialogowe, które zawiera informacje na temat tego,
	 * co poszło źle. 
	 * 
	 * 
	 * @return alertDialog
	 */
	public Dialog createStatusDialog(Context context) {
		AlertDialog alertDialog = null;
		JSONObject rootObject = getResultJSONObject();
		if (rootObject == null) {
			return alertDialog;
		}
		if(rootObject.has("status") && rootObject.has("exit_code")){
			int status = rootObject.optInt("status");
			if(status < 1){
				AlertDialog.Builder adb = new AlertDialog.Builder(
						new ContextThemeWrapper(context, R.style.MyAlertTheme));
				alertDialog = adb.create();
				alertDialog.setTitle(getStringFromStrings(R.string.alertDialogTitle));
				TextView valueTV = new TextView(alertDialog.getContext());
				valueTV.setText(getStatusDesc(rootObject));
				alertDialog.setView(valueTV);
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, " OK ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
			}
		}
		return alertDialog;
	}
	
	/**
	 * Metoda zwracająca opis błędu
	 * 
	 * @param rootObject
	 * @return
	 */
	private String getStatusDesc(JSONObject rootObject){
		String info;
		if(!rootObject.has("info")){
			info = getStringFromStrings(R.string.infoWrongStatus);
		}else{
			int i = rootObject.optInt("info");
			switch(i){
			case 2: 
				info = getStringFromStrings(R.string.info2);
				break;
			default: 
				info = getStringFromStrings(R.string.infoWrongStatus);
			}
		}
		return info;
	}
	
	/**
	 * Metoda zwraca przygotowany wcześniej request, który ma zostać wyłanny do serwera.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	@Override
	public abstract String getRequest() throws UnsupportedEncodingException;
	
}
