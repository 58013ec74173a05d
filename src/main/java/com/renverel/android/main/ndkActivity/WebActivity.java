/*
 * Shows one web page full screen. onCreate reads the URL and language from the intent extras, sets
 * up a JavaScript-enabled WebView, a progress bar and an image back button, then loads the page.
 * Progress from the WebView flows through progressHandler to both the window progress and the bar.
 * The static fields isOpen, url and language expose the last page shown to other code; isOpen
 * turns true in onCreate and false only when the back button or back key closes the page.
 */
package com.renverel.android.main.ndkActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ea.games.simsfreeplay_rowpk.R;
import com.renverel.android.tools.AndroidTools;

public class WebActivity extends Activity {

    private WebView webView;
    private Bitmap normalButtonBitmap;
    private Bitmap pressedButtonBitmap;
    private ImageView backButton;
    public static boolean isOpen = false;
    private String pendingUrl = null;

    private Runnable loadUrlTask;
    public static String url;
    public static String language;
    private ProgressBar progressBar = null;

    /**
     * Built on the UI thread during construction, so progress sent from the WebView client is
     * applied to the views there. The window's progress runs to 10000, the bar's to 100.
     */
    final Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A WebView progress of 40 becomes 4000 for the window and 40 for the bar.
            setProgress(msg.arg1 * 100);
            progressBar.setProgress(msg.arg1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	WebActivity.isOpen = true;
        super.onCreate(savedInstanceState);
        // Android requires the window feature to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(true);

        setContentView(R.layout.webview);

        webView = findViewById(R.id.mainWebView);
        webView.getSettings().setJavaScriptEnabled(true);


        progressBar = findViewById(R.id.progressBarWeb);

        normalButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_back);
        pressedButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_back_pressed);
        backButton = findViewById(R.id.backButton);



        backButton.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
					backButton.setImageBitmap(pressedButtonBitmap);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					backButton.setImageBitmap(normalButtonBitmap);
				}
        		// Returning false leaves the touch unconsumed, so the click listener below still
        		// fires on release.
        		return false;
        	}
		});

        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                WebActivity.isOpen = false;
				finish();
			}
		});

        Bundle extras = getIntent().getExtras();
        // A missing URL extra leaves pendingUrl null, and loadPendingUrl then loads nothing.
        pendingUrl = extras.getString("URL");
        WebActivity.url = pendingUrl;

        String lang = extras.getString("Language");
        WebActivity.language = lang;
        // The app-name label keeps its layout text unless a language is given and a string is
        // found for it.
        if (lang != null)
        {
            String appNameText = AndroidTools.getStringInLanguage(this, lang, R.string.app_full_name_tm);

            if (appNameText != null)
            {
                TextView appName = findViewById(R.id.appName);
                appName.setText(appNameText);
            }
        }

        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
          public void onProgressChanged(WebView view, int progress) {
            Message m = progressHandler.obtainMessage();
            m.arg1 = progress;
            progressHandler.sendMessage(m);
          }
        });

        webView.setWebViewClient(new WebViewClient() {

		    public void onPageFinished(WebView view, String url) {

                // The bar is hidden once the first page finishes; later progress still updates it
                // while it stays hidden.
                progressBar.setVisibility(View.GONE);
		    }

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			    // Load errors are only reported in a short toast, and the page stays open.
			    Toast.makeText(activity, "Error ! " + description, Toast.LENGTH_SHORT).show();
			}
        });

        loadUrlTask = new Runnable()
        {
            @Override
            public void run()
            {
                loadPendingUrl();
            }
        };

        // onCreate runs on the UI thread, so runOnUiThread executes the load at once, after both
        // clients are set and can receive its first callbacks.
        runOnUiThread(loadUrlTask);
    }

    private void loadPendingUrl() {
        if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);
        }
    }


     @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key-down only shows the pressed image, and the page closes on key-up. Menu is
        // consumed on both down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	backButton.setImageBitmap(pressedButtonBitmap);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU){
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Resets the image, clears isOpen and closes, matching the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	backButton.setImageBitmap(normalButtonBitmap);
            WebActivity.isOpen = false;
        	finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU){
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
