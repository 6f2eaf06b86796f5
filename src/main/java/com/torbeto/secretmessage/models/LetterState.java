/*
 * Lists the three display states a Letter can take: normal, highlighted or selected.
 */
package com.torbeto.secretmessage.models;

public enum LetterState {
	LETTER_NORMAL,
	LETTER_HIGHLIGHTED,
	LETTER_SELECTED
}
