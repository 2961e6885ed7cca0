/*
 * Drives playback through the object the page's WebView exposes as Player, against a local RTMP
 * server process, and counts the bytes written to any AudioTrack with a Robolectric listener to
 * show that decoded audio reached the output. It reads the activity's private mPlayClient by
 * reflection to inspect the client's codec and audioTrack fields. It checks that endPlay clears
 * both, leaves the old track uninitialized and the client STOPPED. A second test feeds the client
 * hand-built audio messages too short to decode.
 */
package rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.quanorio.android.MainActivity;
import com.quanorio.android.TestSupport;
import com.quanorio.android.account.AccountManager;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.message.Header;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/** The page's Player bridge plays the RTMP server's stream through decoder and AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class AndroidRTMPPlayClientTest {

    @Test
    public void playerBridgePlaysAndStops() throws Exception {
        Process nginx = TestSupport.startRtmpServer();
        AtomicInteger written = new AtomicInteger();
        // The listener is static to ShadowAudioTrack, so finally removes it; otherwise it would go
        // on counting in later tests.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            AccountManager.Play player = (AccountManager.Play) TestSupport.webView(controller.get()).getJavascriptInterface("Player");
            player.startPlay("rtmp://127.0.0.1:" + TestSupport.RTMP_PORT + "/vod/tone.flv");
            // getPly holds the state the bridge records on the default account: playing after
            // startPlay, stop after endPlay.
            assertEquals("playing", AccountManager.get().getDefaultAccount().getPly());

            Field field = MainActivity.class.getDeclaredField("mPlayClient");
            field.setAccessible(true);
            AndroidRTMPPlayClient client = (AndroidRTMPPlayClient) field.get(controller.get());
            // Polls at most 100 times 100 ms, ten seconds, and stops as soon as any audio byte
            // arrives.
            for (int i = 0; i < 100 && written.get() == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(written.get() > 0);
            // Kept in a local because endPlay sets the field to null, and the old track's state is
            // still checked afterwards.
            AudioTrack track = client.audioTrack;
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
            assertTrue(client.codec != null);

            player.endPlay();
            assertEquals("stop", AccountManager.get().getDefaultAccount().getPly());
            assertNull(client.codec);
            assertNull(client.audioTrack);
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
            assertEquals(RTMPPlayClient.STOPPED, client.getState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
            nginx.destroy();
            nginx.waitFor();
        }
    }

    /**
     * Builds an RTMP audio message: the bytes as its body, flipped so they read from position 0,
     * with header data type 8, the RTMP audio message type, and size equal to the byte count.
     */
    private static AudioData audio(int... bytes) {
        IoBuffer buffer = IoBuffer.allocate(bytes.length);
        for (int b : bytes) {
            buffer.put((byte) b);
        }
        buffer.flip();
        AudioData audio = new AudioData(buffer);
        Header header = new Header();
        header.setDataType((byte) 8);
        header.setSize(bytes.length);
        audio.setHeader(header);
        return audio;
    }

    @Test
    public void shortPacketsAreDropped() {
        // A client with no connection, so messages go straight to _audioDataReceived.
        AndroidRTMPPlayClient client = new AndroidRTMPPlayClient();
        // One byte is only the audio tag's first byte, with nothing after it.
        client._audioDataReceived(audio(0xAF));
        // a sequence header without its AudioSpecificConfig
        client._audioDataReceived(audio(0xAF, 0x00, 0x14));
        assertNull(client.codec);
        assertNull(client.audioTrack);
    }
}
