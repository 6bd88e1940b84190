/*
 * Shows a plain system message dialog whose texts arrive as UTF-8 byte arrays. Only the first
 * constructed instance and its activity are stored statically. showSystemAlert posts the work to
 * the activity's UI thread, decodes the title and message there, and adds a single button only
 * when the flag asks for one. No result from the dialog is sent back to native code.
 */
package com.velteno.micromachines.android.gplay.UIInterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.velteno.micromachines.android.gplay.AlertDialogBuilderCompat;
import com.velteno.micromachines.android.gplay.MainActivity;

import java.nio.charset.Charset;

public class SystemMessageAlert
{
    private static SystemMessageAlert s_instance = null;
    private static MainActivity s_mainActivity = null;

    /**
     * Later constructions leave the stored instance and activity unchanged, so instance() always
     * returns the first object.
     */
    public SystemMessageAlert(MainActivity mainActivity)
    {
        if (s_instance == null)
        {
            s_instance = this;
            s_mainActivity = mainActivity;
        }
    }

    public static SystemMessageAlert instance()
    {
        return s_instance;
    }

    public void onCreate()
    {
        initialise();
    }
    
    // Make native C++ calls to set this up
    public static native void initialise();

    public static native void destroy();

    /**
     * buttonTextBytes is decoded only when hasButtonFlag is true; when the flag is false it is
     * never read.
     */
    public void showSystemAlert(final byte[] titleTextBytes, final byte[] messageTextBytes, final boolean hasButtonFlag, final byte[] buttonTextBytes)
    {     
        // The dialog is built and shown inside runOnUiThread, so this method does not depend on
        // the caller's thread.
        s_mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = AlertDialogBuilderCompat.createBuilder(s_mainActivity);
                
                // Decoding with an explicit UTF-8 charset keeps non-ASCII text intact, whatever
                // the device's default charset is.
                String titleTextString = new String(titleTextBytes, Charset.forName("UTF-8"));
                String messageTextString = new String(messageTextBytes, Charset.forName("UTF-8"));
                
                builder.setTitle(titleTextString);
                
                builder.setMessage(messageTextString);               
                
                if(hasButtonFlag)
                {
                    String buttonTextString = new String(buttonTextBytes, Charset.forName("UTF-8"));
                    
                    // The listener does nothing: the AlertDialog closes itself after the click,
                    // and no callback reaches native code.
                    builder.setPositiveButton(buttonTextString, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                        }
                    });
                }
                

                final Dialog dialog = builder.create();
                dialog.show();
            }
        });
    }   
};
