/*
 * Draws marker circles and an outline from a JSON reply on a canvas turned 90 degrees, scaling
 * each coordinate from the bitmap's size to the canvas. Nothing is drawn until setJsonObject
 * supplies data. Point lists are then painted red, green or yellow depending on their key and the
 * State's modes. After that, the "polygon" outline is drawn in yellow, as separate points in
 * naevus mode or otherwise as a closed chain of lines. The Paint objects are static, so every
 * instance shares them and each constructor call configures them again.
 */
package pl.com.evvotor.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.connection.State;

public class DrawView extends Drawable {

	/**
	 * Outline coordinates above 640 in x or 480 in y are treated as out of range and are not
	 * drawn.
	 */
	private static final float PICTURE_HEIGHT_SIZE = 480f;
	private static final float PICTURE_WIDTH_SIZE = 640f;
	private static final float WIDTH = 12f;
	private static final float WIDTH_SIDUS = 3f;
	/**
	 * 102 of 255 is 40% opacity.
	 */
	private static final int ALPHA = 102;

	private static final int RADIUS_SIDUS = 20;
	
	/**
	 * These paints are static, so changing one in any instance changes it for all.
	 */
	private static final Paint paintIn = new Paint();
	private static final Paint paintOut = new Paint();
	private static final Paint paintSidus = new Paint();
	private static final Paint paintOldSidus = new Paint();
	private static final Paint paintLostSidus = new Paint();
		
	private Bitmap myBitmap;
	private final State state;
	private JSONObject jsonObject;

	public DrawView(final Bitmap myBitmap, final State state) {
		this.myBitmap = myBitmap;
		this.state = state;

		paintIn.setStyle(Style.STROKE);
		paintIn.setColor(Color.WHITE);
		paintOut.setStyle(Style.STROKE);
		paintOut.setColor(Color.WHITE);
		paintOut.setStrokeWidth(WIDTH);
		paintOut.setAlpha(ALPHA);
		
		paintSidus.setStyle(Style.STROKE);
		paintSidus.setStrokeWidth(WIDTH_SIDUS);
		paintSidus.setColor(Color.RED);
		
		paintOldSidus.setStyle(Style.STROKE);
		paintOldSidus.setStrokeWidth(WIDTH_SIDUS);
		paintOldSidus.setColor(Color.GREEN);
		
		paintLostSidus.setStyle(Style.STROKE);
		paintLostSidus.setStrokeWidth(WIDTH_SIDUS);
		paintLostSidus.setColor(Color.YELLOW);
		
	}
	
