/*
 * Receives broadcasts from the com.igexin push SDK and branches on the integer "action" extra. For
 * a payload message it sends feedback through PushManager, parses the payload as JSON, picks a
 * title, text and ticker from the JSON "action" value, points the static Constants.STARTUP_URL at
 * a matching page, and posts a notification that opens MainActivity. For a client-id message it
 * posts the device's push id together with the uid held by AccountManager to API_SERVER. The
 * static payloadData buffer and STARTUP_URL are left as the most recent broadcast set them.
 */
package com.quanorio.android.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.quanorio.android.ApplicationEx;
import com.quanorio.android.MainActivity;
import com.quanorio.android.R;
import com.quanorio.android.account.AccountManager;
import com.quanorio.android.utils.Constants;
import com.quanorio.android.utils.Log;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class MsgPushReceiver extends BroadcastReceiver {

    private static final String TAG = "MsgPushReceiver";
    /**
     * Setting the quanorio.api.server system property before this class loads replaces the
     * address; the literal is only the default.
     */
    private static final String API_SERVER = System.getProperty("quanorio.api.server", "http://203.0.113.10:8100/v1/apns/");

    /**
     * Same value as OPTION_URL, so the reset below and the withdrew branch choose the same page.
     */
    private static final String PUSH_OPEN_URL = Constants.OPTION_URL;

    /**
     * Every broadcast replaces this with a new builder, so it holds at most the latest payload
     * plus a newline, and nothing after a client-id broadcast.
     */
    public static StringBuilder payloadData = null;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (Log.DEBUG) {
            Log.d(TAG, "onReceive() action=" + bundle.getInt(
                    "action"));
        }

        payloadData = new StringBuilder();

        // A missing "action" extra reads as 0 and falls through to default, doing nothing.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // Feedback is sent before the payload is checked, so it goes out even when the
                // payload is null.
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                if (Log.DEBUG) Log.d(TAG, "Feed back message result: " + result);

                if (payload != null) {
                    // new String(byte[]) decodes with the platform default charset.
                    String data = new String(payload);
                    Log.d(TAG, "receiver payload : " + data);
                    payloadData.append(data);
                    payloadData.append("\n");
                    Log.d("payloadData: ", payloadData.toString());
                }
                if (payload != null) {
                    // This local shadows the static payloadData field; only the builder above
                    // updates the field.
                    String payloadData = new String(payload);
                    Log.d(TAG, "Got Payload:" + payloadData);

                    try {
                        // Malformed text or a missing "action" key (getString throws) lands in the
                        // catch below, and no notification is shown.
                        JSONObject payloadDataJSON = new JSONObject(payloadData);
                        Log.w(TAG, "parse json succeeded:" + payloadData);
                        String action = payloadDataJSON.getString("action");
                        // Defaults kept when a branch does not override them, and used as-is by
                        // the final else for unknown actions.
                        String title = "您有一条新消息";
                        String content = "点击查看详情";
                        String ticker = title;
                        // Reset first so an earlier message's page never carries over; the open,
                        // closed and test branches keep this value.
                        Constants.STARTUP_URL = PUSH_OPEN_URL;
                        if ("withdrew".equalsIgnoreCase(action)) {
                            content = "出金申请已处理";
                            Constants.STARTUP_URL = Constants.OPTION_URL;

                            showOrderNotification(context, title, content, ticker);

                        } else if ("price_reminder".equalsIgnoreCase(action)) {
                            title = "价格提醒";
                            String symbol = payloadDataJSON.optString("symbol");
                            // optString returns an empty string for a missing key, so the length
                            // check keeps the default content then.
                            if (symbol != null && symbol.length() > 0)
                                content = symbol;
                            Constants.STARTUP_URL = Constants.PRO_TRADING_URL;
                            showOrderNotification(context, title, content, ticker);

                        } else if ("pending_open".equalsIgnoreCase(action)) {
                            title = "挂单成交";
                            String ticket = payloadDataJSON.optString("ticket");
                            if (ticket != null && ticket.length() > 0)
                                content = ticket;
                            Constants.STARTUP_URL = Constants.ORDER_URL;
                            showOrderNotification(context, title, content, ticker);

                        } else if ("stoploss".equalsIgnoreCase(action)) {
                            // stoploss, takeprofit, margin_check and expired differ only in title;
                            // all open the order history page and show the ticket as content when
                            // present.
                            title = "止损";
                            String ticket = payloadDataJSON.optString("ticket");
                            if (ticket != null && ticket.length() > 0)
                                content = ticket;
                            Constants.STARTUP_URL = Constants.ORDER_HISTORY_URL;
                            showOrderNotification(context, title, content, ticker);

                        } else if ("takeprofit".equalsIgnoreCase(action)) {
                            title = "止盈";
                            String ticket = payloadDataJSON.optString("ticket");
                            if (ticket != null && ticket.length() > 0)
                                content = ticket;
                            Constants.STARTUP_URL = Constants.ORDER_HISTORY_URL;
                            showOrderNotification(context, title, content, ticker);

                        } else if ("margin_check".equalsIgnoreCase(action)) {

                            title = "保证金不足";
                            Constants.STARTUP_URL = Constants.ORDER_HISTORY_URL;
                            String ticket = payloadDataJSON.optString("ticket");
                            if (ticket != null && ticket.length() > 0)
                                content = ticket;
                            showOrderNotification(context, title, content, ticker);

                        } else if ("expired".equalsIgnoreCase(action)) {

                            title = "挂单过期";
                            Constants.STARTUP_URL = Constants.ORDER_HISTORY_URL;
                            String ticket = payloadDataJSON.optString("ticket");
                            if (ticket != null && ticket.length() > 0)
                                content = ticket;
                            showOrderNotification(context, title, content, ticker);

                        } else if ("open".equalsIgnoreCase(action)) {

                            title = "挂单已成交。";
                            // The ticker is copied before the ticket is appended: with ticket
                            // "123" and no other keys, title becomes "挂单已成交。123", the ticker stays
                            // "挂单已成交。" and content keeps its default.
                            ticker = title;
                            String ticket = payloadDataJSON.optString("ticket");
                            if (ticket != null && !ticket.isEmpty())
                                title += ticket;
                            // Non-empty "title", "ticker" and "content" keys each override the
                            // value built above, so a sent title discards the appended ticket.
                            String titleAndroid = payloadDataJSON.optString("title");
                            if (titleAndroid != null && titleAndroid.length() > 0)
                                title = titleAndroid;
                            titleAndroid = payloadDataJSON.optString("ticker");
                            if (titleAndroid != null && titleAndroid.length() > 0)
                                ticker = titleAndroid;
                            String contentAndroid = payloadDataJSON.optString("content");
                            if (contentAndroid != null && contentAndroid.length() > 0)
                                content = contentAndroid;
                            showOrderNotification(context, title, content, ticker);

                        } else if ("closed".equalsIgnoreCase(action)) {

                            title = "订单已关闭。";
                            ticker = title;
                            // Same order as the open branch: ticket appended to the title, then
                            // any sent title, ticker or content wins.
                            String ticket = payloadDataJSON.optString("ticket");
                            if (ticket != null && !ticket.isEmpty())
                                title += ticket;
                            String titleAndroid = payloadDataJSON.optString("title");
                            if (titleAndroid != null && titleAndroid.length() > 0)
                                title = titleAndroid;
                            titleAndroid = payloadDataJSON.optString("ticker");
                            if (titleAndroid != null && titleAndroid.length() > 0)
                                ticker = titleAndroid;
                            String contentAndroid = payloadDataJSON.optString("content");
                            if (contentAndroid != null && contentAndroid.length() > 0)
                                content = contentAndroid;
                            showOrderNotification(context, title, content, ticker);
                        } else if ("test".equalsIgnoreCase(action)) {

                            title = "测试消息。";
                            ticker = title;

                            // No ticket is read here; only the sent title, ticker and content can
                            // change the defaults.
                            String titleAndroid = payloadDataJSON.optString("title");
                            if (titleAndroid != null && titleAndroid.length() > 0)
                                title = titleAndroid;
                            titleAndroid = payloadDataJSON.optString("ticker");
                            if (titleAndroid != null && titleAndroid.length() > 0)
                                ticker = titleAndroid;
                            String contentAndroid = payloadDataJSON.optString("content");
                            if (contentAndroid != null && contentAndroid.length() > 0)
                                content = contentAndroid;
                            showOrderNotification(context, title, content, ticker);
                        } else {
                            // Unknown actions still notify, with the generic defaults and
                            // PUSH_OPEN_URL.
                            showOrderNotification(context, title, content, ticker);
                        }
                    } catch (Exception e) {
                        // Parsing and notification failures are only logged; the broadcast is not
                        // retried.
                        Log.w(TAG, e.getMessage());
                    }
                }
                break;

            case 10002:
                String cid = bundle.getString("clientid");
                // The uid is whatever updateDefaultUid or the JavaScript bridge last stored;
                // before either runs it is null and registration is skipped.
                String uid = AccountManager.get().getDefaultAccount().getUid();

                // Both ids are required; a broadcast that arrives before a uid is known logs an
                // error and sends nothing, and nothing here sends it later.
                if (TextUtils.isEmpty(cid)) {
                    Log.e(TAG, "ClinetID seems to be null.");
                    break;
                }
                if (TextUtils.isEmpty(uid)) {
                    Log.e(TAG, "User ID seems to be null.");
                    break;
                }

                // Form fields for the device registration; badge, alert and sound are all sent as
                // disabled.
                RequestParams params = new RequestParams();
                params.put("uid", uid);
                params.put("devicetoken", cid);
                params.put("deviceos", "Android");
                params.put("appname", context.getPackageName());
                params.put("appversion", ApplicationEx.versionCode);
                params.put("devicename", android.os.Build.DEVICE);
                params.put("devicemodel", Build.MODEL);
                params.put("deviceversion", android.os.Build.VERSION.SDK_INT);

                params.put("pushbadge", "disabled");
                params.put("pushalert", "disabled");
                params.put("pushsound", "disabled");
                params.put("status", "active");

                if (Log.DEBUG) {
                    Log.d(TAG, "RequestParams:[uid]=" + uid);
                    Log.d(TAG, "RequestParams:[cid]=" + cid);
                    Log.d(TAG, "RequestParams:[appname]=" + context.getPackageName());
                    Log.d(TAG, "RequestParams:[appversion]=" + ApplicationEx.versionCode);
                    Log.d(TAG, "RequestParams:[devicename]=" + android.os.Build.DEVICE);
                    Log.d(TAG, "RequestParams:[devicemodel]=" + Build.MODEL);
                    Log.d(TAG, "RequestParams:[deviceversion]=" + Build.VERSION.SDK_INT);
                }

                AsyncHttpClient client = new AsyncHttpClient();
                // AsyncHttpClient runs the request asynchronously, so onReceive returns before the
                // response arrives; the outcome is only logged.
                client.post(API_SERVER, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.i(TAG, "send successed");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        e.printStackTrace();
                    }
                });

                break;

            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showOrderNotification(Context context, String title, String content, String ticker) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(ticker)
                .setDefaults(Notification.DEFAULT_ALL);

        Intent resultIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; resultIntent carries no extras, so the page chosen above is not passed
        // through the intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id makes each new notification replace the previous one instead of stacking.
        int mId = 1;
        mNotificationManager.notify(mId, mBuilder.build());
    }
}
