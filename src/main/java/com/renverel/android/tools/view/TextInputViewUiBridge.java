/*
 * Implements ITextInputView by forwarding each setter to the inner view through _run, which queues
 * it on the UI thread while rendering is paused. Bounds, focus and text are also kept as copies
 * here, so the getters answer at once without touching the inner view. Events from the inner
 * TextInputView arrive on the UI thread and go through getEventsBridge. It reposts them to the GL
 * thread with _callBack, where they update sText and reach the native handlers. createInstance
 * builds an anonymous subclass whose inner view is created on the UI thread by the base
 * constructor.
 */
package com.renverel.android.tools.view;

import com.renverel.android.main.ndkActivity.NdkActivity;
import com.renverel.android.tools.AndroidTools;

public abstract class TextInputViewUiBridge<TView extends ITextInputView>
					extends ViewUiBridge<TView>
					implements ITextInputView
{
	/**
	 * Changed only by the OnTextChanged bridge, never by setTextS itself; starts as "" so getTextS
	 * has a value before the first change arrives.
	 */
	private String sText;		// Text field buffer
	/**
	 * Bounds and focus as last set through this bridge, kept on the calling thread so that
	 * getBounds() and hasFocus() never read the inner view from another thread.
	 */
	private final int[] bounds = new int[4];
	private boolean focused;
	
	TextInputViewUiBridge(NdkActivity activity) 
	{
		super(activity);
		
		sText = "";
	}

	@Override
	public void setBounds(final int left, final int top, final int width,
			final int height) 
	{ 
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = width;
		bounds[3] = height;
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				// Runnables queued through runOnUiThread run in order, so the view built by the
				// constructor's earlier _run already exists here.
				view.setBounds(left, top, width, height);
			}
		});
	}
	
	@Override
	public int[] getBounds() 
	{ 
		// The bounds given to setBounds(), so this works before the inner view is built.
		return bounds;
	}
	
	@Override
	public void setTextS(final String text) 
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.setTextS(text);
			}
		});
	}
	
	@Override
	public String getTextS() 
	{ 
		// The last text delivered on the GL thread, not a read of the inner view; right after
		// setTextS the old value stays until the posted change callback has run.
		return sText;
	}
	
	@Override
	public void setPrompt(final String prompt) 
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.setPrompt(prompt);
			}
		});
	}
	
	@Override
	public void setTextColor(final int color) 
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.setTextColor(color);
			}
		});
	}
	
	@Override
	public void setFont(final int nativeFontID) 
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.setFont(nativeFontID);
			}
		});
	}
	
	@Override
	public void setStyle(final int style)
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.setStyle(style);
			}
		});
	}
	
	@Override
	public void focus() 
	{
		// Set before the UI runnable is queued, so hasFocus() reports true at once even though the
		// keyboard appears later.
		focused = true;
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.focus();
			}
		});
	}
	
	@Override
	public boolean hasFocus() 
	{
		// Like the inner view's, this follows focus() and unfocus() alone.
		return focused;
	}
	
	@Override
	public void unfocus() 
	{
		focused = false;
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.unfocus();
			}
		});
	}
	
	@Override
	public void enableAutoCorrect(final boolean enable)
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.enableAutoCorrect(enable);
			}
		});
	}
	
	@Override
	public void enableAutoCapitalization(final boolean enable)
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.enableAutoCapitalization(enable);
			}
		});
	}
	
	@Override
	public void setVisible(final boolean visible)
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.setVisible(visible);
			}
		});
	}
	
	@Override
	public void setMaxLength(final int maxLength) 
	{
		_run(new Runnable()
		{
			@Override
			public void
			run()
			{
				view.setMaxLength(maxLength);
			}
		});
	}
		
	/**
	 * Create a text input field
	 */
	public final static ITextInputView createInstance()
	{
		// createInnerView runs on the UI thread from the base constructor and passes
		// getEventsBridge(), so the inner view sees an ITextInputViewEvents and installs its text,
		// done and enter listeners.
		return new TextInputViewUiBridge<ITextInputView>(AndroidTools.getActivity())
		{
		    @Override
		    protected ITextInputView
		            createInnerView() { return new TextInputView(activity, getEventsBridge()); }
		};
	}
	
	/**
	 * @return	A new bridge into the abstract ITextInputView user data members.
	 * 			This implementation supports all possible events
	 */
	@Override
	protected ITextInputViewEvents
			getEventsBridge()
	{
		// Each callback is reposted to the GL thread, so sText and the native handlers are only
		// touched there.
		return new ITextInputViewEvents() 
		{
			@Override
			public void
			OnTextChanged(final String sText)
			{
				_callBack(new Runnable() 
				{
					@Override
					public void
					run() 
					{
						// Stored before the native call so getTextS() made from within the native
						// handler already returns the new text.
						TextInputViewUiBridge.this.sText = sText; 
						TextInputViewUiBridge.this.OnTextChanged(sText); 
					}
				});
			}

			@Override
			public void 
					OnTextEditFinished()
			{
				_callBack(new Runnable() 
				{ 
					@Override
					public void 
							run() 
					{ 
						TextInputViewUiBridge.this.OnTextEditFinished(); 
					}
				});
			}

			@Override
			public void
					OnTextEditDismissed()
			{
				_callBack(new Runnable() 
				{ 
					@Override
					public void 
							run() 
					{ 
						TextInputViewUiBridge.this.OnTextEditDismissed(); 
					}
				});
			}
			
		};
	}
	
	/**
	 * ITextInputView events bridging
	 */
	
	private native void
					OnTextChanged(final String sText);
	
	private native void
					OnTextEditFinished();
	
	private native void
					OnTextEditDismissed();
}
