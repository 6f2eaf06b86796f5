package com.torbeto.secretmessage.play;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torbeto.secretmessage.models.Letter;
import com.torbeto.secretmessage.models.LetterState;

/**
 * One cell of the play grid. It draws the shared Letter object, so state changes made on that
 * Letter elsewhere show on the next draw.
 */
public class GridSquare
{
	public Letter letter;
	
	//Size of the square in pixels.
	private float size;
	//The x and y index of the grid square where 0,0 is the top left corner.
	private int xIndex, yIndex;
	
	//The paints used for drawing the character, the selected character, and the grid outline.
	private Paint textPaint, textSelectedPaint, gridOutline;
	//Half the measured width and half the ascent of the character, used for centering it in the square.
	private float characterHalfWidth, characterHalfHeight;
	//Amount of X/Y axis translation needed to push the grid square into the correct location.
	private float xOffset, yOffset;
	private boolean highlighted;

	public GridSquare(Letter letter, float size, int xIndex, int yIndex, float densityScaleFactor)
	{
		this.letter = letter;
		this.size = size;
		this.xIndex = xIndex;
		this.yIndex = yIndex;
		this.highlighted = false;
		
		this.textPaint = new Paint();
	    // The text is two thirds of the square. For example, a 90 px square gives 60 px text.
	    this.textPaint.setTextSize(this.size-this.size/3);
	    this.textPaint.setColor(letter.color);
	    this.textPaint.setAntiAlias(true);
	    this.textPaint.setTypeface(letter.normalFont);
	    
	    // The copy keeps anti-aliasing and the text settings. Only the typeface changes, so the
	    // selected letter differs only in font.
	    this.textSelectedPaint = new Paint(this.textPaint);
	    this.textSelectedPaint.setTextSize(this.size-this.size/3);
	    this.textSelectedPaint.setColor(letter.color);
	    this.textSelectedPaint.setTypeface(letter.selectedFont);
	    
	    this.characterHalfWidth = textPaint.measureText(Character.toString(letter.letter))/2;
	    // ascent() is negative, so this value is negative too. Subtracting it in draw moves the
	    // baseline below the centre. For example, an ascent of -40 gives -20, which puts the
	    // baseline 20 px under the centre.
	    this.characterHalfHeight = textPaint.ascent()/2;

	    this.gridOutline = new Paint();
	    // A stroke width of 0 draws a hairline outline.
	    this.gridOutline.setStrokeWidth(0.0f);
	    this.gridOutline.setColor(Color.BLACK);
	    this.gridOutline.setStyle(Paint.Style.STROKE);
	}
	
	
	/**
	 * Draws the square's outline and the letter centered in it, using the selected font if the square is highlighted or selected.
	 */
	void draw(Canvas canvas)
	{
		RectF rectangle = new RectF(xIndex*size, yIndex*size, (xIndex+1)*size, (yIndex+1)*size);
		rectangle.offset(xOffset, yOffset);
		canvas.drawRect(rectangle, gridOutline);
		
		// Highlighted covers the current drag. LETTER_SELECTED covers words already found.
		Paint style = (highlighted || letter.state==LetterState.LETTER_SELECTED) ? textSelectedPaint : textPaint;
		
		canvas.drawText(Character.toString(letter.letter), xIndex*size+size/2-characterHalfWidth+xOffset, yIndex*size+size/2+yOffset-characterHalfHeight, style);
	}

	/**
	 * Sets the amount to move the square when rendering so it is centered on the screen.
	 * @param x X-axis to move. Although the expected value would normally be a discrete integer, we're currently moving by a floating point value so the entire grid is centered.
	 * @param y Y-axis to move. Although the expected value would normally be a discrete integer, we're currently moving by a floating point value so the entire grid is centered.
	 */
	void setOffsets(float x, float y)
	{
		xOffset = x;
		yOffset = y;
	}
	
	void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
	}
	
	boolean isHighlighted()
	{
		return highlighted;
	}
	
	boolean isSelected()
	{
		return letter.state == LetterState.LETTER_SELECTED;
	}

	
	/**
	 * Simply returns the x index of the square.
	 * @return x-index.
	 */
	public int getXIndex()
	{
		return xIndex;
	}
	
	/**
	 * Simply returns the y index of the square.
	 * @return y-index.
	 */
	public int getYIndex()
	{
		return yIndex;
	}
	
	/**
	 * Returns the size of the square in pixels.
	 * @return Size of the square in pixels.
	 */
	public float getSize()
	{
		return size;		
	}

	/**
	 * Returns the top left x position in pixels.
	 * @return Distance from the left of the screen in pixels.
	 */
	public float getXPos()
	{
		return (xIndex*size)+xOffset;
	}
	
	/**
	 * Returns the top left y position in pixels.
	 * @return Distance from the top of the screen in pixels.
	 */
	public float getYPos()
	{
		return (yIndex*size)+yOffset;
	}


	/**
	 * Only the normal paint takes the new color. The selected paint keeps the color it was given
	 * at construction.
	 */
	public void setColor(int color)
	{
		this.letter.color = color;
		this.textPaint.setColor(letter.color);
	}
}
