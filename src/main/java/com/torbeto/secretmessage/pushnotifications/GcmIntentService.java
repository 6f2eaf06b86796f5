package com.torbeto.secretmessage.pushnotifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.login.ActivityLogin;

/**
 * Each incoming push intent is handled in turn on a worker thread. The broadcast receiver holds a
 * wake lock for it until the handler ends.
 */
public class GcmIntentService extends IntentService {

	/* ID value for the notification. */
	public static final int NOTIFICATION_ID = 355493;

	NotificationCompat.Builder builder;

	/* Used to send notifications to the notification manager. */
	private NotificationManager mNotificationManager;

	/**
	 * Constructor. Use the name.
	 * 
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	/**
	 * Handles cloud messages by showing a notification and going to message view.
	 * @param intent - The intent used to create the service.
	 */
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Whichever branch runs, including none for empty extras, the wake lock release after this
		// block still happens. It must stay outside these branches.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type, ignoring any message
			 * types that aren't handled here.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			}

			/*
			 * Post notification of received message.
			 */
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				String message = extras.getString("body");
				String messageKey = extras.getString("messageKey");

				/* Save the message with the notification. */
				Bundle extra = new Bundle();
				// Only the message key travels to the login screen, which can then open that
				// message.
				extra.putString("messageKey", messageKey);
				sendNotification(message, extra);
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg, Bundle extras) {

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent ni = new Intent(this, ActivityLogin.class);
		if (extras != null) {
			ni.putExtras(extras);
			ni.putExtra("Test", "test");
		}

		// Starting an activity from a service requires a new task. Clearing the task makes the
		// login screen start from scratch.
		ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// One-shot means a tap can fire this pending intent only once. Updating it gives an
		// earlier, untapped pending intent the latest push's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ni, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Secret Message").setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);

		mBuilder.setContentIntent(contentIntent);

		// Tapping the notification also removes it.
		mBuilder.setAutoCancel(true);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
