/*
 * Android activity that loads the game's native libraries, decides whether external storage may be
 * used, and passes each lifecycle callback on to ApplicationLifecycle. isAllowed checks API level,
 * isSamsung() and the mount state. When write permission is missing, it starts a system permission
 * request keyed by the contCode it was given. onRequestPermissionsResult receives that same code
 * and either continues with startLaunch or resumeGame, or shows a dialog that exits the process.
 * permissionRequestPending and permissionDialog are shared by both methods, so no new request
 * starts while one is pending or the dialog is up.
 */
package com.ea.games.simsfreeplay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ea.games.simsfreeplay_rowpk.R;
import com.ea.nimble.ApplicationLifecycle;
import com.ironsource.mediationsdk.IronSource;
import com.renverel.android.main.ndkActivity.NdkActivity;

public final class GameActivity extends NdkActivity
{
    /**
     * Set when a request is sent. Cleared when a result arrives for one of the three storage
     * codes, or when isAllowed succeeds.
     */
    private boolean permissionRequestPending = false;
    /**
     * Non-null while the denial dialog is showing. While it is set, isAllowed sends no new
     * request.
     */
    private AlertDialog permissionDialog;
    /**
     * Opened only by a result carrying request code 12399. That path leaves the storage flags
     * untouched.
     */
    public ConditionVariable resumeCondition = new ConditionVariable();
    
    static 
    {
        // The shared C++ runtime is loaded first, so libraries built against it find it already
        // loaded. All five loads happen at class initialisation, before any native method runs.
        System.loadLibrary("c++_shared");
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("Nimble");
        System.loadLibrary("app_android");
    }
    
    /**
     * Runtime permissions are checked only when both the device and the app's target SDK are API
     * 23 or higher. Otherwise install-time rules apply and the method answers true. For example,
     * device API 30 with target 22 gives true without checking.
     */
    public boolean hasPermission(String permission)
    {
        boolean permissionGranted = false;
        
        int targetSdkVersion = 0;
        try 
        {
            final PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } 
        catch ( PackageManager.NameNotFoundException e )
        {
            // If the package lookup fails, targetSdkVersion stays 0, so the else branch reports
            // the permission as granted.
            e.printStackTrace();
        }
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M )
        {
            permissionGranted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            
            Log.i("GameActivity", "selfPermissionGranted: " + permission + "=" + permissionGranted);
        }
        else
        {
            permissionGranted = true;
            Log.i("GameActivity", "selfPermissionGranted: true by default");
        }
        
