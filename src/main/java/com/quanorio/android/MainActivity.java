/*
 * Hosts the app's pages in a single WebView and answers their native requests. onCreate registers
 * the JavaScript bridges and two clients, then loads the start page and starts the upgrade and
 * push services. The WebViewClient sends every navigation to overrideUrl, which turns
 * quanorio-android: links into intents. The WebChromeClient's file chooser stores the page's
 * callback, which onActivityResult later fills once, either directly or after a crop step.
 * playRTMP and endPlay share mPlayClient, so at most one stream plays at a time.
 */
package com.quanorio.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.igexin.sdk.PushManager;
import com.quanorio.android.account.AccountManager;
import com.quanorio.android.service.OverrideAction;
import com.quanorio.android.service.Tracker;
import com.quanorio.android.service.UpgradeService;
import com.quanorio.android.utils.Constants;
import com.quanorio.android.utils.Log;
import com.quanorio.android.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;

import rtmp.AndroidRTMPPlayClient;

/**
 * The app's start: the pages in a WebView, with the JavaScript bridges, the page links, the photo
 * chooser and the live audio player.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    /**
     * Request codes that onActivityResult uses to tell the chooser's answer from the crop's
     * answer.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 1;
    private static final int REQUEST_CROP_PHOTO = 2;
    private static final int RTMP_DEFAULT_PORT = 1935;

    /**
     * Set in onCreate and cleared in onDestroy only when it is still this instance, so a newer
     * activity's reference is kept.
     */
    private static MainActivity sInstance;

    private WebView mWebView;
    private AndroidRTMPPlayClient mPlayClient;
    /**
     * The page's pending file-chooser callback; non-null only between onShowFileChooser and
     * deliverPhoto.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private boolean mCropPhoto;

    /**
     * Returns null before the first onCreate and after the current instance is destroyed.
     */
    public static MainActivity get() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The names given here are the JavaScript object names the pages call, e.g.
        // window.Account; renaming one breaks the pages that use it.
        mWebView.addJavascriptInterface(AccountManager.get().generateJavascriptStub(), "Account");
        mWebView.addJavascriptInterface(AccountManager.get().generateJavascriptUpTo(), "Token");
        mWebView.addJavascriptInterface(AccountManager.get().generateJavascriptPlay(), "Player");
        mWebView.addJavascriptInterface(new Tracker(this), "Tracker");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return overrideUrl(url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                mFilePathCallback = filePathCallback;
                // Decided once per chooser request and read back in onActivityResult when the
                // chosen picture arrives.
                mCropPhoto = Utils.shouldCropPhoto(fileChooserParams.getAcceptTypes());
                startActivityForResult(Utils.createChooserIntent(Utils.createTakePictureIntent(MainActivity.this),
                        getString(R.string.choose_photo_title)), REQUEST_CHOOSE_PHOTO);
                // Returning true takes on the duty to call filePathCallback exactly once, which
                // deliverPhoto does, with null on cancel.
                return true;
            }
        });

        // The cache directory is prepared only when external storage is mounted.
        if (Utils.isExternalStorageMounted()) {
            Utils.initCacheDirectory(this);
        }
        mWebView.loadUrl(Constants.STARTUP_URL);

        // The context is set before startService.
        UpgradeService.getInstance().setContext(this);
        UpgradeService.getInstance().startService();
        PushManager.getInstance().initialize(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        UpgradeService.getInstance().stopService();
        endPlay();
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays rtmp://host[:port]/app/stream, stopping the stream that still plays.
     */
    public synchronized void playRTMP(String path) {
        // Stops any running stream first, so a second call replaces the first instead of running
        // beside it.
        endPlay();
        Uri uri = Uri.parse(path);
        String app = uri.getPathSegments().get(0);

        mPlayClient = new AndroidRTMPPlayClient();
        mPlayClient.setHost(uri.getHost());
        mPlayClient.setPort(uri.getPort() < 0 ? RTMP_DEFAULT_PORT : uri.getPort());
        mPlayClient.setApp(app);
        // The stream name is the path after "/app/": "/live/s1".substring(4 + 2) gives "s1", the 2
        // covering the leading and middle slashes.
        mPlayClient.start(uri.getPath().substring(app.length() + 2), null);
    }

    public synchronized void endPlay() {
        if (mPlayClient != null) {
            mPlayClient.stop();
            mPlayClient = null;
        }
    }

    /**
     * The page's quanorio-android: links; false lets the WebView load any other URL.
     */
    private boolean overrideUrl(String url) {
        // NONE covers foreign schemes and unknown action names, which the WebView then loads
        // itself.
        OverrideAction.Action action = OverrideAction.checkUrl(url);
        if (action == OverrideAction.Action.NONE) {
            return false;
        }

        Bundle params = OverrideAction.parseUrl(url);
        switch (action) {
            case SHARE:
            case RECOMMEND:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, params.getString(OverrideAction.KEY_TITLE));
                share.putExtra(Intent.EXTRA_TEXT, params.getString(OverrideAction.KEY_DESC) + " "
                        + params.getString(OverrideAction.KEY_LINK));
                startActivity(Intent.createChooser(share, getString(R.string.share_title)));
                break;
            case CALL:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + params.getString(OverrideAction.KEY_PHONE))));
                break;
            case PLAY:
                Intent video = new Intent(Intent.ACTION_VIEW);
                video.setDataAndType(Uri.parse(params.getString(OverrideAction.KEY_VIDEO)), "video/*");
                startActivity(video);
                break;
            case GO_TO_URL:
                mWebView.loadUrl(params.getString(OverrideAction.KEY_URL));
                break;
            default:
                break;
        }
        // Every recognised action is consumed, so the WebView never tries to load the
        // quanorio-android: URL itself.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive with no page request waiting are ignored.
        if (mFilePathCallback == null) {
            return;
        }
        if (resultCode != RESULT_OK) {
            deliverPhoto(null);
        } else if (requestCode == REQUEST_CHOOSE_PHOTO) {
            // the camera writes its picture to the capture file and answers without data
            Uri uri = data != null && data.getData() != null ? data.getData() : Utils.getNewPictureUri();
            if (mCropPhoto) {
                // The crop starts as a second request; the page's callback stays pending until
                // REQUEST_CROP_PHOTO returns.
                startActivityForResult(Utils.createCropIntent(this, uri), REQUEST_CROP_PHOTO);
            } else {
                deliverPhoto(uri);
            }
        } else if (requestCode == REQUEST_CROP_PHOTO) {
            // The crop activity returns the cropped image as a Bitmap in the "data" extra; without
            // it the page gets null.
            Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
            Uri uri = Utils.getCropPictureUri();
            if (bitmap == null) {
                deliverPhoto(null);
                return;
            }
            // The bitmap is written as JPEG at quality 90 to the crop file's path, and only a
            // fully written file is handed to the page.
            try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                deliverPhoto(uri);
            } catch (IOException e) {
                Log.e(TAG, "Fail to save the cropped photo.", e);
                deliverPhoto(null);
            }
        }
    }

    /**
     * Clears the callback after the single delivery, so later results fall through the null check
     * in onActivityResult.
     */
    private void deliverPhoto(Uri uri) {
        mFilePathCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
        mFilePathCallback = null;
    }
}
