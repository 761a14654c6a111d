package pl.com.evvotor.connection;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa obsługująca połączenie z serwerem.
 */
public class Connection {
	
	/** Adres kont serwisu*/
	private static final String URL_MOBILEAPI = "https://api.example/mobileapi";
	
	// Parametry metod
	
	private static final String LOGIN = "login";
	private static final String CHECKS_BY_PARTICULAR_REGION_NAMES  = "getChecksByParticularRegionNames";
	public static final String NAEVUS = "naevus";
	public static final String SIDUS = "sidus";
	public static final String PROGRES = "progres";
	private static final String CONFIRM_CHECK_BY_NAME = "confirmCheckByName"; 
	private static final String GET_LAST_SIDUS_FOR_NAME_MARK = "getLastSidusForNameMark";
	private static final String GET_STRIPPED_HISTORY = "getStrippedHistory";
	private static final String CREATE_ACCOUNT = "createAccount";
	private static final String ADD_CREDITS = "addCredits";
	private static final String ADD_CREDITS_AMOUNT = "1";
	private static final String ADD_CREDITS_DESCRIPTION = "AdMob";

	/**
	 *  Konstruktur który nie przyjmuje dodatkowych parametrów.
	 */
	protected Connection(){
		
	}
	
	/**
	 * Przygotowuje request do zalogowania z wykorzystaniem loginu.hasła i tokena.
	 * @param state
	 * @return
	 */
	public static String getRequestLogin(State state){
		return getRequestLogin(LOGIN, state.getLogin(), state.getPassword(), state.getToken());
	}
	
	/**
	 * Przygotowuje request do zalogowania z wykorzystaniem loginu.hasła i tokena.
	 * @param method - nazwa metody
	 * @param login - nazwa loginu
	 * @param password - hasło
	 * @param token - token autoryzacyjny
	 * @return
	 */
	private static String getRequestLogin(String method, String login, String password, String token){
		return String.format("method=%s&login=%s&password=%s&token=%s", method, Uri.encode(login), Uri.encode(password), Uri.encode(token));
	}
	
	/**
	 * Przygotowuje request do pobrania znamion z województwa.
	 * @param state
	 * @return
	 */
	public static String getRequestChecksByParticularRegionNames(State state){
		return getRequestChecksByParticularRegionNames(CHECKS_BY_PARTICULAR_REGION_NAMES, state.getLogin(), state.getPassword(), state.getToken(), 
				state.getRegion().getValue(), state.getTypeCheck());
	}
	
	/**
	 * Przygotowuje request do pobrania dostępnych znamion dla regionu podanego w parametrze. 
	 * 
	 * @param method  - nazwa metody
	 * @param login - nazwa loginu usera
	 * @param password - hasło
	 * @param token - token autoryzacyjny
	 * @param region - wartość regionu
	 * @param type_check - typ sprawdzenia (naevus lub sidus) 
	 * @return
	 */
	private static String getRequestChecksByParticularRegionNames(String method, String login, String password, String token, int region, String type_check){
		return String.format("method=%s&login=%s&password=%s&token=%s&region=%s&type_check=%s", method, Uri.encode(login), Uri.encode(password), Uri.encode(token), region, type_check);
	}
	
