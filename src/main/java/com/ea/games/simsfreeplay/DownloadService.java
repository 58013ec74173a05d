/*
 * Downloads files over HTTP on one thread per request. Up to ten requests are tracked as active,
 * the rest wait in a FIFO queue, and partial files from byte-range requests are resumed. Callers
 * bind, call download to get an id, then poll getRequestProgress, getPendingCount,
 * drainFinishedResults and takeBytesTransferred. Queues, results, totals and notification texts
 * are guarded by the service's monitor; per-request status is volatile and byte counts are atomic,
 * so workers and pollers read them without the lock. A connectivity receiver sets serviceState,
 * which gates new starts and stops active requests, while a one-second timer posts progress
 * notifications during work.
 */
package com.ea.games.simsfreeplay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.renverel.android.tools.AndroidTools;
import com.renverel.android.tools.LocalNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends Service {
		
	/**
	 * Returned by every onBind; its getService hands callers this service instance.
	 */
	private final IBinder binder = new ServiceBinder();
	/**
	 * Non-null exactly while progress ticks are scheduled; start and stop use null as the flag.
	 */
	private Timer notificationTimer;
	private NetworkConnectivityReceiver networkReceiver;
	
	/**
	 * Checked only in startPendingRequests, so it limits how many requests are listed as active.
	 */
	private final int maxConcurrent = 10;
	/**
	 * Requests are offered at the tail in download and removed from the head in
	 * startPendingRequests.
	 */
	private ArrayDeque<DownloadRequest> pendingQueue = new ArrayDeque<>();
	private ArrayList<DownloadRequest> activeRequests = new ArrayList<>();
	/**
	 * Ids start at 1 and grow by one per download call.
	 */
	private long nextId = 1;
	/**
	 * Bytes since the last takeBytesTransferred, added by worker threads without the lock; it also
	 * counts bytes already on disk when a file is skipped or resumed.
	 */
	private AtomicInteger bytesTransferred = new AtomicInteger();
	/**
	 * Sum of requested range lengths, added in download and reset to zero by stopActiveRequests.
	 */
	private int pendingBytes = 0;
	
	/**
	 * Drives the notification percentage; setDownloadTotals overwrites it, and finishRequest adds
	 * the full range length of each successful request.
	 */
	private int downloadedBytes = 0;
	private int totalBytes = 0;
	/**
	 * Read in onConnectionChanged when on mobile, and cleared whenever WiFi is seen.
	 */
	private boolean mobileDataAllowed = false;
	
	/**
	 * Running lets queued requests start; the other two states stop active requests and block new
	 * starts.
	 */
	enum ServiceState
	{
		Running,
		NetworkUnavailable,
		NetworkPermissionRequired
	}
	
	enum ConnectionType
	{
		None,
		Mobile,
		WiFi
	}
	
	public class NetworkConnectivityReceiver extends BroadcastReceiver
	{
		private DownloadService mService;

		public NetworkConnectivityReceiver(DownloadService service)
		{
			mService = service;
			onReceive(mService, null);
		}

		/**
		 * Ignores the broadcast's contents and re-queries the ConnectivityManager on every event.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mService.updateConnectionState();
		}
	}
	
	/**
	 * Reported through RequestResult.status. A failure that matches no specific case, such as an
	 * HTTP 500 response or a byte-count mismatch, keeps STATUS_RUNNING, and finishRequest reports
	 * that value.
	 */
	public final int STATUS_QUEUED = -1;
	public final int STATUS_SUCCESS = 0;
	public final int STATUS_RUNNING = 1;
	public final int STATUS_PERMISSION_REQUIRED = 2;
	public final int STATUS_NETWORK_UNAVAILABLE = 3;
	public final int STATUS_CANCELLED = 4;
	public final int STATUS_RANGE_MISMATCH = 5;
	public final int STATUS_NOT_FOUND = 6;
	
	/**
	 * The caller's thread fills the fields before the worker starts. Status is volatile because
	 * cancel and stopActiveRequests write it while copyStream polls it.
	 */
	private static class DownloadRequest {
		public long id;
		public String path;
		public String url;
		public int rangeStart;
		public int rangeEnd;
		public Thread thread;
		public volatile int status;
		public AtomicInteger totalBytes = new AtomicInteger();
		public AtomicInteger receivedBytes = new AtomicInteger();
	}
	
	/**
	 * One per finished active request, kept in finishedResults until drained.
	 */
	public static class RequestResult {
		public int status;
		public long id;
		
		public RequestResult(int status, long id) {
			this.status = status;
			this.id = id;
		}
	}
	
	private ArrayList<RequestResult> finishedResults = new ArrayList<>();
	
	/**
	 * A snapshot copied from a request's atomic counters.
	 */
	public static class RequestProgress {
		public int totalBytes;
		public int receivedBytes;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind replaces the receiver, and the new receiver's constructor checks the network
		// immediately.
		if (networkReceiver != null) {
			this.unregisterReceiver(networkReceiver);
		}
		networkReceiver = new NetworkConnectivityReceiver(this);
		this.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		return binder;
	}
	
	@Override
	public void onDestroy() {
		if (networkReceiver != null) {
			this.unregisterReceiver(networkReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * Entries follow activeRequests order and carry no ids. With no active request the array is
	 * empty, not null.
	 */
	public RequestProgress[] getRequestProgress() {
		synchronized(this) {
			RequestProgress[] retval = new RequestProgress[activeRequests.size()];

			int i = 0;
			for (DownloadRequest d: activeRequests) {
				RequestProgress progress = new RequestProgress();
				retval[i] = progress;
				progress.totalBytes = d.totalBytes.get();
				progress.receivedBytes = d.receivedBytes.get();
				i++;
			}

			return retval;
		}
	}
	
	public int getPendingCount() {
		synchronized(this) {
			return pendingQueue.size();
		}
	}
	
	/**
	 * Returns null rather than an empty array when nothing finished. Clearing the list under the
	 * same lock hands each result out once.
	 */
	public RequestResult[] drainFinishedResults() {
		synchronized (this) {
			if (finishedResults.isEmpty()) {
				return null;
			}
			RequestResult[] retval = finishedResults.toArray(new RequestResult[finishedResults.size()]);
			finishedResults.clear();
			return retval;
		}
	}
	
	/**
	 * Both bounds 0 means a plain GET of the whole file; otherwise the range is [rangeStart,
	 * rangeEnd). The id is returned at once, whether or not the request has started.
	 */
	public long download(String path, String url, int rangeStart, int rangeEnd) {
		Log.v("DownloadService", "DownloadService.download(" + path + ", " + url + ", " + rangeStart + ", " + rangeEnd + ")");
		final DownloadRequest request = new DownloadRequest();
		request.id = nextId;
		nextId++;
		request.path = path;
		request.url = url;
		request.rangeStart = rangeStart;
		request.rangeEnd = rangeEnd;
		request.status = STATUS_QUEUED;
		
		synchronized(this) {
			pendingBytes += rangeEnd - rangeStart;
			pendingQueue.offer(request);
		}
		
		// Called outside the lock, and starts at most one request.
		startPendingRequests();
		return request.id;
	}
	
	/**
	 * Starts at most one queued request per call, and none unless serviceState is Running. Every
	 * download, every finishRequest and a return to Running calls this again, so slots refill as
	 * they free up.
	 */
	private void startPendingRequests() {
		DownloadRequest requestToStart = null;
		
		synchronized(this) {
			if (serviceState == ServiceState.Running && activeRequests.size() < maxConcurrent && !pendingQueue.isEmpty()) {
				requestToStart = pendingQueue.remove();
				// Listed as active before its thread exists, so finishRequest and cancel can find
				// it.
				activeRequests.add(requestToStart);
			}
			
			// Nothing started and no active requests means all work is over, or waits for the
			// network. Connectivity is rechecked first, because stopNotificationTimer picks the
			// complete or stopped message from serviceState.
			if (requestToStart != null) {
				// The timer's first tick runs immediately because its delay is 0.
				startNotificationTimer();
			} else if (activeRequests.isEmpty()) {
				// No pending requests and no active requests means we're done!
				updateConnectionState();
				stopNotificationTimer();
			}
		}
		
		if (requestToStart != null) {
			// The thread is launched after the monitor is released.
			startRequest(requestToStart);
		}
	}
	
	/**
	 * A cancel arriving before request.thread is assigned only sets the status. The status check
	 * in copyStream then ends the copy.
	 */
	private void startRequest(final DownloadRequest request) {
		Log.i("DownloadService", "DownloadService.startRequest("+ request.url +") range=[" + request.rangeStart + "," + request.rangeEnd + "]");
		request.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runRequest(request);
			}
		});
		request.thread.start();
	}
	
	private void runRequest(final DownloadRequest request) {
		int numBytes = 0;
		
		// For a whole-file request this is 0, so the skip and resume checks below never apply to
		// it.
		int length = request.rangeEnd - request.rangeStart;
		int rangeStart = request.rangeStart;
		boolean isRangeRequest = request.rangeStart != 0 || request.rangeEnd != 0;
		
		// For whole-file requests the reported total stays 0, because the response length is never
		// read.
		request.totalBytes.addAndGet(length);
		
		OutputStream fos = null;
		HttpURLConnection connection = null;
	    InputStream input = null;
	    // Paired with the endEvent in the finally block.
	    EventRecorder.beginEvent(null, "runRequest", request.path);
	    synchronized(this) {
	    	// A cancel that came before this thread ran keeps its status.
	    	if (request.status == STATUS_QUEUED) {
	    		request.status = STATUS_RUNNING;
	    	}
	    }
	    
	    try {
		    File dstFile = new File(request.path);
			dstFile.getParentFile().mkdirs();
			
			int alreadyDownloaded = (int) dstFile.length();
			
			// Example: for a range [1000, 5000) the length is 4000, so an existing 4000-byte file
			// counts as success without any network call.
			if (isRangeRequest && alreadyDownloaded == length) {
				// File is already downloaded; skip the rest
				bytesTransferred.addAndGet(alreadyDownloaded);
				request.status = STATUS_SUCCESS;
			} else {
				// A shorter file is resumed; a file at least as long as the range is fetched again from the start
				if (alreadyDownloaded > 0 && alreadyDownloaded < length) {
					bytesTransferred.addAndGet(alreadyDownloaded);
					length -= alreadyDownloaded;
					rangeStart += alreadyDownloaded;
				}
		
				URL url = new URL(request.url);
				connection = (HttpURLConnection) url.openConnection();
				// Both limits are 30 seconds, the read limit applying to each blocking read.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				if (isRangeRequest) {
					// The end of an HTTP Range is inclusive, hence the -1.
					connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (request.rangeEnd - 1));
				}
	
	            // download the file
	            input = connection.getInputStream();
	            int respCode = connection.getResponseCode();
	            
            	boolean hasContentRange = true;
            	Map<String, List<String>> headers = connection.getHeaderFields();
            	// A server answering a range request with a plain 2xx and no Content-Range is
            	// treated as a mismatch, instead of writing the full body into a partial file.
            	if (!headers.containsKey("Content-Range") && isRangeRequest) {
            		hasContentRange = false;
            	}
            	
            	boolean respCodeOk = (respCode >= 200 && respCode < 300);
            	
	            if (!respCodeOk || !hasContentRange){
	            	if (respCodeOk && !hasContentRange) {
	            		request.status = STATUS_RANGE_MISMATCH;
	            		Log.e("DownloadService", request.url + ": asked for range request but was not given Content-Range");
	            	}
	            	Log.e("DownloadService", request.url + ": responseCode=" + respCode + " (" + connection.getResponseMessage() + ")");
	            } else {
	            	// Appends only when resuming; otherwise the file is truncated, which also
	            	// replaces a file longer than the range.
	            	fos = new FileOutputStream(dstFile, rangeStart != request.rangeStart);
	            	
					numBytes = copyStream(request, input, fos);
					
					// numBytes counts only this transfer, so it is compared with the remaining
					// length. Whole-file requests succeed with any count.
					if (isRangeRequest && numBytes != length) {
						Log.e("DownloadService", request.url + ": incorrect number of bytes downloaded (expected " + length + ", received " + numBytes + ")");
					} else {
						request.status = STATUS_SUCCESS;
					}
	            }
			}
	    } catch (Exception e) {
	    	// A status already set by cancel or stopActiveRequests is kept here. If reading the
	    	// response code throws, for example when the exception came before a connection
	    	// existed, the inner catch only logs.
	    	try {
	    		Log.e("DownloadService", request.url + ": respCode=" + connection.getResponseCode());
        	    if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        	    	request.status = STATUS_NOT_FOUND;
        	    	Log.e("DownloadService", request.url + ": requested asset was not found");
        	    }
	        } catch (Exception e1) {
	        	Log.e("DownloadService", request.url + ": failed to get response code: " + e.getClass().toString() + " (" + e.getMessage() + ")");
	        }
        	Log.e("DownloadService", request.url + ": " + e.getClass().toString() + " (" + e.getMessage() + ")");
	    } finally {
            if (input != null) {
            	try {
            		input.close();
            	} catch (IOException ex) {
            	}
            }
            if (fos != null) {
            	try {
            		fos.close();
            	} catch (IOException ex) {
            	}
            }
	        if (connection != null){
	        	connection.disconnect();
	        }
	        
	        // Runs on every path, so each started request yields one RequestResult and frees its
	        // slot, including a request that cancel has already removed.
	        finishRequest(request);
	        EventRecorder.endEvent();
	    }
	}
	
	/**
	 * Example: a successful range [1000, 5000) adds 4000 to downloadedBytes even if part was
	 * already on disk; a whole-file request adds 0. The remove does nothing if cancel already
	 * removed the request.
	 */
	private void finishRequest(DownloadRequest request) {
		synchronized(this) {
			if (request.status == STATUS_SUCCESS) {
				Log.v("DownloadService", request.url + " complete");
				downloadedBytes += (request.rangeEnd - request.rangeStart);
			} else if (request.status == STATUS_CANCELLED) {
				Log.v("DownloadService", request.url + " cancelled");
			} else {
				Log.e("DownloadService", request.url + " failed");
			}
			finishedResults.add(new RequestResult(request.status, request.id));
			activeRequests.remove(request);
		}
		// Runs outside the lock and refills the freed slot.
		startPendingRequests();
	}
	
	/**
	 * Copies in 8 KiB chunks and returns the bytes read in this call, excluding any resumed
	 * prefix. Counters rise before each write, so progress can lead the file by one buffer.
	 */
	private int copyStream(DownloadRequest request, InputStream is, OutputStream os) throws IOException {
		EventRecorder.beginEvent(null, "copyStream");
		int totalRead = 0;
		byte[] buffer = new byte[8192];
		while (true) {
			// A cancel or a network stop changes the status. The interrupt alone may not end a
			// blocking read, so the copy ends here and the catch in runRequest keeps that status.
			if (request.status != STATUS_RUNNING) {
				throw new InterruptedIOException(request.url + ": stopped with status " + request.status);
			}
			int bytesRead = is.read(buffer);
			if (bytesRead == -1) {
				break;
			}
			EventRecorder.beginEvent(null, "write");
			bytesTransferred.addAndGet(bytesRead);
			request.receivedBytes.addAndGet(bytesRead);
			os.write(buffer, 0, bytesRead);
			totalRead += bytesRead;
			EventRecorder.endEvent();
		}
		EventRecorder.endEvent();
		return totalRead;
	}
	
	/**
	 * An active request is marked cancelled, interrupted and unlisted at once, but its thread
	 * still runs finishRequest, so a result appears later. A queued request vanishes with no
	 * result and no change to pendingBytes. An unknown id does nothing. No new start is triggered
	 * here.
	 */
	public void cancel(long id) {
		Log.v("DownloadService", "DownloadService.cancel(" + id + ")");
		synchronized(this) {
			for (DownloadRequest r: activeRequests) {
				if (r.id == id) {
					Log.v("DownloadService", "Cancelling active request " + r.url);
					interruptRequest(r);
					activeRequests.remove(r);
					return;
				}
			}
			for (DownloadRequest r: pendingQueue) {
				if (r.id == id) {
					Log.v("DownloadService", "Removing queued request " + r.url);
					pendingQueue.remove(r);
					return;
				}
			}
		}
	}
	
	private void interruptRequest(DownloadRequest r) {
		// The status is set before the interrupt so that copyStream sees it at its next check.
		r.status = STATUS_CANCELLED;
		if (r.thread != null) {
			r.thread.interrupt();
		}
	}
	
	/**
	 * Active requests stay listed until each thread's finishRequest removes them, and queued ones
	 * stay queued. Returns whether any request was active.
	 */
	private boolean stopActiveRequests(int status) {
		synchronized(this) {
			boolean posted = activeRequests.size() != 0;
			for (DownloadRequest r: activeRequests) {
				r.status = status;
				if (r.thread != null) {
					r.thread.interrupt();
				}
			}
			pendingBytes = 0;
			return posted;
		}
	}
	
	public int takeBytesTransferred() {
		// getAndSet makes each byte reported once, even with several pollers.
		return bytesTransferred.getAndSet(0);
	}
	
	private String languageCode = "en";
	/**
	 * The placeholders {0}, {1} and {2} are filled by plain string replacement in
	 * updateNotification.
	 */
	private String progressFormat = "Downloading...  {0} MB / {1} MB   ({2}%)";
	private String completeMessage = "Download complete";
	private String stoppedMessage = "Download stopped";
	
	/**
	 * The parameter order puts stoppedMessage before completeMessage.
	 */
	public void setNotificationTexts(String languageCode, String progressFormat, String stoppedMessage, String completeMessage) {
		synchronized(this) {
			this.languageCode = languageCode;
			this.progressFormat = progressFormat;
			this.stoppedMessage = stoppedMessage;
			this.completeMessage = completeMessage;
		}
	}
	
	public void setDownloadTotals(int downloadedBytes, int totalBytes) {
		synchronized(this) {
			this.downloadedBytes = downloadedBytes;
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * One timer at a time; it ticks every 1000 ms on its own thread, starting at once.
	 */
	private void startNotificationTimer() {
		if (notificationTimer == null) {
			Log.v("DownloadService", "startNotificationTimer");
			notificationTimer = new Timer();
			notificationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					updateNotification();
				}
			}, 0, 1000);
		}
	}
	
	/**
	 * The final message depends on serviceState: complete if Running, otherwise stopped. Both
	 * callers hold the monitor.
	 */
	private void stopNotificationTimer() {
		if (notificationTimer != null) {
			Log.v("DownloadService", "stopNotificationTimer");
			notificationTimer.cancel();
			notificationTimer = null;
			if (serviceState == ServiceState.Running) {
				showNotification(completeMessage);
			} else {
				showNotification(stoppedMessage);
			}
		}
	}
	
	private void updateNotification() {
		synchronized(this) {
			// Example: 52,428,800 of 104,857,600 bytes gives 50.00 MB / 100.00 MB (50%). If
			// totalBytes is 0, the double division gives NaN or Infinity, which the int cast turns
			// into 0 or Integer.MAX_VALUE.
			double currentMB = ((double) downloadedBytes /1024) / 1024;
			double totalMB = ((double) totalBytes /1024) / 1024;
			int percent = (int) ((currentMB / totalMB) * 100);
			String message = progressFormat.replace("{0}", String.format("%,.2f", currentMB)).replace("{1}", String.format("%,.2f", totalMB)).replace("{2}", String.format("%d", percent));
			// Ticks during an outage post nothing, which leaves the stopped message showing.
			if (serviceState == ServiceState.Running) {
				showNotification(message);
			}
		}
	}
	
	/**
	 * Without an activity from AndroidTools nothing is shown. Exceptions are logged and swallowed,
	 * so the timer thread and callers carry on.
	 */
	private void showNotification(String notificationText) 
	{
		try
		{			
			if (AndroidTools.getActivity() != null) {
				LocalNotification.issueNotification(AndroidTools.getActivity(), languageCode, "SIMSASSETDOWNLOADPROGRESS", 
													notificationText, "", "", "", LocalNotification.GetDownloadsChannelId(AndroidTools.getActivity().getApplicationContext()));
			}			
		}
		catch(Exception e)
		{
			Log.e("DownloadService", ": failed to showNotification: " + e.getClass().toString() + " (" + e.getMessage() + ")");
		}
	}
	
	/**
	 * Any final message is posted first, then the asset download notification is cancelled.
	 */
	public void cancelNotification() {
		synchronized(this) {
			stopNotificationTimer();
			LocalNotification.cancelAssetDownloadNotification(AndroidTools.getActivity());
		}
	}
	
	public class ServiceBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service through the
		 * binder.
		 */
		DownloadService getService() {
		    return DownloadService.this;
		  }
	}
	
	/**
	 * Ethernet counts as WiFi and any other network type as mobile. A null manager leaves the
	 * state unchanged.
	 */
	private void updateConnectionState() {		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm == null) {
			return;
		}

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork == null) {
			Log.d("DownloadService", "ActiveNetworkInfo - NO CONNECTION");		
			onConnectionChanged(ConnectionType.None);
		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
			Log.d("DownloadService", "ActiveNetworkInfo - WIFI CONNECTION");
			onConnectionChanged(ConnectionType.WiFi);
		} else {
			Log.d("DownloadService", "ActiveNetworkInfo - MOBILE CONNECTION");
			onConnectionChanged(ConnectionType.Mobile);
		}
	}
		
	/**
	 * Losing the network, or being on mobile without permission, stops active downloads with the
	 * matching status. Gaining a network restarts no stopped download; queued ones start again.
	 */
	public void onConnectionChanged(ConnectionType state) {
		// startPendingRequests reaches this through updateConnectionState while holding the
		// monitor. Java monitors are reentrant, so the nested getPendingCount and
		// startPendingRequests calls do not deadlock.
		switch(state)
		{
		case None:
			serviceState = ServiceState.NetworkUnavailable;
			break;
		case Mobile:
			if (mobileDataAllowed) {
				serviceState = ServiceState.Running;
			} else {
				serviceState = ServiceState.NetworkPermissionRequired;
			}
			break;
		case WiFi:
			serviceState = ServiceState.Running;
			mobileDataAllowed = false; // reset each time switching from mobile to WiFi
			break;
		}
		Log.i("DownloadService", "ConnectionChanged state=" + state + " serviceState <- " + serviceState);
		// Stopping still zeroes pendingBytes when nothing is active, but then no notification is
		// posted.
		if (serviceState == ServiceState.NetworkUnavailable) {
			if (stopActiveRequests(STATUS_NETWORK_UNAVAILABLE)) {
				showNotification(stoppedMessage);
			}
		} else if (serviceState == ServiceState.NetworkPermissionRequired) {
			if (stopActiveRequests(STATUS_PERMISSION_REQUIRED)) {
				showNotification(stoppedMessage);
			}
		} else if (getPendingCount() > 0) {
			startPendingRequests();
		}
	}
	
	public boolean getMobileDataAllowed() {
		return mobileDataAllowed;
	}
	
	public void setMobileDataAllowed(boolean allowed) {
		// Lifts NetworkPermissionRequired straight to Running without rechecking the network, and
		// restarts no stopped requests; queued ones start again.
		mobileDataAllowed = allowed;
		if (serviceState == ServiceState.NetworkPermissionRequired) {
			serviceState = ServiceState.Running;
			if (getPendingCount() > 0) {
				startPendingRequests();
			}
		}
	}
	
	/**
	 * Starts as Running until the first connectivity check; later writes come from
	 * onConnectionChanged and setMobileDataAllowed.
	 */
	private ServiceState serviceState = ServiceState.Running;

	public ServiceState getServiceState() {
		return serviceState;
	}
}
