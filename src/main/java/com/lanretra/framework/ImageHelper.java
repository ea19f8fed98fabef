package com.lanretra.framework;

import android.graphics.Point;

public class ImageHelper {

	/**
	 * Calculate new image size with maintaining ratio.
	 * @param width : Image width
	 * @param height : Image height
	 * @param newWidth : The width that will be resized
	 * @return final calculated image size
	 */
	public static Point calculateImageSize(final int width, final int height, final int newWidth) {
		
		final Point newSize = new Point();
		
		if (newWidth == 0) {
			newSize.x = width;
			newSize.y = height;
			return newSize;
		}
		
		if(height == 0){
			newSize.x = width;
			newSize.y = width;
			return newSize;
		}
		
		final float ratio = (float)height / (float)width;
		
		final int finalWidth = newWidth;
		final int finalHeight = (int)(ratio * finalWidth);
		
		newSize.x = finalWidth;
		newSize.y = finalHeight;
		
		return newSize;
	}
}