	/**
	 * Przygotowuje request do przesłania obrazka z znamieniem.
	 * @param state
	 * @param fileExtension
	 * @param imageInByte 
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static String getRequestNaevus(State state, String fileExtension, byte[] imageInByte) throws UnsupportedEncodingException{
		return getRequestNaevus(NAEVUS, state.getLogin(), state.getPassword(), state.getToken(),
				state.getRegion().getValue() , state.getCheckName(), fileExtension, imageInByte);
	}
	
	/**
	 * Przygotowuje request do przesłania obrazka z znamieniem.
	 * 
	 * @param method - nazwa metody
	 * @param login - nazwa loginu usera
	 * @param password - hasło
	 * @param token - token autoryzacyjny
	 * @param region - wartość regionu
	 * @param check_name - nazwa znamienia
	 * @param file_extension - rozszerzenie pliku
	 * @param imageInByte - obrazek, wysyłany w base64
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	private static String getRequestNaevus(String method, String login, String password, String token, 
			int region, String check_name, String file_extension, byte[] imageInByte) throws UnsupportedEncodingException{
		 return String.format("method=%s&login=%s&password=%s&token=%s&region=%s&check_name=%s&file_extension=%s&file=%s", 
				 method, Uri.encode(login), Uri.encode(password), Uri.encode(token), region, Uri.encode(check_name), file_extension , encodeBase64(imageInByte)); 
	}
	
	/**
	 * Przygotowuje request do sprawdzenia.
	 * @param state
	 * @param fileExtension
	 * @param imageInByte
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static String getRequestSidus(State state, String fileExtension, byte[] imageInByte) throws UnsupportedEncodingException{
		return getRequestSidus(SIDUS, state.getLogin(), state.getPassword(), state.getToken(),
				state.getRegion().getValue() , state.getCheckName(), fileExtension, imageInByte);
	}
	
	/**
	 * Przygotowuje request do sprawdzenia.
	 * 
	 * @param method  - nazwa metody
	 * @param login - nazwa loginu usera
	 * @param password - hasło
	 * @param token - token autoryzacyjny
	 * @param region - wartość regionu
	 * @param check_name - nazwa znamienia
	 * @param file_extension - rozszerzenie pliku
	 * @param imageInByte - obrazek, wysyłany w base64
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	private static String getRequestSidus(String method, String login, String password, String token, 
			int region, String check_name, String file_extension, byte[] imageInByte) throws UnsupportedEncodingException{
		 return String.format("method=%s&login=%s&password=%s&token=%s&region=%s&check_name=%s&file_extension=%s&file=%s", 
				 method, Uri.encode(login), Uri.encode(password), Uri.encode(token), region, Uri.encode(check_name), file_extension , encodeBase64(imageInByte)); 
	}
	
	/**
	 * Przygotowuje request do porównania dwóch ostatnich sprawdzeń.
	 * @param state
	 * @param fileExtension
	 * @param imageInByte
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static String getRequestProgres(State state, String fileExtension, byte[] imageInByte) throws UnsupportedEncodingException{
		return getRequestProgres(PROGRES, state.getLogin(), state.getPassword(), state.getToken(),
				state.getRegion().getValue(), state.getCheckName(), fileExtension, imageInByte);
	}
	
	/**
	 * Przygotowuje request do porównania dwóch ostatnich sprawdzeń.
	 * 
	 * @param method  - nazwa metody
	 * @param login - nazwa loginu usera
	 * @param password - hasło
	 * @param token - token autoryzacyjny
	 * @param region - wartość regionu
	 * @param check_name - nazwa znamienia
	 * @param file_extension - rozszerzenie pliku
	 * @param imageInByte - obrazek, wysyłany w base64
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	private static String getRequestProgres(String method, String login, String password, String token, 
			int region, String check_name, String file_extension, byte[] imageInByte) throws UnsupportedEncodingException{
		 return String.format("method=%s&login=%s&password=%s&token=%s&region=%s&check_name=%s&file_extension=%s&file=%s", 
				 method, Uri.encode(login), Uri.encode(password), Uri.encode(token), region, Uri.encode(check_name), file_extension , encodeBase64(imageInByte)); 
	}
	
	/**
	 * Przygotowuje request do potwierdzenia sprawdzenia.
	 * @param state
	 * @return
	 */
	public static String getRequestConfirmCheckByName(State state){
		return getRequestConfirmCheckByName(CONFIRM_CHECK_BY_NAME, state.getLogin(), 
				state.getPassword(), state.getToken(), state.getRegion().getValue(), state.getCheckName(), state.getStatus()); 
	}
	
	/**
	 * Przygotowuje request do potwierdzenia sprawdzenia.
	 * 
	 * @param method 
	 * @param login 
	 * @param password 
	 * @param token
	 * @param region
	 * @param check_name
	 * @param status
	 * @return
	 */
	private static String getRequestConfirmCheckByName(String method, String login, String password, String token, 
			int region, String check_name, String status) {
		return String.format("method=%s&login=%s&password=%s&token=%s&region=%s&check_name=%s&status=%s", method,  
				 Uri.encode(login), Uri.encode(password), Uri.encode(token), region, Uri.encode(check_name), status);
	}
	
	/**
	 * Przygotowuje request do pobrania ostatniego sprawdzenia z danego znamienia
	 * @param state
	 * @return
	 */
	public static String getRequestLastSidusForNameMark(State state){
		return getRequestLastSidusForNameMark(GET_LAST_SIDUS_FOR_NAME_MARK, state.getLogin(), 
				state.getPassword(), state.getToken(), state.getRegion().getValue(), state.getCheckName()); 
	}
	
	/**
	 * Przygotowuje request do pobrania ostatniego sprawdzenia z danego znamienia.
	 * 
	 * @param method 
	 * @param login 
	 * @param password 
	 * @param token
	 * @param region
	 * @param check_name
	 * @return
	 */
	private static String getRequestLastSidusForNameMark(String method, String login, String password, String token, 
			int region, String check_name) {
		return String.format("method=%s&login=%s&password=%s&token=%s&region=%s&check_name=%s", method,  
				 Uri.encode(login), Uri.encode(password), Uri.encode(token), region, Uri.encode(check_name));
	}
	
	/**
	 * Przygotowuje request do pobrania historii sprawdzania znamienia.
	 * @param state
	 * @return
	 */
	public static String getRequestGetStrippedHistory(State state, String typeCheck){
		return getRequestGetStrippedHistory(GET_STRIPPED_HISTORY, state.getLogin(), 
				state.getPassword(), state.getToken(), state.getRegion().getValue(), state.getCheckName(), typeCheck); 
	}
	
