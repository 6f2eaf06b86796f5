/*
 * Holds one character of a word with its colour (black by default), a normal and a bold font from
 * Typefaces, and a display state.
 */
package com.torbeto.secretmessage.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.torbeto.secretmessage.Typefaces;

public class Letter {
	
	public char letter;
	public int color;
	public Typeface normalFont;
	public Typeface selectedFont;
	
	/**
	 * The constructor does not set this, so it stays null until assigned.
	 */
	public LetterState state;
	
	public Letter(char letter, Context context) {
		this.letter = letter;
		this.color = Color.BLACK;
		this.normalFont = Typefaces.getUbuntuMono(context);
		this.selectedFont = Typefaces.getBoldUbuntuMono(context);
	}

}
