// Stand-in for the APK expansion downloader library's IDownloaderService (stubs/): what a client
// can tell the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Gives the service the messenger its state and progress messages go to. */
    void onClientUpdated(Messenger clientMessenger);
}
