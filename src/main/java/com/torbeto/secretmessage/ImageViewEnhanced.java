/*
 * Displays a bitmap fitted to the view by one of four aspect modes. The mode comes from the
 * aspectOption XML attribute, and the image comes from imageSource or from setBitmap. onMeasure
 * works out the target size in newWidth and newHeight and clears initialised. The next onDraw then
 * builds currentBitmap once, either cropped or scaled by drawWithCrop or drawNoCrop, and draws
 * that cached copy on every later frame until a new measure pass.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ImageViewEnhanced extends View {

	/**
	 * originalBitmap is the source image. currentBitmap is the scaled or cropped copy that is
	 * actually drawn, and it is rebuilt only while initialised is false.
	 */
	private Bitmap originalBitmap, currentBitmap;
	private AspectOptions option = AspectOptions.ASPECT_FIT;
	/**
	 * Set by onMeasure; in ASPECT_FIT mode drawNoCrop then overwrites them with the fitted size.
	 */
	private float newWidth, newHeight;
	private boolean initialised;
	private Paint paint;
	
	/**
	 * Each attribute integer is matched against these ordinals, so reordering the constants
	 * changes which XML value picks which mode.
	 */
	private enum AspectOptions {
		ASPECT_FILL_WIDTH,
		ASPECT_FIT,
		ASPECT_FILL_WIDTH_ADJUST_HEIGHT, // to maintain aspect ratio
		ASPECT_FILL_HEIGHT_ADJUST_WIDTH,
	}
	
    public ImageViewEnhanced(Context context) {
        super(context);
    }

    public ImageViewEnhanced(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructorHelper(context, attrs);
    }

    public ImageViewEnhanced(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        constructorHelper(context, attrs);
    }
    
    private void constructorHelper(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewEnhanced);
    	// Walks only the attributes actually present in the XML, by their styleable index.
    	for(int i = 0; i < a.length(); i++) {
    		int attr = a.getIndex(i);
    		
    		if(attr ==  R.styleable.ImageViewEnhanced_aspectOption) {
    			// An integer that matches no ordinal leaves option at its ASPECT_FIT default.
    			int aspectInt = a.getInt(attr, AspectOptions.ASPECT_FIT.ordinal());
    			if(aspectInt == AspectOptions.ASPECT_FILL_WIDTH.ordinal()) {
    				option = AspectOptions.ASPECT_FILL_WIDTH;
    			} else if(aspectInt == AspectOptions.ASPECT_FIT.ordinal()) {
    				option = AspectOptions.ASPECT_FIT;
    			} else if(aspectInt == AspectOptions.ASPECT_FILL_WIDTH_ADJUST_HEIGHT.ordinal()) {
    				option = AspectOptions.ASPECT_FILL_WIDTH_ADJUST_HEIGHT;
    			} else if(aspectInt == AspectOptions.ASPECT_FILL_HEIGHT_ADJUST_WIDTH.ordinal()) {
    				option = AspectOptions.ASPECT_FILL_HEIGHT_ADJUST_WIDTH;
    			}
    		} else if(attr == R.styleable.ImageViewEnhanced_imageSource) {
    	        int res_id = a.getResourceId(attr, 0);
    	        originalBitmap = BitmapFactory.decodeResource(getResources(), res_id);
    		}
    	}
    	a.recycle();
    	
    	paint = new Paint();
    	paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
    }
    
    public void setBitmap(Bitmap bmp) {
    	originalBitmap = bmp;
    	// requestLayout is needed because the adjust modes size the view from the bitmap's aspect
    	// ratio, and the new measure pass also clears initialised, so the cached copy is rebuilt.
    	requestLayout();
    	invalidate();
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
	        // The spec size is used as the desired size whatever the measure mode is.
	        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
	        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
	        
	        newWidth = desiredWidth;
	        newHeight = desiredHeight;
	        
	        if(originalBitmap != null) {
		        if(option == AspectOptions.ASPECT_FILL_WIDTH_ADJUST_HEIGHT) {
		        	float bitmapWidth = originalBitmap.getWidth();
		        	float bitmapHeight = originalBitmap.getHeight();
		        	newWidth = desiredWidth;
		        	// Example: a desired width of 400 with a 200x100 bitmap gives a height of
		        	// 400*100/200 = 200.
		        	newHeight = desiredWidth * bitmapHeight / bitmapWidth;
		        } else if(option == AspectOptions.ASPECT_FILL_HEIGHT_ADJUST_WIDTH) {
		        	float bitmapWidth = originalBitmap.getWidth();
		        	float bitmapHeight = originalBitmap.getHeight();
		        	newHeight = desiredHeight;
		        	// Example: a desired height of 300 with a 200x100 bitmap gives a width of
		        	// 300*200/100 = 600.
		        	newWidth = desiredHeight * bitmapWidth / bitmapHeight;
		        }
	        }
	        
			// Forces the next draw to rebuild currentBitmap for the new size.
			initialised = false;
	        setMeasuredDimension((int)newWidth, (int)newHeight);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(isInEditMode()) {
			super.onDraw(canvas);
		} else {
			// Only ASPECT_FILL_WIDTH crops; the other three modes scale the whole image.
			switch(option) {
				case ASPECT_FILL_WIDTH: {
					drawWithCrop(canvas);
					break;
				}
				case ASPECT_FIT: // deliberate fall-through
				case ASPECT_FILL_WIDTH_ADJUST_HEIGHT: // still keep same aspect ratio
				case ASPECT_FILL_HEIGHT_ADJUST_WIDTH: 
				{
					drawNoCrop(canvas);
					break;
				}
			}
		}
	}
	
	private void drawWithCrop(Canvas canvas) {
		if(!initialised && originalBitmap != null) {
			
			// An offscreen bitmap the size of the view; anything drawn outside it is lost, which
			// gives the crop.
			currentBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cropCanvas = new Canvas(currentBitmap);
			
			// scale image to new width
			
			float newHeight = originalBitmap.getHeight() * cropCanvas.getWidth() / originalBitmap.getWidth(); // scaled height (fill width)
			// The scaled height is computed in int arithmetic before it becomes a float. Example:
			// a 400x300 view and a 200x300 bitmap give a height of 600 and a top of 150-300 =
			// -150, so 150px are cut from the top and from the bottom.
			float newTop = cropCanvas.getHeight() / 2.0f - newHeight / 2.0f; // centre vertically
			
			Rect src = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
			RectF dst = new RectF(0, newTop, cropCanvas.getWidth(), newTop + newHeight);
			
			cropCanvas.drawBitmap(originalBitmap, src, dst, paint);
			
			initialised = true;
		}
		if(currentBitmap != null) {
			canvas.drawBitmap(currentBitmap, 0, 0, paint);
		}
	}
	private void drawNoCrop(Canvas canvas) {
		if(!initialised && originalBitmap != null) {
			
			float bitmapWidth = originalBitmap.getWidth();
			float bitmapHeight = originalBitmap.getHeight();
			
			// Picks whichever of fill-width or fill-height keeps the whole image inside. Example:
			// with 400x300 bounds, a 200x100 bitmap fills the width to 400x200 because 200 < 300.
			// A 100x200 bitmap would be 800 tall, so it fills the height to 150x300.
			if(option == AspectOptions.ASPECT_FIT) {
				float widthFillWidth = newWidth;
				float heightFillWidth = newWidth / bitmapWidth * bitmapHeight;
				float widthFillHeight = newHeight / bitmapHeight * bitmapWidth;
				float heightFillHeight = newHeight;
				if(heightFillWidth < newHeight) {
					newWidth = widthFillWidth;
					newHeight = heightFillWidth;
				} else {
					newWidth = widthFillHeight;
					newHeight = heightFillHeight;
				}
			}
			// In the adjust modes the measured size is used as is; the casts truncate fractions.
			currentBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)newWidth, (int)newHeight, true);	
			initialised = true;
		}
		if(currentBitmap != null) {
			float xOffset = 0, yOffset = 0;
			
			// The image is centred only on an axis where it is smaller than the view; a larger
			// axis stays at offset 0 and overflows to the right or bottom.
			if(currentBitmap.getWidth() < getWidth()) {
				xOffset = (getWidth() / 2.0f) - (currentBitmap.getWidth() / 2.0f);
			}
			if(currentBitmap.getHeight() < getHeight()) {
				yOffset = (getHeight() / 2.0f) - (currentBitmap.getHeight() / 2.0f);
			}
			canvas.drawBitmap(currentBitmap, xOffset, yOffset, paint);
		}
	}
}
