/*
 * Cuts a shape out of a PlaySurface grid by sampling the centre of each cell in a mask bitmap and
 * clearing the letter wherever that pixel is fully transparent; a null bitmap leaves the grid
 * untouched.
 */
package com.torbeto.secretmessage.play;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GridShaper {
	public static void shapeGridSurface(PlaySurface grid, Bitmap shapeImage) {
		if (shapeImage != null) {
			final int cellsX = grid.numRows;
			final int cellsY = grid.numCols;
			final float cellWidth = shapeImage.getWidth() / cellsX; 
			final float cellHeight = shapeImage.getHeight() / cellsY;
			
			final float startingX = cellWidth / 2;
			final float startingY = cellHeight / 2;
			
			for (int i = 0; i < cellsX; i++) {
				for (int j = 0; j < cellsY; j++) {
					// Image width is split by numRows and height by numCols. For example, a
					// 100-pixel-wide mask over 10 rows gives 10-pixel cells, so i=3 samples x=35.
					boolean clearGridPoint = isClearPixel(shapeImage, (int)((i*cellWidth) + startingX), (int)((j*cellHeight) + startingY));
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
