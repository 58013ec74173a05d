/*
 * Application subclass whose onCreate adds nothing to MultiDexApplication's startup.
 */
package com.ea.games.simsfreeplay;

import androidx.multidex.MultiDexApplication;

public final class SimsFreeApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
