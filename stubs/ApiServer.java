/*
 * Stand-in for the app's API server (device registration, POST /v1/apns/) and its version server
 * (GET /v1/ver/), which can't be had here. JDK only, listening on 127.0.0.1:
 *
 *     java stubs/ApiServer.java [port] [release-folder]
 *
 * POST /v1/apns/ keeps one registration per devicetoken (a new one for the same token replaces
 * it) and prints it; GET /v1/apns/ lists them, one form a line. GET /v1/ver/ answers the highest
 * QuanoRio_<N>.apk in the release folder (read at each request) as
 * {"data":{"ad":{"version":N,"update_url":URL}}} and serves that file at URL; with none, 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final Pattern RELEASE = Pattern.compile("QuanoRio_(\\d+)\\.apk");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8100;
        File releases = new File(args.length > 1 ? args[1] : "releases");
        Map<String, String> registrations = new ConcurrentHashMap<>();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/apns/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String token = field(form, "devicetoken");
                if (token == null) {
                    reply(exchange, 400, "text/plain", "devicetoken missing\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                registrations.put(token, form);
                System.out.println("registered " + URLDecoder.decode(form, StandardCharsets.UTF_8));
                reply(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                StringBuilder list = new StringBuilder();
                registrations.values().forEach(form -> list.append(form).append('\n'));
                reply(exchange, 200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/v1/ver/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/v1/ver/".length());
            if (!name.isEmpty()) {
                File apk = new File(releases, name);
                if (RELEASE.matcher(name).matches() && apk.isFile()) {
                    reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                } else {
                    reply(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            }
            int version = -1;
            String[] files = releases.list();
            for (String file : files == null ? new String[0] : files) {
                Matcher m = RELEASE.matcher(file);
                if (m.matches()) {
                    version = Math.max(version, Integer.parseInt(m.group(1)));
                }
            }
            if (version < 0) {
                reply(exchange, 404, "text/plain", "no release\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/ver/QuanoRio_" + version + ".apk";
            String body = "{\"data\":{\"ad\":{\"version\":" + version + ",\"update_url\":\"" + url + "\"}}}";
            reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + port + ", releases in " + releases.getAbsolutePath());
    }

    private static String field(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
