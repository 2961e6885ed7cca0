/*
 * Runs MainActivity through setup() under Robolectric and checks what its start leaves behind. It
 * checks the app version, the start URL, the bridge object behind each JavaScript name, and the
 * push SDK's first broadcast. It also checks that sign-in calls through the Account and Token
 * bridges land in AccountManager's default account.
 */
package com.quanorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quanorio.android.account.AccountManager;
import com.quanorio.android.service.Tracker;
import com.quanorio.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app's start from its manifest, and the sign-in bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsStartPageWithBridges() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Pins the versionCode and versionName that the push registration test also expects to
            // see (appversion=119).
            assertEquals(119, ApplicationEx.versionCode);
            assertEquals("1.0.9", ApplicationEx.versionName);
            ShadowWebView web = TestSupport.webView(controller.get());
            assertEquals(Constants.STARTUP_URL, web.getLastLoadedUrl());
            assertTrue(web.getJavascriptInterface("Account") instanceof AccountManager.Stub);
            assertTrue(web.getJavascriptInterface("Token") instanceof AccountManager.UpTo);
            assertTrue(web.getJavascriptInterface("Player") instanceof AccountManager.Play);
            assertTrue(web.getJavascriptInterface("Tracker") instanceof Tracker);
            // the push SDK started: it hands the app its client id
            Intent push = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
            assertEquals(10002, push.getIntExtra("action", 0));
            assertTrue(push.hasExtra("clientid"));
        }
    }

    @Test
    public void signInBridgeKeepsUidAndToken() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            ShadowWebView web = TestSupport.webView(controller.get());
            ((AccountManager.Stub) web.getJavascriptInterface("Account")).updateUid("u-42");
            ((AccountManager.UpTo) web.getJavascriptInterface("Token")).updateToken("t-42");
            assertEquals("u-42", AccountManager.get().getDefaultAccount().getUid());
            // The token passed to the Token bridge is read back through getCok.
            assertEquals("t-42", AccountManager.get().getDefaultAccount().getCok());
        } finally {
            // AccountManager is a process-wide singleton, so the uid is reset even on failure to
            // keep later tests signed out.
            AccountManager.get().updateDefaultUid(null);
        }
    }
}
