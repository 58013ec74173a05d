package com.renverel.android.tools.view;

import com.renverel.android.main.ndkActivity.NdkActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps a view so it can be driven from the GL thread; every call that touches the view goes
 * through _run().
 */
public abstract class ViewUiBridge<TView extends IView>
				implements IView
{
	protected final NdkActivity activity;	// Owning activity
	protected TView	view;
	
	// Number of calls to _run() waiting to be completed
	private final static AtomicInteger iRenderLockCount = new AtomicInteger();
	
	/**
	 * Constructor
	 * @param activity	The root activity instance from which this wrapper
	 * 					was created
	 */
	public
			ViewUiBridge(NdkActivity activity)
	{
		// activity must be set before the _run() below uses it. The view is built later on the UI
		// thread, so view stays null until then.
		this.activity = activity;
		
		// Create the real view on UI thread
		_run(new Runnable() 
		{
		    public void
		            run()
            {
		        
		        // Build the inner view instance
		        view = createInnerView();
            }
		});
	}

	@Override
	public int
			getWidth() 
	{ 
		// Size is not exposed through the bridge; either getter throws.
		throw new UnsupportedOperationException(); 
	}
	
	@Override
	public int getHeight() 
	{ 
		throw new UnsupportedOperationException(); 
	}

	@Override
	public void add()
	{
		_run(new Runnable()
		{
			@Override
			public void
			run() 
			{ 
				view.add(); 
			}
		});
	}
	
	@Override
	public void remove()
	{
		_run(new Runnable()
		{
			@Override
			public void
			run() 
			{ 
				view.remove(); 
			}
		});
	}
	
	/**
	 * Enclose the runnable in a rendering pause/resume locking block
	 * @param runnable 	The runnable to be executed on UI thread
	 */
	protected final void
			_run(final Runnable runnable)
	{
		// Start rendering lock
        if(iRenderLockCount.getAndIncrement() == 0)
            activity.pauseRendering();
      
        // Run the runnable and resume rendering
        activity.runOnUiThread(new Runnable()
        {
          	@Override
          	public void 
          			run()
          	{
          		// Execute runnable
		        runnable.run();
		      
		        // Stop rendering lock
		        if(ViewUiBridge.iRenderLockCount.decrementAndGet() == 0)
		        {
		            // The counter is shared by all bridges. The first pending call pauses
		            // rendering and the last one to finish resumes it, so three queued calls give
		            // one pause and one resume.
		            activity.resumeRendering();
		            Thread.yield();
		        }	// if iRenderLockCount
		    }	// run
        });
	}
	
	/**
	 * Post a runnable instance to the GL object for later execution
	 * @param runnable	The runnable to be posted
	 */
	protected final void
			_callBack(final Runnable runnable)
	{
		// Returns at once; the runnable runs later on the GL thread.
		activity.postToGlThread(runnable);
	}
	
	/**
	 * @return	A new instance of TView. Note that this function is called
	 * 			on the UI thread
	 */
	protected abstract TView
			createInnerView();
	
	/**
	 * @return 	A new bridge into the abstract TView user data members, or null 
	 * 			if no mapping exists
	 */
	protected IViewEvents
			getEventsBridge()
	{
	    // No events by default, so the inner view receives null.
	    return null;
	}
}
