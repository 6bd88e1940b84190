package com.velteno.micromachines.android.gplay.Notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.micromachines.android.gplay.R;

import java.nio.charset.Charset;
import java.util.List;

/********************************************************************************************************************
 * NotificationManagerModule
 *
 * Module for scheduling local notifications.
 ********************************************************************************************************************/
public class NotificationManagerModule
{
	/** The static instance of the Local Notification Module class */
	private static NotificationManagerModule s_instance;

    /** The Main Activity handle. */
    private static Activity s_mainActivity;
	
	/******************************
	 * Public
     ******************************/
	
	/** Constructor - Initializes this class to allow communication between our engine and the device. */
	public NotificationManagerModule(Activity activity) 
	{
		// Initialize the static instance of this class, to allow other classes to retrieve this instance when
		// it is needed.
		s_instance = this;

        // Set the handles
        s_mainActivity = activity;
	}
	
	/** Returns the static instance of this class so we can use it in other classes. */
	public static NotificationManagerModule instance() 
	{
		return s_instance;
	}
	
	/**
	 * Shows a notification immediately, or schedules it with the alarm manager after timeInSeconds. Pressing the
	 * notification reopens the main activity with the given payload.
	 */
	@SuppressWarnings("deprecation")
    public void queueLocalNotification(byte[] titleText, byte[] bodyText, byte[] payload, int timeInSeconds)
	{
        // Convert byte arrays to Java Strings; the title always uses the app name
        String titleTextJavaString = s_mainActivity.getResources().getString(R.string.app_name);
        String bodyTextJavaString = new String(bodyText, Charset.forName("UTF-8"));
        String payloadJavaString = new String(payload, Charset.forName("UTF-8"));

        // ------
        // Build the notification
        // ------

        Notification.Builder builder = new Notification.Builder(s_mainActivity.getApplicationContext());

        // Set content
        builder.setContentTitle(titleTextJavaString);
        builder.setContentText(bodyTextJavaString);

        // Use notification icon
        builder.setSmallIcon(R.drawable.mm_notification);

        // Cancel the notification once pressed by user
        builder.setAutoCancel(true);

        // Set timing
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis() + (timeInSeconds * 1000L));

        // Set intent to come back to main activity when the notification is clicked
        Intent notificationIntent = new Intent(s_mainActivity.getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //  Payload
        notificationIntent.putExtra("payload", payloadJavaString);
        notificationIntent.putExtra("local", 0);

        PendingIntent pendingIntent = PendingIntent.getActivity(s_mainActivity.getApplicationContext(), (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        //	Build the notification
        Notification notification = builder.build();

        // ------
        // Display the notification
        // ------

        if (timeInSeconds <= 0)
        {
            //  No need to delay the notification, so just display it

            NotificationManager nm = (NotificationManager) s_mainActivity.getApplicationContext().getSystemService(Activity.NOTIFICATION_SERVICE);
            nm.notify(0, notification);
        }
        else
        {
            //	Delay notification by specified time
            
            // Get the time for when the notification should show
            long time = System.currentTimeMillis() + (timeInSeconds * 1000L);

            // Pending notification (so it can be displayed when the app is not running)
            PendingNotificationDataSource pendingNotificationDS = new PendingNotificationDataSource(s_mainActivity.getApplicationContext());
            pendingNotificationDS.open();
            long entryID = pendingNotificationDS.createPendingNotificationEntry(titleTextJavaString, bodyTextJavaString, payloadJavaString, time);
            pendingNotificationDS.close();

            // The delay notification receiver that should display the notification after the waiting period is over
            Intent deferredIntent = new Intent(s_mainActivity.getApplicationContext(), NotificationDelayReceiver.class);
            deferredIntent.putExtra(NotificationDelayReceiver.NOTIFICATION_ID, (int)System.currentTimeMillis());
            deferredIntent.putExtra(NotificationDelayReceiver.NOTIFICATION, notification);
            deferredIntent.putExtra(NotificationDelayReceiver.NOTIFICATION_DB_ID, entryID);

            deferredIntent.setAction(Long.toString(entryID));
            PendingIntent pendingDeferredIntent = PendingIntent.getBroadcast(s_mainActivity, (int)entryID, deferredIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set the time to wait depending on the delay time
            long futureInMillis = SystemClock.elapsedRealtime() + (timeInSeconds * 1000L);
            AlarmManager alarmManager = (AlarmManager) s_mainActivity.getApplicationContext().getSystemService(Activity.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingDeferredIntent);
        }
	}

    //  Cancels all notifications waiting for delay
    public void cancelAllNotifications()
    {
        Intent intent = new Intent(s_mainActivity.getApplicationContext(), NotificationDelayReceiver.class);
        AlarmManager alarmManager = (AlarmManager) s_mainActivity.getApplicationContext().getSystemService(Activity.ALARM_SERVICE);
        PendingNotificationDataSource pendingNotificationDS = new PendingNotificationDataSource(s_mainActivity.getApplicationContext());
        pendingNotificationDS.open();
        List<PendingNotificationEntry> pendingNotifications = pendingNotificationDS.getAllPendingNotifications();

        for (PendingNotificationEntry entry : pendingNotifications)
        {
            long entryID = entry.getId();

            intent.setAction(Long.toString(entryID));
            PendingIntent pIntent = PendingIntent.getBroadcast(s_mainActivity, (int)entryID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pIntent);
        }

        pendingNotificationDS.deleteAllPendingNotificationEntries();
        pendingNotificationDS.close();
    }
}
