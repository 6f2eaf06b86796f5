package com.torbeto.secretmessage.menu;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.play.ActivityPlay;

import org.json.JSONException;

/**
 * Screen for writing the text of the activity's currentMessage. Continuing plays a single-player
 * message at once, sends a message whose recipient is already known, and otherwise moves on to
 * FragMessageSend.
 */
public class FragMessageCreate extends Fragment {

	EditText messageEditText;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View frag = inflater.inflate(R.layout.frag_message_create, null);
    	
    	View settings = frag.findViewById(R.id.fmc_settings);
    	settings.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				Intent intent = new Intent(getActivity(), ActivitySettings.class);
				startActivity(intent);
			}
		});
    	
    	messageEditText = (EditText)frag.findViewById(R.id.fmc_message_edit_text);
    	
    	// --------------------------------------------------
    	// continue button
    	
    	View continueButton = frag.findViewById(R.id.fmc_continue_button);
    	continueButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				ActivityMessageCreation activity = (ActivityMessageCreation)getActivity();
				// FragMessageSetup always sets currentMessage before showing this fragment.
				Message message = activity.currentMessage;
				
				// Only words of three or more letters go into the grid.
				message.setMessageText(messageEditText.getText().toString(), activity);
				
				if (message.words.size() == 0) {
					DialogHelper.singleButtonDialog(
							activity, 
							R.string.dialog_message_create_no_words_title, 
							R.string.dialog_message_create_no_words_message, 
							R.string.global_ok, 
							null);
				} else if (message.singlePlayerMessage) {
					// Nothing is sent: the message is played here and the creation screen closes.
					try {
						Intent playIntent = new Intent(activity, ActivityPlay.class);
						playIntent.putExtra(ActivityPlay.EXTRA_PLAY_MESSAGE, message.toJSON().toString());
						startActivity(playIntent);
						activity.finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (message.toUser != null) {
					// A reply or "send another" already has its recipient. One known only through
					// Facebook gets a Facebook request as well.
					if (message.toUser.fbId.length() > 0 && !message.toUser.registered) {
						activity.sendSingleFacebookMessage(message);
					} else {
						activity.sendMessage(message);
					}
				} else {
					activity.displayNewFragment(new FragMessageSend(), null);
				}
			}
    	});
    	
        return frag;
    }
    
}
