package com.renverel.android.tools.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renverel.android.main.crossActivity.BaseInputHandler;
import com.renverel.android.main.crossActivity.CrossKeyEvent;
import com.renverel.android.main.ndkActivity.NdkActivity;
import com.renverel.android.tools.AndroidTools;

/**
 * An EditText that implements ITextInputView directly. As an Android view, every method here must
 * run on the UI thread.
 */
public class TextInputView extends EditText implements ITextInputView 
{
	private final RelativeLayout parent;	// The app root layout
	private final int bounds[] = new int[4];	// Local bounds storage
	private final NdkActivity ndkActivity;
	/**
	 * Set by every text change, including setTextS(), and cleared on Enter. Enter therefore
	 * reports OnTextEditFinished only when the text changed since the previous Enter. The Done
	 * action reports regardless and leaves this flag as it is.
	 */
	private boolean textEditedFlag;
	private boolean visible;
	/**
	 * Changed only by focus() and unfocus(). The clearFocus() calls on Done and Back leave it as
	 * it is, so hasFocus() follows those two calls rather than platform focus.
	 */
	private boolean _hasFocus;
	
	// Event bridge reference
    private IViewEvents _events;
    
	/**
	 * _events may be null or a plain IViewEvents. In that case only Enter and Back handling is
	 * installed and no text events are sent.
	 */
	TextInputView(NdkActivity ndkActivity, final IViewEvents _events) 
	{
		super(ndkActivity);
		this.ndkActivity = ndkActivity;
		
		parent = ndkActivity.getRootLayout();	// Get app root layout wrapper 
		
		// Initialize attributes
		visible = true;
		_hasFocus = false;
		
		// Setup event bridge
		this._events = _events;
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// No platform frame or padding, so the text starts at the top-left corner of the given
		// bounds.
		this.setBackgroundDrawable(null);
		this.setPadding(0, 0, 0, 0);
		// Keeps the input method from opening its full-screen extract editor, so editing stays in
		// this view.
		this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Setup a filter to prevent emoji from being input
	    this.setFilters(new InputFilter[]{ new EmojiFilter() });
	    
	    if(!this.ndkActivity.getTools().isAmazonKindleFire())
			this.setSingleLine();
		
		// Check which event bridge we are using, to build the most comprehensive 
		// set of listeners
		if(_events instanceof ITextInputView.ITextInputViewEvents)
		{
			final ITextInputViewEvents textEvents = (ITextInputViewEvents)_events;
			
			this.addTextChangedListener(new TextWatcher ()
				{
					@Override
					public void afterTextChanged(Editable s) 
					{
						textEditedFlag = true;
						textEvents.OnTextChanged(s.toString());
					}
	
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) 
					{ }
	
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) 
					{ }
				});
			
