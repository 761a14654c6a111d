/*
 * Holds the JSON keys and fixed values used to read server replies and build requests. STATUS_OK
 * and EXIT_CODE_OK are compared as strings against optString results, so a numeric 1 or 0 in a
 * reply matches as well.
 */
package pl.com.evvotor.json;

public class Utils {
    public static final String STATUS = "status";
    public static final String RISK = "risk";
    public static final String INFO = "info";
    public static final String POLYGON = "polygon";
    /**
     * Some keys share one string: x serves both POLYGON_X and SIDUS_POINTS_X, and risk serves both
     * RISK and USER_HISTORY_RISK.
     */
    public static final String POLYGON_X = "x";
    public static final String POLYGON_Y = "y";
    public static final String POLYGON_I = "i";
    public static final String POLYGON_IMG_CURRENT = "polygonImgCurrent";
    public static final String SIDUS_STATUS_BADANIA = "status_badania";
    public static final String SIDUS_POINTS = "points";
    public static final String SIDUS_POINTS_OLD = "old";
    public static final String SIDUS_POINTS_NEW = "new";
    public static final String SIDUS_POINTS_LOST = "lost";
    public static final String SIDUS_POINTS_X = "x";
    public static final String SIDUS_POINTS_Y = "y";
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_DESC = "error_desc";
    public static final String EXIT_CODE = "exit_code";
    public static final String EXIT_CODE_OK = "0";
    public static final String USER_HISTORY = "user_history";
    public static final String USER_HISTORY_DATA = "data";
    public static final String USER_HISTORY_RISK = "risk";
    public static final String PASSWORD = "password";
    public static final String STATUS_OK = "1";
    public static final String LOGIN_USER_CREDITS = "user_credits";
    public static final String LISTA_BADAN = "lista_badan";
    public static final String LISTA_BADAN_NAME = "name";
}
