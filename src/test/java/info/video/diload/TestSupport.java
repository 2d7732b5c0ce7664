/*
 * Helpers shared by the tests. File helpers place test files in the app's download folder with
 * chosen ages. startMain grants storage first so the screen never prompts. waitFor, row and snack
 * drain the main looper before reading, so posted work is visible. Server answers GET requests
 * from a map that tests fill, with Range support so downloads can resume.
 */
package info.video.diload;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import info.video.diload.activity.DownloadTaskHandler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Shared by the tests: the main screen started as the app starts it, a wait that lets the main
 * looper run while worker threads go on, readers of what shows, and a loopback HTTP server.
 */
public class TestSupport {
    public static File downloadDir() {
        // The DILOAD folder under the public Downloads directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DILOAD");
    }

    public static File file(String name) {
        return new File(downloadDir(), name);
    }

    /** Writes a file holding its name, daysOld days old. */
    public static File file(String name, int daysOld) throws IOException {
        // The folder may not exist yet in a fresh environment.
        downloadDir().mkdirs();
        File f = Files.write(file(name).toPath(), name.getBytes()).toFile();
        // The L suffix keeps this in long arithmetic: 40 days is 3,456,000,000 ms, more than an
        // int holds.
        f.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
        return f;
    }

    public static ActivityController<DownloadTaskHandler> startMain(Intent intent) {
        // Granted before building, so the screen starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<DownloadTaskHandler> controller = Robolectric.buildActivity(DownloadTaskHandler.class, intent).setup();
        // The menu is rebuilt on the next looper pass, which the idle below runs, so menu items
        // are ready on return.
        controller.get().invalidateOptionsMenu();
        idleMainLooper();
        return controller;
    }

    public static void waitFor(BooleanSupplier done) {
        // Allows 15 seconds before failing with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs callbacks posted to the main thread between checks, then parks 20 ms while
            // worker threads go on.
            idleMainLooper();
            LockSupport.parkNanos(20_000_000);
        }
    }

    /** The address the backend would answer, handed to BaseActivity's own download path. */
    public static void download(BaseActivity a, String url) {
        // Sets the private address field, then calls the private downloadVideo with a null String
        // argument.
        ReflectionHelpers.setField(a, "videoUrl", url);
        ReflectionHelpers.callInstanceMethod(BaseActivity.class, a, "downloadVideo", ClassParameter.from(String.class, null));
    }

    public static View row(BaseActivity a, int position) {
        // Drained first so the RecyclerView has laid out its rows.
        idleMainLooper();
        return a.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String snack(Activity a) {
        idleMainLooper();
        // The snackbar's text view is found from the window's decor view.
        return text(a.getWindow().getDecorView(), R.id.snackbar_text);
    }

    public static void click(MaterialDialog dialog, DialogAction which) {
        dialog.getActionButton(which).performClick();
    }

    /** Serves the given bodies by path on 127.0.0.1; "Range: bytes=N-" is honoured. */
    public static class Server {
        /**
         * Concurrent because the server thread reads it while tests may add paths.
         */
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        private final HttpServer server;

        public Server() throws IOException {
            // Port 0 takes any free port; url() reads the one bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Looked up by path alone, so query strings are ignored.
                byte[] body = bodies.get(exchange.getRequestURI().getPath());
                String range = exchange.getRequestHeaders().getFirst("Range");
                int status = 200;
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                } else if (range != null) {
                    // Takes the first number of the header: "bytes=4-" gives 4, and a 10-byte body
                    // then answers "bytes 4-9/10" with 6 bytes.
                    int from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, body.length);
                    status = 206;
                }
                // In HttpServer a length of -1 means no body, while 0 would mean chunked, so empty
                // bodies use -1.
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
