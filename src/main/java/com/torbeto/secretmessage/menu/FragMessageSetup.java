/*
 * First step of message creation: sets the time limit, difficulty and shape, starting from the
 * activity's currentMessage when one exists. Both sliders have three stops (0, 50 and 100) and
 * snap to the nearest one on release. Continue maps those stops to concrete values, writes them
 * and the chosen shape onto the message, stores it on the activity and shows FragMessageCreate.
 */
package com.torbeto.secretmessage.menu;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.Shape;
import com.torbeto.secretmessage.models.ShapeFactory;

import java.util.ArrayList;

public class FragMessageSetup extends Fragment {

	/**
	 * Fields so that both the snap listener and the continue handler can read the sliders.
	 */
	SeekBar timeLimitSlider;
	SeekBar difficultySlider;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View frag = inflater.inflate(R.layout.frag_message_setup, null);
    	
    	View settings = frag.findViewById(R.id.fms_settings);
    	settings.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				Intent intent = new Intent(getActivity(), ActivitySettings.class);
				startActivity(intent);
			}
		});
    	
    	// grab a reference to the activity so we can alter it's information once selected values are changed
    	final ActivityMessageCreation activity = ((ActivityMessageCreation)getActivity());
    	
    	// if a new message try and get the values saved in a previous message use them as default
    	final Message currentMessage = activity.currentMessage;
    	
    	// --------------------------------------------------
    	// slider setup
    	
    	timeLimitSlider = ((SeekBar)frag.findViewById(R.id.fms_time_limit_slider));
		difficultySlider = ((SeekBar)frag.findViewById(R.id.fms_difficulty_slider));

		// Maps stored values back to stops: a negative time limit gives 100, a limit of 5 or less
		// gives 0, and any other gives 50 (10 gives 50). Difficulty 1.0 gives 0, anything strictly
		// between 1.0 and 2.0 gives 50, and anything else gives 100. Without a message the sliders
		// keep their layout defaults.
		if (currentMessage != null) {
			if (currentMessage.timeLimit < 0) {
				timeLimitSlider.setProgress(100);
			} else if (currentMessage.timeLimit <= 5) {
				timeLimitSlider.setProgress(0);
			} else{
				timeLimitSlider.setProgress(50);
			}
			
			if (currentMessage.difficulty == 1.0) {
				difficultySlider.setProgress(0);
			} else if (currentMessage.difficulty > 1.0 && currentMessage.difficulty < 2.0) {
				difficultySlider.setProgress(50);
			} else {
				difficultySlider.setProgress(100);
			}
		}
			
    	// --------------------------------------------------
    	// the shape selection area
		
		final ArrayList<Shape> shapes = ShapeFactory.getAllShapes();
		// Uses the shape type's enum ordinal as the list index, so getAllShapes must list shapes
		// in the enum's order; with no message the first shape is selected.
		shapes.get(currentMessage != null ? currentMessage.shape.shapeType.ordinal() : 0).selected = true;
		final ShapeArrayAdapter adapter = new ShapeArrayAdapter(getActivity(), R.layout.shape_view, shapes);
		
		ListView shapesListView = (ListView)frag.findViewById(R.id.fms_shape_layout);
		shapesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		shapesListView.setAdapter(adapter);
		shapesListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clearing the old flag before setting the new one keeps exactly one shape
				// selected.
				adapter.getSelectedItem().selected = false;
				adapter.getItem(position).selected = true;
				adapter.notifyDataSetChanged();
			}
        });
		
		// --------------------------------------------------
    	// continue button
    	
    	View continueButton = frag.findViewById(R.id.fms_continue_button);
    	continueButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				int timeLimitProgress =  timeLimitSlider.getProgress();
				int difficultyProgress =  difficultySlider.getProgress();
				
				// Bands match the snap stops: progress under 25 gives 5, under 75 gives 10, and
				// the rest keeps -1 (progress 60 gives 10).
				int timeLimit = -1;
				if (timeLimitProgress < 25) {
					timeLimit = 5;
				} else if (timeLimitProgress < 75) {
					timeLimit = 10;
				}
				
				// The same bands give difficulty 1.0, 1.5 or 2.0 (progress 50 gives 1.5).
				double difficulty = 1.0;
				if (difficultyProgress < 25) {
					difficulty = 1.0;
				} else if (difficultyProgress < 75) {
					difficulty = 1.5;
				} else {
					difficulty = 2.0;
				}
				
				// if the message is not yet defined lets define it, otherwise hang on too the old one
				Message message = currentMessage;
				// An existing message is reused so its other fields survive; only the four fields
				// below are overwritten.
				if (message == null) message = new Message();
				
				message.fromUser = UserHandler.getCurrentUser();
				message.timeLimit = timeLimit;
				message.difficulty = difficulty;
				message.shape = adapter.getSelectedItem();
				
				// Once created we set the values on the activity so we can access them later
				activity.currentMessage = message;

				activity.displayNewFragment(new FragMessageCreate(), null);
			}
    	});
	
    	// --------------------------------------------------
    	// Listen to the time and difficulty sliders & lock to on value of each on mouse up (after touch release)
    	SeekBar.OnSeekBarChangeListener valueLocker = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
		    	// Snaps to the nearest stop: under 25 goes to 0, under 75 to 50, the rest to 100
		    	// (release at 80 animates to 100). The animation drives the "progress" property
		    	// over 100 ms.
		    	int userLeftAt = seekBar.getProgress();
		    	int newProgress;
		    	if (userLeftAt < 25) {
		    		newProgress = 0;	
		    	} else if (userLeftAt < 75) {
		    		newProgress = 50;
		    	} else {
		    		newProgress = 100;
		    	}
		    	ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", newProgress);
		    	anim.setDuration(100);
		    	anim.start();
			}
    	}; 
    	timeLimitSlider.setOnSeekBarChangeListener(valueLocker);
    	difficultySlider.setOnSeekBarChangeListener(valueLocker);
    	
        return frag;
    }
    
}