        return permissionGranted;
    }
    
    protected boolean isSamsung ()
    {
        // Lower-casing makes the match ignore the manufacturer string's capitalisation.
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }
    
    /**
     * True when isAllowed must check for storage access. That is API 23 exactly with
     * isSamsung() true, any API below 19, or API 23 and up while external storage is not
     * mounted.
     */
    protected boolean needsStorageCheck()
    {
        if (isSamsung() && android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
        {
            return true;
        }
        // Example: API 21 returns false here, so isAllowed succeeds at once without any permission
        // check.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }
    
    @Override
    protected boolean isAllowed(final int contCode)
    {
        Log.i("GameActivity", "checkPermissions contCode=" + contCode);
        
        if (!needsStorageCheck())
        {
            Log.i("GameActivity", "checkPermissions - JIT Available, no requests made");
            // The returned path is discarded. The call is kept for its effect of having Android
            // create the app's external files directory.
            getExternalFilesDir(null);
            return true;
        }
        
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            Log.i("GameActivity", "checkPermissions: Do not have permission to write to external storage");

            if (!permissionRequestPending) // don't pop multiple dialogs
            {
                // While the denial dialog is up, no new system request is sent. The method still
                // returns false.
                if (permissionDialog == null)
                {
                    permissionRequestPending = true;
                    ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, contCode);
                }
            }
            
            return false;
        }
        
        // Even with permission granted, unmounted storage gives false, and no request is made.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Log.i("GameActivity", "checkPermissions: External storage is not mounted");
            return false;
        }
        
        // On success the pending flag is reset and any denial dialog is closed, so a later denial
        // can raise a fresh request.
        permissionRequestPending = false;
        if (permissionDialog != null)
        {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        Log.i("GameActivity", "checkPermissions: permissions are ok!");
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int contCode, String permissions[], int[] grantResults)
    {
        // An empty grantResults array, which happens when the request is interrupted, counts as
        // denied.
        final boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            
        Log.i("GameActivity", "onRequestPermissionsResult: Permission "+  (permissions.length > 0 ? permissions[0] : "???") +
                " = " + permissionGranted +
                " requestCode=" + contCode);
        
        // Only the three storage codes reach the flag and dialog handling below. Any other code
        // returns without changing state.
        switch (contCode)
        {
        case 12399: // wakes whoever waits on resumeCondition
            resumeCondition.open();
            return;
        case 12345: // contNone
        case 12346: // contCreate
        case 12348: // contResume
            break;
        default:
            return;
        }
        
        permissionRequestPending = false;
        
        if(permissionGranted)
        {
            // we have permission, clear the dialog
            if (permissionDialog != null)
            {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
            
            switch (contCode)
            {
            // Code 12345 only logs; nothing is resumed.
            case 12345:
                Log.i("GameActivity", "onRequestPermissionsResult: resume " + "none");
                break;
            case 12346:
                Log.i("GameActivity", "onRequestPermissionsResult: resume " + "create");
                startLaunch();
                break;
            case 12348:
                Log.i("GameActivity", "onRequestPermissionsResult: resume " + "resume");
                resumeGame();
                break;
            }
        }
        else if(permissionDialog == null)
        {
            // We do not have permission, show a dialog explaining the situation
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Shown only when denied and no dialog is already up. Its OK button ends the process.
            builder.setMessage(R.string.permission_storage_revoked);
            builder.setTitle(R.string.permission_storage_revoked_title);
            // With cancelable false, back and outside taps don't close the dialog, so the OK
            // button is the normal way out.
            builder.setCancelable(false);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    permissionDialog = null; // clear the reference or checkPermissions won't pop the dialog again
                    System.exit(0);
                }
            });
            
            permissionDialog = builder.create();
            permissionDialog.show();
        }
    }
    
    @Override
    public void onCreate(Bundle iSavedInstanceState) {
        // Each lifecycle override calls super first and then notifies ApplicationLifecycle.
        super.onCreate(iSavedInstanceState);
        ApplicationLifecycle.onActivityCreate(iSavedInstanceState, this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        ApplicationLifecycle.onActivityStart(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        ApplicationLifecycle.onActivityPause(this);
        // IronSource gets pause and resume too, right after ApplicationLifecycle.
        IronSource.onPause(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ApplicationLifecycle.onActivityResume(this);
        IronSource.onResume(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ApplicationLifecycle.onActivityStop(this);
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        ApplicationLifecycle.onActivityRestart(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationLifecycle.onActivityDestroy(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle iBundle) {
        super.onSaveInstanceState(iBundle);
        ApplicationLifecycle.onActivitySaveInstanceState(iBundle, this);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle iBundle) {
        super.onRestoreInstanceState(iBundle);
        ApplicationLifecycle.onActivityRestoreInstanceState(iBundle, this);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public Object onRetainNonConfigurationInstance() {
        // The object from super is returned unchanged. ApplicationLifecycle is only notified.
        final Object currentInstance = super.onRetainNonConfigurationInstance();
        ApplicationLifecycle.onActivityRetainNonConfigurationInstance();
        return currentInstance;
    }
    
    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent iData) {
        super.onActivityResult(iRequestCode, iResultCode, iData);
        ApplicationLifecycle.onActivityResult(iRequestCode, iResultCode, iData, this);
    }
    
    @Override
    public void onWindowFocusChanged(boolean iHasFocus) {
        super.onWindowFocusChanged(iHasFocus);
        ApplicationLifecycle.onActivityWindowFocusChanged(iHasFocus, this);
    }
    
    @Override
    public void onBackPressed() {
        // When ApplicationLifecycle returns false, the back press is swallowed and the default
        // handling is skipped.
        if (!ApplicationLifecycle.onBackPressed())
            return;
        super.onBackPressed();
    }
}
