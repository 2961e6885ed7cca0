/*
 * Keeps a process-wide handle to the running Application and, in onCreate, copies this package's
 * version code and name into static fields, which stay 0 and null if the package lookup fails.
 */
package com.quanorio.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quanorio.android.utils.Log;

/**
 * 项目Application
 */
public class ApplicationEx extends Application {

    private static final String TAG = "ApplicationEx";

    private static ApplicationEx sApp;
    public static int versionCode;
    public static String versionName;

    public static ApplicationEx get() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get() returns null until this assignment runs.
        sApp = this;

        PackageManager mPackageManager = getPackageManager();
        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(
                    getPackageName(), 0);
            versionCode = mPackageInfo.versionCode;

            versionName = mPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Fail to load package info.");
        }

    }
}
