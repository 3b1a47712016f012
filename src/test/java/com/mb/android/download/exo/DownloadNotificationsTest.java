/*
 * Tests the download notifications of ExoDownloadService against a local HttpServer whose file
 * stalls halfway until the test releases it. start clears the service's static download manager
 * and the library's helpers, so each test's new application builds fresh ones. download sends
 * add-download intents, and await loops startServices, a notification scan and pump until a
 * notification has the expected text. progressNotificationBranches calls the service's
 * notification helper directly with Download objects built by task.
 */
package com.mb.android.download.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadProgress;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.mb.android.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationsTest {
    /**
     * Counted down to send the file's second half; stop also counts it down, so the handler
     * doesn't sit out its 30-second wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // A manager left from an earlier test would belong to an application that no longer
        // exists.
        ExoDownloadService.downloadManager = null;
        DownloadService.clearDownloadManagerHelpers();
        // Without a validated network the download requirements are not met and nothing starts.
        AppHost.validateNetwork();
        // 3,000,000 bytes, of which the second half waits for the test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            // The declared length lets the download know its size, so a percentage is available
            // while the stream stalls.
            exchange.sendResponseHeaders(200, 3000000);
            try (OutputStream output = exchange.getResponseBody()) {
                // Flushing sends the first half at once, so the download reaches 50% and stays
                // there.
                output.write(new byte[1500000]);
                output.flush();
                release.await(30, TimeUnit.SECONDS);
                output.write(new byte[1500000]);
            } catch (InterruptedException ignored) { }
        });
        server.start();
        // Other paths, such as missing.bin, match no context, and HttpServer answers them with
        // 404.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        release.countDown();
        // Zero delay stops the server at once, closing any exchange still open.
        server.stop(0);
    }

    private static void download(String url) {
        // The final argument true asks for a foreground start, and AppHost.startServices delivers
        // the intent.
        DownloadService.sendAddDownload(RuntimeEnvironment.getApplication(), ExoDownloadService.class, new DownloadRequest.Builder(url, Uri.parse(url)).build(), true);
    }

    /** Runs the host until a posted notification has that text, and returns it. */
    private static Notification await(String text) throws Exception {
        // The deadline is 40 seconds of real time, and each pass first starts the services, so new
        // intents reach the download service.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end;) {
            AppHost.startServices();
            for (Notification notification : AppHost.notifications())
                if (String.valueOf(notification.extras.get(Notification.EXTRA_BIG_TEXT)).equals(text) || String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)).equals(text)) return notification;
            AppHost.pump(1);
        }
        throw new AssertionError("No notification " + text);
    }

    @Test
    public void progressNotificationShowsTheRunningDownloads() throws Exception {
        download(base + "file.bin");
        // 1,500,000 of 3,000,000 bytes is 50%, and the text is expected to show 1 MB of 3 MB.
        Notification progress = await("50% (1 MB/3 MB)");
        assertEquals("正在下载 1 个项目", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(50, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("暂停", progress.actions[0].title.toString());
        assertEquals(0xFF3F51B5, progress.color);
    }

    @Test
    public void completedAndFailedDownloadsAreNotified() throws Exception {
        download(base + "file.bin");
        download(base + "missing.bin");
        // Releasing before waiting lets the first file finish, while the unmapped path fails.
        release.countDown();
        assertEquals("下载完成", await(base + "file.bin").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("下载失败", await(base + "missing.bin").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pauseAndResumeActionsReachTheDownloads() throws Exception {
        download(base + "file.bin");
        await("50% (1 MB/3 MB)");
        // Pressing pause does not change the posted notification at once, so the loop below pumps
        // until the first action's title changes, at most 500 times.
        AppHost.action("暂停").send();
        Notification paused = await("50% (1 MB/3 MB)");
        for (int i = 0; i < 500 && paused.actions[0].title.equals("暂停"); i++) {
            AppHost.pump(1);
            paused = await("50% (1 MB/3 MB)");
        }
        assertEquals("继续", paused.actions[0].title.toString());
        assertTrue(ExoDownloadService.downloadManager.getDownloadsPaused());
        AppHost.action("继续").send();
        // Resume alone can't finish the download: the handler is still waiting, so the release is
        // needed too.
        release.countDown();
        assertEquals("下载完成", await(base + "file.bin").extras.getString(Notification.EXTRA_TITLE));
        assertTrue(!ExoDownloadService.downloadManager.getDownloadsPaused());
    }

    private static Download task(int state, float percent, long bytes) {
        DownloadProgress progress = new DownloadProgress();
        progress.percentDownloaded = percent;
        progress.bytesDownloaded = bytes;
        // The id joins the state and the percent, for example "id" + state + "50.0", so tasks in
        // one list with different state or percent get different ids.
        DownloadRequest request = new DownloadRequest.Builder("id" + state + percent, Uri.parse("http://127.0.0.1/x")).build();
        // The content length is unset, so progress depends only on the DownloadProgress values
        // given.
        return new Download(request, state, 0, 0, C.LENGTH_UNSET, 0, Download.FAILURE_REASON_NONE, progress);
    }

    @Test
    public void progressNotificationBranches() {
        // Creating the service sets the static notificationHelper and downloadManager that this
        // test reads.
        Robolectric.buildService(ExoDownloadService.class).create();
        assertNotNull(ExoDownloadService.notificationHelper);
        // Unknown percentages: indeterminate once bytes arrived; an unknown task still counts in the mean.
        Notification unknown = ExoDownloadService.notificationHelper.buildProgressNotification(0, null, "", Arrays.asList(task(Download.STATE_DOWNLOADING, C.PERCENTAGE_UNSET, 10)));
        assertTrue(unknown.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // Two downloading tasks give (50 + 0) / 2 = 25; the completed task is left out, or the
        // result would be (50 + 0 + 100) / 3 = 50.
        Notification mean = ExoDownloadService.notificationHelper.buildProgressNotification(0, null, null, Arrays.asList(
            task(Download.STATE_DOWNLOADING, 50, 10), task(Download.STATE_DOWNLOADING, C.PERCENTAGE_UNSET, 10), task(Download.STATE_COMPLETED, 100, 10)));
        assertEquals(25, mean.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(mean.extras.get(Notification.EXTRA_BIG_TEXT).toString().startsWith("25%"));
        // Only removals: no progress, the removal title.
        Notification removing = ExoDownloadService.notificationHelper.buildProgressNotification(0, null, null, Arrays.asList(task(Download.STATE_REMOVING, 0, 0)));
        assertEquals("删除下载", removing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(removing.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // Queued tasks count only while paused, and then the notification can be dismissed.
        Notification queued = ExoDownloadService.notificationHelper.buildProgressNotification(0, null, "", Arrays.asList(task(Download.STATE_QUEUED, 20, 10)));
        // Not paused, so the queued task is not counted and no title is set.
        assertEquals(null, queued.extras.getString(Notification.EXTRA_TITLE));
        ExoDownloadService.downloadManager.pauseDownloads();
        queued = ExoDownloadService.notificationHelper.buildProgressNotification(0, null, "", Arrays.asList(task(Download.STATE_QUEUED, 20, 10)));
        assertEquals("正在下载 1 个项目", queued.extras.getString(Notification.EXTRA_TITLE));
        // While paused the notification is not ongoing, and its action is the resume label.
        assertEquals(0, queued.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("继续", queued.actions[0].title.toString());
    }
}
