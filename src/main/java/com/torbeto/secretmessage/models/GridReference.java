/*
 * Holds a row and column in the puzzle grid, built directly or from a GridSquare, and compares by
 * value.
 */
package com.torbeto.secretmessage.models;

import com.torbeto.secretmessage.play.GridSquare;

public class GridReference {

	public int row;
	public int column;
	
	public GridReference(int row, int column) {
		this.row = row;
		this.column = column;
	}
	
	/**
	 * The row comes from the square's X index and the column from its Y index.
	 */
	public GridReference (GridSquare gridSquare) {
		this.row = gridSquare.getXIndex();
		this.column = gridSquare.getYIndex();
	}
	
	/**
	 * Identity is checked first, then both coordinates; an object that is not a GridReference is
	 * never equal.
	 */
	@Override
	public boolean equals (final Object o) {
		boolean isEqual = super.equals(o);
		if (!isEqual) {
			if (o instanceof GridReference) {
				GridReference other = (GridReference)o;
				isEqual = (other.row == row) && (other.column == column);
			}
		}
		return isEqual;
	}
}
