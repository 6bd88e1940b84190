/*
 * After the device finishes booting, rebuilds each stored pending notification and either posts it
 * at once if its time has passed or sets an alarm that hands it to NotificationDelayReceiver when
 * due. Alarms do not survive a reboot, which is why the stored rows are replayed here. Posted rows
 * are deleted here, while scheduled rows stay until the delay receiver deletes them. When nothing
 * is left pending, the receiver disables itself so it no longer runs at boot.
 */
package com.jalmera.mm.Notifications;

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

import java.util.Iterator;
import java.util.List;

import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.micromachines.android.gplay.Notifications.PendingNotificationEntry;
import com.jalmera.mm.R;

public class PendingNotificationBootReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context a_context, Intent a_intent)
    {
        // Only the boot-completed broadcast is handled; other actions do nothing.
        if(a_intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            PendingNotificationDataSource m_dataSource = new PendingNotificationDataSource(a_context);
            m_dataSource.open();

            // The full list is read before any deletion, so removing overdue rows inside the loop
            // does not disturb the iteration.
            List<PendingNotificationEntry> m_pendingEntries = m_dataSource.getAllPendingNotifications();

            Iterator<PendingNotificationEntry> it = m_pendingEntries.iterator();
            while(it.hasNext())
            {
                PendingNotificationEntry m_notificationEntry = it.next();

                // Each entry gets a notification with the row's title, body and due time. Tapping
                // it opens MainActivity with the row's payload, and the notification clears
                // itself.
                Notification.Builder m_notBuilder = new Notification.Builder(a_context);
                m_notBuilder.setContentTitle(m_notificationEntry.getTitle());
                m_notBuilder.setContentText(m_notificationEntry.getBody());
                m_notBuilder.setSmallIcon(R.drawable.tbt);
                m_notBuilder.setAutoCancel(true);
                m_notBuilder.setWhen(m_notificationEntry.getTimestamp());
                Intent m_notificationIntent = new Intent(a_context, MainActivity.class);
                m_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                m_notificationIntent.putExtra("payload", m_notificationEntry.getPayload());
                m_notificationIntent.putExtra("local", 0);
                // The request code is the row id. This keeps intents apart, so FLAG_UPDATE_CURRENT
                // does not overwrite another entry's extras.
                PendingIntent m_intent = PendingIntent.getActivity(a_context, (int)m_notificationEntry.getId(), m_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                m_notBuilder.setContentIntent(m_intent);

                Notification m_notification = m_notBuilder.build();

                // Overdue notifications are shown immediately, the rest are rescheduled
                if(System.currentTimeMillis() >= m_notificationEntry.getTimestamp())
                {
                    NotificationManager m_manager = (NotificationManager) a_context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Each overdue entry is posted with its row id, so several stay visible side by side.
                    int m_id = (int)m_notificationEntry.getId();
                    m_manager.notify(m_id, m_notification);

                    m_dataSource.deletePendingNotificationEntry(m_notificationEntry.getId());
                }
                else
                {
                    // The delay is positive here because the timestamp lies in the future.
                    long m_timeDifference = m_notificationEntry.getTimestamp() - System.currentTimeMillis();

                    Intent m_intentForBroadcast = new Intent(a_context, NotificationDelayReceiver.class);
                    // The id is sent twice: as an int for NotificationManager.notify and as the
                    // long row id for the delete.
                    m_intentForBroadcast.putExtra(NotificationDelayReceiver.NOTIFICATION_ID, (int)m_notificationEntry.getId());
                    m_intentForBroadcast.putExtra(NotificationDelayReceiver.NOTIFICATION, m_notification);
                    m_intentForBroadcast.putExtra(NotificationDelayReceiver.NOTIFICATION_DB_ID, m_notificationEntry.getId());
                    m_intentForBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The row id as request code keeps each entry's alarm separate. A repeat for
                    // the same row matches the same pending intent, so setting the alarm again
                    // replaces the earlier one.
                    PendingIntent m_pendingIntentForBroadcast = PendingIntent.getBroadcast(a_context, (int)m_notificationEntry.getId(), m_intentForBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The wall-clock delay is moved onto the elapsed-realtime base because the
                    // alarm uses ELAPSED_REALTIME_WAKEUP.
                    long triggerTime = SystemClock.elapsedRealtime() + m_timeDifference;

                    // Example: an entry due 10000 ms from now while elapsedRealtime reads 50000
                    // gets a trigger time of 60000 on the elapsed clock.
                    AlarmManager m_alarmManager = (AlarmManager)a_context.getSystemService(Context.ALARM_SERVICE);

                    // schedule in AlarmManager
                    m_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, m_pendingIntentForBroadcast);
                }
            }

            // Scheduled entries are still in the table, so the receiver stays enabled until the
            // delay receiver deletes the last one.
            if(m_dataSource.getPendingNotificationsCount() == 0)
            {
                ComponentName m_receiver = new ComponentName(a_context, PendingNotificationBootReceiver.class);
                PackageManager m_pm = a_context.getPackageManager();

                m_pm.setComponentEnabledSetting(m_receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }

            // Closing comes after the count, since the count needs the open database.
            m_dataSource.close();
        }
    }
}
