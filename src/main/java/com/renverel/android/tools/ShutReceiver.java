/*
 * Marks a shutdown by creating an empty file in app-private storage whenever its broadcast
 * arrives. wasShutdown later checks for that marker, deletes it through onBootCompleted when
 * present, and reports whether it was there.
 */
package com.renverel.android.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShutReceiver extends BroadcastReceiver {

	public static final String SHUTDOWN_FILE = "shut.down";
	private static final String TAG = "LN JAVA";
	
	public static final boolean wasShutdown( Context c ) {
		try {
			FileInputStream fis = c.openFileInput( SHUTDOWN_FILE );
			fis.close();
			onBootCompleted( c );
		} catch ( FileNotFoundException e ) {
			// Only a missing marker gives false; any other I/O failure still reaches the true
			// result below.
			return false;
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return true; // the shutdown marker file exists
	}
	
	public static final void onBootCompleted( Context c ) {
		// remove the shutdown marker file
		c.deleteFile( SHUTDOWN_FILE );
	}
	
	// on shutdown, we try to create a file in private storage 
	@Override
	public void onReceive(final Context c, final Intent intent) {
		try {
			FileOutputStream fos = c.openFileOutput( SHUTDOWN_FILE, Context.MODE_PRIVATE );
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
