/*
 * Polls a version endpoint in the background and offers an upgrade dialog when the server reports
 * a higher version code than the running app. When the user accepts, it downloads and installs the
 * package. One shared instance is used: setContext must come before startService, which creates a
 * worker HandlerThread whose UpgradeHandler runs a check at once and then every ten minutes. A
 * positive check posts a dialog to the main thread, and the dialog's button sends the download
 * address back to the worker. DownloadManager then fetches the file, and a broadcast receiver
 * opens the installer. The class-level lock guards changes to mHandler and mStarted between start,
 * stop and the worker.
 */
package com.quanorio.android.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.quanorio.android.ApplicationEx;
import com.quanorio.android.R;
import com.quanorio.android.utils.Constants;
import com.quanorio.android.utils.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class UpgradeService {

    private static final String TAG = "UpgradeService";

    /**
     * The endpoint can be set through the quanorio.version.url system property; the literal is
     * only the default.
     */
    private static final String VERSION_URL = System.getProperty("quanorio.version.url", "https://api.upgrade-host.example/v1/ver/");

    private static final String JSON_TAG_L1   = "data";
    private static final String JSON_TAG_L2   = "ad";
    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_URL     = "update_url";

    private static final String MIMETYPE_APP = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");
    private static final String DOWNLOAD_PREFIX = "QuanoRio_";

    private static final int EVENT_NET_CHECK_UPDATE = 0;
    private static final int EVENT_NET_NEW_FULL_PACKAGE = 1;
    private static final int EVENT_NET_NEW_RES_PACKAGE = 2;
    private static final int EVENT_UI_NOTIFY_UPGRADE = 3;

    /**
     * 10 * 60 * 1000 = 600000 ms, the delay used between checks.
     */
    private static final long VERSION_CHECK_INTERVAL_SHORT = 10 * 60 * 1000;
    private static final long VERSION_CHECK_INTERVAL_LONG = 60 * 60 * 1000;

    private Handler mHandler;
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted;

    private Context mContext;
    private int     mVersionCode;
    private String  mUpgradeAddr;
    private Dialog mDialog;

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches Holder, and class
     * initialisation makes that happen exactly once.
     */
    private static class Holder {
        static final UpgradeService INSTANCE = new UpgradeService();
    }

    public static UpgradeService getInstance() {
        return Holder.INSTANCE;
    }

    private UpgradeService() {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Stopping first means a repeated call replaces the worker thread instead of leaving a second
     * one polling.
     */
    public void startService() {
        stop();
        start();
    }

    public void stopService() {
        stop();
    }

    /**
     * Removing a pending check first keeps at most one queued. The method uses mHandler, so it
     * works only after startService.
     */
    public void checkUpdate() {
        mHandler.removeMessages(EVENT_NET_CHECK_UPDATE);
        mHandler.sendEmptyMessage(EVENT_NET_CHECK_UPDATE);
    }

    private void start() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();

        synchronized (UpgradeService.class) {
            // mHandler is assigned under the lock, which the worker also takes before comparing
            // itself with mHandler to decide whether to reschedule.
            mHandler = new UpgradeHandler(this, thread.getLooper());
            mHandler.sendEmptyMessage(EVENT_NET_CHECK_UPDATE);
            mStarted = true;
        }
    }

    private void stop() {
        if (mStarted) {
            synchronized (UpgradeService.class) {
                mHandler.removeMessages(EVENT_NET_CHECK_UPDATE);
                // Quitting the looper ends the HandlerThread and drops its queued messages. A
                // check already running still finishes, then finds it is no longer mHandler.
                mHandler.getLooper().quit();
                mHandler = null;
                mStarted = false;
            }
        }
    }

    /**
     * Fetches the version JSON, expected as data.ad.version and data.ad.update_url. Returns true
     * only when that version exceeds ApplicationEx.versionCode. A non-200 status, a network error
     * or a missing field gives false. Accepted values are stored even when they are not newer.
     */
    private boolean checkVersion() {
        String strResult = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpRequest = new HttpGet(VERSION_URL);
            HttpResponse httpResponse  = httpClient.execute(httpRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                strResult = EntityUtils.toString(httpResponse.getEntity());
                if (Log.DEBUG)
                    Log.d(TAG, "check version result OK: " + strResult);
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "error occured while checking version [Clinet Protocol].", e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "error occured while checking version [IO].", e);
            return false;
        } finally {
            // The connection manager is shut down on every path, including the early returns from
            // the catch blocks.
            httpClient.getConnectionManager().shutdown();
        }

        if (strResult == null) {
            Log.w(TAG, "failed to get version code.");
            return false;
        }

        int versionCode;
        String upgradeAddr;
        try {
            JSONObject jObjAll = new JSONObject(strResult);
            JSONObject jObjAd = jObjAll.getJSONObject(JSON_TAG_L1).getJSONObject(JSON_TAG_L2);
            versionCode = jObjAd.getInt(JSON_KEY_VERSION);
            upgradeAddr = jObjAd.getString(JSON_KEY_URL);
        } catch (JSONException e) {
            Log.e(TAG, "error occured while parsing version.");
            return false;
        }

        // A negative version is rejected. Server 12 against app 11 stores both values and returns
        // true, while 11 against 11 stores them and returns false.
        if (versionCode >= 0 && upgradeAddr != null) {
            mVersionCode = versionCode;
            mUpgradeAddr = upgradeAddr;

            if (mVersionCode > ApplicationEx.versionCode) {
                return true;
            }
        } else {
            Log.w(TAG, "fail to parse version.");
        }

        return false;
    }

    private void showUpgradeNotification() {
        // A dialog still showing from an earlier check is dismissed, so the ten-minute rechecks
        // never stack two dialogs.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        mDialog = new AlertDialog.Builder(mContext)
            .setTitle(R.string.upgrade_title)
            .setMessage(R.string.upgrade_message)
            .setPositiveButton(R.string.upgrade_button_active, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The address is read when the button is pressed and sent to the current
                    // worker handler, so the download request is made off the main thread.
                    Message msg = mHandler.obtainMessage(EVENT_NET_NEW_FULL_PACKAGE);
                    Bundle data = new Bundle();
                    data.putCharSequence(JSON_KEY_URL, mUpgradeAddr);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            })
            .setNegativeButton(R.string.upgrade_button_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
        mDialog.show();
    }

    /**
     * Runs on the worker thread. For version code 42 the file is QuanoRio_42.apk under
     * Constants.UPGRADE_DIR in public external storage. The download shows in the downloads UI and
     * notifies when complete.
     */
    private void startUpgradeFull(String upgradeAddr) {
        String fileName = DOWNLOAD_PREFIX + mVersionCode + ".apk";

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(upgradeAddr));
        request.setVisibleInDownloadsUi(true);
        request.setDescription(mContext.getString(R.string.downloader_desc));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType(MIMETYPE_APP);
        request.allowScanningByMediaScanner();

        File dstDir = new File(Constants.EXTERNAL_DIR + Constants.UPGRADE_DIR);
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }

        request.setDestinationInExternalPublicDir(Constants.UPGRADE_DIR, fileName);

        // get download service and enqueue file
        final DownloadManager dm = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = dm.enqueue(request);

        // once the download completes, launch the installer
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver unregisters itself when its first completion broadcast arrives, so it
        // handles one broadcast. It is kept in the mReceiver field so the anonymous class can
        // refer to itself.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                mContext.unregisterReceiver(mReceiver);

                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The id captured from enqueue ties this broadcast to the request made above.
                if (downloadId == id) {
                    Uri uri = dm.getUriForDownloadedFile(downloadId);

                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri, MIMETYPE_APP);
                    // FLAG_ACTIVITY_NEW_TASK lets the installer start from a context that need not
                    // be an activity.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // a failed download has no file, and nothing installs a null uri
                    if (uri != null)
                        mContext.startActivity(installIntent);
                }
            }
        };
        mContext.registerReceiver(mReceiver, filter);
    }

    private void startUpgradeRes() {

    }

    private static class UpgradeHandler extends Handler {

        /**
         * Holds the service weakly, so queued messages do not keep it reachable; once it is gone,
         * messages are ignored.
         */
        private WeakReference<UpgradeService> mRef;

        UpgradeHandler(UpgradeService service, Looper looper) {
            super(looper);
            mRef = new WeakReference<UpgradeService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final UpgradeService service = mRef.get();
            if (service == null) {
                return;
            }

            switch (msg.what) {
            case EVENT_NET_CHECK_UPDATE:
                // Checked before taking the lock, so stop() never waits on the network.
                boolean hasNewVersion = service.checkVersion();
                synchronized (UpgradeService.class) {
                    // Only the handler that is still current reschedules. After a stop or restart,
                    // a check in flight on the old thread ends here without queuing more work.
                    if (service.mHandler == this) {
                        if (hasNewVersion) {
                            service.mHandler.sendEmptyMessage(EVENT_UI_NOTIFY_UPGRADE);
                        }
                        service.mHandler.sendEmptyMessageDelayed(EVENT_NET_CHECK_UPDATE, VERSION_CHECK_INTERVAL_SHORT);
                    }
                }
                break;
            case EVENT_NET_NEW_FULL_PACKAGE:
                String upgradeAddr = msg.getData().getString(JSON_KEY_URL);
                service.startUpgradeFull(upgradeAddr);
                break;
            case EVENT_NET_NEW_RES_PACKAGE:
                service.startUpgradeRes();
                break;
            case EVENT_UI_NOTIFY_UPGRADE:
                // The dialog is UI work, so the worker hands it to mUiHandler, which runs it on
                // the main looper.
                service.mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.showUpgradeNotification();
                    }
                });
                break;
            default:
                break;
            }
        }
    }


    private BroadcastReceiver mReceiver;


}
