package pl.com.evvotor.connection;

/**
 * Klasa która genuruje token.
 */
public class GenerateToken {
	
	/** Ilość znaków */
	private static final int SIZE = 10;
	
	/**
	 * Metoda zwracająca token.
	 * 
	 * @return token
	 */
	public static String getToken(){
		RandomString rs = new RandomString(SIZE);
		return rs.nextString();
	}

}
