package pl.com.evvotor.connection;

import java.io.UnsupportedEncodingException;

/**
 * Interfejs obiektu, który przygotowuje request i odbiera wynik.
 */
public interface DownloadWebpageCaller {

	/**
	 * Metoda zwraca przygotowany wcześniej request, który ma zostać wyłanny do serwera.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	String getRequest() throws UnsupportedEncodingException;
	
	/**
	 * Metoda ustawia wynik z serwera w obiekcie.
	 * 
	 * @param result
	 */
	void setResult(String result);
	
	
}
