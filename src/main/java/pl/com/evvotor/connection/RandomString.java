package pl.com.evvotor.connection;

import java.security.SecureRandom;

/**
 * Klasa generująca losowe ciągi znaków (litery i cyfry) o zadanej długości.
 */
public class RandomString {

	/** Dozwolone znaki */
	private static final char[] SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final SecureRandom random = new SecureRandom();

	private final char[] buf;

	public RandomString(int length) {
		buf = new char[length];
	}

	/**
	 * Metoda zwracająca nowy losowy ciąg znaków.
	 * 
	 * @return losowy ciąg
	 */
	public String nextString() {
		for (int idx = 0; idx < buf.length; ++idx) {
			buf[idx] = SYMBOLS[random.nextInt(SYMBOLS.length)];
		}
		return new String(buf);
	}
}
