/*
 * Drives PlatformDownloadServiceAndroid against a small HTTP server on a free loopback port, with
 * DownloadService bound through Robolectric and the network type faked through broadcasts.
 * result() reads outcomes from the Engine call log. These tests expect 0 for success, 4 after
 * cancel, 2 when mobile data stops a download, 5 when the server ignores Range and 6 for a 404.
 */
package com.ea.games.simsfreeplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.renverel.android.main.ndkActivity.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads through the engine's bridge from an HTTP server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Filled with (byte)(i * 7), a pattern rather than zeros, so the array comparisons check the
     * content and the order of the bytes, not only the length.
     */
    private static final byte[] DATA = new byte[1000];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 7);
        }
    }

    private ServerSocket server;
    private String base;
    /**
     * The server thread sets it and the test reads it, hence volatile; it stays null when no
     * request carries Range.
     */
    private volatile String lastRange;
    /**
     * Counted down once /held has flushed its first 100 bytes, so a test can act while a download
     * is midway.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Keeps /held from sending its last 900 bytes until a test counts it down, or for at most 10
     * seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Context context;
    private File folder;

    /**
     * One request a connection: /file honours Range, /norange ignores it, /held sends 100 of its
     * 1000 bytes and, once released, the rest; anything else is 404.
     */
    private void serve(Socket socket) throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String path = in.readLine().split(" ")[1];
        String range = null;
        // Headers end at the empty line; the name is matched without regard to case, and the value
        // after the colon is trimmed.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("range:")) {
                range = line.substring(6).trim();
            }
        }
        OutputStream out = socket.getOutputStream();
        // Status, Content-Length and one optional extra header line, then the blank line that ends
        // the headers.
        String head = "HTTP/1.1 %s\r\nContent-Length: %d\r\nConnection: close\r\n%s\r\n";
        if (path.equals("/file") && range != null) {
            lastRange = range;
            // Only the bytes=from-to form is parsed, and both ends are inclusive: bytes=130-199
            // gives from 130, to 199 and 70 bytes.
            String[] ends = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(ends[0]);
            int to = Integer.parseInt(ends[1]);
            out.write(String.format(head, "206 Partial Content", to + 1 - from,
                    "Content-Range: bytes " + from + "-" + to + "/" + DATA.length + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(DATA, from, to + 1 - from);
        } else if (path.equals("/file") || path.equals("/norange") || path.equals("/held")) {
            out.write(String.format(head, "200 OK", DATA.length, "").getBytes(StandardCharsets.ISO_8859_1));
            if (path.equals("/held")) {
                out.write(DATA, 0, 100);
                out.flush();
                firstPartSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(DATA, 100, 900);
            } else {
                out.write(DATA);
            }
        } else {
            out.write(String.format(head, "404 Not Found", 0, "").getBytes(StandardCharsets.ISO_8859_1));
        }
        socket.close();
    }

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // Port 0 lets the system pick a free port, and base is built from whatever port it chose.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts until the socket is closed, which makes accept throw and ends the loop. Every
        // connection gets its own thread, so a held request does not block the others.
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try {
                            serve(socket);
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        base = "http://127.0.0.1:" + server.getLocalPort();

        // External storage is marked as mounted before the game activity is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = Robolectric.buildActivity(GameActivity.class).create().get();
        folder = Files.createTempDirectory("downloads").toFile();
        setNetwork(ConnectivityManager.TYPE_WIFI);

        // The host's part: the service that bindService reaches.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Robolectric starts no real service on bindService; this makes a binding to
        // DownloadService receive the built service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DownloadService.class), service.onBind(new Intent()));
        // {0}, {1} and {2} become MB done, MB total and the percentage, as the notification test
        // checks.
        PlatformDownloadServiceAndroid.setupNotification("en", "{0} of {1} MB ({2}%)", "Stopped", "Done");
        PlatformDownloadServiceAndroid.init();
        // Runs whatever init left queued on the main looper before any test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws IOException {
        // Lets any /held request that is still waiting finish, then closing the socket stops the
        // acceptor.
        release.countDown();
        server.close();
    }

    /**
     * null means no active network. The broadcast and the idle let registered receivers see the
     * change before this returns.
     */
    private void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String result(long id) throws InterruptedException {
        // Up to 500 rounds 10 ms apart, about five seconds; each round calls update() and then
        // scans the calls.
        for (int i = 0; i < 500; i++) {
            PlatformDownloadServiceAndroid.update();
            synchronized (Engine.calls) {
                for (String call : Engine.calls) {
                    // The space after the id keeps id 1 from matching a call for id 10; the status
                    // is the call's last field.
                    if (call.startsWith("onDownloadEvent " + id + " ")) {
                        return call.substring(call.lastIndexOf(' ') + 1);
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result for " + id);
    }

    private File file(String name) {
        return new File(folder, name);
    }

    @Test
    public void wholeFileRangeAndResumedPartialFileAreWritten() throws Exception {
        // 0 and 0 ask for the whole file, and lastRange staying null shows that no Range header
        // was sent.
        long whole = PlatformDownloadServiceAndroid.download(base + "/file", file("whole").getPath(), 0, 0);
        assertEquals("0", result(whole));
        assertArrayEquals(DATA, Files.readAllBytes(file("whole").toPath()));
        assertNull(lastRange);

        // 100 to 200 is end-exclusive: the request says bytes=100-199, and exactly 100 bytes reach
        // the disk.
        long range = PlatformDownloadServiceAndroid.download(base + "/file", file("range").getPath(), 100, 200);
        assertEquals("0", result(range));
        assertEquals("bytes=100-199", lastRange);
        assertArrayEquals(Arrays.copyOfRange(DATA, 100, 200), Files.readAllBytes(file("range").toPath()));

        // With 30 bytes already on disk, the download asks only from 130 and appends the rest
        // after them.
        Files.write(file("resumed").toPath(), Arrays.copyOfRange(DATA, 100, 130));
        long resumed = PlatformDownloadServiceAndroid.download(base + "/file", file("resumed").getPath(), 100, 200);
        assertEquals("0", result(resumed));
        assertEquals("bytes=130-199", lastRange);
        assertArrayEquals(Arrays.copyOfRange(DATA, 100, 200), Files.readAllBytes(file("resumed").toPath()));

        // 1200 = 1000 + 100 + 100, so the expected count gives the resumed download its full
        // range. Reading resets the count, so a second read gives 0.
        assertEquals(1200, PlatformDownloadServiceAndroid.getAndResetDownloadedBytes());
        assertEquals(0, PlatformDownloadServiceAndroid.getAndResetDownloadedBytes());
    }

    @Test
    public void ignoredRangeMissingFileAndBadRangeFail() throws Exception {
        // The server answers 200 with the whole file although 100 to 200 was asked for, and 5 is
        // expected.
        long ignored = PlatformDownloadServiceAndroid.download(base + "/norange", file("a").getPath(), 100, 200);
        assertEquals("5", result(ignored));
        long missing = PlatformDownloadServiceAndroid.download(base + "/missing", file("b").getPath(), 0, 0);
        assertEquals("6", result(missing));
        // An end before the start is refused at once with -1 instead of an id.
        assertEquals(-1, PlatformDownloadServiceAndroid.download(base + "/file", file("c").getPath(), 200, 100));
    }

    @Test
    public void runningDownloadReportsDiagnosticsAndCancelGivesStatus4() throws Exception {
        long id = PlatformDownloadServiceAndroid.download(base + "/held", file("held").getPath(), 0, 0);
        firstPartSent.await(5, TimeUnit.SECONDS);
        String diagnostics = "";
        // Polls because the downloading thread may not yet have counted the 100 bytes. Each round
        // clears the log so that entry 0 is the fresh report.
        for (int i = 0; i < 500 && !diagnostics.equals("onDiagnostics 1 0 0 100"); i++) {
            Engine.calls.clear();
            PlatformDownloadServiceAndroid.getDiagnostics();
            diagnostics = Engine.calls.get(0);
            Thread.sleep(10);
        }
        assertEquals("onDiagnostics 1 0 0 100", diagnostics);
        assertEquals("onStreamDiagnostics 0 0 100", Engine.calls.get(1));

        // Cancelled while the server holds back the rest; the connection is then released, and the
        // status must still be 4.
        PlatformDownloadServiceAndroid.cancel(id);
        release.countDown();
        assertEquals("4", result(id));
    }

    @Test
    public void mobileNetworkNeedsPermissionAndStopsRunningDownloads() throws Exception {
        long id = PlatformDownloadServiceAndroid.download(base + "/held", file("held").getPath(), 0, 0);
        firstPartSent.await(5, TimeUnit.SECONDS);

        // Switching to a mobile network without permission sets status 2 and stops the running
        // download with the same code.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(2, PlatformDownloadServiceAndroid.getStatus());
        release.countDown();
        assertEquals("2", result(id));

        // A download asked for meanwhile waits, and starts once mobile data is allowed.
        long queued = PlatformDownloadServiceAndroid.download(base + "/file", file("queued").getPath(), 0, 0);
        Engine.calls.clear();
        PlatformDownloadServiceAndroid.getDiagnostics();
        // With mobile data still not allowed the new download waits: the first two fields read 0
        // and 1, where the held download gave 1 and 0.
        assertEquals("onDiagnostics 0 1 0 0", Engine.calls.get(0));
        PlatformDownloadServiceAndroid.setMobileDataAllowed(true);
        assertEquals("0", result(queued));
        // Allowing mobile data brings the status back to 0, and losing the network then gives 1.
        assertEquals(0, PlatformDownloadServiceAndroid.getStatus());
        setNetwork(null);
        assertEquals(1, PlatformDownloadServiceAndroid.getStatus());
    }

    @Test
    public void progressNotificationUsesGivenTextsAndCanBeHidden() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 524288 of 1048576 bytes, with 1048576 bytes to the MB, becomes "0.50 of 1.00 MB (50%)".
        PlatformDownloadServiceAndroid.UpdateDownloadBytes(524288, 1048576);
        long id = PlatformDownloadServiceAndroid.download(base + "/held", file("held").getPath(), 0, 0);
        firstPartSent.await(5, TimeUnit.SECONDS);
        Notification progress = null;
        for (int i = 0; i < 500 && progress == null; i++) {
            // Notification 31 is looked for until the running download has posted it, for about
            // five seconds at most.
            progress = shadowOf(manager).getNotification(31);
            Thread.sleep(10);
        }
        assertEquals("0.50 of 1.00 MB (50%)", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        release.countDown();
        result(id);
        // The finished download changes the text to the third string given to setupNotification.
        assertEquals("Done", shadowOf(manager).getNotification(31).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        PlatformDownloadServiceAndroid.hideNotification();
        assertNull(shadowOf(manager).getNotification(31));
    }
}
