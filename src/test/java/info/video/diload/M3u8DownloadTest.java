/*
 * Tests the playlist download path against loopback HTTP servers. The first test feeds the main
 * screen's download path a playlist of three segments cut from seeded random bytes. It holds the
 * last segment back so it can check the row mid-download, then checks the joined file. It also
 * checks how an unreachable playlist and an unfetchable segment are reported. The second test
 * checks how Fetcher resolves variant and segment addresses, and that each FileLoader load reports
 * to its own listener.
 */
package info.video.diload;

import android.content.Intent;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import info.video.diload.util.fileutil.FileLoader;
import info.video.diload.util.fileutil.callback.OnLoadListener;
import info.video.diload.util.fileutil.fetch.Fetcher;
import info.video.diload.util.fileutil.model.LoadResult;

import static info.video.diload.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class M3u8DownloadTest {
    @Test
    public void m3u8AddressFillsARowAndJoinsSegmentsUnlessUnfetchable() throws Exception {
        // Seed 1 makes the bytes repeatable; 9000 bytes split into three 3000-byte segments.
        byte[] all = new byte[9000];
        new Random(1).nextBytes(all);
        // Released by the test once the mid-download row has been read.
        CountDownLatch last = new CountDownLatch(1);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // Under /gone/ the playlist still loads but its first segment answers 404.
            if (p.startsWith("/gone/0")) {
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            // Under /v/ the fourth character is the segment digit: /v/1.ts gives 1 * 3000, bytes
            // 3000 to 5999.
            int i = (p.charAt(3) - '0') * 3000;
            // Any path ending in 8 gets the playlist, whose three segment names are relative to
            // it.
            byte[] b = p.endsWith("8") ? "#EXTM3U\n0.ts\n1.ts\n2.ts".getBytes() : Arrays.copyOfRange(all, i, i + 3000);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream out = x.getResponseBody()) {
                // One byte goes out and is flushed before any pause, so the client sees the body
                // start.
                out.write(b, 0, 1);
                out.flush();
                // a speed needs a read after a second; 2.ts waits until the row is read
                if (p.endsWith("1.ts")) Thread.sleep(1100);
                if (p.endsWith("2.ts")) last.await(15, TimeUnit.SECONDS);
                out.write(b, 1, b.length - 1);
            } catch (InterruptedException ignored) {
            }
        });
        s.start();
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/v/i.m3u8";
        BaseActivity a = startMain(new Intent()).get();
        download(a, url);
        // A size column ending in "/s" means a speed is shown.
        waitFor(() -> a.taskAdapter.getData().size() == 1 && text(row(a, 0), R.id.tv_size).endsWith("/s"));
        assertEquals("test", text(row(a, 0), R.id.tv_title));
        // About two thirds of the 9000 bytes (6001) have arrived here, which the bar shows as 67.
        assertEquals(67, ((ProgressBar) row(a, 0).findViewById(R.id.download_progressbar)).getProgress());
        last.countDown();
        waitFor(() -> a.taskAdapter.getData().get(0).getState() == 1);
        // The segments must be joined in playlist order to equal the random bytes.
        assertArrayEquals(all, Files.readAllBytes(file("test.ts").toPath()));
        // Nothing named by the URL's hashCode may remain in the download folder.
        assertFalse(file(String.valueOf(url.hashCode())).exists());

        // Nothing is expected to listen on loopback port 9, so this playlist fetch fails.
        download(a, "http://127.0.0.1:9/i.m3u8");
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("出错了")));
        assertEquals("下载失败!", snack(a));
        // A failed playlist fetch adds no row and leaves the finished row in state 1.
        assertEquals(1, a.taskAdapter.getData().size());
        assertEquals(1, a.taskAdapter.getData().get(0).getState());
        download(a, url.replace("/v/", "/gone/"));
        // The new row sits at position 0, ahead of the earlier one, and moves to state 0 after the
        // segment's 404.
        waitFor(() -> a.taskAdapter.getData().size() == 2 && a.taskAdapter.getData().get(0).getState() == 0);
        assertEquals("下载失败", text(row(a, 0), R.id.tv_size));
        s.stop(0);
    }

    @Test
    public void fetchFollowsTheFirstVariantAndEachLoadAnswersItsOwnListener() throws Exception {
        Server s = new Server();
        // Master playlist with two variants; only the first, given relative to the master, should
        // be followed.
        s.bodies.put("/m/all.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=9\nhi/i.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1\n/lo.m3u8".getBytes());
        // Segment entries cover a sibling path, a parent path with a query, a root path and an
        // absolute address.
        s.bodies.put("/m/hi/i.m3u8", "#EXTM3U\n#EXTINF:1,\na.ts\n../b.ts?t=2\n/c.ts\nhttp://127.0.0.1:9/d.ts".getBytes());
        // Each entry is resolved against the variant's own address, and the absolute one is kept
        // unchanged.
        assertEquals(Arrays.asList(s.url("/m/hi/a.ts"), s.url("/m/b.ts?t=2"), s.url("/c.ts"), "http://127.0.0.1:9/d.ts"),
                Fetcher.fetch(s.url("/m/all.m3u8")).getTsList());
        List<String> got = new ArrayList<>();
        // The first address fails and the second succeeds, both through the same FileLoader
        // instance.
        for (String url : new String[]{"http://127.0.0.1:9/x.m3u8", s.url("/m/hi/i.m3u8")}) {
            FileLoader.getInstance().load(url, new OnLoadListener() {
                public void onStart() {}
                public void onSuccess(LoadResult r) { got.add(url + " " + r.getTsList().size()); }
                public void onError(Throwable e) { got.add(url + " failed"); }
            });
        }
        // waitFor keeps the main looper running so callbacks posted to it can arrive.
        waitFor(() -> got.size() == 2);
        // containsAll because the two loads may finish in either order.
        assertTrue(got.containsAll(Arrays.asList("http://127.0.0.1:9/x.m3u8 failed", s.url("/m/hi/i.m3u8") + " 4")));
        s.stop();
    }
}
