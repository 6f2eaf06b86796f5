/*
 * A Button that replaces whatever typeface it was inflated with by a Cabin face from Typefaces: a
 * bold style maps to the bold face, and any other style or no typeface maps to the regular one.
 */
package com.torbeto.secretmessage.fontviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.torbeto.secretmessage.Typefaces;

public class CabinSketchButton extends Button
{
	public CabinSketchButton(Context context)
	{
		super(context);
		init();
	}

	public CabinSketchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CabinSketchButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Skipped in the layout editor preview, where the Typefaces lookup is not run.
		if (!isInEditMode())
		{
		Typeface oldTypeface = getTypeface();
		
		if (oldTypeface != null)
		{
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
