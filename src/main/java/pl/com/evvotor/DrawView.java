/*
 * Draws examination marks over a camera preview. A JSONObject supplied from outside holds point
 * lists ("points", "lost", "new", "old") and a lesion outline ("polygon" or "polygonImgCurrent"),
 * all in 640x480 picture coordinates. onDraw rotates the canvas by 90 degrees and toggles the
 * viewfinder. It then draws circles for the point lists and the outline in yellow, scaling
 * coordinates by the height and width given to the constructor. setPreview must be called before
 * the first draw, because drawing reads the preview's layout width; a null viewfinder or JSON
 * object is tolerated. The shared State picks the circle colours and whether the outline is drawn
 * as vertices or as closed lines.
 */
package pl.com.evvotor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.connection.State;

class DrawView extends SurfaceView {
	private static final int ALPHA = 0x66;
	private static final float WIDTH = 12f;
	private static final float PICTURE_WIDTH_SIZE = 640f;
	private static final float PICTURE_HEIGHT_SIZE = 480f;

	private static final Paint paintIn;
	private static final Paint paintOut;
    /**
     * The mark paints are static and shared by every instance. All are 3px strokes: red for new
     * marks, green for old, and yellow for lost marks and the outline.
     */
    private static final float WIDTH_SIDUS = 3.0f;
    private static final Paint paintSidus;
    private static final Paint paintOldSidus;
    private static final Paint paintLostSidus;
    private static final int RADIUS_SIDUS = 20;
	static {
		paintIn = new Paint();
		paintIn.setStyle(Paint.Style.STROKE);
		paintIn.setColor(Color.WHITE);
		paintOut = new Paint();
		paintOut.setStyle(Paint.Style.STROKE);
		paintOut.setColor(Color.WHITE);
		paintOut.setStrokeWidth(WIDTH);
		paintOut.setAlpha(ALPHA);
		
        paintSidus = new Paint();
        paintSidus.setStyle(Paint.Style.STROKE);
        paintSidus.setStrokeWidth(WIDTH_SIDUS);
        paintSidus.setColor(Color.RED);
        
        paintOldSidus = new Paint();
        paintOldSidus.setStyle(Paint.Style.STROKE);
        paintOldSidus.setStrokeWidth(WIDTH_SIDUS);
        paintOldSidus.setColor(Color.GREEN);
        
        paintLostSidus = new Paint();
        paintLostSidus.setStyle(Paint.Style.STROKE);
        paintLostSidus.setStrokeWidth(WIDTH_SIDUS);
        paintLostSidus.setColor(Color.YELLOW);
	}

	private FrameLayout preview;
	private ImageView viewfinder;
	private final State state;

	/**
	 * flaga rozpoznaje czy to swiezy pomiar
	 */
	private boolean naevus = false;
	private int height;
	private int width;
	private JSONObject jsonObject;

