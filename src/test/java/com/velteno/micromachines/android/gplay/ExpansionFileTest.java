/*
 * Checks how the app decides whether to fetch its OBB expansion file, how it names that file and
 * how it downloads it: settings read from config_user.xml assets, the expected path under
 * Android/obb, and the flow between MainActivity, FileDownloaderService and
 * FileDownloaderAlarmReceiver. playService gives the activity's bind a chosen binder,
 * nextDownloadStart picks the real download start out of the services Robolectric records, and
 * idle() runs the main looper so dialogs and messages have settled before the assertions. Each
 * test builds its own asset zips in a temporary folder and places the OBB only when it needs one.
 */
package com.velteno.micromachines.android.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest
{
    /**
     * Holds the asset zips; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private Application m_app;
    private File m_obb;

    @Before
    public void setUp()
    {
        m_app = RuntimeEnvironment.getApplication();
        String packageName = m_app.getPackageName();
        // The file the delivery check looks for: main.1.<package>.obb under Android/obb/<package>
        // on external storage, version 1 being what the default settings give in the first test.
        m_obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName + "/main.1." + packageName + ".obb");
    }

    @Test
    public void settingsComeFromConfigUserFirstAndNameTheObbFile() throws Exception
    {
        // With only the app's own assets, a download is wanted and nothing counts as delivered
        // until the OBB is placed.
        assertTrue(ExpansionFileDownloader.shouldTryToDownloadExpansionFile(m_app));
        assertFalse(ExpansionFileDownloader.expansionFilesDelivered(m_app));
        placeObb();
        assertTrue(ExpansionFileDownloader.expansionFilesDelivered(m_app));

        String user = zipWithConfigUser("<config><property name=\"versioncode\" value=\"7\"/>"
                + "<property name=\"useExpansionFile\" value=\"false\"/></config>");
        // Adding config_user.xml overrides the version and turns the download off; the name mask
        // now differs, so the placed version-1 file no longer counts as delivered.
        m_app.getAssets().addAssetPath(user);
        assertEquals("7", ExpansionFileDownloader.getExpansionFileVersion(m_app));
        assertFalse(ExpansionFileDownloader.shouldTryToDownloadExpansionFile(m_app));
        assertEquals("main.0000000." + m_app.getPackageName() + ".obb", ExpansionFileDownloader.getExpansionFileNameMask(m_app));
        assertFalse(ExpansionFileDownloader.expansionFilesDelivered(m_app));

        // without config.xml, what config_user.xml lacks is missing
        final AssetManager onlyUser = new AssetManager();
        onlyUser.addAssetPath(zipWithConfigUser("<config><property name=\"versioncode\" value=\"7\"/></config>"));
        // The wrapper's AssetManager holds only the user file, so settings missing there have no
        // fallback: downloading reads as off and there is no name mask.
        Context context = new ContextWrapper(m_app) {
            @Override
            public AssetManager getAssets()
            {
                return onlyUser;
            }
        };
        assertFalse(ExpansionFileDownloader.shouldTryToDownloadExpansionFile(context));
        assertNull(ExpansionFileDownloader.getExpansionFileNameMask(context));
    }

    @Test
    public void startWithTheObbInPlaceNeitherDownloadsNorShowsADialog() throws Exception
    {
        placeObb();
        // setup() runs the whole start-up, so any service start or dialog that start-up would
        // cause has already been recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nextDownloadStart());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startWithoutTheObbDownloadsAndStopsAtTheRefusedLicence()
    {
        // A real service instance is created and its binder is handed to the activity's bind, so
        // the two talk through the downloader's messengers.
        ServiceController<FileDownloaderService> service = Robolectric.buildService(FileDownloaderService.class).create();
        playService(service.get().onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Downloading Assets", shadowOf(progress).getMessage());

        // Starting the service with the activity's start intent runs a download that ends in the
        // unlicensed failure state; the activity logs that state under the tag EGO and shows
        // Download Failed.
        service.withIntent(nextDownloadStart()).startCommand(0, 1);
        idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Failed", shadowOf(failed).getMessage());
        assertTrue(ShadowLog.getLogsForTag("EGO").stream()
                .anyMatch(log -> log.msg.endsWith("DownloadStateChanged : " + m_app.getString(R.string.state_failed_unlicensed))));

        // The positive button closes the old progress dialog, starts the service again and shows a
        // new dialog.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(progress.isShowing());
        assertNotNull(nextDownloadStart());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(progress, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void progressMessagesMoveTheDialogAndCompletionClosesIt()
    {
        final Messenger[] client = new Messenger[1];
        // The fake service's handler keeps the replyTo messenger of each message it receives,
        // which is how the activity's client messenger reaches the test.
        playService(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                client[0] = msg.replyTo;
            }
        }).getBinder());
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // CreateProxy wraps that messenger, so calls on toActivity arrive at the activity as
        // downloader-client messages.
        IDownloaderClient toActivity = DownloaderClientMarshaller.CreateProxy(client[0]);

        // 250 of 1000 shows as 25 on the dialog, a 0 to 100 scale.
        toActivity.onDownloadProgress(new DownloadProgressInfo(1000, 250));
        idle();
        assertEquals(25, progress.getProgress());
        toActivity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutNetworkTheAlarmReceiverStartsTheServiceAgainWhileTheObbIsMissing() throws Exception
    {
        ServiceController<FileDownloaderService> service = Robolectric.buildService(FileDownloaderService.class).create();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The start intent carries the PendingIntent that reopens the activity; a restart driven
        // by the alarm has to carry the same one.
        Intent start = nextDownloadStart();
        PendingIntent reopen = start.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        // With no active network, starting the service schedules an alarm aimed at
        // FileDownloaderAlarmReceiver instead of running the download.
        shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.withIntent(start).startCommand(0, 1);

        ScheduledAlarm alarm = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(FileDownloaderAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm while the OBB is missing starts the service again.
        alarm.operation.send();
        idle();
        assertEquals(reopen, nextDownloadStart().getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));

        // Once the OBB is in place, the same alarm starts nothing.
        placeObb();
        alarm.operation.send();
        idle();
        assertNull(nextDownloadStart());
    }

    private void placeObb() throws Exception
    {
        m_obb.getParentFile().mkdirs();
        // createNewFile has to return true, so a test can place the OBB only once.
        assertTrue(m_obb.createNewFile());
    }

    private String zipWithConfigUser(String xml) throws Exception
    {
        File zip = m_temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            // In an asset-path zip, entries under assets/ are the assets themselves, so this adds
            // data/system/config_user.xml.
            out.putNextEntry(new ZipEntry("assets/data/system/config_user.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return zip.getPath();
    }

    /** Plays Android binding the download service: its binder goes to whoever binds. */
    private void playService(IBinder binder)
    {
        // The intent names the service by its component, so Robolectric hands the given binder to
        // the app's bind for that component.
        Intent bind = new Intent(m_app, FileDownloaderService.class);
        shadowOf(m_app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
    }

    /** The next start of the download service (binding counts as a start for Robolectric). */
    private Intent nextDownloadStart()
    {
        // Drains the started services, skipping those without EXTRA_PENDING_INTENT, such as binds
        // counted as starts, and returns the first real download start or null; whatever it skips
        // is used up.
        for (Intent started; (started = shadowOf(m_app).getNextStartedService()) != null; )
        {
            if (started.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT))
                return started;
        }
        return null;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
