/*
 * Describes one puzzle shape: its name, a menu image, a second image resource used for
 * calculation, its ShapeType and whether it is selected in the menu.
 */
package com.torbeto.secretmessage.models;

public class Shape {
	
	public String name = "";
	public int displayImageResId = 0;
	public int calculationImageResId = 0;
	public boolean selected;
	public ShapeType shapeType = ShapeType.SHAPE_SQUARE;
	
	public Shape(String name, int displayImageResId, int calculationImageResId, ShapeType shapeType) {
		this.name = name;
		this.displayImageResId = displayImageResId;
		this.calculationImageResId = calculationImageResId;
		this.shapeType = shapeType;
		this.selected = false;
	}

	
	
}
