package pl.com.evvotor.json;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks on the server's JSON response.
 */
public class JSONObjectUtil {

    private static final int BORDER_SIZE = 50;

    /**
     * True only when the polygon array has at least BORDER_SIZE entries. Polygon may be a real
     * array or a string holding one; a string that does not parse gives false. polygonImgCurrent is
     * used only when polygon is null or absent. A null object gives false.
     */
    public static boolean isMarkers(JSONObject jsonObject) {
        boolean result = false;
        if (jsonObject != null) {
            JSONArray polygon = jsonObject.optJSONArray(Utils.POLYGON);
            if (polygon == null) {
                Log.d("isMarkers", "polygon is not JSONArray");
                if (!jsonObject.isNull(Utils.POLYGON)) {
                    Log.d("isMarkers", "polygon is String");
                    try {
                        polygon = new JSONArray(jsonObject.getString(Utils.POLYGON));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return result;
                    }
                }

                if (polygon == null && !jsonObject.isNull(Utils.POLYGON_IMG_CURRENT)) {
                    polygon = jsonObject.optJSONArray(Utils.POLYGON_IMG_CURRENT);
                }

                if (polygon == null) {
                    Log.d("isMarkers", "polygon is NULL");
                    return result;
                }
            }
                    if(polygon.length() >= BORDER_SIZE){
                        result = true;
                    }

        }
        return result;
    }

    /**
     * True only when isRisk holds and risk lies outside 0..100, for example -1 or 101.
     */
    public static boolean isBadValueRisk(JSONObject jsonObject) {
        boolean result = false;
        if (jsonObject != null && isRisk(jsonObject)) {
            int risk = getRiskInt(jsonObject);
            if (risk < 0 || risk > 100) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Status must equal STATUS_OK ("1") as a string, and risk must be present.
     */
    public static boolean isRisk(JSONObject jsonObject) {
        return (jsonObject != null
                && jsonObject.has(Utils.STATUS)
                && jsonObject.has(Utils.RISK)
                && Utils.STATUS_OK.equals(jsonObject.optString(Utils.STATUS)));
    }

    /**
     * Returns 0 whenever isRisk is false.
     */
    public static int getRiskInt(JSONObject jsonObject) {
        return isRisk(jsonObject) ? jsonObject.optInt(Utils.RISK) : 0;
    }

}
