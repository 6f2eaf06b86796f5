// Stand-in for the Facebook Android SDK 3 (com.facebook.widget.PickerFragment), part of a sign-in
// service that can only sign in against Facebook's servers: a picker built in code (stubs have no
// resources), a "Done" button that calls the done listener, above a scrolling list with a CheckBox
// per item. loadData loads the items for the open session; with no open session it
// reports an error to the error listener, on the main looper.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.FacebookException;
import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

public abstract class PickerFragment<T extends GraphObject> extends Fragment {

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	private OnDoneButtonClickedListener onDoneButtonClickedListener;
	private OnErrorListener onErrorListener;

	private List<T> items;
	private final List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private LinearLayout itemList;

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener onDoneButtonClickedListener) {
		this.onDoneButtonClickedListener = onDoneButtonClickedListener;
	}

	public void setOnErrorListener(OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	/** Without forceReload, items already loaded (and their selection) are kept. */
	public void loadData(boolean forceReload) {
		if (items != null && !forceReload) {
			return;
		}
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			FacebookStandIn.post(new Runnable() {
				@Override
				public void run() {
					if (onErrorListener != null) {
						onErrorListener.onError(PickerFragment.this,
								new FacebookException("No open Facebook session."));
					}
				}
			});
			return;
		}
		items = loadItems();
		showItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		Button done = new Button(context);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDoneButtonClickedListener != null) {
					onDoneButtonClickedListener.onDoneButtonClicked(PickerFragment.this);
				}
			}
		});
		root.addView(done, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(context);
		itemList = new LinearLayout(context);
		itemList.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(itemList, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		showItems();
		return root;
	}

	/** The items to pick from. */
	abstract List<T> loadItems();

	/** The checked items, in list order. */
	List<T> getSelectedItems() {
		List<T> selected = new ArrayList<T>();
		for (int i = 0; i < checkBoxes.size(); i++) {
			if (checkBoxes.get(i).isChecked()) {
				selected.add(items.get(i));
			}
		}
		return selected;
	}

	/** One CheckBox per item, labelled with its name; a checked one stays checked. */
	private void showItems() {
		if (itemList == null || items == null) {
			return;
		}
		List<T> checked = getSelectedItems();
		itemList.removeAllViews();
		checkBoxes.clear();
		for (T item : items) {
			CheckBox checkBox = new CheckBox(getActivity());
			checkBox.setText(String.valueOf(item.asMap().get("name")));
			checkBox.setChecked(checked.contains(item));
			itemList.addView(checkBox);
			checkBoxes.add(checkBox);
		}
	}
}
