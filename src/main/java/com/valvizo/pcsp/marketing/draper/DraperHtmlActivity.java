/*
 * Shows an HTML string in a full-window WebView and reports link clicks and closing to native
 * code. ShowHtml passes the HTML and a native pointer as intent extras, and onCreate reads both
 * back. The same pointer is handed to notifyHtmlClicked on each link navigation and to
 * notifyHtmlClosed when the activity is destroyed.
 */
package com.valvizo.pcsp.marketing.draper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DraperHtmlActivity extends Activity
{
	private long mNativePtr;
	private WebView mWebview;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Get HTML and pointer to the native driver
        String html = getIntent().getStringExtra("HTML");
        // A missing extra yields 0, and that 0 is still passed to both native callbacks.
        mNativePtr = getIntent().getLongExtra("JNI_DRIVER", 0);

        // Create WebView and initialize common settings
        mWebview = new WebView(this);
        mWebview.getSettings().setJavaScriptEnabled(true);

        // When a link is clicked, call the native "on clicked" function
        mWebview.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean 	shouldOverrideUrlLoading(WebView view, String url)
        	{
        		notifyHtmlClicked(mNativePtr);
        		// Returning false lets the WebView load the URL itself, so navigation continues in
        		// this view after native code is notified.
        		return false;
        	}
        });

        // Load html
        mWebview.loadData(html, "text/html", null);
        
        setContentView(mWebview);

    }
    
    @Override
    public void onBackPressed()
    {
    	// Back steps through WebView history first and finishes the activity only when there is
    	// none.
    	if (mWebview.canGoBack())
    		mWebview.goBack();
    	else
    		super.onBackPressed();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // This runs on every destruction of this activity instance, after the framework's own
        // teardown.
        notifyHtmlClosed(mNativePtr);
    }
    
    /**
     * These extra keys must match the ones onCreate reads.
     */
    public static void ShowHtml(Activity activity,  String html, long jniBridge)
    {
    	Intent intent = new Intent(activity, DraperHtmlActivity.class);
    	intent.putExtra("HTML", html);
    	intent.putExtra("JNI_DRIVER", jniBridge);
    	activity.startActivity(intent);
    }

    private native void notifyHtmlClicked(long nativePtr);

    private native void notifyHtmlClosed(long nativePtr);
}
