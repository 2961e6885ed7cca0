/*
 * Runs RTMPPlayClient on the plain JVM against a local RTMP server process, counting audio packets
 * through a subclass that still calls the base audioDataReceived. The first start is stopped at
 * once, and the test waits to show that no packets arrive later. It then starts the same client
 * again and waits for ten packets while it is PLAYING. The finally block stops the client and the
 * server, and the last assertion checks that the stop took effect.
 */
package rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanorio.android.TestSupport;

import org.junit.Test;
import org.red5.server.net.rtmp.event.AudioData;

import java.util.concurrent.atomic.AtomicInteger;

/** The RTMP client on the JVM against the RTMP server of stubs/. */
public class RTMPPlayClientTest {

    @Test
    public void playsTheStreamAndStops() throws Exception {
        Process nginx = TestSupport.startRtmpServer();
        AtomicInteger packets = new AtomicInteger();
        RTMPPlayClient client = new RTMPPlayClient() {
            @Override
            public void audioDataReceived(AudioData audioData) {
                super.audioDataReceived(audioData);
                packets.incrementAndGet();
            }
        };
        try {
            client.setHost("127.0.0.1");
            client.setPort(TestSupport.RTMP_PORT);
            client.setApp("vod");
            // stopped while it connects, it neither plays nor keeps the connection
            client.start("tone.flv", null);
            client.stop();
            // The wait gives any connection left running time to deliver packets, so a count of 0
            // shows it was really dropped.
            Thread.sleep(1500);
            assertEquals(0, packets.get());
            assertEquals(RTMPPlayClient.STOPPED, client.getState());

            // Starting again on the same client shows that the earlier stop left it reusable.
            client.start("tone.flv", null);
            for (int i = 0; i < 100 && packets.get() < 10; i++) {
                Thread.sleep(100);
            }
            assertTrue("audio packets: " + packets, packets.get() >= 10);
            assertEquals(RTMPPlayClient.PLAYING, client.getState());
        } finally {
            client.stop();
            nginx.destroy();
            nginx.waitFor();
        }
        assertEquals(RTMPPlayClient.STOPPED, client.getState());
    }
}
