/*
 * Connects native game text boxes to Android text entry. Each box is a popup window holding an
 * EditText, and it is stored in a concurrent map under a running id. The public methods take that
 * id on the calling thread, look up the instance, and post the window work through runOnUiThread,
 * so the window is only touched on the UI thread. Typed text goes back to the game through the
 * native textEntered: each edit sends it with isSubmit false, and an editor action on the box
 * sends it with isSubmit true. The first object constructed supplies the static activity that
 * every method relies on, so it must exist before any box is allocated.
 */
package com.velteno.micromachines.android.gplay.UIInterface;

import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.velteno.micromachines.android.gplay.MainActivity;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class UITextBoxInterface
{
    private static UITextBoxInterface s_instance;
    /**
     * Set only by the first constructor call, and every later instance also reads it.
     */
    private static MainActivity s_mainActivity = null;

    // Filled and emptied by the game thread while the UI thread looks boxes up in it
    private ConcurrentSkipListMap<Long, TextBoxInstance> m_textBoxInstances;
    /**
     * Next id to hand out; the counter goes back to 0 instead of reaching Long.MAX_VALUE, so that
     * value is never issued.
     */
    private long m_runningTextBoxInstanceId;

    /**
     * Only the first object becomes the static instance, but each object gets its own empty map
     * and an id counter starting at 0.
     */
    public UITextBoxInterface(MainActivity mainActivity)
    {
        if( s_instance == null )
        {
            s_instance = this;
            s_mainActivity = mainActivity;
        }

        m_textBoxInstances = new ConcurrentSkipListMap<Long, TextBoxInstance>();
        m_runningTextBoxInstanceId = 0;
    }

    public static UITextBoxInterface instance()
    {
        return s_instance;
    }


    public void onCreate()
    {
        initialise();
    }

    /**
     * Returns the new id at once, while the window is built later on the UI thread. Until that
     * runnable runs, the stored instance has a null window, and the editor-action scan skips such
     * entries. When called off the UI thread, runOnUiThread queues runnables in order, so work
     * posted afterwards by the other methods finds the window already built.
     */
    public long allocateTextBoxInstance( long gameTextBoxPointer )
    {
        final TextBoxInstance textBoxInstance = new TextBoxInstance();
        textBoxInstance.m_gameTextBoxPointer = gameTextBoxPointer;

        s_mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Every box shares the one return listener, which finds its box by view identity,
                // and gets its own watcher that remembers the game pointer of this instance.
                textBoxInstance.m_textBoxWindow = new EditTextPopupWindow( UITextBoxInterface.s_mainActivity.getBaseContext(),
                        m_editTextReturnListener,
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                try {
                                    textEntered(textBoxInstance.m_gameTextBoxPointer,
                                            s.toString().getBytes( "UTF-8" ), false);
                                } catch( Throwable throwable ) {}
                            }
                        } );
            }
        } );


        // Example of the wrap: after issuing Long.MAX_VALUE - 1 the counter becomes
        // Long.MAX_VALUE, is reset to 0, and the next allocation receives id 0.
        long thisInstanceId = m_runningTextBoxInstanceId;
        m_runningTextBoxInstanceId++;
        if( m_runningTextBoxInstanceId == Long.MAX_VALUE )
        {
            m_runningTextBoxInstanceId = 0;
        }

        // Stored after the UI work is posted but before returning, so an id handed back to the
        // caller can already be looked up.
        m_textBoxInstances.put( thisInstanceId, textBoxInstance );

        return thisInstanceId;
    }

    /**
     * Only drops the map entry; the window is not dismissed here, and runnables already posted
     * still hold their own reference to the instance. A removed box is no longer found by the
     * editor-action scan.
     */
    public void deallocateTextBoxInstance(long textBoxInstanceId )
    {
        m_textBoxInstances.remove( textBoxInstanceId );
    }

    /**
     * Decodes both texts on the calling thread, then on the UI thread sets text, hint, size and
     * colour, applies the flags, shows the popup and places it. Flag bits: 1 auto-complete, 2
     * multiple spaces, 4 multi-line, 8 grapheme counting for the limit. For example, flags 5 turn
     * on auto-complete and multi-line and turn off multiple spaces. An unknown id does nothing.
     */
    public void setTextBoxActive(long textBoxInstanceId,
                                 byte[] initialText,
                                 byte[] placeholderText,
                                 final float fontSize,
                                 final float normalisedXCoord,
                                 final float normalisedYCoord,
                                 final float normalisedWidth,
                                 final float normalisedHeight,
                                 final int maxCharacters,
                                 final int flags )
    {
        // Decoding with a Charset replaces malformed UTF-8 sequences instead of throwing.
        final String initialTextString = new String(initialText, Charset.forName("UTF-8"));
        final String placeholderTextString = new String(placeholderText, Charset.forName("UTF-8"));

        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get( textBoxInstanceId );
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;

                    textBoxWindow.setText(initialTextString);
                    textBoxWindow.setHint(placeholderTextString);
                    textBoxWindow.setTextSize(fontSize);
                    // The text colour is always white, whatever the caller passes.
                    textBoxWindow.setTextColor(Color.WHITE);

                    // A zero or negative limit leaves the window's current limit as it is, so the
                    // grapheme bit only matters when a positive limit is given.
                    if( maxCharacters > 0 )
                    {
                        textBoxWindow.setMaxCharacters( maxCharacters, ( flags & 8 ) != 0 );
                    }

                    textBoxWindow.setHasAutoComplete( ( flags & 1 ) != 0 );
                    textBoxWindow.setAllowMultipleSpaces( ( flags & 2 ) != 0 );
                    textBoxWindow.setMultiLine( ( flags & 4 ) != 0 );

                    // Shown at 0,0 of the decor view with no gravity; the real position and size
                    // come from the layout call right after.
                    textBoxWindow.showAtLocation(UITextBoxInterface.s_mainActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);

                    internalUpdateTextBoxLayout( textBoxWindow, normalisedXCoord, normalisedYCoord, normalisedWidth, normalisedHeight );

                    // Applied after showing, so the popup's own content view gets the fullscreen
                    // flags as well as the activity.
                    refreshSystemUiVisibility( textBoxWindow );
                }
            } );
        }
    }

    /**
     * Removes focus, reapplies the fullscreen flags to the popup and to the activity, and only
     * then dismisses the window. The instance stays in the map, so setTextBoxActive can show the
     * same window again.
     */
    public void setTextBoxInactive(long textBoxInstanceId )
    {
        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get( textBoxInstanceId );
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;
                    textBoxWindow.updateFocus( false );
                    refreshSystemUiVisibility( textBoxWindow );
                    s_mainActivity.setSystemUIVisibilityFlags();

                    textBoxWindow.dismiss();
                }
            } );
        }
    }

    /**
     * Replaces the text on the UI thread; the UTF-8 bytes are decoded before posting.
     */
    public void setTextBoxText( long textBoxInstanceId, byte[] currentText )
    {
        final String textString = new String(currentText, Charset.forName("UTF-8"));

        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get( textBoxInstanceId );
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;

                    textBoxWindow.setText( textString );
                }
            } );
        }
    }

    public void updateTextBoxPlaceholderText( long textBoxInstanceId, byte[] placeholderText )
    {
        final String placeholderTextString = new String(placeholderText, Charset.forName("UTF-8"));

        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get(textBoxInstanceId);
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;
                    textBoxWindow.setHint( placeholderTextString );
                }
            });
        }
    }

    /**
     * Unlike setTextBoxActive, this passes the limit to the window even when it is zero or
     * negative.
     */
    public void setMaxCharacters( long textBoxInstanceId, final int max, final boolean useGraphemeCount )
    {
        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get( textBoxInstanceId );
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;
                    textBoxWindow.setMaxCharacters( max, useGraphemeCount );
                }
            });
        }
    }

    public void setHasAutoComplete( long textBoxInstanceId, final boolean autoComplete )
    {
        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get( textBoxInstanceId );
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;
                    textBoxWindow.setHasAutoComplete( autoComplete );
                }
            });
        }
    }

    public void setAllowMultipleSpaces( long textBoxInstanceId, final boolean allow )
    {
        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get( textBoxInstanceId );
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;
                    textBoxWindow.setAllowMultipleSpaces( allow );
                }
            });
        }
    }

    /**
     * Gaining focus first raises the content view and then focuses it. Losing focus restores the
     * fullscreen flags on both the popup and the activity, like setTextBoxInactive, but leaves the
     * window shown.
     */
    public void updateTextBoxFocus( long textBoxInstanceId, final boolean hasFocus )
    {
        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get( textBoxInstanceId );
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;
                    if (hasFocus)
                    {
                        textBoxWindow.getContentView().bringToFront();
                    }

                    textBoxWindow.updateFocus(hasFocus);

                    if (!hasFocus) {
                        refreshSystemUiVisibility( textBoxWindow );
                        s_mainActivity.setSystemUIVisibilityFlags();
                    }
                }
            });
        }
    }

    /**
     * Unknown ids are ignored; the pixel conversion itself runs on the UI thread.
     */
    public void updateTextBoxLayout( long textBoxInstanceId,
                                     final float normalisedXCoord,
                                     final float normalisedYCoord,
                                     final float normalisedWidth,
                                     final float normalisedHeight )
    {
        final TextBoxInstance relevantTextBoxInstance = m_textBoxInstances.get( textBoxInstanceId );
        if( relevantTextBoxInstance != null )
        {
            s_mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final EditTextPopupWindow textBoxWindow = relevantTextBoxInstance.m_textBoxWindow;
                    internalUpdateTextBoxLayout( textBoxWindow, normalisedXCoord, normalisedYCoord, normalisedWidth, normalisedHeight );
                }
            });
        }
    }

    /**
     * Turns fractions of the physical screen into pixels. The cast drops any fraction of a pixel. This
     * must run on the UI thread because it updates the popup.
     */
    private void internalUpdateTextBoxLayout( EditTextPopupWindow textBoxWindow,
                                              float normalisedXCoord,
                                              float normalisedYCoord,
                                              float normalisedWidth,
                                              float normalisedHeight )
    {
        int newX = 0;
        int newY = 0;
        int newWidth = 0;
        int newHeight = 0;

        Display display = s_mainActivity.getWindowManager().getDefaultDisplay();

        int screenWidth = 0;
        int screenHeight = 0;

        // On API 17 and later, getRealMetrics gives the full display size, including areas used by
        // system bars.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
        {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics( metrics );

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
        else
        {
            try
            {
                // Older releases are queried through reflection; if either method is missing or
                // fails, the exception is swallowed, both sizes stay 0, and the popup is updated
                // to position 0,0 with size 0.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                screenHeight = (Integer) mGetRawH.invoke( display );
                screenWidth = (Integer) mGetRawW.invoke( display );

                // Ensure width is larger than height
                if( screenHeight > screenWidth )
                {
                    int temp = screenHeight;
                    screenHeight = screenWidth;
                    screenWidth = temp;
                }

            } catch (Throwable throwable ) {}
        }

        // Example: a 1920x1080 screen with x 0.25, y 0.1, width 0.5 and height 0.05 gives position
        // 480,108 and size 960x54.
        newX = (int)(screenWidth * normalisedXCoord );
        newY = (int)(screenHeight * normalisedYCoord );

        newWidth = (int)(screenWidth * normalisedWidth );
        newHeight = (int)(screenHeight * normalisedHeight );

        textBoxWindow.update(newX, newY, newWidth, newHeight );
    }

    /**
     * Applies the fullscreen flags to the popup's content view. KitKat and later get sticky
     * immersive mode with hidden navigation. Older releases get fullscreen with low-profile bars,
     * applied after first writing 0.
     */
    private void refreshSystemUiVisibility( EditTextPopupWindow textBoxWindow )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            int renderFlags = 0;

            renderFlags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            renderFlags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            renderFlags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            renderFlags |= android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            renderFlags |= android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
            renderFlags |= android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            textBoxWindow.getContentView().setSystemUiVisibility(renderFlags);
        }
        else
        {
            textBoxWindow.getContentView().setSystemUiVisibility(0);
            textBoxWindow.getContentView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * One listener is shared by all boxes. Returning true consumes the editor action after the box
     * loses focus, the fullscreen flags are restored and the final text is submitted to the game.
     * Returning false lets the platform handle the action as usual.
     */
    private final TextView.OnEditorActionListener m_editTextReturnListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Only action ids from 0 to 255 pass; for example 6 passes, while 256 or any negative
            // id returns false.
            if((actionId&0xff) == actionId)
            {
                // Find which box the editor action came from
                for( Map.Entry<Long, TextBoxInstance> mapEntry : m_textBoxInstances.entrySet() )
                {
                    final TextBoxInstance textBoxInstance = mapEntry.getValue();
                    final EditTextPopupWindow textBoxWindow = textBoxInstance.m_textBoxWindow;

                    // The source box is found by comparing view identity against each window's
                    // EditText. A box whose window is not built yet cannot be the source.
                    if( textBoxWindow != null && (EditText)v == textBoxWindow.getTextBoxControl() )
                    {
                        textBoxWindow.updateFocus( false );
                        refreshSystemUiVisibility( textBoxWindow );
                        s_mainActivity.setSystemUIVisibilityFlags();

                        try {
                            // isSubmit is true here, which is how the game tells a submission from
                            // the plain edits sent by the watcher; a failed encode or native call
                            // is swallowed, and the action is still consumed.
                            textEntered( textBoxInstance.m_gameTextBoxPointer, textBoxWindow.getText().getBytes("UTF-8"), true );
                        } catch( Throwable throwable ) {}

                        return true;
                    }
                }

                // Reached when no stored box owns the view, for example after the box was
                // deallocated.
                return false;
            }
            return false;
        }
    };

    public static native void initialise();
    public static native void destroy();
    /**
     * The game pointer is passed back exactly as it was stored, together with the text as UTF-8
     * bytes.
     */
    public static native void textEntered( long gameTextBoxPointer, byte[] utf8Text, boolean isSubmit );

    /**
     * Pairs the opaque pointer given by the game with its popup window; the window stays null
     * until the UI-thread runnable from allocateTextBoxInstance has run.
     */
    private class TextBoxInstance
    {
        public long m_gameTextBoxPointer;
        public EditTextPopupWindow m_textBoxWindow;

        public TextBoxInstance()
        {
            m_gameTextBoxPointer = 0;
            m_textBoxWindow = null;
        }
    }

};
