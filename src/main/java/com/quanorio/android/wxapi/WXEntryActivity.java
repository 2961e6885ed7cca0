/*
 * Empty activity that inherits all its behavior from the share library's WXCallbackActivity.
 */
package com.quanorio.android.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
