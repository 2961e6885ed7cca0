/*
 * Collects shared constants: hidden directory paths under a .bshero folder, the external storage
 * root with a trailing slash, URLs of HTML pages bundled in the app's assets, a default channel
 * name, a payment gateway address with its success URL, and social sharing keys.
 */
package com.quanorio.android.utils;

import android.os.Environment;

public class Constants {
	public static final String PUBLIC_DIR = ".bshero";
	public static final String RESOURCE_DIR = PUBLIC_DIR + "/res";
	public static final String UPGRADE_DIR = PUBLIC_DIR + "/ver";
	/**
	 * Computed once when the class loads; the trailing slash lets the relative directories above
	 * be appended directly.
	 */
	public static final String EXTERNAL_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    /**
     * Unlike its neighbours this field is not final, so code can replace the start page at
     * runtime.
     */
    public static String STARTUP_URL = "file:///android_asset/s/android-guide.html";
    public static final String ACCOUNT_URL = "file:///android_asset/s/account.html";
    public static final String ORDER_URL = "file:///android_asset/s/order.html";
    public static final String ORDER_HISTORY_URL = "file:///android_asset/s/order-history.html";
    public static final String OPTION_URL = "file:///android_asset/s/option.html";
    public static final String PRO_TRADING_URL = "file:///android_asset/s/pro-trading.html";
    public static final String TEST_URL = "file:///android_asset/s/experiment/example.html";

    public static final String DEFAULT_CHANNEL = "QuanoRio";

    public static final String PAY_URL = "https://api.shengpay.com/html5-gateway/pay.htm";
    public static final String PAY_SUCCESS_URL = PAY_URL + "#success|0";

    public final static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public final static String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    public final static String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public final static String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
    public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";

    public static final String DESCRIPTOR = "com.umeng.share";
}