	@Override
	public void draw(Canvas canvas) {

		Log.d("DrawView", "fragment onDraw");
		
		if (jsonObject != null) {
			
			// Because of the turn, x is scaled by canvas height and y by canvas width, and y is
			// shifted by minus the canvas width so it lands back in view.
			canvas.rotate(90);
			try {
				// A JSONException here skips the outline too, because both calls share one try
				// block.
				draw(canvas, jsonObject);

				onDrawBorder(canvas, jsonObject, paintLostSidus);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void draw(Canvas canvas, JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {

			// Outside naevus mode, an older examine stores "points" as a JSON string. It is parsed
			// and written back into the same object as an array, so getJSONArray below can read
			// it.
			if (!state.isNaevus()) {
				if (!state.isNewExamine()) {
					if (jsonObject.has("points") && !jsonObject.isNull("points")) {
						String jsonArrayS = jsonObject.getString("points");
						JSONArray markJsonArray = new JSONArray(jsonArrayS);
						jsonObject.put("points", markJsonArray);
					}
				}
			}
			
			JSONArray jsonArray;
		
			// Key to colour: "points" is red for a new examine and green otherwise, "lost" is
			// yellow, "new" is red and "old" is green. Later lists are painted over earlier ones.
			if (jsonObject.has("points") && !jsonObject.isNull("points")) {
				jsonArray = jsonObject.getJSONArray("points");
				if (state.isNewExamine()) {
					draw(canvas, jsonArray, paintSidus);
				} else {
					draw(canvas, jsonArray, paintOldSidus);	
				}
			}
			
			if (jsonObject.has("lost")) {
				JSONArray lostArray = jsonObject.getJSONArray("lost");
				draw(canvas, lostArray, paintLostSidus);				
			}

			if (jsonObject.has("new")) {
				JSONArray newArray = jsonObject.getJSONArray("new");
				draw(canvas, newArray, paintSidus);				
			}
			
			if (jsonObject.has("old")) {
				jsonArray = jsonObject.getJSONArray("old");
				draw(canvas, jsonArray, paintOldSidus);
			}
		}
	}
	
	/**
	 * Worked case: canvas 480 wide and 640 high, bitmap 640 by 480, point (300, 200). widthScale
	 * is 640/480 and heightScale is 480/640, so xF is 400 and yF is 150 − 480 = −330.
	 */
	private void draw(Canvas canvas, JSONArray jsonArray, Paint paint) throws JSONException {
		final float widthScale = ((float)canvas.getHeight()) / myBitmap.getHeight();
		final float heightScale = ((float)canvas.getWidth()) / myBitmap.getWidth();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObjectXY = jsonArray.getJSONObject(i);
			final int x = jsonObjectXY.getInt("x");
			final int y = jsonObjectXY.getInt("y");
			
			float xF = x * widthScale;

			float yF = y * heightScale;
			yF = yF - canvas.getWidth();
			
			canvas.drawCircle(xF, yF, RADIUS_SIDUS, paint);

		}
	}
	
    private void onDrawBorder(Canvas canvas, JSONObject jsonObject, Paint paint) throws JSONException {
    	Log.d("onDrawBorder", "BEGIN");
        if(jsonObject != null){
		    // The outline is looked up in this order: an array under "polygon", then the "polygon"
		    // value parsed as JSON text, then an array under "polygonImgCurrent". If none is
		    // found, nothing is drawn.
		    JSONArray polygon = jsonObject.optJSONArray("polygon");
		    if(polygon == null){
		        Log.d("onDrawBorder", "polygon is not JSONArray");
		        if(!jsonObject.isNull("polygon")){
		            Log.d("onDrawBorder", "polygon is String");
		            // Text under "polygon" that is not a JSON array throws JSONException, which
		            // aborts the outline.
		            polygon = new JSONArray(jsonObject.getString("polygon"));
		        }
		        if(polygon == null && !jsonObject.isNull("polygonImgCurrent")){
                    Log.d("onDrawBorder", "polygon is polygonImgCurrent");
		        	polygon = jsonObject.optJSONArray("polygonImgCurrent");
		        	Log.d("onDrawBorder", "polygonImgCurrent : " + polygon);
                }
                if(polygon == null){
                    Log.d("onDrawBorder", "polygon is NULL");
                    return;
                }
            }
		    polygon = sortPolygon(polygon);
		    if(state.isNaevus()){
                drawPoints(canvas, polygon, paint);
            }else{
                drawLines(canvas, polygon, paint);
            }
        }
    }

    /**
     * Rebuilds the array with each element at the index given by its "i" field, so elements with i
     * 2, 0, 1 come out as 0, 1, 2. A duplicate i keeps the later element, and indices that no
     * element names are left null.
     */
    private JSONArray sortPolygon(JSONArray polygon) throws JSONException {
        JSONArray newPolygon = new JSONArray();
        for(int index = 0; index < polygon.length(); index++) {
            JSONObject element = polygon.getJSONObject(index);
            int i = element.getInt("i");
            newPolygon.put(i, element);
        }
        return newPolygon;
    }

    private void drawPoints(Canvas canvas, JSONArray polygon, Paint paint) throws JSONException {
        Log.d("onDrawBorder polygon", "start draw lines");
        // The scales are recomputed for each point but depend only on the canvas and bitmap.
        for (int index = 0; index < polygon.length(); index++) {
            final float widthScale = ((float) canvas.getHeight()) / myBitmap.getHeight();
            final float heightScale = ((float) canvas.getWidth()) / myBitmap.getWidth();
            JSONObject element = polygon.getJSONObject(index);
            float x = element.getLong("x");
            float y = element.getLong("y");
            // The first out-of-range point stops the loop, so no later points are drawn.
            if (x > PICTURE_WIDTH_SIZE || y > PICTURE_HEIGHT_SIZE) {
                Log.d("POINT", "i: " + index
                        + " x: " + x
                        + " y: " + y
                        + " WARNING");
                break;
            }
            x = x * widthScale;
            y = y * heightScale;
            y = y - canvas.getWidth();
            canvas.drawPoint(x, y, paint);
        }
    }

    /**
     * Joins each element to the one before it, and at the last element also joins back to element
     * 0 to close the shape. One element draws nothing; two draw the same segment twice.
     */
    private void drawLines(Canvas canvas, JSONArray polygon, Paint paint) throws JSONException {
        Log.d("onDrawBorder polygon", "start draw lines");
        for (int index = 0; index < polygon.length(); index++) {
            if (index == 0) {
                continue;
            }
            JSONObject startElement = polygon.getJSONObject(index - 1);
            JSONObject stopElement = polygon.getJSONObject(index);
            drawLine(canvas, startElement, stopElement, paint, index);
            if (polygon.length() == (index + 1)) {
                Log.d("onDrawBorder polygon", "last line");
                startElement = stopElement;
                stopElement = polygon.getJSONObject(0);
                drawLine(canvas, startElement, stopElement, paint, index);
            }
        }
    }

    private void drawLine(Canvas canvas, JSONObject startElement, JSONObject stopElement, Paint paint, int index) throws JSONException {
        final float widthScale = ((float) canvas.getHeight()) / myBitmap.getHeight();
        final float heightScale = ((float) canvas.getWidth()) / myBitmap.getWidth();

        float xFStart = startElement.getLong("x");
        float yFStart = startElement.getLong("y");

        float xFStop = stopElement.getLong("x");
        float yFStop = stopElement.getLong("y");
        // A segment with either end out of range is logged and skipped, but the remaining segments
        // are still drawn.
        if (xFStart > PICTURE_WIDTH_SIZE
                || yFStart > PICTURE_HEIGHT_SIZE
                || xFStop > PICTURE_WIDTH_SIZE
                || yFStop > PICTURE_HEIGHT_SIZE) {

            Log.d("LINE", "i: " + index
                    + " xFStart: " + xFStart
                    + " yFStart: " + yFStart
                    + " xFStop: " + xFStop
                    + " yFStop: " + yFStop
                    + " xs: " + startElement.getLong("x")
                    + " ys: " + startElement.getLong("y")
                    + " xe: " + stopElement.getLong("x")
                    + " ye: " + stopElement.getLong("y")
                    + " WARNING");
        } else {
            xFStart = xFStart * widthScale;
            yFStart = yFStart * heightScale;

            xFStop = xFStop * widthScale;
            yFStop = yFStop * heightScale;

            yFStart = yFStart - canvas.getWidth();
            yFStop = yFStop - canvas.getWidth();

            canvas.drawLine(xFStart, yFStart, xFStop, yFStop, paint);
        }
    }

    @Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return 0;
	}

	/**
	 * Passing null makes draw paint nothing. This setter does not request a redraw; callers use
	 * invalidateSelf for that.
	 */
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;		
	}
	
	public JSONObject getJsonObject() {
		return jsonObject;
	}

}
