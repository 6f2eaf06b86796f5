/*
 * A TextView whose constructors each end in init, which picks the bold Cabin face for a bold
 * inflated typeface and the regular one otherwise, including when no typeface is set.
 */
package com.torbeto.secretmessage.fontviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbeto.secretmessage.Typefaces;

public class CabinSketchTextView extends TextView
{

	public CabinSketchTextView(Context context)
	{
		super(context);
		init();
	}

	public CabinSketchTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CabinSketchTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Edit mode is the layout editor preview, where the custom face is not loaded.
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
