/*
 * Posts a notification handed over in a broadcast, deletes its row from the pending-notification
 * store, and disables the boot receiver once no rows remain. The sender packs the notification,
 * its display id and its database row id into extras under the three key constants. The boot
 * receiver fills these extras when it schedules an entry that is still in the future, so this
 * receiver is the second half of that delayed path.
 */
package com.jalmera.mm.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class NotificationDelayReceiver extends BroadcastReceiver
{
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_DB_ID = "notification_db_id";

    @Override
    public void onReceive(Context a_context, Intent a_intent)
    {
        Bundle m_extras = a_intent.getExtras();

        // Broadcasts missing the display id or the notification are ignored; the row id is not
        // checked and reads as 0 when absent.
        if(m_extras.containsKey(NOTIFICATION_ID) && m_extras.containsKey(NOTIFICATION))
        {
            NotificationManager m_manager = (NotificationManager) a_context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification m_notification = a_intent.getParcelableExtra(NOTIFICATION);
            int m_notificationId = a_intent.getIntExtra(NOTIFICATION_ID, 0);
            long m_notificationDBId = a_intent.getLongExtra(NOTIFICATION_DB_ID, 0);

            m_manager.notify(m_notificationId, m_notification);

            PendingNotificationDataSource m_dataSource = new PendingNotificationDataSource(a_context);
            // The store must be opened before the delete and the count, and closed only after
            // both.
            m_dataSource.open();
            m_dataSource.deletePendingNotificationEntry(m_notificationDBId);

            // No pending notifications left, so the boot receiver is no longer needed
            if(m_dataSource.getPendingNotificationsCount() == 0)
            {
                ComponentName m_receiver = new ComponentName(a_context, PendingNotificationBootReceiver.class);
                PackageManager m_pm = a_context.getPackageManager();

                m_pm.setComponentEnabledSetting(m_receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }

            m_dataSource.close();
        }
    }
}
