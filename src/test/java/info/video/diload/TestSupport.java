package info.video.diload;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import info.video.diload.activity.DownloadTaskHandler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Shared by the tests: the main screen started as the app starts it, a wait that lets the main
 * looper run while worker threads go on, and a loopback HTTP server (with Range, for resume).
 */
public class TestSupport {
    public static File downloadDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DILOAD");
    }

    public static ActivityController<DownloadTaskHandler> startMain(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<DownloadTaskHandler> controller = Robolectric.buildActivity(DownloadTaskHandler.class, intent).setup();
        controller.get().invalidateOptionsMenu();
        idleMainLooper();
        return controller;
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Serves the given bodies by path on 127.0.0.1; "Range: bytes=N-" is honoured. */
    public static class Server {
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        public final Map<String, String> types = new ConcurrentHashMap<>();
        private final HttpServer server;

        public Server() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = bodies.get(path);
                String range = exchange.getRequestHeaders().getFirst("Range");
                int status = 200;
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                } else if (range != null) {
                    int from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, body.length);
                    status = 206;
                }
                exchange.getResponseHeaders().add("Content-Type", types.getOrDefault(path, "application/octet-stream"));
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                } catch (IOException ignored) {
                }
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public void stop() {
            server.stop(0);
        }
    }
}
