package com.velteno.micromachines.android.gplay.Notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.micromachines.android.gplay.R;

import java.util.List;

/********************************************************************************************************************
 * PendingNotificationBootReceiver
 * 
 * Broadcast Receiver for handling the boot intent.
 * Gets the list of pending notifications and sets them
 * up with the alarm manager again.
 ********************************************************************************************************************/
public class PendingNotificationBootReceiver
    extends BroadcastReceiver 
{

    @Override
    public void onReceive(Context context, Intent intent) 
    {        
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            //  Get all the notifications in the pending database and schedule them again

            PendingNotificationDataSource pendingNotificationDS = new PendingNotificationDataSource(context);
            pendingNotificationDS.open();
            List<PendingNotificationEntry> pendingNotifications = pendingNotificationDS.getAllPendingNotifications();

            for (PendingNotificationEntry pendingNotificationEntry : pendingNotifications)
            {
                Notification.Builder builder = new Notification.Builder(context);

                // Set content
                builder.setContentTitle(pendingNotificationEntry.getTitle());
                builder.setContentText(pendingNotificationEntry.getBody());

                // Use notification icon
                builder.setSmallIcon(R.drawable.mm_notification);

                // Cancel the notification once pressed by user
                builder.setAutoCancel(true);

                // Set timing
                builder.setWhen(pendingNotificationEntry.getTimestamp());

                // Set intent to come back to main activity when the notification is clicked
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                //  Payload
                notificationIntent.putExtra("payload", pendingNotificationEntry.getPayload());
                notificationIntent.putExtra("local", 0);

                // The row id keeps each entry's tap intent, and its payload, apart
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)pendingNotificationEntry.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);

                //	Build the notification
                Notification notification = builder.build();

                if (System.currentTimeMillis() >= pendingNotificationEntry.getTimestamp())
                {
                    //  Time already past, so display immediately

                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify((int)pendingNotificationEntry.getId(), notification);

                    //  Remove from database
                    pendingNotificationDS.deletePendingNotificationEntry(pendingNotificationEntry.getId());

                }
                else
                {
                    //  Delay required
                    long delayInMillis = pendingNotificationEntry.getTimestamp() - System.currentTimeMillis();

                    // The delay notification receiver that should display the notification after the waiting period is over
                    Intent deferredIntent = new Intent(context, NotificationDelayReceiver.class);
                    deferredIntent.putExtra(NotificationDelayReceiver.NOTIFICATION_ID, (int) pendingNotificationEntry.getId());
                    deferredIntent.putExtra(NotificationDelayReceiver.NOTIFICATION, notification);
                    deferredIntent.putExtra(NotificationDelayReceiver.NOTIFICATION_DB_ID, pendingNotificationEntry.getId());
                    deferredIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    deferredIntent.setAction(Long.toString(pendingNotificationEntry.getId()));

                    PendingIntent pendingDeferredIntent = PendingIntent.getBroadcast(context, (int) pendingNotificationEntry.getId(), deferredIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Set the time to wait depending on the delay time
                    long futureInMillis = SystemClock.elapsedRealtime() + delayInMillis;
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingDeferredIntent);
                }
            }

            //  If we've got no more notifications pending,
            //  disable the boot receiver
            int count = pendingNotificationDS.getPendingNotificationsCount();

            if (count == 0)
            {
                ComponentName receiver = new ComponentName(context, PendingNotificationBootReceiver.class);
                PackageManager pm = context.getPackageManager();

                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }

            //	Finished with notification database
            pendingNotificationDS.close();
        }
    }
}
