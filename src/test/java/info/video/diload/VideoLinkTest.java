/*
 * Runs the main activity under Robolectric against a local HttpServer that acts as both the
 * backend and the video host. Requests to /video record the link and headers and answer with the
 * JSON in answer; every other path serves the five bytes "video". Tests enter links through the
 * add dialog or share intents, then poll with await until the expected completed download or
 * message appears. setUp must run first, because url() and the proxy settings need the server's
 * port.
 */
package info.video.diload;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.arialyy.aria.core.download.DownloadEntity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import info.video.diload.activity.DownloadTaskHandler;

import static com.afollestad.materialdialogs.DialogAction.*;
import static info.video.diload.TestSupport.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

// The backend is this server as the HTTP proxy; other paths serve the video.
@RunWith(RobolectricTestRunner.class)
public class VideoLinkTest {
    /**
     * Links in the order the app sent them. These are copy-on-write lists because server threads
     * add to them while the test thread reads.
     */
    private final List<String> links = new CopyOnWriteArrayList<>();
    private final List<Headers> headers = new CopyOnWriteArrayList<>();
    /**
     * Written by the test and read by handler threads. It must be set before any backend request
     * is made.
     */
    private volatile String answer;
    /**
     * Null lets requests through at once. A Semaphore with no permits holds each request until the
     * test releases it.
     */
    private volatile Semaphore gate;
    private HttpServer server;
    private BaseActivity a;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            byte[] body = "video".getBytes();
            int code = 200;
            if (x.getRequestURI().getPath().equals("/video")) {
                // Drops "url=" (4 chars), so the link must be the first parameter. getQuery has
                // already decoded it.
                links.add(x.getRequestURI().getQuery().substring(4));
                headers.add(x.getRequestHeaders());
                if (gate != null) gate.acquireUninterruptibly();
                // A body holding "msg" is an error reply with 406; anything else is a found video
                // with 200.
                code = answer.contains("msg") ? 406 : 200;
                body = answer.getBytes("UTF-8");
            }
            x.sendResponseHeaders(code, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void video(String path) {
        answer = "{\"video\":\"" + url(path) + "\"}";
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private MaterialDialog paste(String text, DialogAction button) {
        a.findViewById(R.id.fab_add).performClick();
        a.inputUrlDialog.getInputEditText().setText(text);
        click(a.inputUrlDialog, button);
        return a.inputUrlDialog;
    }

    // the clock runs too, so Snackbars can replace each other
    private static void await(BooleanSupplier done) {
        waitFor(() -> {
            idleMainLooper(50, MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    private View shown(String text) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        // Matches views whose text contains the string, and gives null when none does.
        return out.isEmpty() ? null : out.get(0);
    }

    private boolean done(String name) {
        // 5 is the length of "video", so only a full download passes. The task list must also show
        // it complete at that path.
        File f = file(name);
        return f.length() == 5 && a.taskAdapter.getData().stream()
                .anyMatch(i -> i.getSavePath().equals(f.getPath()) && i.getState() == DownloadEntity.STATE_COMPLETE);
    }

    @Test
    public void pastedLinkDownloadsNamedAfterTheAddress() {
        a = startMain(new Intent()).get();
        String page = url("/p.html");
        video("/v/a.mp4?x=1");
        // The link is cut from the text around it. The assertion on links checks that the "!" is
        // left out.
        paste("视频" + page + "!", POSITIVE);
        await(() -> done("a.mp4"));

        // The video path has no file name, so the app picks a di-<digits>.mp4 name.
        video("/v/");
        paste("看看 https://v.douyin.com/abc/ 复制此链接", POSITIVE);
        await(() -> {
            String[] names = downloadDir().list((d, n) -> n.matches("di-\\d+\\.mp4"));
            return names.length == 1 && done(names[0]);
        });
        assertEquals(Arrays.asList(page, "https://v.douyin.com/abc/"), links);
        for (Headers h : headers) {
            assertEquals("11", h.getFirst("app-version"));
            assertTrue(h.getFirst("imei").matches("[0-9a-f]{64}"));
        }
    }

    @Test
    public void dialogButtonsErrorPathsAndRetry() {
        a = startMain(new Intent()).get();
        // Neutral empties the input and keeps the dialog open; negative closes it.
        MaterialDialog d = paste("一段文字", NEUTRAL);
        assertEquals("", d.getInputEditText().getText().toString());
        assertTrue(d.isShowing());
        click(d, NEGATIVE);
        assertFalse(d.isShowing());

        paste("没有链接", POSITIVE);
        paste("ftp://127.0.0.1/a.mp4", POSITIVE);
        await(() -> shown("下载链接格式不正确!") != null);

        answer = "{\"msg\":\"该链接中没有找到视频\"}";
        // Held requests let retry be clicked while the first request is still pending, so two
        // requests pile up.
        gate = new Semaphore(0);
        String link = url("/empty.html");
        paste(link, POSITIVE);
        await(() -> shown("重试") != null && links.size() == 1);
        shown("重试").performClick();
        await(() -> links.size() == 2);
        // Both held requests get the 406, whose msg must then be shown.
        gate.release(2);
        await(() -> shown("该链接中没有找到视频") != null);
        assertEquals(Arrays.asList(link, link), links);

        // With the server stopped, the backend request cannot connect.
        server.stop(0);
        paste(link, POSITIVE);
        await(() -> shown("拉取失败, 请检查您的网络!") != null);
    }

    @Test
    public void sharedTextDownloadsAtStartAndOnNewIntent() {
        video("/v/s1.mp4");
        ActivityController<DownloadTaskHandler> c = startMain(share("分享 " + url("/p1.html")));
        a = c.get();
        await(() -> done("s1.mp4"));
        video("/v/s2.mp4");
        // A share that reaches the running activity through newIntent starts a second download.
        c.newIntent(share("分享 " + url("/p2.html")));
        await(() -> done("s2.mp4"));
        assertEquals(Arrays.asList(url("/p1.html"), url("/p2.html")), links);
    }
}
