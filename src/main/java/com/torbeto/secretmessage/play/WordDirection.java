package com.torbeto.secretmessage.play;

/**
 * Enumerated values for the direction of a word.
 * 
 */
public enum WordDirection {
	/**
	 * Diagonals come in two senses because a diagonal word can rise or fall from left to right.
	 */
	DIRECTION_HORIZONTAL, DIRECTION_VERTICAL, DIRECTION_DOWN_DIAGONAL, DIRECTION_UP_DIAGONAL
}
