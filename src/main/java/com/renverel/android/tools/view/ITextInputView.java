package com.renverel.android.tools.view;

/**
 * A multi-purpose text editor interface
 */
public interface ITextInputView extends IView
{
    /**
     * Position the view within given bounds
     * @param left 	The view left margin abscissa relative to the app's root
     * 				layout, in pixels.
     * @param top	The view top margin ordinate relative to the app's root
     * 				layout, in pixels
     * @param width The view desired width in pixels
     * @param height The view desired height in pixels
     */
    public void setBounds(int left, int top, int width, int height);
    
    /**
     * @return The text view bounds {left, top, width, height}, where all members
     * are relative to the app's root layout. All members express pixel values
     */
    public int[] getBounds();
    
    /**
     * Set the edit field text
     * @param text The new edit field text
     */
    public void setTextS(final String text);
    
    /**
     * @return A reference to the string currently displayed in the edit field.
     * Note that NOT ALWAYS the string returned by this function is surely
     * valid, as it may transit between the UI thread and the GL thread.
     */
    public String getTextS();
    
    /**
     * Set the edit field prompt
     * @param prompt The new edit field prompt
     */
    public void setPrompt(final String prompt);
    
    /**
     * Set the text color
     * @param color The text color, encoded in the Android ARGB format
     */
    public void setTextColor(final int color);
    
    /**
     * Set the text font
     * @param nativeFontID The native font ID
     */
    public void setFont(final int nativeFontID);
    
    /**
     * Style codes for setStyle(). The numbers do not follow the listed order (Email is 1, Numeric
     * is 2), so pass the named constant rather than a position. In TextInputView, setStyle()
     * replaces the whole input type. That drops flags added earlier by enableAutoCorrect(),
     * enableAutoCapitalization() or setMaxLength(), so set the style before those.
     */
    public final static int TextInputStyleDefault = 0;
    /**
     * TextInputView maps this style to numbers only and TextInputStylePassword to hidden text.
     * Every other value, listed here or not, becomes plain text.
     */
    public final static int TextInputStyleNumeric = 2;
    public final static int TextInputStyleEmail = 1;
    public final static int TextInputStylePassword = 3;
    public final static int TextInputStyleURL = 4;
    /**
     * Sets the style of the text field.
     * @param style The new text style:
     * 		TextInputStyleDefault	Regular text
     * 		TextInputStyleNumeric	Numeric only text
     * 		TextInputStyleEmail	Regular e-mail input 
     * 		TextInputStylePassword Password text field
     * 		TextInputStyleURL	URL input 
     */
    public void setStyle(final int style);
    
    /**
     * Request that the text field moves to focus and show the soft keyboard.
     */
    public void focus();
    
    /**
     * Remove focus from the input field
     */
    public void unfocus();
    
    /**
     * @return 	True if this input view is currently focused and the keyboard is
     * visible, false otherwise
     */
    public boolean hasFocus();
    
    /**
     * Enable or disable auto-correct in the input method keyboard
     * @param enable True if auto correction is enabled, false otherwise
     */
    public void enableAutoCorrect(boolean enable);
    
    /**
     * Enable or disable auto-capitalization in the input method keyboard
     * @param enable True if auto capitalization is enabled, false otherwise
     */
    public void enableAutoCapitalization(boolean enable);
    
    /**
     * Enable or disable visibility of the view
     * @param visible 	Whether the view should be made visible or made
     * 					invisible
     */
    public void setVisible(boolean visible);
    
    /**
     * Set maximum input length on this edit field
     * @param maxLength 	Maximum number of character to be allowed in this
     * field
     * 						A negative value specifies that no limit
     * should be applied.
     */
    public void setMaxLength(int maxLength);
    /**
     * Events map on ITextInputView
     */
    public interface ITextInputViewEvents extends IViewEvents
    {
    	/**
         * Called when the edit operation is finished, i.e. the done action
         * was used or the enter key was pressed after a change
         */
        public void OnTextEditFinished();
        
        /**
         * Called as soon as a change is made to the input field text
         * @param sText The new input field text
         */
        public void OnTextChanged(final String sText);
        
        /**
         *  Called as soon as the text field is going to lose focus because 
         *  of the back button being pressed to hide the keyboard when the cursor
         *  is in the text input field
         */ 
        public void OnTextEditDismissed();
    }
}
