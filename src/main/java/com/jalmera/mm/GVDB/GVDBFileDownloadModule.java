/*
 * Keeps a reference to the given main activity and records the newest constructed instance in a
 * static field.
 */
package com.jalmera.mm.GVDB;

import com.velteno.micromachines.android.gplay.MainActivity;

public class GVDBFileDownloadModule
{
    public GVDBFileDownloadModule(MainActivity a_mainActivity)
    {
        m_mainActivity = a_mainActivity;
        s_instance = this;
    }

    private boolean m_downloadInProgress = false;

    private MainActivity m_mainActivity;

    private static GVDBFileDownloadModule s_instance = null;

}