			this.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{ 
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{ 
					if (actionId == EditorInfo.IME_ACTION_DONE) 
					{
						clearFocus();
						textEvents.OnTextEditFinished();
						InputMethodManager inputManager = (InputMethodManager)
								ndkActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return true; 
					} 
					
					return false; 
				} 
			});
			
			this.setOnKeyListener(new OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					switch(keyCode)
					{
					// Enter acts on ACTION_DOWN only but is consumed on both down and up, so no
					// newline ever reaches the field.
					case KeyEvent.KEYCODE_ENTER:
						
						// Hide the soft input panel
						if(event.getAction() == KeyEvent.ACTION_DOWN)
						{
							_hideSoftInputPanel();
							
							if(textEditedFlag)
				        	{
				        		textEditedFlag = false;
				        		textEvents.OnTextEditFinished();
				        	}	// if(textEditedFlag)
						}	// case KeyEvent.KEYCODE_ENTER

						// Consume the key
						return true;
						
				        
				    // Back button pressed - Pass the key to the app
					case KeyEvent.KEYCODE_BACK:
						return _passKeyToApp(keyCode, event);

					// Tab pressed - Consume the key
					case KeyEvent.KEYCODE_TAB:
				        // Consumed so Tab neither inserts a character nor moves focus.
				        return true;
					} 

					// Let all other keys through
					return false;
				}
			});
		} 
		else
		{
			// Setup bridge without ITextInputView.ITextInputViewEvents listeners
			this.setOnKeyListener(new OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					switch(keyCode)
					{
					case KeyEvent.KEYCODE_ENTER:
						
						// Hide the soft input panel
						if(event.getAction() == KeyEvent.ACTION_DOWN)
						{
							_hideSoftInputPanel();
						}	// case KeyEvent.KEYCODE_ENTER

						// Consume the key
						return true;
						
					// Back button pressed - Pass the key to the app
					case KeyEvent.KEYCODE_BACK:
						return _passKeyToApp(keyCode, event);
					} 

					// Let all other keys through
					return false;
				}
			});
		}
	}
    
	// ====================
	//      ITextInputView
	// ====================
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// This runs before the input method sees Back. OnTextEditDismissed and clearFocus() run
		// once, on the up event of the press. The key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (event.getAction() != KeyEvent.ACTION_UP)
				return true;
			// Notify the application that the text field did dismiss because of
			// back button pressed
			if(_events instanceof ITextInputViewEvents)
				((ITextInputViewEvents)_events).OnTextEditDismissed();
			clearFocus();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Uses the stored bounds, so call setBounds() first; otherwise the view is added as 0 by 0 at
	 * the origin. Adding a view that is already attached makes addView() throw.
	 */
	@Override
	public void add() 
	{
		
		// Add view to container
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				bounds[2], bounds[3]);
		params.leftMargin = bounds[0];
		params.topMargin = bounds[1];
		parent.addView(this, params);
	}

	@Override
	public void remove() 
	{ 
		parent.removeView(this); 
	}
	
	/**
	 * Identical bounds are a no-op. Before add(), new values are only stored. Once attached, the
	 * new layout params apply at the next layout pass.
	 */
	@Override
	public void setBounds(int left, int top, int width, int height) 
	{ 
		// Check if new parameters are different from currently effective
		if(left != bounds[0] || top != bounds[1]
				|| width != bounds[2] || height != bounds[3])
		{
			// Update the stored bounds
			bounds[0] = left;
			bounds[1] = top;
			bounds[2] = width;
			bounds[3] = height;
			
			// If the view is already attached, also update layout parameters
			if(null != getParent())
			{
				RelativeLayout.LayoutParams params = new 
						RelativeLayout.LayoutParams(width, height);
				params.leftMargin = left;
				params.topMargin = top;
				this.setLayoutParams(params);
			}
		}
	}
	
	/**
	 * Returns the live array {left, top, width, height}. Writing into it changes the stored bounds
	 * without relayout, and a later setBounds() with the written values is then skipped.
	 */
	@Override
	public int[] getBounds() { return bounds; }
	
	@Override
	public void setTextS(String text) 
	{ 
		this.setText(text);
	}
	
	@Override
	public String getTextS() { return getText().toString(); }
	
	@Override
	public void setPrompt(String prompt) 
	{
		this.setHint(prompt); 
	}
	
	@Override
	public void setTextColor(int color) 
	{
		super.setTextColor(color);
	}
	
	/**
	 * Size is set in raw pixels, so the Paint's size is used without the user's font scaling.
	 */
	@Override
	public void setFont(int nativeFontID) 
	{ 		
		// Get the Paint instance that corresponds to given native ID
		Paint paint = ndkActivity.getTtfFont().getPaint(nativeFontID);
		
		// Apply the Typeface and size information from the Paint
		Typeface tf = paint.getTypeface();
		float textSize = paint.getTextSize();
		setTypeface(tf);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	/**
	 * Replaces the whole input type, clearing auto-correct, capitalization and no-suggestion flags
	 * set earlier.
	 */
	@Override
	public void setStyle(int style) 
	{
		switch(style)
		{
		// Numeric text field
		case TextInputStyleNumeric:
			this.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
			
		// Password text field - Entered text is hidden
		case TextInputStylePassword:
			this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
			
		// Any other style - Plain text field
		default:
			this.setInputType(InputType.TYPE_CLASS_TEXT);
			break;		
		}
	}
	
	@Override
	public void focus() 
	{ 
		// Gain focus and show soft keyboard
		this.requestFocus();
		((InputMethodManager)this.getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE)).
				showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
		this._hasFocus = true;
	}
	
	@Override
	public void unfocus() 
	{
        // Hide the soft keyboard and restore focusability in touch mode
		_hideSoftInputPanel();
		this.setFocusableInTouchMode(true);
		this._hasFocus = false;
	}
	
	@Override
	public boolean hasFocus()
	{
		return _hasFocus;
	}
	
	/**
	 * Adds or removes one flag on the current type. For example, TYPE_CLASS_TEXT (0x1) with
	 * auto-correct (0x8000) gives 0x8001.
	 */
	@Override
	public void enableAutoCorrect(boolean enable)
	{
		int inputType = this.getInputType();
		this.setInputType(enable ? inputType | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				: inputType & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
	}
	
	@Override
	public void enableAutoCapitalization(boolean enable)
	{
		// Uses word capitalization, not sentence capitalization.
		int inputType = this.getInputType();
		this.setInputType(enable ? inputType | InputType.TYPE_TEXT_FLAG_CAP_WORDS
				: inputType & ~InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	}
	
	/**
	 * The flag starts true, so a first setVisible(true) does nothing. Hiding uses GONE, which also
	 * frees the view's layout space.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// Perform action only if the current state is different from the wanted
		if(this.visible != visible)
		{
			this.visible = visible;
			this.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void setMaxLength(int maxLength) 
	{ 
		// Both branches rebuild the whole filter list and keep EmojiFilter. A negative value drops
		// the length limit but keeps the no-suggestions flag set by an earlier limit. A limit of 0
		// lets no text in.
		if(maxLength < 0)
		{
			this.setFilters(new InputFilter[]{ new EmojiFilter() });
		}
		else
		{
			this.setFilters(
					new InputFilter[]
					{
						new InputFilter.LengthFilter(maxLength),
						new EmojiFilter()
					});
			this.setInputType(this.getInputType() | 
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}
	
	/**
	 * Create a text input field
	 */
	public final static ITextInputView createInstance(IViewEvents _events)
	{
		// Builds the view on the calling thread without a bridge, so call this on the UI thread.
		return new TextInputView(AndroidTools.getActivity(), _events);
	}
	
	/**
	 * Hides the Android virtual keyboard
	 */
	private final void
			_hideSoftInputPanel()
	{
		((InputMethodManager)getContext().getSystemService(
		Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				getWindowToken(), 0);
	}
	
	/**
	 * Check whether a key event is being pushed to native code
	 * @param keyCode	The Android key code for the event
	 * @param event		The Android key event information
	 * @return True if the GL view wants to capture the event, false otherwise
	 */
	private final boolean
			_passKeyToApp(
					int keyCode,
					KeyEvent event)
	{
		// Skip nonexistent view
		BaseInputHandler glView = ndkActivity.getGlView();
		// Without a GL view, the key is left unconsumed for default handling.
		if(null == glView)
			return false;
		
		switch (event.getAction()) 
		{ 
			case KeyEvent.ACTION_UP: 
		
				return glView.onKeyUp(keyCode, new CrossKeyEvent(event));
			
			case KeyEvent.ACTION_DOWN: 
			// ACTION_MULTIPLE is forwarded as a key-down. Any other action is refused.
			case KeyEvent.ACTION_MULTIPLE: 
			
				return glView.onKeyDown(keyCode, new CrossKeyEvent(event));
		}

		// Default to refusing the event
		return false;
	}
		
	private class EmojiFilter implements InputFilter 
	{ 
	    /**
	     * Handles emoji actual removal
	     */
	    public CharSequence 
	    		filter(
				    CharSequence source, 
				    int start,
				    int end, 
				    Spanned dest, 
				    int dstart,
				    int dend) 
	    {
	    	// Scan for emoji
	        for(int index = start; index < end; index++) 
	        {
	            // Each UTF-16 char is tested alone. Any surrogate (every char outside the Basic
	            // Multilingual Plane, emoji or not) or any other symbol such as © rejects the
	            // whole inserted chunk, not just that char. Pasting a word followed by an emoji
	            // therefore inserts nothing. Returning null accepts the source unchanged.
	            int type = Character.getType(source.charAt(index));
	            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) 
	            	return "";	// Return empty string if some are found
	        }
	        
	        return null; 
	    } 
    }
}
