/*
 * Drives MainActivity's WebViewClient and WebChromeClient directly and reads the intents the
 * activity starts. Each page link is checked for its action, data and extras, and a plain URL is
 * checked to start nothing. The photo test feeds results back through ShadowActivity.receiveResult
 * in the order the activity asks for them. It covers camera then crop, a pick without crop, and
 * cancel, and collects each delivery in a list.
 */
package com.quanorio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanorio.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The page's links and its photo upload, through MainActivity's WebView clients. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPageTest {

    @Test
    public void pageLinksStartTheirActions() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView web = TestSupport.webViewOf(controller.get());
            WebViewClient client = shadowOf(web).getWebViewClient();
            ShadowActivity activity = shadowOf(controller.get());

            // The imgUrl parameter is accepted but never appears in the share intent; only the
            // title, desc and link are used.
            assertTrue(client.shouldOverrideUrlLoading(web,
                    "quanorio-android:shareOrder?title=T&desc=D&imgUrl=http://i.test/o.png&link=http://l.test/o"));
            Intent chooser = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertEquals("T", share.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("D http://l.test/o", share.getStringExtra(Intent.EXTRA_TEXT));

            assertTrue(client.shouldOverrideUrlLoading(web, "quanorio-android:call?phone=10086"));
            Intent dial = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:10086"), dial.getData());

            assertTrue(client.shouldOverrideUrlLoading(web, "quanorio-android:playVideo?video=http://v.test/a.mp4"));
            Intent video = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, video.getAction());
            assertEquals(Uri.parse("http://v.test/a.mp4"), video.getData());
            assertEquals("video/*", video.getType());

            // GoToUrl loads its Url parameter into the same WebView instead of starting an
            // activity.
            assertTrue(client.shouldOverrideUrlLoading(web, "quanorio-android:GoToUrl?Url=file:///android_asset/s/option.html"));
            assertEquals("file:///android_asset/s/option.html", shadowOf(web).getLastLoadedUrl());

            // A plain URL is not overridden, and the null next intent confirms that nothing was
            // started for it.
            assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/s/option.html"));
            assertNull(activity.getNextStartedActivity());
        }
    }

    /**
     * A minimal FileChooserParams in which only getAcceptTypes matters to MainActivity; the other
     * answers are fixed placeholders.
     */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return types;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /**
     * A device's media provider, as far as the platform asks it here: it turns the camera's file
     * output of an app that targets SDK 22 into a content Uri (MediaStore.scanFile).
     */
    public static class MediaScanProvider extends ContentProvider {

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoIsChosenCroppedAndHandedToThePage() throws Exception {
        // Registered under MediaStore.AUTHORITY before the activity starts, so the camera intent's
        // setup finds a media provider.
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView web = TestSupport.webViewOf(controller.get());
            WebChromeClient chrome = shadowOf(web).getWebChromeClient();
            ShadowActivity activity = shadowOf(controller.get());
            List<Uri[]> page = new ArrayList<>();

            // the camera answers without data: its capture file is cropped
            assertTrue(chrome.onShowFileChooser(web, page::add, accepting("image/*")));
            Intent chooser = activity.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // Null data makes MainActivity fall back to the capture file, which is why the crop's
            // data path ends in TakeUserPhoto.jpg.
            activity.receiveResult(chooser, Activity.RESULT_OK, null);
            Intent crop = activity.getNextStartedActivityForResult().intent;
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            assertTrue(crop.getData().getPath().endsWith("/TakeUserPhoto.jpg"));
            // A 128x128 bitmap stands in for the crop's output; the activity compresses it into
            // the crop file.
            activity.receiveResult(crop, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));
            assertArrayEquals(new Uri[] {Utils.getCropPictureUri()}, page.get(0));
            // A non-empty file shows the JPEG was written before the Uri was delivered.
            assertTrue(new File(page.get(0)[0].getPath()).length() > 0);

            // no crop: the picked picture itself
            Uri picked = Uri.parse("content://media/external/images/media/7");
            // An accept type of application/nocrop turns cropping off, so the picked Uri arrives
            // unchanged and no crop request follows.
            chrome.onShowFileChooser(web, page::add, accepting("application/nocrop"));
            activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(picked));
            assertArrayEquals(new Uri[] {picked}, page.get(1));

            // cancelled
            chrome.onShowFileChooser(web, page::add, accepting("image/*"));
            activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            // A cancelled chooser delivers null, not an empty array, as the page's third result.
            assertNull(page.get(2));
        }
    }
}
