/*
 * Game component kept as a lazily created singleton; onCreate stores the activity it is given, and
 * onResume does nothing.
 */
package com.ea.ironmonkey.admob;

import android.app.Activity;
import android.os.Bundle;

import com.ea.ironmonkey.components.GameComponent;

public class AdMobComponent extends GameComponent
{
    public  static final String TAG = "android-admob";
    private static AdMobComponent s_Instance = null;

    /**
     * Not synchronized, so two first calls on different threads could each create an instance.
     */
    public static AdMobComponent GetInstance()
    {
        if (s_Instance == null)
        {
            s_Instance = new AdMobComponent();
        }
        return s_Instance;
    }

    private Activity m_Activity = null;

    public AdMobComponent()
    {
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        m_Activity = activity;
    }

    @Override
    public void onResume()
    {
    }
}
