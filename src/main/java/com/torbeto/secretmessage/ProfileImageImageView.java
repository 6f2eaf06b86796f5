/*
 * Draws an avatar: the drawable's bitmap is scaled to cover the view, masked to a rounded
 * rectangle inset by margin, and overlaid with a frame bitmap. With no drawable, a blank avatar is
 * drawn instead. The frame and blank bitmaps are static, decoded by the first instance and shared
 * by all later ones. The frame bitmap also fixes the view's measured size.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProfileImageImageView extends ImageView {
	/**
	 * Static, so it outlives single views; it is decoded once and reused by every instance.
	 */
	private static Bitmap profileFrame = null;
	private static Bitmap profileBlank = null;
	
	private int roundedCornerSize = 0;
	private int margin = 0;
	
	public ProfileImageImageView(Context context) {
		super(context);
		initHelper(context);
	}
	
	public ProfileImageImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHelper(context);
	}
	
	public ProfileImageImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHelper(context);
	}
	
	private void initHelper(Context context) {
		if(profileFrame == null) {
			profileFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_avatar_outline);
		}
		if(profileBlank == null) {
			profileBlank = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_menu_avatar);
		}
		
		// Dimensions resolve to pixels and are truncated to int.
		roundedCornerSize = (int)context.getResources().getDimension(R.dimen.profile_picture_corner_radius);
		margin = (int)context.getResources().getDimension(R.dimen.profile_picture_margin);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// always sized to the frame bitmap
		setMeasuredDimension(profileFrame.getWidth(), profileFrame.getHeight());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The cast assumes any image set on this view is a BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable)getDrawable();
		if(drawable == null) {
			// fill in blank image
			canvas.drawBitmap(profileBlank, 0, 0, null);
		} else {
			// Skipped until the view has a non-zero size.
			if(getWidth() != 0 && getHeight() != 0) {
				Bitmap bitmap = drawable.getBitmap();
				
				Paint paint = new Paint();
				
				Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				Rect imageRect = new Rect(margin, margin, rect.width() - margin, rect.height() - margin);
				
				Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				RectF scaledDst = new RectF(imageRect);
				
				float roundPx = roundedCornerSize;
				
				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);
				// Draws the opaque rounded rectangle that acts as the mask for the next draw.
				canvas.drawRoundRect(scaledDst, roundPx, roundPx, paint);
				
				// SRC_IN keeps the source pixels only where the destination already has alpha,
				// such as the rounded rectangle just drawn.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				
				// The destination is the cover rect of the whole view, not imageRect; the mask
				// limits it to the inset rounded area. The frame drawn next uses the same rect as
				// source and destination.
				canvas.drawBitmap(bitmap, src, getScaledCroppedImageRect(bitmap, rect), paint);
				
				// draw frame on top
				
				canvas.drawBitmap(profileFrame, rect, rect, null);
			}
		}
	}
	
	// scale image to cover the rect, centred, so the overflow gets cropped
	
	private RectF getScaledCroppedImageRect(Bitmap bitmap, Rect rect) { 
		int imageWidth = bitmap.getWidth(); 
		int imageHeight = bitmap.getHeight(); 
		float scaleX = (float) rect.width() / (float) imageWidth; 
		float scaleY = (float) rect.height() / (float) imageHeight; 
		// The larger scale makes the image cover both axes. Example: a 100x100 rect and a 200x100
		// image give scales 0.5 and 1, so the image is 200x100 at left -50, top 0.
		float scale = Math.max(scaleX, scaleY); 
		float scaledWidth = (scale * imageWidth); 
		float scaledHeight = (scale * imageHeight); 
		float left = (rect.width() - scaledWidth) / 2; 
		float top = (rect.height() - scaledHeight) / 2; 
		return new RectF(left, top, left + scaledWidth, top + scaledHeight); 
	} 
}
