/*
 * Builds and shows standard alert dialogs with one, two or three buttons, each in a resource-id
 * form and a plain-string form that otherwise follow the same steps. Every variant also routes
 * cancelling the dialog onto one of its button listeners. Callers can therefore handle dismissal
 * in the same place as a button press.
 */
package com.torbeto.secretmessage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;

public class DialogHelper {

	/**
	 * Uses the no-internet title and message with an OK button and no listener, so pressing or
	 * cancelling only closes the dialog.
	 */
	public static void displayNoInternetDialog(Context ctx) {
		singleButtonDialog(ctx, R.string.dialog_no_internet_title, 
				R.string.dialog_no_internet_message, R.string.global_ok, null);
	}
	
	/**
	 * Takes string resource ids for the title, message and button text, and puts the single button
	 * in the neutral slot.
	 */
	public static void singleButtonDialog(Context ctx, 
			int title, int msg, int buttonText, 
			OnClickListener onBtnPress) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNeutralButton(buttonText, onBtnPress);
		
		// Captured by the anonymous cancel listener so that cancelling reuses the button's
		// listener.
		final OnClickListener onBtnPressFinal = onBtnPress;
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onBtnPressFinal != null) {
					// On cancel the listener receives which = 0, not
					// DialogInterface.BUTTON_NEUTRAL (-3), so a listener that switches on which
					// can tell a cancel from a press.
					onBtnPressFinal.onClick(dialog, 0);
				}
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
		
	}
	
	/**
	 * Same steps as the resource-id version, but with literal strings for the title, message and
	 * button text.
	 */
	public static void singleButtonDialog(Context ctx, 
			String title, String msg, String buttonText, 
			OnClickListener onBtnPress) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNeutralButton(buttonText, onBtnPress);
		
		final OnClickListener onBtnPressFinal = onBtnPress;
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onBtnPressFinal != null) {
					onBtnPressFinal.onClick(dialog, 0);
				}
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
		
	}
	
	/**
	 * Positive and negative buttons; cancelling is treated as the negative choice, with
	 * onNegativeBtnPress receiving which = 0 instead of BUTTON_NEGATIVE (-2).
	 */
	public static void twoButtonDialog(Context ctx, 
			int title, int msg, int positiveButtonText,
			OnClickListener onPositiveBtnPress, int negativeButtonText,
			OnClickListener onNegativeBtnPress) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(positiveButtonText, onPositiveBtnPress);
		builder.setNegativeButton(negativeButtonText, onNegativeBtnPress);
		
		// Only the negative listener is captured, so the positive listener never runs on cancel.
		final OnClickListener onBtnPressFinal = onNegativeBtnPress;
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onBtnPressFinal != null) {
					onBtnPressFinal.onClick(dialog, 0);
				}
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();	
		
	}
	
	/**
	 * String counterpart of the two-button dialog; cancel again goes to the negative listener.
	 */
	public static void twoButtonDialog(Context ctx, 
			String title, String msg, String positiveButtonText,
			OnClickListener onPositiveBtnPress, String negativeButtonText,
			OnClickListener onNegativeBtnPress) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(positiveButtonText, onPositiveBtnPress);
		builder.setNegativeButton(negativeButtonText, onNegativeBtnPress);
		
		final OnClickListener onBtnPressFinal = onNegativeBtnPress;
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onBtnPressFinal != null) {
					onBtnPressFinal.onClick(dialog, 0);
				}
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();		
		
	}
	
	/**
	 * Adds a neutral button alongside the positive and negative ones; as in the two-button form,
	 * cancel goes only to the negative listener, never to the neutral one.
	 */
	public static void threeButtonDialog(Context ctx, 
			int title, int msg, int positiveButtonText,
			OnClickListener onPositiveBtnPress, int neutralButtonText,
			OnClickListener onNeutralBtnPress, 
			int negativeButtonText, OnClickListener onNegativeBtnPress) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(positiveButtonText, onPositiveBtnPress);
		builder.setNeutralButton(neutralButtonText, onNeutralBtnPress);
		builder.setNegativeButton(negativeButtonText, onNegativeBtnPress);
		
		final OnClickListener onBtnPressFinal = onNegativeBtnPress;
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onBtnPressFinal != null) {
					onBtnPressFinal.onClick(dialog, 0);
				}
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();		
		
	}

	/**
	 * String counterpart of the three-button dialog, with the same cancel routing to the negative
	 * listener.
	 */
	public static void threeButtonDialog(Context ctx, 
			String title, String msg, String positiveButtonText,
			OnClickListener onPositiveBtnPress, String neutralButtonText,
			OnClickListener onNeutralBtnPress, 
			String negativeButtonText, OnClickListener onNegativeBtnPress) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(positiveButtonText, onPositiveBtnPress);
		builder.setNeutralButton(neutralButtonText, onNeutralBtnPress);
		builder.setNegativeButton(negativeButtonText, onNegativeBtnPress);
		
		final OnClickListener onBtnPressFinal = onNegativeBtnPress;
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onBtnPressFinal != null) {
					onBtnPressFinal.onClick(dialog, 0);
				}
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();		
		
	}

}
