/*
 * Fills each row of a message list: for the message at a position it picks the other party (the
 * sender when the current user is the recipient, otherwise the recipient), then shows that
 * person's name and avatar, a status line and how long ago the message was sent. Rows are recycled
 * through a ViewHolder kept in the view's tag, so every view that getView sets must be set on
 * every call, or a reused row keeps the previous message's content. Avatar downloads start only
 * when the constructor's downloadImages flag is true.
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
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.api.DownloadImageTask;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.User;

import java.util.Date;
import java.util.List;

public class MessageArrayAdapter extends ArrayAdapter<Message> {
	
	Context context;
	/**
	 * When false, no avatar download starts and every row's image is cleared.
	 */
	boolean downloadImages;
	
	public MessageArrayAdapter(Context context, int resourceId,
			List<Message> items, boolean downloadImages) {
		super(context, resourceId, items);
		this.context = context;
		this.downloadImages = downloadImages;
	}
		 
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Message message = getItem(position);
		
	    ViewHolder holder;
	    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // Only a fresh row is inflated and has its children looked up; a recycled row brings its
	    // holder back through its tag.
	    if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.message_view, null);
	        holder = new ViewHolder();
	        holder.txtName = (TextView) convertView.findViewById(R.id.mv_name);
	        holder.txtComplete = (TextView) convertView.findViewById(R.id.mv_complete);
	        holder.txtTimeStamp = (TextView) convertView.findViewById(R.id.mv_time);
	        holder.avatar = (ImageView) convertView.findViewById(R.id.mv_avatar_image);
	        holder.tick = (ImageView) convertView.findViewById(R.id.mv_tick);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    
	    User currentUser = UserHandler.getCurrentUser();
	    User user;
	    // The list mixes sent and received messages, so the row names whoever is not the current
	    // user: if the current user is the recipient, show the sender.
	    if (currentUser.key.equals(message.toUser.key)) {
	    	user = message.fromUser;
	    } else {
	    	user = message.toUser;
	    }
	    
	    Date now = new Date();
	    // timeStamp is treated as whole seconds since the epoch, matched by dividing the current
	    // milliseconds by 1000; a message sent 90 seconds ago gives timeBetween 90.
	    long messageSeconds = (long) message.timeStamp;
	    long nowSeconds = now.getTime() / 1000;
	    long timeBetween = nowSeconds - messageSeconds;
	    
	    if (user.imageUrl.length() > 0 && downloadImages) {
	    	// The task is handed only the view, so the URL travels to it as the view's tag.
	    	holder.avatar.setTag(user.imageUrl);
	    	holder.avatar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    	new DownloadImageTask(context).execute(holder.avatar);
	    } else {
	    	// A recycled row must not keep the previous user's picture.
	    	holder.avatar.setTag(null);
	    	holder.avatar.setImageDrawable(null);
	    }
	    
	    holder.txtName.setText(user.name);
	    if (message.complete) {
	    	holder.txtComplete.setText("Completed");
	    } else {
	    	 // An unfinished message is shown as a puzzle to its recipient and as a sent note to
	    	 // its sender.
	    	 if (message.toUser.key.equals(currentUser.key)) {
	    		 holder.txtComplete.setText("Tap to solve");
	    	 } else {
	    		 holder.txtComplete.setText("Message Sent");
	    	 }
	    }
	    holder.txtTimeStamp.setText(longAgoString(timeBetween) + " ago");
	    // INVISIBLE rather than GONE keeps the tick's space, so rows line up whether or not it
	    // shows.
	    holder.tick.setVisibility(message.complete ? View.VISIBLE : View.INVISIBLE);
	    
	    return convertView;
	}
	
	private class ViewHolder {
	    TextView txtName;
	    TextView txtComplete;
	    TextView txtTimeStamp;
	    ImageView avatar;
	    ImageView tick;
	  }
	
	/**
	 * Picks the largest unit that fits and truncates. For 7199 seconds, 7199/60/60 is 1, giving "1
	 * hour". For 90000 seconds, the result is "1 day". The plural s is added whenever the shown
	 * count is not 1.
	 */
	private String longAgoString(long timeBetween) {
		
		// A zero or negative gap, such as a timestamp later than the device clock, is clamped to 1
		// so the text never reads "0 seconds".
		if (timeBetween < 1) {
			timeBetween = 1;
		}
		
		long timeToDisplay;
		String returnString;
		
		if (timeBetween < 60) {
			timeToDisplay = timeBetween;
			returnString = Long.toString(timeToDisplay) + " second";
		}
		else if (timeBetween < 3600) {
			timeToDisplay = (timeBetween / 60);
			returnString = Long.toString(timeToDisplay) + " minute";
		}
		else if (timeBetween < (3600 * 24)) {
			timeToDisplay = (timeBetween / 60 / 60);
			returnString = Long.toString(timeToDisplay) + " hour";
		}
		else {
			timeToDisplay = (timeBetween / 60 / 60 / 24);
			returnString = Long.toString(timeToDisplay) + " day";
		}
		
		if (timeToDisplay != 1) {
			returnString += "s";
		}
		
		return returnString;
	}
}
