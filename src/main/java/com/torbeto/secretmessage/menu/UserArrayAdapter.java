/*
 * Shows each User as a row with a name and avatar, reusing row views through a ViewHolder kept in
 * the view's tag. An avatar download starts for every user whose image URL is non-empty; there is
 * no flag to turn it off.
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
import com.torbeto.secretmessage.api.DownloadImageTask;
import com.torbeto.secretmessage.models.User;

import java.util.List;

public class UserArrayAdapter extends ArrayAdapter<User> {
	
	Context context;
	
	public UserArrayAdapter(Context context, int resourceId,
			List<User> items) {
		super(context, resourceId, items);
		this.context = context;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		User user = getItem(position);
		
	    ViewHolder holder;
	    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.user_view, null);
	        holder = new ViewHolder();
	        holder.txtName = (TextView) convertView.findViewById(R.id.uv_name);
	        holder.avatar = (ImageView) convertView.findViewById(R.id.uv_avatar_image);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    
	    // An empty URL clears both the tag and the drawable, so a recycled row does not show the
	    // previous user's picture. Otherwise the URL reaches the download task as the view's tag.
	    if (user.imageUrl.length() > 0) {
	    	holder.avatar.setTag(user.imageUrl);
	    	new DownloadImageTask(context).execute(holder.avatar);
	    } else {
	    	holder.avatar.setTag(null);
	    	holder.avatar.setImageDrawable(null);
	    }
	    
	    holder.txtName.setText(user.name);
	    
	    return convertView;
	}
	
	private class ViewHolder {
	    TextView txtName;
	    ImageView avatar;
	  }
}