	/**
	 * Przygotowuje request do pobrania historii sprawdzania znamienia.
	 * @param method 
	 * @param login 
	 * @param password 
	 * @param token
	 * @param region
	 * @param mark_name
	 * @param type_check
	 * @return
	 */
	private static String getRequestGetStrippedHistory(String method, String login, String password, String token, 
			int region, String mark_name, String type_check) {
		return String.format("method=%s&login=%s&password=%s&token=%s&region=%s&mark_name=%s&type_check=%s", method,  
				 Uri.encode(login), Uri.encode(password), Uri.encode(token), region, Uri.encode(mark_name), type_check);
	}
	
	/**
	 * Przygotowuje request do tworzenia nowego konta.
	 * @param state
	 * @return
	 */
	public static String createAccount(State state){
		return createAccount(CREATE_ACCOUNT, state.getLogin());
	}
	
	/**
	 * Przygotowuje request do tworzenia nowego konta.
	 * @param method
	 * @param login
	 * @return
	 */
	private static String createAccount(String method, String login) {
		return String.format("method=%s&login=%s", method, Uri.encode(login));
	}
	
	/**
	 * Przygotowuje request to dodania kredytów.
	 * @param state
	 * @return
	 */
	public static String addCredits(State state){
		return addCredits(ADD_CREDITS, state.getLogin(), state.getPassword(), 
				state.getToken(), ADD_CREDITS_AMOUNT, ADD_CREDITS_DESCRIPTION);
	}

	/**
	 * Przygotowuje request to dodania kredytów.
	 * @param method
	 * @param login
	 * @param password
	 * @param token
	 * @param amount
	 * @param description
	 * @return
	 */
	private static String addCredits(String method, String login, String password,
			String token, String amount, String description) {
		return String.format("method=%s&login=%s&password=%s&token=%s&amount=%s&description=%s", method, Uri.encode(login), Uri.encode(password), Uri.encode(token), amount, description); 
	}
	
	/**
	 * Enkoduje plik z obrazem przy pomicy algorytmu Base64
	 * @param imageInByte
	 * @return
	 */
	private static String encodeBase64(byte[] imageInByte) throws UnsupportedEncodingException{
		return URLEncoder.encode(new String(Base64.encodeBase64(imageInByte)), "UTF-8");		
    }
	
	/**
	 * Zadanie pobierające od serwera odpowiedź na request przygotowany przez wywołującego.
	 */
	public static class DownloadWebpageTask extends AsyncTask<String, Void, String>{
		
		private DownloadWebpageCaller caller;
		
		public DownloadWebpageTask(DownloadWebpageCaller caller){
			this.caller = caller;
		}

		@Override
		protected String doInBackground(String... urls) {
			String result = "{\"error_code\":-3,\"error_desc\":\"Unable to retrieve web page. Unable to encoding picture.\",\"status\":0}";
			try {
				String request = caller.getRequest();
				Log.d("DownloadWebpageTask", "doInBackground: request prepared");
				if((request != null) && !"".equals(request.trim())){
					result = Connection.getResponse(request);
				}else{
					result = "{\"error_code\":-1,\"error_desc\":\"request is null\",\"status\":0}";
				}
	        } catch (UnsupportedEncodingException e) {
	        	// Zostaje domyślny wynik z kodem błędu -3.
			} catch (IOException e) {
				result = "{\"error_code\":-2,\"error_desc\":\"Unable to retrieve web page.\",\"status\":0}";
			}
			return result;
		}
		
		@Override  
        protected void onPostExecute(String result) { 
			Log.d("DownloadWebpageTask", "onPostExecute: " + result);
			try{
				new JSONObject(result);
			}catch (JSONException e) {
				caller.setResult("{\"error_code\":-4,\"error_desc\":\"Wystąpił błąd podczas przetwarzania danych.\",\"status\":0}");
				return;
			}
			
			caller.setResult(result); 
        } 
	}
	
	/**
	 * Wysyła request metodą POST i zwraca odpowiedź serwera;
	 * kod odpowiedzi różny od 200 zgłasza IOException.
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 */
	protected static String getResponse(String request) throws IOException {
		String output = null;
		
		URL url = new URL(System.getProperty("evvotor.mobileapi", URL_MOBILEAPI));
		
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		try {
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);  
			
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream()); 
			wr.write(request.getBytes("UTF-8")); 
			wr.flush(); 
			wr.close();

			urlConnection.connect();  
			StringBuilder sb = new StringBuilder();
			if (urlConnection.getResponseCode() == 200) {

				BufferedReader br = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				br.close();

				output = sb.toString();
			} else {
				throw new IOException("HTTP " + urlConnection.getResponseCode());
			}

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return output;
	}
}
