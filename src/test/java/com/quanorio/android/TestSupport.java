/*
 * Gives tests two shared helpers. The first reaches MainActivity's WebView through the content
 * view. The second starts external stub servers from stubs/ as child processes and blocks until
 * their ports accept connections. The API server's log goes to target/ and its port comes from a
 * system property. get reads that server over HTTP, and idleUntil runs the main looper while
 * polling a condition.
 */
package com.quanorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What several tests share: the start's WebView, and waiting for what other threads deliver. */
public final class TestSupport {

    private TestSupport() {
    }

    public static WebView webViewOf(MainActivity activity) {
        // The WebView is the only view MainActivity sets as its content, so it is the content
        // frame's first child.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static ShadowWebView webView(MainActivity activity) {
        return shadowOf(webViewOf(activity));
    }

    /**
     * Read once at class load; if test.api.port is unset, unboxing the null fails and the class
     * cannot load.
     */
    public static final int API_PORT = Integer.getInteger("test.api.port");

    /** Starts the API and version server of stubs/ on the tests' port, serving the given releases. */
    public static Process startApiServer(File releases) throws Exception {
        // Runs stubs/ApiServer.java with the same JDK as the tests, passing the port and the
        // release directory as arguments; its output is merged into target/api-server.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java",
                String.valueOf(API_PORT), releases.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/api-server.log")).start();
        // Returns only once the port accepts connections, so callers may send requests at once.
        waitForPort(API_PORT);
        return server;
    }

    /** Waits up to thirty seconds for a server to listen on the port of this machine. */
    public static void waitForPort(int port) throws Exception {
        // 300 tries with a 200 ms connect timeout or a 100 ms sleep after a failure; a refused
        // connection fails fast, so the wait is about 30 seconds.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on port " + port);
    }

    public static final int RTMP_PORT = 1935;

    /** Starts the RTMP server of stubs/ (Debian's nginx with its RTMP module) on 127.0.0.1. */
    public static Process startRtmpServer() throws Exception {
        File dir = new File("stubs/rtmp").getAbsoluteFile();
        // -p makes nginx resolve relative paths in nginx-rtmp.conf against stubs/rtmp/.
        Process nginx = new ProcessBuilder("nginx", "-p", dir + "/", "-c", "nginx-rtmp.conf").directory(dir)
                .redirectErrorStream(true).redirectOutput(new File("target/nginx-rtmp.log")).start();
        waitForPort(RTMP_PORT);
        return nginx;
    }

    public static String get(String path) throws IOException {
        // Reads the whole body as UTF-8 from the API server on the loopback address.
        try (InputStream in = new URL("http://127.0.0.1:" + API_PORT + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of idle plus a 50 ms sleep give the 10 seconds; background threads get time
        // to post results to the main looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
