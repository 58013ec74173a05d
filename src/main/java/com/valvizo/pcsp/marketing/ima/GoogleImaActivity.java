/*
 * Hosts a video ad player that lives in the shared GoogleImaAgent singleton, inside a full-window
 * FrameLayout. onCreate attaches this activity to the agent, wraps the agent's player view, starts
 * playback and restores the saved position. Pause and resume are forwarded to the agent. Before
 * configuration changes and destruction, the position is saved and the player view is detached. A
 * view can have only one parent, and this player outlives the activity. The back key is ignored.
 */
package com.valvizo.pcsp.marketing.ima;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class GoogleImaActivity extends Activity {

	private FrameLayout mVideoHolder;

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GoogleImaAgent.getInstance().attachActivity(this);
		
		if(null == mVideoHolder) {
			mVideoHolder = new FrameLayout(this);
			mVideoHolder.addView(GoogleImaAgent.getInstance().getPlayer());
		}

		addContentView( mVideoHolder, 
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.FILL_PARENT)
				);
		
		GoogleImaAgent.getInstance().start();
		GoogleImaAgent.getInstance().getPlayer().restorePosition();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		StandaloneVideoAdPlayer player = GoogleImaAgent.getInstance().getPlayer();
		
		if(null != player) {
			player.savePosition();
			mVideoHolder.removeView(player);
		}

		// The player is detached before the framework handles the change and re-added afterwards.
		super.onConfigurationChanged(newConfig);
		
		mVideoHolder.addView(player);
		player.restorePosition();
		player.play();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The position is saved here so that onCreate in a recreated instance can restore it.
		GoogleImaAgent.getInstance().getPlayer().savePosition();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Ignore this
	}
	
	@Override
	protected void onDestroy()
	{
		StandaloneVideoAdPlayer player = GoogleImaAgent.getInstance().getPlayer();
		if(null != player) {
			player.savePosition();
			// Detaching lets the shared player be added to the holder of a later instance.
			mVideoHolder.removeView(player);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GoogleImaAgent.getInstance().pause();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GoogleImaAgent.getInstance().resume();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Before Eclair the framework does not call onBackPressed, so the back key is routed to it
	    // by hand and consumed.
	    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        onBackPressed();

	        return true;
	    }
	    else
	        return super.onKeyDown(keyCode, event);
	}
}
