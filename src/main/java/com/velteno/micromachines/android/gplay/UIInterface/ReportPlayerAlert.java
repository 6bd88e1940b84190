package com.velteno.micromachines.android.gplay.UIInterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.velteno.micromachines.android.gplay.AlertDialogBuilderCompat;
import com.velteno.micromachines.android.gplay.MainActivity;

/**
 * Only the first instance built is registered. Later constructors leave s_instance and
 * s_mainActivity unchanged.
 */
public class ReportPlayerAlert
{
    private static ReportPlayerAlert s_instance = null;
    private static MainActivity s_mainActivity = null;

    /**
     * This is not reset when a new dialog is shown, so it carries the last choice over.
     */
    private int m_reportCategory = -1;
    
    public ReportPlayerAlert(MainActivity mainActivity)
    {
        if (s_instance == null)
        {
            s_instance = this;
            s_mainActivity = mainActivity;
        }
    }

    public static ReportPlayerAlert instance()
    {
        return s_instance;
    }

    public void onCreate()
    {
        initialise();
    }
    
    // Make native C++ calls to set this up
    public static native void initialise();

    public static native void onReportPlayerPopupClosed(boolean submit, int category);

    public static native void destroy();
   
    /**
     * textArray holds categoryCount option labels, then the title, positive and negative labels,
     * so its length must be at least categoryCount + 3. The dialog is built on the UI thread.
     */
    public void showReportPlayerAlert(final String[] textArray, final int categoryCount)
    {
        s_mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = AlertDialogBuilderCompat.createBuilder(s_mainActivity);
                
                CharSequence[] optionsText = new CharSequence[categoryCount];
                
                for(int i = 0; i < categoryCount; i++)
                {
                    optionsText[i] = textArray[i]; 
                }        
                
                builder.setTitle(textArray[categoryCount + 0]);

                // -1 leaves no option preselected.
                builder.setSingleChoiceItems(optionsText, -1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        m_reportCategory = which;
                    }
                });

                builder.setPositiveButton(textArray[categoryCount + 1], new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // The native submit callback fires only once a category has been picked.
                        if(m_reportCategory >= 0)
                        {
                            onReportPlayerPopupClosed(true, m_reportCategory);                            
                            dialog.dismiss();
                        }
                    }
                });

                builder.setNegativeButton(textArray[categoryCount + 2], new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Cancel reports the last picked category, or -1 if none was ever picked.
                        onReportPlayerPopupClosed(false, m_reportCategory);
                        dialog.dismiss();
                    }
                });

                final Dialog dialog = builder.create();
                dialog.show();
            }
        });
    }
};
