// Stand-in for the Facebook Android SDK 3 (com.facebook.widget.FriendPickerFragment), part of a
// sign-in service that can only sign in against Facebook's servers: picks any of the stand-in
// account's friends (see PickerFragment for the view). Settings in the arguments are kept as the
// fragment's arguments and not read; any number of friends can be picked.
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.FacebookStandIn;
import com.facebook.model.GraphUser;

import java.util.List;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

	public FriendPickerFragment() {
	}

	public FriendPickerFragment(Bundle args) {
		setArguments(args);
	}

	public List<GraphUser> getSelection() {
		return getSelectedItems();
	}

	@Override
	List<GraphUser> loadItems() {
		return FacebookStandIn.friends();
	}
}
