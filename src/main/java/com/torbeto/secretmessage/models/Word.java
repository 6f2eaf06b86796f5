/*
 * Holds one upper-cased word of a message as Letter objects, plus the grid cells where it has been
 * placed and found and revealed flags.
 */
package com.torbeto.secretmessage.models;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class Word {

	public String wordString;
	private Letter[] letters;
	/**
	 * Grid cells in the order they were added; clearGridReferences empties the list.
	 */
	private ArrayList<GridReference> gridReferences = new ArrayList<GridReference>();
	public boolean found = false;
	public boolean revealed = false;
	
	/**
	 * The word is upper-cased here too, so words built outside Message are upper-case as well. One
	 * Letter is made per character.
	 */
	public Word(String word, Context context) {
		this.wordString = word.toUpperCase();
		this.letters = new Letter[this.wordString.length()];
		for (int i=0; i < this.wordString.length(); i++) {
			this.letters[i] = new Letter(this.wordString.charAt(i), context);
		}
	}
	
	/**
	 * There is no bounds check: i must be from 0 to the word length minus 1.
	 */
	public Letter letterAtIndex(int i) {
		return letters[i];
	}
	
	public int numGridReferences() {
		return gridReferences.size();
	}
	
	public void clearGridReferences() {
		gridReferences.clear();
	}
	
	public void addGridReference(GridReference ref) {
		gridReferences.add(ref);
	}
	
	public GridReference gridReferenceAtIndex (int i) {
		return gridReferences.get(i);
	}
	
}
