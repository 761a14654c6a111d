package pl.com.evvotor.connection;

import org.json.JSONObject;

import pl.com.evvotor.util.Region;

/**
 * Klasa która przechowuje aktualny stan aplikacji. 
 */
public interface State {

	/**
	 * Metoda która sprawdza czy logowanie się zakończyło poprawnie.
	 * @return 
	 */
	public boolean isLoginSuccessful();
	
	/**
	 * Metoda która ustawia czy zalogowanie się zakończyło sukcesem.
	 */
	public void setLoginSuccessful(boolean loginSuccessful);
	
	/**
	 * Metoda która zwraca nazwę usera.
	 * @return
	 */
	public String getLogin();
	
	/**
	 * Metoda która ustawia nazwa usera
	 * @param login
	 */
	public void setLogin(String login);
	
	/**
	 * Metoda która zwraca ahsło usera
	 * @return
	 */
	public String getPassword();

	/**
	 * Metoda która ustawia hasło usera
	 * @param password
	 */
	public void setPassword(String password);
	
	/**
	 * Metoda która zwraca token
	 * @return
	 */
	public String getToken();

	/**
	 * Metoda która ustawia token
	 * @param token
	 */
	public void setToken(String token);
	
	/**
	 * Metoda która zwraca region.
	 * @return
	 */
	public Region getRegion();

	/**
	 * Metoda która ustawia region.
	 * @param region
	 */
	public void setRegion(Region region);
	
	/**
	 * Metoda która sprawdza czy powrzednio wywoływana metoda dotyczyła 
	 * znamienia, czy piegu.
	 * 
	 * @return true jeżeli metoda dotyczyła znamiania, false jeżeli metoda 
	 * dotyczyła piegu.
	 */
	public boolean isNaevus();
	
	/**
	 * Metoda która ustawia co ostatnio wywoływaną metodą.
	 * 
	 * @param naevus
	 */
	public void setNaevus(boolean naevus);
	
	/**
	 * Metoda która sprawdza czy najnowsze sprawdzenie jest nowym sprawdzeniem 
	 * czy kontrilnym, który przycisk został użyty do przetestowania ostatniego
	 * sprawdzenia
	 * 
	 * @return
	 */
	public boolean isNewExamine();
	
	/**
	 * Metoda która ustawia czy najnowsze sprawdzenie jest nowym sprawdzeniem 
	 * czy kontrilnym, który przycisk został użyty do przetestowania ostatniego
	 * sprawdzenia
	 * 
	 * @param newExamine
	 */
	public void setNewExamine(boolean newExamine);
	
	/**
	 * Metoda która zwraca nazwę danego znamienia.
	 * 
	 * @return
	 */
	public String getCheckName();
	
	/**
	 * Metoda ustawiająca nazwę danego znamienia. Oraz ustawia 
	 * flagę isNewExamine na true (ponieważ zmiana nazwy znamienia
	 * spowodowanie zmianę sprawdzanego znamienia).
	 * 
	 * @param checkName
	 */
	public void setCheckName(String checkName);
	
	/**
	 * Metoda ustawiająca nazwę danego znamienia z pola "name" obiektu JSON.
	 * Oraz ustawia flagę isNewExamine na false.
	 * 
	 * @param checkName
	 */
	public void setJsonCheckName(JSONObject checkName);
	
	/**
	 * Pobiera informacje o statusie sprawdzenia
	 * @return
	 */
	public String getStatus();
	
	/**
	 * Sprawdza czy status sprawdzania jest zaakceptowany.
	 * @return
	 */
	public boolean isAcceptStatus();
	
	/**
	 * Ustawia jaki jest status sprawdzenia.
	 * 
	 * @param status
	 */
	public void setStatus(String status);
	
	/**
	 * Nazwa zdjęcia.
	 * 
	 * @return
	 */
	public String getPictureName();
	
	/**
	 * Nazwa zdjęcia.
	 * 
	 * @param pictureName
	 */
	public void setPictureName(String pictureName);
	
	/**
	 * Pobiera typ sprawdzenia.
	 * 
	 * @return type_check
	 */
	public String getTypeCheck();
	
	/**
	 * Pobiera typ sprawdzenia.
	 * 
	 * @return type_check
	 */
	public String getTypeCheckForGetStrippedHistory();
	
	/**
	 * Ustawia czy sprawdzanie za pomocą reklamy jest możliwe.
	 * 
	 * @param advertising
	 */
	public void setAdvertising(boolean advertising);
	
	/**
	 * Zwraca czy sprawdzanie za pomocą reklamy jest możliwe.
	 * 
	 */
	public boolean isAdvertising();
	
	
}
