/*
 * Static bridge between native code and a bound DownloadService. init binds to the service, and
 * the ServiceConnection callbacks store the instance and the bound flag. Most public calls check
 * bound first. When it is false they log, request a rebind through reconnect and return a default,
 * so a caller must retry after the connection arrives. hideNotification just does nothing when
 * unbound. Notification texts live in static fields, so texts set before binding are applied on
 * connection. update and getDiagnostics pull results and progress from the service and report them
 * through the native callbacks.
 */
package com.ea.games.simsfreeplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.renverel.android.tools.AndroidTools;

public final class PlatformDownloadServiceAndroid
{
    // allows communication between the service and this class.
    private static DownloadService service;
    /**
     * Written only by the connection callbacks. It is true from onServiceConnected until a
     * disconnect or binding death.
     */
    private static boolean bound = false;
    /**
     * These four texts are cached even when unbound, so onServiceConnected can apply them to each
     * new service instance.
     */
    private static String notificationTitle;
    private static String notificationMessage;
    private static String notificationSubtext;
    private static String notificationTicker;
    
    private static ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className,
                                       IBinder service )
        {
            Log.i("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.onServiceConnected : " + className.toString());
            // The cast assumes the binder is a DownloadService.ServiceBinder, which holds for a
            // binding within this process.
            PlatformDownloadServiceAndroid.service = ((DownloadService.ServiceBinder)service).getService();
            PlatformDownloadServiceAndroid.bound = true;
            
            // Reapplies the cached texts, because a fresh service instance does not have them.
            PlatformDownloadServiceAndroid.service.setNotificationTexts(getNotificationTitle(), notificationMessage, notificationSubtext, notificationTicker);
        }
        
        @Override
        public void onServiceDisconnected( ComponentName className)
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.onServiceDisconnected : " + className.toString());
            // After onServiceDisconnected, Android keeps the binding registered and may call
            // onServiceConnected again once the service restarts.
            PlatformDownloadServiceAndroid.service = null;
            PlatformDownloadServiceAndroid.bound = false;
        }
        
        @Override
        public void onBindingDied(ComponentName className)
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.onBindingDied : " + className.toString());
            
            // A dead binding is released first. The next guarded call then rebinds through
            // reconnect.
            handleBindingDied();
            
            PlatformDownloadServiceAndroid.service = null;
            PlatformDownloadServiceAndroid.bound = false;
        }
    };
    
    static String getNotificationTitle() {
        return notificationTitle;
    }
    
    static void handleBindingDied() {
        unbind();
    }
    
    public static void init ()
    {
        Log.i("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.init");
        
        reconnect();
    }
    
    /**
     * bindService only schedules the connection; the callbacks come later. bound is therefore
     * still false when this returns, and the current call still returns its default.
     */
    private static void reconnect () {
        Log.i("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.reconnect");
        
        Context activity = AndroidTools.getActivity();
        if (!activity.bindService( new Intent(activity, DownloadService.class), connection, Context.BIND_AUTO_CREATE))
        {
            Log.i("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.reconnect : Could not bind to service");
            // Android expects unbindService even after bindService returns false, so the failed
            // attempt is undone here.
            unbind();
        }
    }
    
    private static void unbind () {
        Log.i("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.unbind");
        
        // Revert any calls to bindService()
        AndroidTools.getActivity().unbindService(connection);
    }
    
    public static void update ()
    {
        if (!bound)
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.update abandoned because service is not bound");
            
            // ungraceful rebinding
            reconnect();
            return;
        }
        
        // A null result means nothing has finished. Each finished entry goes to native code as its
        // id and status.
        DownloadService.RequestResult[] results = service.drainFinishedResults();
        if(results != null)
        {
            for (DownloadService.RequestResult r : results)
            {
                onDownloadEvent(r.id, r.status);
            }
        }
    }

    public static void getDiagnostics() {
        if (!bound) {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.getDiagnostics abandoned because service is not bound");
            reconnect();
            return;
        }

        // Totals are accumulated in int, so combined sizes past Integer.MAX_VALUE wrap around.
        int total = 0;
        int received = 0;

        DownloadService.RequestProgress[] requestProgress = service.getRequestProgress();
        for (DownloadService.RequestProgress progress : requestProgress) {
            total += progress.totalBytes;
            received += progress.receivedBytes;
        }

        int pendingSize = service.getPendingCount();

        // Sends one summary first, then one onStreamDiagnostics call per progress entry, indexed 0
        // upward in array order.
        onDiagnostics(requestProgress.length, pendingSize, total, received);

        int idx = 0;
        for (DownloadService.RequestProgress progress : requestProgress) {
            onStreamDiagnostics(idx++, progress.totalBytes, progress.receivedBytes);
        }
    }
    
    public static long download( String iURL, String iDestinationPath, int iByteStart, int iByteEnd )
    {
        if (!bound)
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.download failed because service is not bound");
            
            // ungraceful rebinding
            reconnect();
            return -1;
        }
        // A zero on either end skips the range check. Examples: (100, 50) and (50, 50) are
        // rejected, while (0, 50) and (100, 0) pass. -1 signals failure; otherwise the service's
        // id is returned.
        if (iByteEnd <= iByteStart && iByteStart != 0 && iByteEnd != 0) // only valid HTTPRange's expected
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.download requires a valid HTTPRange");
            return -1;
        }
        // The service takes the destination path before the URL.
        return service.download(iDestinationPath, iURL, iByteStart, iByteEnd );
    }
    
    public static void cancel( long id )
    {
        if (!bound)
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.cancel failed because service is not bound");
            
            // ungraceful rebinding
            reconnect();
            return;
        }
        service.cancel(id);
    }
    
    public static int getAndResetDownloadedBytes ()
    {
        if (!bound)
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.getAndResetDownloadedBytes abandoned because service is not bound");
            
            // ungraceful rebinding
            reconnect();
            return 0;
        }
        // When unbound, 0 is reported instead of the service's count.
        return service.takeBytesTransferred();
    }
    
    private static native void onDownloadEvent (long id, int result);
    private static native void onDiagnostics (int numItemsRunning, int numItemsPending, int total, int received);
    private static native void onStreamDiagnostics (int i, int total, int received);
    
    public static void setupNotification(String title, String message, String subtext, String ticker)
    {
        // The texts are stored before the bound check, so they survive until the next
        // onServiceConnected.
        notificationTitle = title;
        notificationMessage =message;
        notificationSubtext = subtext;
        notificationTicker = ticker;

        if (!bound)
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.setupNotification abandoned because service is not bound");
            reconnect();
            return;
        }
        service.setNotificationTexts(title, message, subtext, ticker);
    }

    public static boolean getMobileDataAllowed() {
        if (!bound) {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.getMobileDataAllowed abandoned because service is not bound");
            reconnect();
            return false;
        }

        return service.getMobileDataAllowed();
    }

    public static void setMobileDataAllowed(boolean isAllowed) {
        if (!bound) {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.setMobileDataAllowed abandoned because service is not bound");
            reconnect();
            return;
        }

        service.setMobileDataAllowed(isAllowed);
    }

    public static void UpdateDownloadBytes(int downloaded, int total)
    {
        if (!bound)
        {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.UpdateDownloadBytes abandoned because service is not bound");
            reconnect();
            return;
        }

        service.setDownloadTotals(downloaded, total);
    }
    
    public static int getStatus() {
        if (!bound) {
            Log.e("PlatformDownloadServiceAndroid", "PlatformDownloadServiceAndroid.getStatus abandoned because service is not bound");
            reconnect();
            // Unbound reports 2, the same code as NetworkPermissionRequired. NetworkUnavailable
            // maps to 1 and every other state to 0.
            return 2;
        }
        
        switch (service.getServiceState()) {
            case NetworkPermissionRequired:
                return 2;
            case NetworkUnavailable:
                return 1;
            default:
                return 0;
        }
    }

    public static void hideNotification() {
        // Unlike the other calls, this does not rebind when unbound.
        if (bound) {
            service.cancelNotification();
        }
    }
}
