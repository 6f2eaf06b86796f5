/*
 * Paints a header strip across the top of the view from a left cap, repeated middle tiles and a
 * right cap, then stretches a nine-patch outline over the rest of the height. The drawables are
 * fetched on every draw.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

public class ListViewBackground extends View {
	public ListViewBackground(Context context) {
		super(context);
	}
	public ListViewBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ListViewBackground(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(!isInEditMode()) {
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			
			BitmapDrawable leftHeader = (BitmapDrawable)getResources().getDrawable(R.drawable.menu_header_tile_left);
			BitmapDrawable middleHeader = (BitmapDrawable)getResources().getDrawable(R.drawable.menu_header_tile_middle);
			BitmapDrawable rightHeader = (BitmapDrawable)getResources().getDrawable(R.drawable.menu_header_tile_right);
			
			NinePatchDrawable boxBottom = (NinePatchDrawable)getResources().getDrawable(R.drawable.menu_box_outline);
			
			// The left tile alone sets the header height, and all three pieces are drawn at it.
			int headerHeight = leftHeader.getIntrinsicHeight();
			int leftHeaderWidth = leftHeader.getIntrinsicWidth();
			int middleHeaderWidth = middleHeader.getIntrinsicWidth();
			int rightHeaderWidth = rightHeader.getIntrinsicWidth();
			
			// Example: a width of 300, caps of 20 each and a middle of 50 give 5.2, so 6 tiles are
			// drawn. The sixth would end at 320, so it is narrowed to 270..280.
			float numMiddles = (float)(width - leftHeaderWidth - rightHeaderWidth) / (float)middleHeaderWidth;
			
			// draw header
			
            leftHeader.setBounds(0, 0, leftHeaderWidth, headerHeight);
            leftHeader.draw(canvas);
            
            for(int i = 0; i < Math.ceil(numMiddles); i++) {
            	int left = leftHeaderWidth + (i * middleHeaderWidth);
            	int right = left + middleHeaderWidth;
            	if(right > width - rightHeaderWidth) right = width - rightHeaderWidth;
            	middleHeader.setBounds(left, 0, right, headerHeight);
            	middleHeader.draw(canvas);
            }
            
            // Drawn last so it sits flush at the right edge, whatever the middle tiles did.
            rightHeader.setBounds(width - rightHeaderWidth, 0, width, headerHeight);
            rightHeader.draw(canvas);
            
            // draw box outline
            
            boxBottom.setBounds(0, headerHeight, width, height);
            // The outline starts below the header and runs to the bottom of the view.
            boxBottom.draw(canvas);
		} else {
			super.onDraw(canvas);
		}
	}
}
