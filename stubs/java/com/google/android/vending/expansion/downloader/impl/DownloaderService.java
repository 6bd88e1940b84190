// Stand-in for the APK expansion downloader library's DownloaderService (stubs/): checks the licence
// before downloading; the licence server stand-in refuses, so clients hear STATE_FAILED_UNLICENSED.
// Without a network it waits for the app's alarm receiver to start it again.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends Service {
    private static final long RETRY_DELAY_MS = 60 * 1000;

    private IDownloaderClient m_client;
    private int m_state;

    // DownloaderServiceMarshaller's proxy sends the client's messenger as replyTo
    private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            m_client = DownloaderClientMarshaller.CreateProxy(msg.replyTo);
            if (m_state != 0) {
                m_client.onDownloadStateChanged(m_state);
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return m_messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Intent retry = new Intent().setClassName(this, getAlarmReceiverClassName());
            retry.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT,
                    intent.<PendingIntent>getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));
            AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS,
                    PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT));
            setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
        } else if (!new LicenseChecker(getPublicKey(), getSALT()).checkAccess()) {
            // Only a licensed app gets the expansion files' addresses, so nothing can be downloaded
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void setState(int state) {
        m_state = state;
        if (m_client != null) {
            m_client.onDownloadStateChanged(state);
        }
    }
}
