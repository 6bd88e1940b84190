/*
 * Shows a single-choice dialog for reporting a player and passes the user's decision to native
 * code. Only the first constructed instance and its activity are kept in static fields, and
 * instance() and the dialog use them. showReportPlayerAlert resets the chosen category and then
 * builds the dialog on the UI thread. The shared m_reportCategory field carries the radio
 * selection to the button handlers, which call onReportPlayerPopupClosed with submit set to true
 * or false.
 */
package com.velteno.micromachines.android.gplay.UIInterface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.velteno.micromachines.android.gplay.AlertDialogBuilderCompat;
import com.velteno.micromachines.android.gplay.MainActivity;

public class ReportPlayerAlert
{
    private static ReportPlayerAlert s_instance = null;
    private static MainActivity s_mainActivity = null;

    /**
     * The category chosen in the dialog being shown, -1 until one is chosen.
     */
    private int m_reportCategory = -1;
    
    public ReportPlayerAlert(MainActivity mainActivity)
    {
        // Later constructions leave the stored instance and activity unchanged, so instance()
        // always returns the first object.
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
     * textArray holds categoryCount option labels, then the title, the submit label and the cancel
     * label, so it needs at least categoryCount + 3 entries. For example, with categoryCount 3,
     * indices 0 to 2 are options, 3 is the title, 4 is submit and 5 is cancel.
     */
    public void showReportPlayerAlert(final String[] textArray, final int categoryCount)
    {
        // The category is reset before the dialog is posted, so a choice made in an earlier dialog
        // cannot be submitted from this one.
        m_reportCategory = -1;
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

                // A checked item of -1 starts the list with no radio button selected, which
                // matches m_reportCategory being -1.
                builder.setSingleChoiceItems(optionsText, -1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // which is the zero-based index of the chosen option, in the same order as
                        // the first categoryCount entries of textArray.
                        m_reportCategory = which;
                    }
                });

                // The listener is null here because the real handler can only be attached after
                // show(), once the button exists.
                builder.setPositiveButton(textArray[categoryCount + 1], null);

                builder.setNegativeButton(textArray[categoryCount + 2], new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Cancel reports the last picked category, or -1 if none was picked.
                        onReportPlayerPopupClosed(false, m_reportCategory);
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();

                // An AlertDialog closes after any button click, so submit gets its own click handler:
                // the native submit callback fires, and the dialog closes, only once a category has
                // been picked.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        if(m_reportCategory >= 0)
                        {
                            onReportPlayerPopupClosed(true, m_reportCategory);                            
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
    }
};
