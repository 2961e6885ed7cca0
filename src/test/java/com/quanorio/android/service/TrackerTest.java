/*
 * Gets the Tracker from the page's bridge and checks what it reports to a statically mocked
 * MobclickAgent. A known page's enter and leave, three seconds apart on the main looper's clock,
 * should produce one onEventValue with that duration. Unknown pages and unmatched leaves should
 * report nothing.
 */
package com.quanorio.android.service;

import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanorio.android.MainActivity;
import com.quanorio.android.TestSupport;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;

/** The page's Tracker bridge reports a known page's stay to the analytics SDK. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void knownPageStayIsReported() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
                MockedStatic<MobclickAgent> agent = mockStatic(MobclickAgent.class)) {
            Tracker tracker = (Tracker) TestSupport.webView(controller.get()).getJavascriptInterface("Tracker");

            tracker.onPageEnter("order");
            // Advances the looper's clock by three seconds without waiting, which gives the stay
            // value of 3 that is verified below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            tracker.onPageLeave("order");
            HashMap<String, String> param = new HashMap<>();
            param.put("key_page_name", "order");
            // Expects one event named after the page, with the page name under key_page_name and
            // the duration 3.
            agent.verify(() -> MobclickAgent.onEventValue(controller.get(), "order", param, 3));

            tracker.onPageEnter("no-such-page");
            tracker.onPageLeave("no-such-page");
            tracker.onPageLeave("my");
            // No further call is allowed: an unknown page, or leaving "my" without entering it,
            // reports nothing.
            agent.verifyNoMoreInteractions();
        }
    }
}
