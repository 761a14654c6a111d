/*
 * Returns the colour of the image pixel under a screen point by copying the view's drawing cache
 * and shifting the point into view coordinates. Points off the image give 0.
 */
package pl.com.evvotor.dialog.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BodyFragmentUtil {

	public static int getColour(int x, int y, ImageView img) {
		
		img.setDrawingCacheEnabled(true);
		Bitmap hotspots = Bitmap.createBitmap(img.getDrawingCache());
		img.setDrawingCacheEnabled(false);
		
		int location[] = new int[2];
		img.getLocationOnScreen(location);
		
		final int leftBorder = location[0];
		final int topBorder = location[1];
		
		// For example, a touch at screen x 150 on a view whose left edge is at 100 reads pixel
		// column 50.
		x = x - leftBorder;
    	y = y - topBorder;
    	
    	int color = 0;
		if (x >= 0 && y >= 0 && hotspots.getWidth() > x && hotspots.getHeight() > y) {
			color = hotspots.getPixel(x, y);
		}
    	
    	return color;
	}	
	
}
