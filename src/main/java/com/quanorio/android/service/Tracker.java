/*
 * Times how long web pages stay open and reports the time to Umeng analytics when a page is left.
 * Both methods are exposed to page JavaScript. onPageEnter stores the enter time of a page, and
 * onPageLeave turns the elapsed time into whole seconds and sends it as the event value. Only page
 * names in the fixed EVENTS set are tracked; both calls ignore all others, and a leave with no
 * earlier enter reports nothing.
 */
package com.quanorio.android.service;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.quanorio.android.utils.Log;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private static final String KEY_PAGE_NAME    = "key_page_name";

    private static final String EVENT_TEST       = "example";

    private static final String[] EVENTS_COLLECTION = {
            "android-guide",
            "android-login",
            "cat",
            "cs",
            "extract",
            "friend",
            "list",
            "lottery",
            "my",
            "option",
            "order-history",
            "order-share",
            "order",
            "pro-trading",
            "recharge-demo",
            "recharge",
            "recovery-password",
            "register",
            "share",
            "trade-history",
            "trade",
            "profile",
    };

    /**
     * Built once from EVENT_TEST and EVENTS_COLLECTION. Lookups are exact and case-sensitive, so
     * "Order" is not tracked.
     */
    private static final HashSet<String> EVENTS   = new HashSet<String>();
    static {
        EVENTS.add(EVENT_TEST);
        for (String event : EVENTS_COLLECTION) {
            EVENTS.add(event);
        }
    }

    final Context mContext;
    /**
     * Holds the last enter time per page, in uptime milliseconds. Entries are overwritten on
     * re-entry and never removed, so a second leave without a new enter measures from the earlier
     * enter.
     */
    private Map<String, Long> mEventTime = new HashMap<String, Long>();


    public Tracker(Context context) {
        mContext = context;
    }

    private boolean checkEvent(String event) {
        return EVENTS.contains(event);
    }

    @JavascriptInterface
    public void onPageEnter(String pageName) {
        if (checkEvent(pageName)) {
            if (Log.DEBUG) {
                StringBuilder sb = new StringBuilder();
                sb.append("onPageEnter [");
                sb.append(pageName);
                sb.append("]");
                Log.i(TAG, sb.toString());

                if (Log.VERBOSE) {
                    Toast.makeText(mContext, sb.toString(), Toast.LENGTH_SHORT).show();
                }
            }

            // uptimeMillis does not advance during deep sleep, so time with the device asleep is
            // not counted.
            mEventTime.put(pageName, SystemClock.uptimeMillis());
        }
    }

    @JavascriptInterface
    public void onPageLeave(String pageName) {
        if (checkEvent(pageName)) {
            if (mEventTime.containsKey(pageName)) {
                long enter_time = mEventTime.get(pageName);
                // Integer division truncates: entering at 5000 ms and leaving at 7999 ms gives
                // 2999 / 1000 = 2 seconds.
                int duration_time = (int)((SystemClock.uptimeMillis() - enter_time) / 1000);

                if (Log.DEBUG) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("leavePage [");
                    sb.append(pageName);
                    sb.append("] with duration=");
                    sb.append(duration_time);
                    Log.i(TAG, sb.toString());

                    if (Log.VERBOSE) {
                        Toast.makeText(mContext, sb.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

                HashMap<String, String> param = new HashMap<String, String>();
                param.put(KEY_PAGE_NAME, pageName);
                // The page name serves as both the event id and the key_page_name attribute, with
                // the duration as the numeric value.
                MobclickAgent.onEventValue(mContext, pageName, param, duration_time);
            }
        }
    }

}
