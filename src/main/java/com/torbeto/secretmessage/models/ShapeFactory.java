/*
 * Maps each ShapeType to a new Shape with a fixed name, menu drawable and template drawable, and
 * lists one Shape per type.
 */
package com.torbeto.secretmessage.models;

import com.torbeto.secretmessage.R;

import java.util.ArrayList;

public class ShapeFactory {
	
	/**
	 * Each call builds a new Shape, so a selection flag set on one never carries over to another
	 * caller's shapes. Each of the five types has a case.
	 */
	public static Shape getShape(ShapeType type) {
		Shape shape = null;
		
		switch (type) {
        	case SHAPE_SQUARE: 
        		shape = new Shape("Square", R.drawable.menu_shape_square, R.drawable.square, type);
        		break;
        	case SHAPE_CIRCLE: 
        		shape = new Shape("Circle", R.drawable.menu_shape_circle, R.drawable.circle, type);
        		break;
        	case SHAPE_TRIANGLE:
        		shape = new Shape("Triangle", R.drawable.menu_shape_triangle, R.drawable.triangle, type);
        		break;
        	case SHAPE_STAR:
        		shape = new Shape("Star", R.drawable.menu_shape_star, R.drawable.shape_template_star, type);
        		break;
        	case SHAPE_HEART:
        		shape = new Shape("Heart", R.drawable.menu_shape_heart, R.drawable.shape_template_heart, type);
        		break;
		}
		
		return shape;
	}
	
	/**
	 * Follows ShapeType declaration order, so index i in the result holds ordinal i, the same
	 * number Message stores for a shape.
	 */
	public static ArrayList<Shape> getAllShapes() {
		ArrayList<Shape> shapes = new ArrayList<Shape>();
		
		for (int i = 0; i < ShapeType.values().length; i++) { 
			shapes.add(getShape(ShapeType.values()[i]));
		}
		
		return shapes;
	}
}
