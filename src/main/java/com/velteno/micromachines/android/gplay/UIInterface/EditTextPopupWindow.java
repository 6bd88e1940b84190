package com.velteno.micromachines.android.gplay.UIInterface;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

//------------------------------------------------------------------------------
/**
 * Pop-up window interface for displaying a native Android text box
 */
public class EditTextPopupWindow extends PopupWindow
{
    /** The m_text box control. */
    private EditText m_textBoxControl;
    
    /** The m_current max length. */
    private int m_currentMaxLength = 0;
    
    /** The m_current max is graphemes. */
    private boolean m_currentMaxIsGraphemes = false;
    
    /** The m_current auto complete. */
    private boolean m_currentAutoComplete = false;
    
    /** The m_current allow multiple spaces. */
    private boolean m_currentAllowMultipleSpaces = true;
    
    /** The m_current multi line. */
    private boolean m_currentMultiLine = false;
    
    //--------------------------------------------------------------------------
    /**
     * Instantiates a new edit text popup window.
     *
     * @param context the context
     * @param textEditorActionListener the text editor action listener
     * @param textChangeListener the text change listener
     */
    public EditTextPopupWindow(Context context, TextView.OnEditorActionListener textEditorActionListener, TextWatcher textChangeListener)
    {
        // The window starts untouchable and unfocusable, so it takes no input until
        // updateFocus(true).
        super(context);
        
        // Set default attributes for a pop-up window        
        setTouchable(false);
        setFocusable(false);
        setOutsideTouchable(false);
        setBackgroundDrawable(null);
        setClippingEnabled(false);
        
        // Asks for the soft keyboard to be shown whenever this window gets input focus.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        // Content layout
        RelativeLayout popupLayout = new RelativeLayout(context);
        popupLayout.setPadding(0, 0, 0, 0);
        
        // Text box
        m_textBoxControl = new EditText(context);
        m_textBoxControl.setBackgroundDrawable(null); // set transparent background
        m_textBoxControl.setSingleLine();
        // A raw input type changes only what the keyboard is told (text, sentence caps), so the
        // single-line setting above stays in force.
        m_textBoxControl.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        m_textBoxControl.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                Log.d("TEXTBOX", "Text box focus: " + hasFocus);
                // The keyboard mode is only reasserted on gaining focus. Hiding the keyboard is
                // left to updateFocus(false).
                if (hasFocus)
                {
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        
        // Hook in any change listener
        if (textChangeListener != null)
        {
            m_textBoxControl.addTextChangedListener(textChangeListener);
        }
        // Hide the cursor
        m_textBoxControl.setCursorVisible(false);
        
        // Set up event listeners
        m_textBoxControl.setOnEditorActionListener(textEditorActionListener);
    
        // The text box starts unfocusable. setFocusableInTouchMode(true) in updateFocus makes it
        // focusable again.
        m_textBoxControl.setFocusable(false);
        m_textBoxControl.clearFocus();
        
        // Remove padding
        m_textBoxControl.setPadding(0, 0, 0, 0);
        
        RelativeLayout.LayoutParams textBoxLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupLayout.addView(m_textBoxControl, textBoxLayoutParams);
        
        // Set content for the pop-up window
        setContentView(popupLayout);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Sets the text color.
     *
     * @param textColor the new text color
     */
    public void setTextColor(int textColor)
    {
        m_textBoxControl.setTextColor(textColor);
        
        // Have to use reflection to change the cursor drawable colour
        try 
        {
            // Private TextView fields are read by name. If any field is missing or the editor is
            // null, the Throwable is swallowed and only the text colour changes.
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(m_textBoxControl);
            
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(m_textBoxControl);
            
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            // Both cursor drawables come from the same resource and are tinted with SRC_IN, so the
            // cursor keeps its shape but takes textColor.
            Drawable[] drawables = new Drawable[]{
                ResourcesCompat.getDrawable(m_textBoxControl.getContext().getResources(), mCursorDrawableRes, null),
                ResourcesCompat.getDrawable(m_textBoxControl.getContext().getResources(), mCursorDrawableRes, null)
            };
            
            drawables[0].setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        }
        catch (Throwable ignored) { }
    }
    
    //--------------------------------------------------------------------------
    /**
     * Sets the text.
     *
     * @param text the new text
     */
    public void setText(String text)
    {
        m_textBoxControl.setText(text);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Gets the text.
     *
     * @return the text
     */
    public String getText()
    {
        return m_textBoxControl.getText().toString();
    }
    
    //--------------------------------------------------------------------------
    /**
     * Sets the hint.
     *
     * @param hint the new hint
     */
    public void setHint(String hint)
    {
        m_textBoxControl.setHint(hint);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Sets the text size.
     *
     * @param fontSize the new text size
     */
    public void setTextSize(float fontSize)
    {
        // Size is in raw pixels, not sp, so callers must pass a value already scaled for the
        // screen.
        m_textBoxControl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Update focus.
     *
     * @param hasFocus the has focus
     */
    public void updateFocus(boolean hasFocus)
    {
        // The window must be made focusable and update() applied before requestFocus. Otherwise
        // the text box cannot take focus inside the popup.
        if (hasFocus)
        {
            setFocusable(true);                                 // Sets pop-up window as focusable
            m_textBoxControl.setFocusableInTouchMode(true);     // Sets text box as focusable
            
            update();

            m_textBoxControl.requestFocus();                    // Sets text box as focus
            // Place the cursor at the end of the text
            m_textBoxControl.setSelection(m_textBoxControl.getText().length());
            m_textBoxControl.setCursorVisible(true);
            
            // The second update() applies this keyboard mode after focus has moved to the text
            // box.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);   // Reset widget
            
            update();                                           // Update pop-up window
            
            // Force on soft input
            InputMethodManager imm = (InputMethodManager)m_textBoxControl.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // A forced show keeps the keyboard up until it is hidden explicitly, as the false
            // branch does.
            imm.showSoftInput(m_textBoxControl, InputMethodManager.SHOW_FORCED);   
        }
        else if (!hasFocus)
        {
            // Focus is cleared both before and after the window turns unfocusable, and each change
            // is pushed with update().
            m_textBoxControl.clearFocus();                      // Set text box to none focus
            setFocusable(false);                                // Sets pop-up window as none focusable
            m_textBoxControl.setFocusable(false);

            update();                                           // Update pop-up window            

            m_textBoxControl.clearFocus();
            // Hide the cursor
            m_textBoxControl.setCursorVisible(false);
            
            update();                                           // Update pop-up window

            InputMethodManager imm =(InputMethodManager)m_textBoxControl.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_textBoxControl.getWindowToken(), 0);
        }       
    }
    
    //--------------------------------------------------------------------------
    /**
     * Sets the max characters.
     *
     * @param maximumCharacters the maximum characters
     * @param isGraphemes the is graphemes
     */
    public void setMaxCharacters(int maximumCharacters, boolean isGraphemes)
    {
        // Only set max characters if they have changed
        if (maximumCharacters != m_currentMaxLength)
        {
            // The field starts at 0, so a first request for 0 is skipped and no filter is set. Any
            // other value replaces all existing filters, and the limit counts UTF-16 chars.
            m_currentMaxLength = maximumCharacters;
            // -- Note. Grapheme count is not used; the length filter counts characters.
            
            m_textBoxControl.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximumCharacters) });            
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * Sets the checks for auto complete.
     *
     * @param autoComplete the new checks for auto complete
     */
    public void setHasAutoComplete(boolean autoComplete)
    {
        // -- Nothing to do as this is android native stuff.
    }
    
    //--------------------------------------------------------------------------
    /**
     * Sets the allow multiple spaces.
     *
     * @param allowMultipleSpaces the new allow multiple spaces
     */
    public void setAllowMultipleSpaces(boolean allowMultipleSpaces)
    {
        // -- Nothing to do as this is android native stuff.
    }
    
    //--------------------------------------------------------------------------
    /**
     * Sets the multi line.
     *
     * @param multiLine the new multi line
     */
    public void setMultiLine(boolean multiLine)
    {
        // This switch only goes one way: once multi-line, passing false never restores single-line
        // mode.
        if (multiLine && !m_currentMultiLine)
        {
            m_currentMultiLine = true;
            
            m_textBoxControl.setSingleLine(false);            
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * Gets the text box control.
     *
     * @return the text box control
     */
    public EditText getTextBoxControl()
    {
        // Changes made through this reference bypass the cached m_current fields.
        return m_textBoxControl;
    }
}
//------------------------------------------------------------------------------
//end of file
