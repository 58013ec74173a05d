/*
 * Static bridge to the Singular SDK. Init builds a config with a link handler for the launching
 * activity's intent and starts the SDK. The other methods forward a user id, tracking consent, a
 * data-sharing limit, plain and keyed events, and revenue straight to the SDK's static calls,
 * while resolved links go to native code.
 */
package com.ea.firemonkeys.singular;

import android.app.Activity;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularWrapper {


    public static void Init(Activity activity) {
        Log.i("SingularWrapper", "Init()");
        
        SingularConfig config = new SingularConfig( 
            "YOUR_SINGULAR_API_KEY",  // Your Singular API Key
            "YOUR_SINGULAR_SECRET"); // Your Singular SDK Secret 
        
        // Runs when the SDK resolves a link carried by the intent, including a deferred one, and
        // hands the link, its passthrough value and the deferred flag to the native side.
        config.withSingularLink(activity.getIntent(), new SingularLinkHandler() { 
            @Override 
            public void onResolved(SingularLinkParams params) { 
                HandleSingularDeepLink(params.getDeeplink(), params.getPassthrough(), params.isDeferred());
            }
        });
        
        Singular.init(activity.getApplicationContext(), config);
      
    }

    public static void SetCustomUserId(String customUserId) {
        Log.i("SingularWrapper", "LogEvent()," + customUserId);
        Singular.setCustomUserId(customUserId);
    }

    public static void EnableEvents(boolean bOptIn) {
        Log.i("SingularWrapper", "EnableEvents()," + bOptIn);

        // Opting in both records consent and resumes tracking that an earlier opt-out stopped;
        // opting out only stops tracking.
        if(bOptIn){
          Singular.trackingOptIn();
          Singular.resumeAllTracking();
        }
        else{
          Singular.stopAllTracking();
        }
    }

    public static void LimitDataSharing(boolean bLimit) {
        Log.i("SingularWrapper", "LimitDataSharing()," + bLimit);

        Singular.limitDataSharing(bLimit);
    }

	  public static void LogEvent(String eventName) {
		    Log.i("SingularWrapper", "LogEvent()," + eventName);
		    Singular.event(eventName);
      }

    /**
     * Each map entry becomes a string property of one JSON object sent with the event. A
     * JSONException from put, as for a null key, is logged and the event is dropped; a null map
     * throws before the try body can catch anything.
     */
    public static void LogEventParams(String eventName, HashMap<String, String> map) {
        Log.i("SingularWrapper", "LogEventParams()," + eventName);
        try
        {
          JSONObject eventArgs = new JSONObject();
          for(String key: map.keySet())
          {
            eventArgs.put(key, map.get(key));
          }
          Singular.eventJSON(eventName, eventArgs);
        }
        catch(JSONException e)
        {
          Log.e("SingularWrapper", e.toString(), e);
        }
    }

    public static void SendIAPEvent(String currencyCode, double unitsSold) {
    	// Sends the given amount as a revenue event in the given currency code.
    	Singular.revenue(currencyCode, unitsSold);
    }
    
    // declare the native functions we can call in the c++ side
 	private static native void HandleSingularDeepLink(String deepLinkString, String passthroughString, boolean isDeferred);
}
