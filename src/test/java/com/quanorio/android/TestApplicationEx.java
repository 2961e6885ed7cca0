/*
 * Before the real application start runs, registers the apk MIME type with the shadow MimeTypeMap
 * and marks external storage as mounted.
 */
package com.quanorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric starts this in ApplicationEx's place (its Test- prefix): it gives the host what a
 * device has before the app runs, the apk MIME type and mounted external storage.
 */
public class TestApplicationEx extends ApplicationEx {

    @Override
    public void onCreate() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called last, so ApplicationEx's own onCreate already sees the mapping and the mounted
        // state.
        super.onCreate();
    }
}
