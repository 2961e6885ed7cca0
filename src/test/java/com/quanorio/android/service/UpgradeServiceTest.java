/*
 * Runs MainActivity under Robolectric against a local API server process that each test starts
 * over a fresh temporary release folder, so a test chooses what the version check sees by writing
 * or deleting a QuanoRio_<N>.apk file. The tests find the offer dialog through ShadowAlertDialog
 * and press its buttons. They then act as the DownloadManager by hand: they set each recorded
 * request's status and broadcast the completion the app waits for. The request shadow below is
 * registered for the whole class through @Config, so every DownloadManager.Request the app builds
 * uses it. One test swaps the server for a silent socket to time how long teardown takes.
 */
package com.quanorio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.quanorio.android.MainActivity;
import com.quanorio.android.R;
import com.quanorio.android.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** The version check that MainActivity's start runs, its dialog, download and installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpgradeServiceTest.ShadowLegacyStorageRequest.class)
public class UpgradeServiceTest {

    /**
     * An app that targets SDK 22 has legacy external storage, where a download may go to any
     * folder; Robolectric's request takes only the standard ones from SDK 29 on.
     */
    @Implements(DownloadManager.Request.class)
    public static class ShadowLegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {

        /**
         * The shadowed Request itself, returned at the end so that calls on the builder still
         * chain.
         */
        @RealObject
        private DownloadManager.Request request;

        /**
         * Builds the destination from the public directory for dirType plus subPath, whatever
         * dirType is; the first test checks that the result ends in /.bshero/ver/QuanoRio_120.apk.
         */
        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // The folder is made before the destination is set, and the result of mkdirs is
            // ignored, so a folder that already exists does not matter.
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    private File releases;
    private Process server;

    @Before
    public void startServer() throws Exception {
        releases = Files.createTempDirectory("releases").toFile();
        server = TestSupport.startApiServer(releases);
    }

    @After
    public void stopServer() throws Exception {
        // waitFor lets the process end before the next test starts its server on the same port;
        // when closingTheAppDoesNotWaitForASlowVersionCheck has already called this, the second
        // call meets an ended process and returns at once.
        server.destroy();
        server.waitFor();
    }

    /** Starts the app and gives its version check (on this machine, well under a second) two seconds. */
    private AlertDialog dialogAfterStart(ActivityController<MainActivity> controller) throws Exception {
        // setup() runs the lifecycle through resume, which starts the check; the sleep gives it
        // time to answer, and idling the main looper then runs whatever it posted there, such as
        // showing a dialog.
        controller.setup();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no AlertDialog was shown at all during this test, which is why
        // sameVersionOrServerErrorShowsNoDialog can check twice within one test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        Files.write(new File(releases, "QuanoRio_120.apk").toPath(), new byte[] {'P', 'K'});
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            MainActivity activity = controller.get();
            ShadowAlertDialog shadowDialog = shadowOf(dialog);
            assertEquals(activity.getString(R.string.upgrade_title), shadowDialog.getTitle().toString());
            assertEquals(activity.getString(R.string.upgrade_message), shadowDialog.getMessage().toString());
            assertEquals(activity.getString(R.string.upgrade_button_negative),
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

            // Both downloads come from the same dialog: the first click records request id 0,
            // which ends as failed, and the second records id 1, because download() expects the
            // request count to reach id + 1.
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // a failed download leaves no file, and no installer starts
            assertNull(download(dialog, manager, 0, DownloadManager.STATUS_FAILED));
            // Checked after the failure: the request went to the version server's update_url on
            // the API port, and its destination came from ShadowLegacyStorageRequest.
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
            assertEquals("http://127.0.0.1:" + TestSupport.API_PORT + "/v1/ver/QuanoRio_120.apk", request.getUri().toString());
            assertTrue(request.getDestination().toString().endsWith("/.bshero/ver/QuanoRio_120.apk"));
            assertEquals(activity.getString(R.string.downloader_desc), request.getDescription().toString());

            // A successful status makes the app start a VIEW activity for the downloaded file's
            // URI with the package-archive type.
            Intent installer = download(dialog, manager, 1, DownloadManager.STATUS_SUCCESSFUL);
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals(manager.getUriForDownloadedFile(1), installer.getData());
        }
    }

    /** Takes the dialog's offer, ends the download with the status, and returns the activity it starts. */
    private static Intent download(AlertDialog dialog, DownloadManager manager, long id, int status) throws Exception {
        // The click runs the listener at once, but the request is queued from another thread, so
        // the test polls until the request count grows rather than checking right away.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> shadowOf(manager).getRequestCount() == id + 1));
        // The status is set before the broadcast, so an app receiver that asks the manager about
        // this id sees the final status.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
        // The extra carries the long id, so the receiver can tell this completion belongs to its
        // own request.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // the service's thread registers its receiver just after the request
        assertTrue(TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(complete)));
        RuntimeEnvironment.getApplication().sendBroadcast(complete);
        // Idling delivers the broadcast to the receiver on the main looper; getNextStartedActivity
        // gives null when nothing was started, which the failed case asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void closingTheAppDoesNotWaitForASlowVersionCheck() throws Exception {
        // The API server is stopped so its port can be bound by a plain socket that accepts the
        // app's connection and never replies.
        stopServer();
        // accept() blocks until the app connects, so the test goes on only while the check is
        // waiting for an answer; try-with-resources closes check, then controller, then
        // slowServer, in reverse order.
        try (ServerSocket slowServer = new ServerSocket(TestSupport.API_PORT, 1, InetAddress.getLoopbackAddress());
             ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
             Socket check = slowServer.accept()) {
            // the server answers nothing for five seconds, then goes away
            new Thread(() -> {
                try {
                    // Five seconds is longer than the two-second limit below, so the check is
                    // still blocked while the app is torn down; an exception here ends only this
                    // thread and does not fail the test.
                    Thread.sleep(5000);
                    check.close();
                    slowServer.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            // Only pause, stop and destroy are timed; 2_000_000_000 ns is two seconds, so a pass
            // means destroy returned without waiting for the blocked check.
            long started = System.nanoTime();
            controller.pause().stop().destroy();
            assertTrue(System.nanoTime() - started < 2_000_000_000L);
        }
    }

    @Test
    public void sameVersionOrServerErrorShowsNoDialog() throws Exception {
        // With 119 the server offers version 119, which this test's name treats as the app's own
        // version, so no offer is expected.
        Files.write(new File(releases, "QuanoRio_119.apk").toPath(), new byte[] {'P', 'K'});
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            assertNull(dialogAfterStart(controller));
        }
        // an empty release folder answers an HTTP error
        new File(releases, "QuanoRio_119.apk").delete();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            assertNull(dialogAfterStart(controller));
        }
    }
}
