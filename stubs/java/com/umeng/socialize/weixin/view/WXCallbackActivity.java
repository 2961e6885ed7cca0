package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Umeng share SDK's WeChat callback activity, which no registry here serves:
 * it takes the callback that WeChat starts it with, and finishes.
 */
public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXCallbackActivity", "WeChat callback: " + getIntent());
        finish();
    }
}
