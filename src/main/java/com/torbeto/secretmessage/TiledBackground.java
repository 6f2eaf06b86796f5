/*
 * Fills the view with the background nine-patch, stacked vertically, each tile stretched to the
 * full width at its intrinsic height.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

public class TiledBackground extends View {
	public TiledBackground(Context context) {
		super(context);
	}
	public TiledBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TiledBackground(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(isInEditMode()) {
			super.onDraw(canvas);
		} else {
			NinePatchDrawable tile = (NinePatchDrawable)getResources().getDrawable(R.drawable.background_tile_middle);
			
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			
			int tileHeight = tile.getIntrinsicHeight();
			
			float fillHeight = (float)height / (float)tileHeight;
			// Example: a height of 250 with tiles 100 tall gives 2.5, so 3 tiles are drawn, and
			// the last one spans 200..300, past the bottom edge.
			for(int i = 0; i < Math.ceil(fillHeight); i++) {
				int top = i * tileHeight;
				tile.setBounds(0, top, width, top + tileHeight);
				tile.draw(canvas);
			}
		}
	}
}
