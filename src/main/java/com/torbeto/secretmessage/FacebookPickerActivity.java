package com.torbeto.secretmessage;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.facebook.FacebookException;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

/**
 * Hosts the Facebook friend picker. The chosen friends go back through the application's selected
 * users, and the activity finishes with RESULT_OK.
 */
public class FacebookPickerActivity extends FragmentActivity {

	/**
	 * The intent data that asks for the friend picker.
	 */
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
	
	private FriendPickerFragment friendPickerFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_picker);
		
		// On recreation the FragmentManager restores the picker itself.
		FragmentManager manager = getSupportFragmentManager();
		if (savedInstanceState == null) {
			friendPickerFragment = new FriendPickerFragment();
			manager.beginTransaction().add(R.id.afp_picker_fragment, friendPickerFragment).commit();
		} else {
			friendPickerFragment = (FriendPickerFragment)manager.findFragmentById(R.id.afp_picker_fragment);
		}
		
		friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				DialogHelper.singleButtonDialog(
						FacebookPickerActivity.this, 
						R.string.dialog_facebook_picker_error_title, 
						R.string.dialog_facebook_picker_error_message, 
						R.string.global_ok, 
						null);
			}
		});
		
		friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> fragment) {
				((SecretMessageApplication)getApplication()).setSelectedUsers(friendPickerFragment.getSelection());
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Loads the friend list, keeping any selection already made.
		friendPickerFragment.loadData(false);
	}
}