	public DrawView(Context context, State state, int height, int width) {
		super(context);
		this.state = state;
		this.height = height;
		this.width = width;
		// SurfaceView skips onDraw by default; clearing this flag lets invalidate() reach onDraw.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("DrawView", "onDraw");

		// After rotate(90), a canvas point (x, y) appears on screen at (-y, x). This is why the
		// drawing helpers subtract the preview width from y to bring the marks back into view.
		canvas.rotate(90.0f);
		Log.d("DrawView", "width: " + canvas.getWidth() + " height: " + canvas.getHeight());

		ViewGroup.LayoutParams params = preview.getLayoutParams();

		// These locals shadow the fields of the same names and are used only for logging.
		int height = params.height;
		int width = params.width;
		Log.d("DrawView", "width: " + width + " height: " + height);

		// Visibility here follows the view's own naevus field, while the drawing steps below read
		// state.isNaevus().
		if (isNaevus() || state.isNewExamine()) {
			if (viewfinder != null) {
				viewfinder.setVisibility(View.VISIBLE);
			}

		} else if (viewfinder != null) {
			viewfinder.setVisibility(View.INVISIBLE);
		}

		try {
			// Marks are drawn first and the outline over them. A JSONException from the marks
			// skips the outline for this frame.
			draw(canvas, jsonObject);

			drawBorder(canvas, jsonObject, paintLostSidus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
    private void draw(Canvas canvas, JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            // For a stored examination (not new, not naevus), "points" is read as text, parsed and
            // written back as an array, so the getJSONArray call below succeeds. On later frames
            // getString returns the array's text, which parses again.
            if (!state.isNaevus() && !state.isNewExamine() && jsonObject.has("points") && !jsonObject.isNull("points")) {
                String jsonArrayS = jsonObject.getString("points");
                JSONArray markJsonArray = new JSONArray(jsonArrayS);

                jsonObject.put("points", markJsonArray);
            }
            if (jsonObject.has("points") && !jsonObject.isNull("points")) {
                JSONArray jsonArray = jsonObject.getJSONArray("points");
                // New examinations draw their points in red; all others draw them in green.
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
                JSONArray jsonArray = jsonObject.getJSONArray("old");

                draw(canvas, jsonArray, paintOldSidus);
            }
        }
    }
	
	private void draw(Canvas canvas, JSONArray jsonArray, Paint paint) throws JSONException {
        ViewGroup.LayoutParams params = preview.getLayoutParams();

        int width = params.width;

        // Picture x scales by the view height and picture y by the view width, matching the
        // rotated canvas. With height 1280 and width 960 both factors are 2, so point (100, 50)
        // becomes (200, 100) before y is shifted by the preview width.
        float oldSizeW = this.height / PICTURE_WIDTH_SIZE;
        float oldSizeH = this.width / PICTURE_HEIGHT_SIZE;
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObjectXY = jsonArray.getJSONObject(i);

            int x = jsonObjectXY.getInt("x");
            int y = jsonObjectXY.getInt("y");

            float newx = x * oldSizeW;
            float newy = y * oldSizeH;
            newy = newy - width;

            canvas.drawCircle(newx, newy, RADIUS_SIDUS, paint);
        }
    }

	private void drawBorder(Canvas canvas, JSONObject jsonObject, Paint paint) throws JSONException {
		Log.d("onDrawBorder", "BEGIN");
		if (jsonObject != null) {
			// optJSONArray returns null when "polygon" is missing or holds text, which sends
			// control into the fallbacks below.
			JSONArray jsonArray = jsonObject.optJSONArray("polygon");
			if (jsonArray == null) {
				Log.d("onDrawBorder", "polygon is not JSONArray");

				// isNull is true both for a missing key and for an explicit null. Only a present,
				// non-null value is parsed as JSON text here, and text that is not a JSON array
				// throws.
				if (!jsonObject.isNull("polygon")) {
					Log.d("onDrawBorder", "polygon is String");
					String polygonString = jsonObject.getString("polygon");
					jsonArray = new JSONArray(polygonString);
				}

				// polygon jest ze zdjęcia z uł.
				if (jsonArray == null && !jsonObject.isNull("polygonImgCurrent")) {
					jsonArray = jsonObject.optJSONArray("polygonImgCurrent");
				}

				// With neither outline source present, nothing is drawn for the border.
				if (jsonArray == null) {
					Log.d("onDrawBorder", "polygon is NULL");
					return;
				}
			}

			// sortowanie elementow polygon wedlug i
			jsonArray = sortPolygon(jsonArray);

			// For naevus only the vertices are drawn; otherwise a closed outline.
			if (state.isNaevus()) {
				drawPoints(canvas, jsonArray, paint);
			} else {
				drawLines(canvas, jsonArray, paint);
			}
		}
	}

	private void drawLines(Canvas canvas, JSONArray jsonArray, Paint paint) throws JSONException {
		Log.d("onDrawBorder polygon", "start draw lines");

		// Each point is joined to its predecessor, and then the last point is joined back to the
		// first, so three points give 0-1, 1-2 and 2-0. Fewer than two points draw nothing.
		for (int i = 0; i < jsonArray.length(); i++) {
			if (i != 0) {
				JSONObject start = jsonArray.getJSONObject(i - 1);
				JSONObject stop = jsonArray.getJSONObject(i);

				drawLine(canvas, start, stop, paint, i);

				if (jsonArray.length() == (i + 1)) {
					// ostatnia linia
					Log.d("onDrawBorder polygon", "last line");

					start = stop;
					stop = jsonArray.getJSONObject(0);

					// For the closing segment, index i is passed only for drawLine's log message.
					drawLine(canvas, start, stop, paint, i);
				}

			}
		}
	}

	private void drawPoints(Canvas canvas, JSONArray jsonArray, Paint paint) throws JSONException {
		Log.d("onDrawBorder polygon", "start draw lines");

		// wyznaczanie skali dopasowania rysowanego elementu do widoku
		for (int i = 0; i < jsonArray.length(); i++) {
			ViewGroup.LayoutParams params = preview.getLayoutParams();
			int width = params.width;
			float oldSizeW = this.height / PICTURE_WIDTH_SIZE;
			float oldSizeH = this.width / PICTURE_HEIGHT_SIZE;

			JSONObject point = jsonArray.getJSONObject(i);

			// getLong truncates fractional coordinates before they are widened back to float.
			float x = point.getLong("x");
			float y = point.getLong("y");

			// A coordinate outside the 640x480 picture ends the loop, so this point and every
			// later one are skipped.
			if (x > PICTURE_WIDTH_SIZE || y > PICTURE_HEIGHT_SIZE) {
				Log.d("POINT", "i: " + i + " x: " + x + " y: " + y + " WARNING");
				break;
			}

			float newx = x * oldSizeW;
			float newy = y * oldSizeH;
			newy = newy - width;

			canvas.drawPoint(newx, newy, paint);
		}
	}

	private void drawLine(Canvas canvas, JSONObject start, JSONObject stop, Paint paint, int i) throws JSONException {
		ViewGroup.LayoutParams params = preview.getLayoutParams();
		int width = params.width;
		float oldSizeW = this.height / PICTURE_WIDTH_SIZE;
		float oldSizeH = this.width / PICTURE_HEIGHT_SIZE;

		float xs = start.getLong("x");
		float ys = start.getLong("y");

		float xe = stop.getLong("x");
		float ye = stop.getLong("y");

		// A segment with either end outside the picture is skipped on its own; the other segments
		// are still drawn.
		if (xs > PICTURE_WIDTH_SIZE || ys > PICTURE_HEIGHT_SIZE || xe > PICTURE_WIDTH_SIZE
				|| ye > PICTURE_HEIGHT_SIZE) {
			Log.d("LINE", "i: " + i + " xFStart: " + xs + " yFStart: " + ys + " xFStop: " + xe + " yFStop: " + ye
					+ " xs: " + start.getLong("x") + " ys: " + start.getLong("y") + " xe: " + stop.getLong("x") + " ye: "
					+ stop.getLong("y") + " WARNING");
			return;

		}

		xs = xs * oldSizeW;
		ys = ys * oldSizeH;

		xe = xe * oldSizeW;
		ye = ye * oldSizeH;

		// Both ends get the same shift as the circle marks, so the outline lines up with them.
		ys = ys - width;
		ye = ye - width;

		canvas.drawLine(xs, ys, xe, ye, paint);
	}

	/**
	 * sortowanie elementow polygonu wedlug pola i
	 */
	private JSONArray sortPolygon(JSONArray jsonArray) throws JSONException {
		JSONArray sortJsonArray = new JSONArray();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject point = jsonArray.getJSONObject(i);
			int j = point.getInt("i");

			// Each point is placed at the index named by its "i" field, so the input order does
			// not matter. A repeated index keeps the last point. A skipped index is left null,
			// which later makes getJSONObject throw; onDraw catches that exception.
			sortJsonArray.put(j, point);
		}

		return sortJsonArray;
	}

	public boolean isNaevus() {
		return naevus;
	}

	/**
	 * This flag changes only viewfinder visibility in onDraw; the drawing choices follow
	 * state.isNaevus().
	 */
	public void setNaevus(boolean naevus) {
		this.naevus = naevus;
	}

	/**
	 * The object passed here may be modified while drawing, because draw rewrites its "points"
	 * entry.
	 */
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	/**
	 * This must be set before the view is first drawn, because onDraw and each drawing helper read
	 * its layout params.
	 */
	public void setPreview(FrameLayout preview) {
		this.preview = preview;
	}

	public void setViewfinder(ImageView viewfinder) {
		this.viewfinder = viewfinder;
	}
}
