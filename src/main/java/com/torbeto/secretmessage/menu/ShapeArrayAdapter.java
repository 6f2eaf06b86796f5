/*
 * Shows each Shape as a row with its display image and name, painting the selected shape's row
 * with a highlight colour and every other row transparent. The selection lives in each Shape's own
 * selected flag rather than in the list view, and getSelectedItem scans the items for it.
 */
package com.torbeto.secretmessage.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.models.Shape;

import java.util.List;

public class ShapeArrayAdapter extends ArrayAdapter<Shape> {
	
	Context context;
	
	public ShapeArrayAdapter(Context context, int resourceId,
			List<Shape> items) {
		super(context, resourceId, items);
		this.context = context;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Shape shape = getItem(position);
		
	    ViewHolder holder;
	    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.shape_view, null);
	        holder = new ViewHolder();
	        holder.ivShape = (ImageView) convertView.findViewById(R.id.sv_shape_image);
	        holder.tvShapeName = (TextView) convertView.findViewById(R.id.sv_shape_name);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    
	    holder.ivShape.setImageResource(shape.displayImageResId);
	    holder.tvShapeName.setText(shape.name);
	    
	    // Both branches set the background, so a recycled row that was highlighted loses the
	    // highlight.
	    if (shape.selected) {
	    	convertView.setBackgroundResource(R.color.list_view_down);
	    } else {
	    	convertView.setBackgroundResource(android.R.color.transparent);
	    }
	    
	    return convertView;
	}
	
	/**
	 * Returns the first item in list order whose selected flag is set, or null if none is; nothing
	 * here stops several items being flagged.
	 */
	public Shape getSelectedItem() {
		
		Shape selectedShape = null;
		
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).selected) {
				selectedShape = getItem(i);
				break;
			}
		}
		
		return selectedShape;
	}
	
	private class ViewHolder {
	    ImageView ivShape;
	    TextView tvShapeName;
	}
}
