/*
 * Names the five shapes; Message saves a shape by its position here.
 */
package com.torbeto.secretmessage.models;

public enum ShapeType {
	
	SHAPE_SQUARE,
	SHAPE_CIRCLE,
	SHAPE_TRIANGLE,
	SHAPE_STAR,
	SHAPE_HEART
}
