/*
 * Robolectric tests that run real downloads through the main activity against a local Server. They
 * throttle Aria's DownloadConfig max speed so that running, stopped and waiting states can be seen
 * before the limit is lifted. Helpers find a row's TaskItem by save-path suffix and read its
 * state, with -1 meaning no such row.
 */
package info.video.diload;

import android.content.Intent;
import android.view.View;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;

import info.video.diload.activity.DownloadTaskHandler;
import info.video.diload.model.TaskItem;
import info.video.diload.util.settings.AppSettings;

import static com.afollestad.materialdialogs.DialogAction.POSITIVE;
import static info.video.diload.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * A new Server per test instance, stopped in tearDown.
     */
    private final Server server = new Server();

    /**
     * Declares Exception because the Server field initializer can throw a checked exception, which
     * every constructor must then declare.
     */
    public DownloadTaskTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void twoRunAtOnceAndCompleteADeadAddressFails() throws Exception {
        byte[] x = serve("/x.mp4", 150_000), y = serve("/y.mp4", 120_000);
        BaseActivity a = startMain(new Intent()).get();
        DownloadConfig config = Aria.get(a).getDownloadConfig();
        // A low limit keeps both downloads slow enough to be caught running together.
        config.setMaxSpeed(10);
        int count = AppSettings.getDownloadCount();
        // Nothing listens on port 1, so this task ends in state 0 with the failure label.
        download(a, "http://127.0.0.1:1/z.mp4");
        waitFor(() -> state(a, "z.mp4") == 0);
        assertEquals("下载失败", text(row(a, "z.mp4"), R.id.tv_size));
        download(a, server.url("/x.mp4"));
        download(a, server.url("/y.mp4"));
        // Both in state 4 at once shows that two tasks run in parallel.
        waitFor(() -> state(a, "x.mp4") == 4 && state(a, "y.mp4") == 4);
        // 0 removes the limit.
        config.setMaxSpeed(0);
        waitFor(() -> state(a, "x.mp4") == 1 && state(a, "y.mp4") == 1);
        assertEquals(3, a.taskAdapter.getData().size());
        // 150000 bytes divided by 1024 is 146.48, which shows as "146.5 KB".
        assertEquals("146.5 KB", text(row(a, "x.mp4"), R.id.tv_size));
        assertArrayEquals(x, Files.readAllBytes(file("x.mp4").toPath()));
        assertArrayEquals(y, Files.readAllBytes(file("y.mp4").toPath()));
        // Only the two finished downloads add to the count; the failed one does not.
        assertEquals(count + 2, AppSettings.getDownloadCount());
        HashSet<String> opened = new HashSet<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW + " video/*", i.getAction() + " " + i.getType());
            opened.add(i.getData().getPath());
        }
        assertEquals(new HashSet<>(asList(file("x.mp4").getPath(), file("y.mp4").getPath())), opened);
    }

    @Test
    public void stoppedFromItsRowListedAfterARestartAndResumed() throws Exception {
        byte[] s = serve("/s.mp4", 300_000);
        ActivityController<DownloadTaskHandler> c = startMain(new Intent());
        BaseActivity a = c.get();
        Aria.get(a).getDownloadConfig().setMaxSpeed(30);
        download(a, server.url("/s.mp4"));
        waitFor(() -> state(a, "s.mp4") == 4 && item(a, "s.mp4").getPercent() > 0);
        row(a, "s.mp4").findViewById(R.id.iv_state).performClick();
        // A stopped row shows its percent in the size field.
        assertEquals(item(a, "s.mp4").getPercent() + "%", text(row(a, "s.mp4"), R.id.tv_size));
        // The wait checks that the task stays stopped and leaves a partial .part file behind.
        Thread.sleep(1500);
        long part = file("s.mp4.part").length();
        assertTrue(part > 0 && part < s.length);
        assertEquals(2, state(a, "s.mp4"));

        // Destroying the activity and starting a new one shows the stopped task being rebuilt from
        // saved state.
        c.pause().stop().destroy();
        BaseActivity b = startMain(new Intent()).get();
        waitFor(() -> state(b, "s.mp4") == 2);
        // The percent is recomputed from the part file: 90000 of 300000 bytes gives "30%", and
        // integer division truncates.
        assertEquals(part * 100 / s.length + "%", text(row(b, "s.mp4"), R.id.tv_size));
        Aria.get(b).getDownloadConfig().setMaxSpeed(0);
        row(b, "s.mp4").findViewById(R.id.iv_state).performClick();
        waitFor(() -> state(b, "s.mp4") == 1);
        // After the resume, the finished file matches the served bytes exactly.
        assertArrayEquals(s, Files.readAllBytes(file("s.mp4").toPath()));
    }

    @Test
    public void secondTaskWaitsForTheSlotAndOverwriteReplacesTheRow() throws Exception {
        serve("/o.mp4", 150_000);
        serve("/w.mp4", 100_000);
        BaseActivity a = startMain(new Intent()).get();
        DownloadConfig config = Aria.get(a).getDownloadConfig();
        // One slot means the second task must wait in state 3 with the waiting label.
        config.setMaxTaskNum(1);
        config.setMaxSpeed(20);
        download(a, server.url("/o.mp4"));
        download(a, server.url("/w.mp4"));
        waitFor(() -> state(a, "o.mp4") == 4 && state(a, "w.mp4") == 3);
        assertEquals("任务等待中...", text(row(a, "w.mp4"), R.id.tv_time));
        config.setMaxSpeed(100);
        waitFor(() -> state(a, "o.mp4") == 1);
        // w has not finished at the moment o does, so it only started after o freed the slot.
        assertNotEquals(1, state(a, "w.mp4"));
        waitFor(() -> state(a, "w.mp4") == 1);

        // Serving a new, shorter body at the same path lets the test tell the overwrite apart from
        // the old file.
        byte[] o = serve("/o.mp4", 90_000);
        download(a, server.url("/o.mp4"));
        assertEquals("o.mp4 在列表中已存在, 继续将覆盖!", a.overwriteDialog.getContentView().getText().toString());
        click(a.overwriteDialog, POSITIVE);
        waitFor(() -> state(a, "o.mp4") == 1);
        // The overwrite replaces the old row instead of adding one, and the replacement sits at
        // index 0.
        assertEquals(2, a.taskAdapter.getData().size());
        assertTrue(a.taskAdapter.getData().get(0).getSavePath().endsWith("/o.mp4"));
        assertArrayEquals(o, Files.readAllBytes(file("o.mp4").toPath()));
    }

    private byte[] serve(String path, int size) {
        byte[] body = new byte[size];
        // Seeding with the size makes each body repeatable, and different sizes give different
        // bytes.
        new Random(size).nextBytes(body);
        server.bodies.put(path, body);
        return body;
    }

    /**
     * Null when no row's save path ends with "/name".
     */
    private static TaskItem item(BaseActivity a, String name) {
        return a.taskAdapter.getData().stream().filter(i -> i.getSavePath().endsWith("/" + name)).findFirst().orElse(null);
    }

    private static int state(BaseActivity a, String name) {
        TaskItem i = item(a, name);
        return i == null ? -1 : i.getState();
    }

    private static View row(BaseActivity a, String name) {
        // A missing item gives index -1 to TestSupport.row.
        return TestSupport.row(a, a.taskAdapter.getData().indexOf(item(a, name)));
    }
}
