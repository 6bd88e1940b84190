/*
 * Robolectric tests for local notifications: NotificationManagerModule either shows a notification
 * at once or stores a row through PendingNotificationDataSource and sets an alarm, and the alarm
 * or a boot broadcast later shows the row and deletes it. Tapping a notification restarts
 * MainActivity with an intent whose extras pass the payload to Engine. Each test launches a fresh
 * activity first, and helpers write rows straight to the data source, send the boot broadcast and
 * drain the main looper so receivers have run before results are read.
 */
package com.velteno.micromachines.android.gplay.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.micromachines.android.gplay.R;
import com.velteno.standin.engine.Engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    private ActivityController<MainActivity> m_controller;
    private Application m_app;
    private ShadowAlarmManager m_alarms;

    @Before
    public void setUp()
    {
        // Engine's static log is cleared before launching so payload calls seen later come only
        // from this test.
        Engine.reset();
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        m_app = m_controller.get().getApplication();
        m_alarms = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void notificationForNowShowsAtOnceAndItsTapHandsThePayloadToTheEngine()
    {
        // A delay of 0 seconds posts the notification immediately, titled with the app name rather
        // than the queued title.
        queue("Your car is ready", "garage:3", 0);

        Notification shown = onlyShown();
        assertEquals(m_app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your car is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent targets MainActivity with a local extra; delivering it as a new intent
        // passes its payload to setLocalNotificationPayload.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.hasExtra("local"));

        m_controller.newIntent(tap);
        assertEquals("garage:3", Engine.last("setLocalNotificationPayload")[0]);
    }

    @Test
    public void laterNotificationWaitsInTheDatabaseUntilItsAlarmFires() throws Exception
    {
        // Read before queuing so the alarm time can be checked: a 60-second delay puts the row at
        // wall-clock time plus 60000 ms and the alarm at this elapsed time plus 60000 ms.
        long elapsed = SystemClock.elapsedRealtime();
        queue("Daily race", "race:1", 60);

        assertEquals(0, shadowOf(notificationManager()).size());
        List<PendingNotificationEntry> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("race:1", rows.get(0).getPayload());
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, rows.get(0).getTimestamp());
        ScheduledAlarm alarm = m_alarms.getNextScheduledAlarm();
        assertEquals(elapsed + 60000, alarm.triggerAtTime);

        // Firing the alarm's PendingIntent and draining the looper shows the stored text and
        // deletes its row.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Daily race", onlyShown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void cancelAllRemovesTheAlarmsOfQueuedAndRescheduledRows()
    {
        queue("Queued now", "a", 60);
        // This row is only in the database until the boot broadcast reschedules it, which adds the
        // second alarm beside the one from queue.
        store("Stored before the reboot", ShadowSystem.currentTimeMillis() + 120000);
        bootCompleted();
        assertEquals(2, m_alarms.getScheduledAlarms().size());

        // Cancelling all removes both alarms, whichever path set them, and empties the table.
        NotificationManagerModule.instance().cancelAllNotifications();
        assertTrue(m_alarms.getScheduledAlarms().isEmpty());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void bootShowsOverdueRowsAndDisablesItselfOnceNoneAreLeft()
    {
        store("Missed while off", ShadowSystem.currentTimeMillis() - 1000);
        // A broadcast with another action reaches the receiver class directly but must neither
        // show nor delete anything.
        m_app.sendBroadcast(new Intent("com.example.OTHER").setClass(m_app, PendingNotificationBootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notificationManager()).size());
        assertEquals(1, rows().size());

        // The boot broadcast shows the overdue row, deletes it and, with no rows left, disables
        // the boot receiver component.
        bootCompleted();
        assertEquals("Missed while off", onlyShown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(rows().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, m_app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(m_app, PendingNotificationBootReceiver.class)));
    }

    @Test
    public void bootShowsEachOverdueRowAndReschedulesEachFutureOne() throws Exception
    {
        // The receiver handles them all within one millisecond
        storeTwoOverdueAndTwoFuture();
        long elapsed = SystemClock.elapsedRealtime();

        bootCompleted();
        // Overdue rows are shown and removed; future rows stay stored, so the receiver keeps its
        // default enabled state.
        assertEquals(Arrays.asList("Overdue 1", "Overdue 2"), shownPayloads());
        List<PendingNotificationEntry> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("Future 1", rows.get(0).getBody());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, m_app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(m_app, PendingNotificationBootReceiver.class)));

        List<ScheduledAlarm> alarms = m_alarms.getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms)
        {
            // Both future rows were stored at now plus 30000 ms, so each alarm is set at the
            // elapsed time read before the boot plus 30000 ms.
            assertEquals(elapsed + 30000, alarm.triggerAtTime);
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the alarms fire all four payloads have been shown; shownPayloads sorts them so the
        // order of showing does not matter.
        assertEquals(Arrays.asList("Future 1", "Future 2", "Overdue 1", "Overdue 2"), shownPayloads());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void secondBootReceiverAlsoKeepsEachRow()
    {
        storeTwoOverdueAndTwoFuture();
        // The receiver in the other package, called directly with a boot intent, shows the two
        // overdue rows and sets alarms for the two future ones as well.
        new com.jalmera.mm.Notifications.PendingNotificationBootReceiver().onReceive(m_app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(Arrays.asList("Overdue 1", "Overdue 2"), shownPayloads());
        assertEquals(2, m_alarms.getScheduledAlarms().size());
    }

    @Test
    public void startIntentExtrasChooseTheEnginePayloadCall()
    {
        // setUp launched MainActivity without extras
        assertNull(Engine.last("setLocalNotificationPayload"));
        assertNull(Engine.last("setRemoteNotificationPayload"));

        // A remote extra sends the payload to setRemoteNotificationPayload and leaves the local
        // call untouched.
        m_controller.newIntent(new Intent().putExtra("remote", 0).putExtra("payload", "gift:9"));
        assertEquals("gift:9", Engine.last("setRemoteNotificationPayload")[0]);
        assertNull(Engine.last("setLocalNotificationPayload"));

        Intent start = new Intent(m_app, MainActivity.class).putExtra("local", 0).putExtra("payload", "race:4");
        // A local extra on the starting intent of a fresh launch reaches
        // setLocalNotificationPayload too, not only through a new intent.
        Robolectric.buildActivity(MainActivity.class, start).setup();
        assertEquals("race:4", Engine.last("setLocalNotificationPayload")[0]);
    }

    private void queue(String body, String payload, int seconds)
    {
        // Texts go in as UTF-8 bytes and the delay in seconds; the title passed here is not what
        // the notification shows.
        NotificationManagerModule.instance().queueLocalNotification(bytes("title"), bytes(body), bytes(payload), seconds);
    }

    private static byte[] bytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void store(String body, long timestamp)
    {
        PendingNotificationDataSource dataSource = new PendingNotificationDataSource(m_app);
        dataSource.open();
        // The body doubles as the payload, so shownPayloads can identify each row by its text.
        dataSource.createPendingNotificationEntry(m_app.getString(R.string.app_name), body, body, timestamp);
        dataSource.close();
    }

    private void storeTwoOverdueAndTwoFuture()
    {
        long now = ShadowSystem.currentTimeMillis();
        store("Overdue 1", now - 2000);
        store("Overdue 2", now - 1000);
        store("Future 1", now + 30000);
        store("Future 2", now + 30000);
    }

    // The payload each shown notification's tap hands on, sorted
    private List<String> shownPayloads()
    {
        List<String> payloads = new ArrayList<String>();
        for (Notification shown : shadowOf(notificationManager()).getAllNotifications())
        {
            payloads.add(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("payload"));
        }
        Collections.sort(payloads);
        return payloads;
    }

    private List<PendingNotificationEntry> rows()
    {
        PendingNotificationDataSource dataSource = new PendingNotificationDataSource(m_app);
        dataSource.open();
        List<PendingNotificationEntry> rows = dataSource.getAllPendingNotifications();
        dataSource.close();
        return rows;
    }

    private void bootCompleted()
    {
        m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the receiver finish before the caller inspects notifications or rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager()
    {
        return (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification onlyShown()
    {
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        // Asserts exactly one notification was shown before returning it.
        assertEquals(1, shown.size());
        return shown.get(0);
    }
}
