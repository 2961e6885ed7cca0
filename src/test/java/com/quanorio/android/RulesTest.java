/*
 * Checks the pure rules behind page links and photo upload without starting an activity. It covers
 * how OverrideAction matches and parses quanorio-android: URLs, when an accept type turns cropping
 * off, and the output size Utils.calcOutputImageSize picks.
 */
package com.quanorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Bundle;

import com.quanorio.android.service.OverrideAction;
import com.quanorio.android.service.OverrideAction.Action;
import com.quanorio.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that page links and photo upload rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void linkActionNeedsAKnownNameBeforeAQuery() {
        // Action names match without regard to case ("gotourl"), but a query must follow a known
        // name; a bare name, an empty name, an unknown name or another scheme gives NONE.
        assertEquals(Action.SHARE, OverrideAction.checkUrl("quanorio-android:shareOrder?title=a"));
        assertEquals(Action.GO_TO_URL, OverrideAction.checkUrl("quanorio-android:gotourl?Url=x"));
        assertEquals(Action.NONE, OverrideAction.checkUrl("quanorio-android:call"));
        assertEquals(Action.NONE, OverrideAction.checkUrl("quanorio-android:?phone=1"));
        assertEquals(Action.NONE, OverrideAction.checkUrl("quanorio-android:open?phone=1"));
        assertEquals(Action.NONE, OverrideAction.checkUrl("http://example.com/call?phone=1"));

        // Only known keys survive parsing ("other" is dropped), the key's case is kept as written
        // ("Title"), and a value may itself be a URL.
        Bundle params = OverrideAction.parseUrl("quanorio-android:call?phone=10086&other=1&Title=T&link=http://l.test/o");
        assertEquals("10086", params.getString("phone"));
        assertEquals("http://l.test/o", params.getString("link"));
        assertEquals("T", params.getString("Title"));
        assertFalse(params.containsKey("other"));
        // A non-matching URL parses to null, not to an empty Bundle.
        assertNull(OverrideAction.parseUrl("http://example.com/call?phone=1"));
    }

    @Test
    public void photoIsCroppedUnlessAnAcceptTypeTurnsItOff() {
        // Cropping is the default: null, empty and ordinary types keep it on; a type such as
        // image/DoCrop_0 or a NoCrop type in any case turns it off.
        assertTrue(Utils.shouldCropPhoto(null));
        assertTrue(Utils.shouldCropPhoto(new String[] {"", null, "image/*"}));
        assertFalse(Utils.shouldCropPhoto(new String[] {"", "image/DoCrop_0"}));
        assertFalse(Utils.shouldCropPhoto(new String[] {"image/*", "Application/NoCrop"}));
    }

    @Test
    public void outputSizeFollowsRatioAndOrientation() {
        // Landscape and square inputs give 800 wide: 1000x800 and 500x500 both give 800x600, and
        // 1920x1080 (16:9) gives 800x450.
        assertEquals(new Point(800, 600), Utils.calcOutputImageSize(1000, 800));
        assertEquals(new Point(800, 600), Utils.calcOutputImageSize(500, 500));
        assertEquals(new Point(800, 450), Utils.calcOutputImageSize(1920, 1080));
        // Portrait inputs swap the sides: 1080x1920 gives 450x800 and 600x800 gives 600x800.
        assertEquals(new Point(450, 800), Utils.calcOutputImageSize(1080, 1920));
        assertEquals(new Point(600, 800), Utils.calcOutputImageSize(600, 800));
    }
}
