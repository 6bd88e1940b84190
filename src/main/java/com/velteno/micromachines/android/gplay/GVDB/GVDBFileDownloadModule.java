package com.velteno.micromachines.android.gplay.GVDB;

import android.os.AsyncTask;

import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.micromachines.android.gplay.Utils.UtilsModule;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GVDBFileDownloadModule
{
	private static GVDBFileDownloadModule s_instance;							// The static instance of this class
	private MainActivity m_mainActivity;										// The main activity handle
	private volatile boolean m_downloadInProgress = false;						// Keeps track of ongoing download requests
	
	/**
	 * Initializes the download module.
	 * 
	 * @param mainActivity	The Main Activity used to launch the runnables.
	 */
	public GVDBFileDownloadModule(MainActivity mainActivity)
	{
		m_mainActivity = mainActivity;
		s_instance = this;
	}
	
	public static GVDBFileDownloadModule instance()
	{
		return s_instance;
	}
	
	/** Setter for the download in progress control flag */
	public void setDownloadInProgress(boolean value)
	{
		m_downloadInProgress = value;
	}
	
    /** 
     * Downloads the versioned Live Update or Overrides file below the given URL and stores it in the cache directory.
     * @param baseURL           The base URL to the path of the file to download, query parameters must be excluded.
     * @param isLiveUpdate      Indicates whether the file to download is Live Update File
     * @param fromInitialBoot   Passed on to the engine with the Live Update download notification
     */
    public synchronized void downloadFile(final String baseURL, final boolean isLiveUpdate, final boolean fromInitialBoot)
    {
        try
        {
            // Start the download process if there are no other downloads ongoing
            if(!m_downloadInProgress)
            {
                m_downloadInProgress = true;
                
                m_mainActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        new DownloadTask(baseURL, isLiveUpdate, fromInitialBoot).execute();
                    }
                });
            }
        }
        catch(Exception e)
        {
            m_downloadInProgress = false;
        }
    }
	
	/** Private AsyncTask class to handle the download with a separate thread. */
    private class DownloadTask extends AsyncTask<Void, Void, Void>
    {
    	private final String m_url;
    	private final String m_fullDestination;
    	private final boolean m_isLiveUpdate;
        private final boolean m_fromInitialBoot;
        
        /** 
         * Builds the source URL and the cache destination path for the versioned file.
         * @param baseURL           The base URL to the path of the file to download, query parameters must be excluded.
         * @param isLiveUpdate      Indicates whether the file to download is Live Update File
         * @param fromInitialBoot   Passed on to the engine with the Live Update download notification
         */
    	public DownloadTask(final String baseURL, final boolean isLiveUpdate, final boolean fromInitialBoot)
    	{
    		m_isLiveUpdate = isLiveUpdate;
            m_fromInitialBoot = fromInitialBoot;
    		
    		String appVersion = UtilsModule.getAppVersion();

    		if (isLiveUpdate)
            {
                m_url = baseURL + "/" + appVersion + "/LiveUpdates.bin";
                m_fullDestination = UtilsModule.getCacheDirectory() + "/LiveUpdates_" + appVersion + ".bin";
            }
            else
            {
                m_url = baseURL + "/" + appVersion + "/overrides.bin";
                m_fullDestination = UtilsModule.getCacheDirectory() + "/overrides_" + appVersion + ".bin";
            }
    	}
    	
        @Override
    	protected Void doInBackground(Void... param)
    	{
            // Download the file from the server and save it to the destination path.
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try
            {
    			URL url = new URL(m_url);
    			
    	        URLConnection urlConnection = url.openConnection();
    	        urlConnection.setConnectTimeout(4000);
                urlConnection.setReadTimeout(4000);
                urlConnection.setUseCaches(false);
    	    	urlConnection.connect();
    	    			
    	    	inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
    	    		
    	    	// Used to write to the destinationFile
    	    	outputStream = new FileOutputStream(m_fullDestination);
    	     
    	    	byte data[] = new byte[1024];
    	    	int count;
    	    	while ((count = inputStream.read(data)) != -1)
    	    	{
    	    		// write data to output
    	    		outputStream.write(data, 0, count);
    	    	}
    	     
    	    	// Flush and close the output and input streams.
    			outputStream.flush();
    	    	outputStream.close();
    	    	inputStream.close();
            }
            catch(Exception e)
            {
				System.out.println("MS: Download Error - " + e.getMessage());
            }
            finally
            {
                // Closed again here, so a failed transfer leaves nothing open
                try { if (outputStream != null) outputStream.close(); } catch (Exception e) {}
                try { if (inputStream != null) inputStream.close(); } catch (Exception e) {}
            }

            GVDBFileDownloadModule.instance().setDownloadInProgress(false);
            
            if(m_isLiveUpdate)
            {	
                onDownloadedLiveUpdate(m_fullDestination, m_fromInitialBoot);
            }
            else
            {
               onDownloadedOverrides(m_fullDestination);
            }

    		return null;
    	}
    }
    
    /** Native method that notifies the engine of a LiveUpdate File download */
    private native void onDownloadedLiveUpdate(String fullDestinationPath, boolean fromInitialBoot);
    
    /** Native method that notifies the engine of an Overrides File download */
    private native void onDownloadedOverrides(String fullDestinationPath);

}
