package com.renverel.android.tools;

import com.renverel.android.main.ndkActivity.NdkActivity;

import java.util.ArrayList;

// Runs the pre-launch tasks one after another before the game continues booting

public final class PreLaunchManager
{
	private NdkActivity mActivity;
	private AndroidTools mTools;
	
	/**
	 * Starts at 1, so no queued task advances until the first onResume brings it to 0.
	 */
	private int    iPauseLevel = 1;
	private boolean mbPendingNextTask = false;
	private boolean mbStarted = false;
	
	private ILaunchTask mCurrentTask = null;
	
	ArrayList<ILaunchTask> mTasks = new ArrayList<ILaunchTask>();
	
	public PreLaunchManager(NdkActivity ma, AndroidTools tools )
	{
		mActivity = ma;
		mTools = tools;
	}

	public void onCreate()
	{
	}
	
	/**
	 * Posted to the activity's handler so task switching runs there. While paused, the next task
	 * waits for onResume.
	 */
	public void onTaskExecutionCompleted()
	{
		mActivity.getHandler().post( new Runnable() {
			public void run() {
				mCurrentTask = null;

				if ( 0 != iPauseLevel )
				{
					// wait with next task, we are paused
					mbPendingNextTask = true;
				} else {
					_startNextTask();
				}
			}
		});
	}

	/**
	 * Any failure finishes the activity; remaining tasks never run.
	 */
	public void onTaskExecutionFailed()
	{
		mActivity.getHandler().post( new Runnable() {
			public void run() {
				mActivity.finish(); 
			}
		});
	}
	
	public void addTask( ILaunchTask task )
	{
		task.initialize( this, mActivity, mTools );
		
		mTasks.add( task );
	}
	
	///\brief propagate onPause
	public void onPause()
	{
		if ( null != mCurrentTask )
		   mCurrentTask.onPause();

		++iPauseLevel;
	}
	
	///\brief propagate onResume
	public void onResume()
	{
		--iPauseLevel;

		if ( null != mCurrentTask )
			mCurrentTask.onResume();
		else if ( mbPendingNextTask && 0 == iPauseLevel )
		{
			mbPendingNextTask = false;
			
			// Re-posts the completion so the next task starts through the same path.
			onTaskExecutionCompleted();
		}
	}
	
	public void onDestroy()
	{
		if ( null != mCurrentTask )
			mCurrentTask.onDestroy();		
	}
	
	public boolean onBackPressed()
	{
		if ( null != mCurrentTask )
		   return mCurrentTask.onBackPressed();
		
		// With no running task, back is reported as handled.
		return true;
	}
	
	public void start()
	{
		// NB: this class only runs the tasks it was given, in the order they were added.
		if ( ! mbStarted )
		{
   		 mbStarted = true;
   		 _startNextTask();
		}
	}
	
	public AndroidTools getTools() { return mTools; }
	
	public boolean hasPendingTasks() {
		
		return !mTasks.isEmpty();
	}
	
	/**
	 * Tasks run first in, first out; each is removed from the list when started.
	 */
	private void _startNextTask()
	{
		if ( mTasks.size() > 0 )
		{
			mCurrentTask = mTasks.get(0);
			mTasks.remove(0);
			mCurrentTask.start();
		} else {
			// finished all early tasks, continue the boot 
			mActivity.onPreLaunchFinished();
		}
	}

	public static abstract class ILaunchTask
	{
		public abstract void initialize( PreLaunchManager owner, NdkActivity ma, AndroidTools tools );
	
		public abstract void onResume();
		
		///\brief propagate onPause
		public abstract void onPause();
			
		public abstract void onDestroy();
		
		public boolean onBackPressed() { return true; }
				
		public abstract void start();
	}
}
