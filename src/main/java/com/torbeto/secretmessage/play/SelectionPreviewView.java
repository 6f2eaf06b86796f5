/*
 * Draws a floating label showing the currently selected letters: a background drawable sized to
 * the measured text plus margins, with the text centered inside it. Each call builds a new paint,
 * sizes the box, moves its center to keep the box on screen, and then draws the box and the text.
 */
package com.torbeto.secretmessage.play;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.Typefaces;

public class SelectionPreviewView
{
	Drawable backgroundDrawable;

	public SelectionPreviewView(Context context)
	{
		 // Loaded once and reused; its bounds are set again on every drawPreview call.
		 backgroundDrawable = context.getResources().getDrawable(R.drawable.selection_preview_outline);
	}
	
	public void drawPreview(Canvas canvas, String selection, int centerX, int centerY, Context context)
	{
        float textSize = context.getResources().getDimension(R.dimen.selection_text_size);
        
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typefaces.getBoldUbuntuMono(context));

		float textDrawingWidth = paint.measureText(selection);
		float halfWidth = (textDrawingWidth+context.getResources().getDimension(R.dimen.selection_text_horizontal_margin))/2;
		float halfHeight = (textSize+context.getResources().getDimension(R.dimen.selection_text_vertical_margin))/2;
		
        float correctlyOffsetCenterX = centerX;
        float correctlyOffsetCenterY = centerY;

        //Keep the preview within the left, right and top edges of the canvas.
        if (centerX-halfWidth<0)
        {
        	// Example: centerX 10 and halfWidth 50 move the center to 50, so the box spans 0 to
        	// 100 instead of -40 to 60.
        	correctlyOffsetCenterX = halfWidth;
        }
        else
        {
        	if (centerX+halfWidth>canvas.getWidth())
        	{
        		correctlyOffsetCenterX = canvas.getWidth()-halfWidth;
        	}
        }
        
        // Vertically, only the top edge is checked.
        if (centerY-halfHeight<0)
        {
        	correctlyOffsetCenterY = halfHeight;
        }
        
        
        backgroundDrawable.setBounds((int)(correctlyOffsetCenterX-halfWidth), (int)(correctlyOffsetCenterY-halfHeight), (int)(correctlyOffsetCenterX+halfWidth), (int)(correctlyOffsetCenterY+halfHeight));
        backgroundDrawable.draw(canvas);
		
		// With CENTER alignment, x is the text's middle and y is its baseline, so adding
		// halfHeight/2 lowers the baseline to sit the text roughly mid-box.
		canvas.drawText(selection, correctlyOffsetCenterX, correctlyOffsetCenterY+(halfHeight/2), paint);
	}
}
