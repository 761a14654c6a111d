package pl.com.evvotor.connection;

import android.os.StrictMode;

/**
 * Opakowanie StrictMode, które nie istnieje na starszych wersjach Androida.
 */
public class StrictModeWrapper {

	/**
	 * Rzuca wyjątek, gdy klasa StrictMode jest niedostępna.
	 */
	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName("android.os.StrictMode");
	}

	/**
	 * Ustawia politykę wątku zezwalającą na wszystkie operacje.
	 */
	public static void setThreadPolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
