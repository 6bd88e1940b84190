/*
 * Posts a notification handed over in a broadcast intent when its alarm fires, then deletes its
 * pending database row so the boot receiver will not schedule it again. NotificationManagerModule
 * and PendingNotificationBootReceiver put the built Notification, its display id and its row id
 * into the intent under the keys below.
 */
package com.velteno.micromachines.android.gplay.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/********************************************************************************************************************
 * NotificationDelayReceiver
 * 
 * Broadcast Receiver for handling the receipt of delayed notification intents.
 ********************************************************************************************************************/
public class NotificationDelayReceiver
    extends BroadcastReceiver 
{

    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_DB_ID = "notification_db_id";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Bundle bundle = intent.getExtras();
        // Only the display id and the notification are required; the row id is read with a
        // default.
        if (bundle.containsKey(NOTIFICATION_ID) && bundle.containsKey(NOTIFICATION))
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            // A missing row id reads as 0 and is still passed to the delete below.
            long dbID = intent.getLongExtra(NOTIFICATION_DB_ID, 0);

            // Posting under an id already showing replaces that notification.
            nm.notify(id, notification);

            //  Remove from DB
            PendingNotificationDataSource pendingNotificationDS = new PendingNotificationDataSource(context);
            pendingNotificationDS.open();
            pendingNotificationDS.deletePendingNotificationEntry(dbID);
            pendingNotificationDS.close();
        }
    }
}
