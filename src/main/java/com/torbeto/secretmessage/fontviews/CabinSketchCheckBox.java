/*
 * A CheckBox that swaps its inflated typeface for a Cabin face from Typefaces right after the
 * superclass constructor has applied the layout attributes, so every constructor path ends up with
 * the same font.
 */
package com.torbeto.secretmessage.fontviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.torbeto.secretmessage.Typefaces;

public class CabinSketchCheckBox extends CheckBox
{

	public CabinSketchCheckBox(Context context)
	{
		super(context);
		init();
	}

	public CabinSketchCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CabinSketchCheckBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		if (!isInEditMode())
		{
		Typeface oldTypeface = getTypeface();
		
		if (oldTypeface != null)
		{
			// Only a style of exactly BOLD (1) picks the bold face; BOLD_ITALIC is 3, so it gets
			// the regular one.
			if (oldTypeface.getStyle() == Typeface.BOLD)
				setTypeface(Typefaces.getCabinBold(getContext()));
			else
				setTypeface(Typefaces.getCabinRegular(getContext()));
			
		}
		else
		{
			setTypeface(Typefaces.getCabinRegular(getContext()));
		}
		}
	}
}
