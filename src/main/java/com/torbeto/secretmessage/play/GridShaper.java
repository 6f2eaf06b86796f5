package com.torbeto.secretmessage.play;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GridShaper {
	/**
	 * A null image leaves the grid unchanged. Otherwise each cell is sampled at its centre in the
	 * image, and a fully transparent sample clears that cell's letter.
	 */
	public static void shapeGridSurface(PlaySurface grid, Bitmap shapeImage) {
		if (shapeImage != null) {
			final int xPixels = grid.numRows;
			final int yPixels = grid.numCols;
			// Integer division, so leftover pixels at the right and bottom are never sampled.
			// Example: width 205 over 10 gives 20, sampling x = 10, 30, ..., 190.
			final float widthPerPixel = shapeImage.getWidth() / xPixels; 
			final float heightPerPixel = shapeImage.getHeight() / yPixels;
			
			final float startingX = widthPerPixel / 2;
			final float startingY = heightPerPixel / 2;
			
			for (int i = 0; i < xPixels; i++) {
				for (int j = 0; j < yPixels; j++) {
					boolean clearGridPoint = isClearPixel(shapeImage, (int)((i*widthPerPixel) + startingX), (int)((j*heightPerPixel) + startingY));
					if (clearGridPoint) {
						grid.clearLetterAt(i, j);
					}
				}
			}
		}
	}
	
	private static boolean isClearPixel(Bitmap shapeImage, int x, int y) {
		int color = shapeImage.getPixel(x, y);
		return Color.alpha(color) == 0;
	}
}
