/*
 * Sends the push SDK's broadcasts to the app's own receiver and checks what the receiver does.
 * Message broadcasts should become notifications, and client-id broadcasts should register the
 * device with the stub API server. Each broadcast is followed by a main-looper idle, so the
 * receiver has run before the assertions.
 */
package com.quanorio.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.PushManager;
import com.quanorio.android.MainActivity;
import com.quanorio.android.R;
import com.quanorio.android.TestSupport;
import com.quanorio.android.account.AccountManager;
import com.quanorio.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The push SDK's broadcasts to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class MsgPushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void push(Intent extras) {
        // setPackage limits the broadcast to this app, so only the manifest's receiver handles
        // ACTION_PUSH.
        app.sendBroadcast(new Intent(PushManager.ACTION_PUSH).setPackage(app.getPackageName()).putExtras(extras));
        // The broadcast is delivered on the main looper, so the receiver runs only during this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> message(String payload) {
        // Action 10001 carries the payload as UTF-8 bytes, with task and message ids beside it.
        push(new Intent().putExtra("action", 10001).putExtra("taskid", "task-1").putExtra("messageid", "msg-1")
                .putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
        // Returns every notification the manager holds after this broadcast, not just the newest.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageBecomesNotificationThatOpensMainActivity() {
        // Non-empty title, ticker and content from the payload are shown as they are.
        List<Notification> posted = message("{\"action\":\"closed\",\"ticket\":\"88\",\"title\":\"订单88已平仓\","
                + "\"ticker\":\"平仓\",\"content\":\"盈利 12.5\"}");

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("订单88已平仓", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("盈利 12.5", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("平仓", notification.tickerText.toString());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void eachActionSetsItsTitleTextAndTicker() {
        // For actions without their own title, ticker or content the expected fallbacks are
        // listed; for "open" with empty fields, the title is expected to append the ticket to the
        // ticker text.
        String[][] cases = {
                // payload, title, text, ticker, the page that the app opens on
                {"{\"action\":\"withdrew\"}", "您有一条新消息", "出金申请已处理", "您有一条新消息", "option.html"},
                {"{\"action\":\"price_reminder\",\"symbol\":\"EURUSD\"}", "价格提醒", "EURUSD", "您有一条新消息",
                        "pro-trading.html"},
                {"{\"action\":\"pending_open\",\"ticket\":\"7\"}", "挂单成交", "7", "您有一条新消息", "order.html"},
                {"{\"action\":\"StopLoss\",\"ticket\":\"8\"}", "止损", "8", "您有一条新消息", "order-history.html"},
                {"{\"action\":\"takeprofit\",\"ticket\":\"9\"}", "止盈", "9", "您有一条新消息", "order-history.html"},
                {"{\"action\":\"margin_check\",\"ticket\":\"\"}", "保证金不足", "点击查看详情", "您有一条新消息",
                        "order-history.html"},
                {"{\"action\":\"expired\",\"ticket\":\"10\"}", "挂单过期", "10", "您有一条新消息", "order-history.html"},
                {"{\"action\":\"open\",\"ticket\":\"11\",\"title\":\"\",\"ticker\":\"\",\"content\":\"\"}",
                        "挂单已成交。11", "点击查看详情", "挂单已成交。", "option.html"},
                {"{\"action\":\"test\",\"title\":\"T\",\"ticker\":\"K\",\"content\":\"C\"}", "T", "C", "K", "option.html"},
                {"{\"action\":\"news\"}", "您有一条新消息", "点击查看详情", "您有一条新消息", "option.html"},
        };
        for (String[] c : cases) {
            Notification notification = message(c[0]).get(0);
            assertEquals(c[0], c[1], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(c[0], c[2], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(c[0], c[3], notification.tickerText.toString());
            assertEquals(c[0], "file:///android_asset/s/" + c[4], Constants.STARTUP_URL);
        }
    }

    @Test
    public void badPayloadPostsNothing() {
        // A payload that is not JSON, or a JSON payload without an action, posts nothing.
        assertTrue(message("not json").isEmpty());
        // the action missing
        assertTrue(message("{\"ticket\":\"7\"}").isEmpty());
    }

    @Test
    public void clientIdRegistersTheSignedInDevice() throws Exception {
        File releases = Files.createTempDirectory("releases").toFile();
        Process server = TestSupport.startApiServer(releases);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // A client id sent before sign-in must not be registered.
            push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-anonymous"));

            ((AccountManager.Stub) TestSupport.webView(controller.get()).getJavascriptInterface("Account")).updateUid("u-7");
            push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-7"));
            // Registration happens off the main thread, so the test polls the stub server while
            // idling the main looper until cid-7 appears.
            assertTrue(TestSupport.idleUntil(() -> get("/v1/apns/").contains("cid-7")));

            String registrations = TestSupport.get("/v1/apns/");
            assertFalse(registrations, registrations.contains("cid-anonymous"));
            // The registration carries the signed-in uid, the client id as device token, the
            // package name and the versionCode asserted in AppStartTest.
            for (String field : new String[] {"uid=u-7", "devicetoken=cid-7", "deviceos=Android",
                    "appname=com.quanorio.android", "appversion=119", "status=active"}) {
                assertTrue(registrations, registrations.contains(field));
            }
        } finally {
            AccountManager.get().updateDefaultUid(null);
            // The server process is destroyed and awaited even when an assertion fails, so later
            // tests can use the same port.
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Any failure reads as an empty body, so idleUntil keeps polling instead of throwing.
     */
    private static String get(String path) {
        try {
            return TestSupport.get(path);
        } catch (Exception e) {
            return "";
        }
    }
}
