/*
 * Answers a launcher's create-shortcut request: onCreate builds an intent describing a home-screen
 * shortcut, returns it as the RESULT_OK result and finishes at once. The shortcut opens
 * GameActivity as a launcher main activity with LaunchedFromHomeScreen set to true. It is labelled
 * with the app_name string and, in compact mode, carries the launcher icon. preload and release do
 * nothing.
 */
package com.ea.games.simsfreeplay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class CreateShortcutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = buildShortcutIntent(this, /* isCompact */ true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	protected final static Intent buildShortcutIntent(Context context, boolean isCompact)
	{
		Intent launchTargetIntent = new Intent();
		launchTargetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchTargetIntent.setComponent(new ComponentName(context.getPackageName(), GameActivity.class.getName()));
		launchTargetIntent.setAction(Intent.ACTION_MAIN);
		launchTargetIntent.putExtra("LaunchedFromHomeScreen", true);
		
		Intent shortcutIntent = new Intent();
		// The launch intent is nested inside the result, and the outer intent carries only
		// shortcut extras.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchTargetIntent);
		// When isCompact is false, no icon resource is attached and the launcher chooses the icon.
		if (isCompact)
		{
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context, com.ea.games.simsfreeplay_rowpk.R.mipmap.ic_launcher);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		}
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(com.ea.nimble.bridge.R.string.app_name));
		return shortcutIntent;
	}
	
	public final static void preload(Context context)
	{
		// no-op
	}
	
	public final static void release(Context context)
	{
		// no-op
	}
}
