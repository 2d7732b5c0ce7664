/*
 * Checks the main screen's permission flow, its list of unfinished tasks and files, and its
 * selection actions. IO work runs on a trampoline scheduler, so list loading finishes before
 * assertions run. Permission answers are delivered the way the system would deliver them. An
 * unfinished task is seeded straight into Aria's database, so it appears as a row above the files.
 */
package info.video.diload;

import android.app.Activity;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import com.arialyy.aria.core.Aria;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.util.List;
import java.util.stream.Collectors;

import info.video.diload.activity.DownloadTaskHandler;
import info.video.diload.model.TaskItem;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static android.content.pm.PackageManager.*;
import static com.afollestad.materialdialogs.DialogAction.*;
import static info.video.diload.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String PERM = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Trampoline runs work meant for Schedulers.io() on the calling thread, so the list is
        // filled by the time setup or a click returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Restores the real schedulers for other tests.
        RxJavaPlugins.reset();
    }

    /** Aria's record of t.mp4 stopped at 1500 of 4000 bytes. */
    private void unfinishedTask() {
        Aria.download(app).getAllNotCompletTask();
        SQLiteDatabase db = app.openOrCreateDatabase("aria.db", 0, null);
        // The first two columns take the task's URL and target path.
        db.execSQL("INSERT INTO DownloadEntity VALUES(?,?,4000,1500,2)",
                new Object[]{"http://127.0.0.1:1/t.mp4", file("t.mp4").getPath()});
        db.close();
    }

    /**
     * File names in the adapter's order, which is the order shown.
     */
    private static List<String> names(BaseActivity a) {
        return a.taskAdapter.getData().stream().map(TaskItem::getFileName).collect(Collectors.toList());
    }

    private void answer(Activity a, boolean granted, boolean askAgain) {
        // Set before the answer is delivered, so whatever the activity checks while handling it
        // sees askAgain.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, askAgain);
        Intent data = new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{PERM})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1});
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(a).getLastRequestedPermission().requestCode, Activity.RESULT_OK, data);
        idleMainLooper();
    }

    private BaseActivity refused(boolean askAgain) {
        // Built without startMain, so the permission is not granted up front.
        BaseActivity a = Robolectric.buildActivity(DownloadTaskHandler.class).setup().get();
        answer(a, false, askAgain);
        assertTrue(a.permissionDialog.isShowing());
        return a;
    }

    @Test
    public void refusedPermissionAsksAgainOrCloses() {
        BaseActivity a = refused(true);
        Object asked = shadowOf(a).getLastRequestedPermission();
        click(a.permissionDialog, POSITIVE);
        // A new request object shows the permission was asked for again.
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        answer(a, true, false);
        // With nothing to list, position 0 is a single TextView holding the empty message.
        assertEquals("暂无下载", ((TextView) row(a, 0)).getText().toString());

        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        // A non-empty clip is set first so the check below can see it emptied.
        clip.setPrimaryClip(ClipData.newPlainText(null, "x"));
        a = refused(false);
        click(a.permissionDialog, POSITIVE);
        assertEquals("", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(a.isFinishing());

        a = refused(true);
        click(a.permissionDialog, NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void listsTasksAboveFilesNewestFirstAndTapOpens() throws IOException {
        // Ages in days set modified times: new 0, mid 10, old 40; the .part and .hwbk files must
        // not be listed.
        file("old.mp4", 40);
        File mp4 = file("new.mp4", 0);
        file("mid.jpg", 10);
        file("x.part", 0);
        file("y.hwbk", 0);
        unfinishedTask();
        BaseActivity a = startMain(new Intent()).get();
        // The unfinished task comes first, then files from newest to oldest modified.
        assertEquals(asList("t.mp4", "new.mp4", "mid.jpg", "old.mp4"), names(a));
        row(a, 0).performClick();
        // Tapping an unfinished task starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        row(a, 1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(mp4) + " video/*", open.getAction() + " " + open.getData() + " " + open.getType());
        row(a, 2).performClick();
        assertEquals("image/jpeg", shadowOf(a).getNextStartedActivity().getType());
        // From here startActivity throws ActivityNotFoundException for intents nothing resolves,
        // which the screen reports in a snackbar.
        shadowOf(a.getApplication()).checkActivities(true);
        row(a, 2).performClick();
        assertEquals("未找到可打开此文件类型的应用!", snack(a));
    }

    @Test
    public void selectionTogglesAndEndsOnShareNoneOrBack() throws IOException {
        // Ages 1 and 2 days put a.mp4 at row 0 and b.mp4 at row 1.
        File f0 = file("a.mp4", 1), f1 = file("b.mp4", 2);
        BaseActivity a = startMain(new Intent()).get();
        assertTrue(row(a, 0).performLongClick());
        // Lets the posted FAB hide and menu updates run.
        idleMainLooper();
        assertTrue(a.fab.isOrWillBeHidden());
        assertTrue(a.deleteMenuItem.isVisible() && a.shareMenuItem.isVisible() && a.renameMenuItem.isEnabled());
        row(a, 1).performClick();
        // Rename is enabled only while exactly one row is selected.
        assertFalse(a.renameMenuItem.isEnabled());

        shadowOf(a).clickMenuItem(R.id.item_share);
        // The share intent is wrapped in a chooser, and the real intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(asList(Uri.fromFile(f0), Uri.fromFile(f1)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(a.fab.isOrWillBeShown() && !a.deleteMenuItem.isVisible());

        row(a, 1).performLongClick();
        // Tapping the only selected row deselects it and ends selection mode.
        row(a, 1).performClick();
        assertFalse(a.taskAdapter.isSelectionMode());

        row(a, 0).performLongClick();
        // Back ends selection mode without closing the screen.
        a.onBackPressed();
        assertFalse(a.taskAdapter.isSelectionMode() || a.isFinishing());
    }

    @Test
    public void deleteCancelsTasksAndDeletesFilesThenRename() throws IOException {
        File old = file("a.mp4", 1), gone = file("gone.mp4", 3);
        file("b.mp4", 2);
        unfinishedTask();
        BaseActivity a = startMain(new Intent()).get();
        row(a, 0).performLongClick();
        // Rows are the task, a.mp4, b.mp4, gone.mp4, so this selects the task and the oldest file.
        row(a, 3).performClick();
        shadowOf(a).clickMenuItem(R.id.item_delete);
        assertEquals("确认删除2个文件?", a.deleteDialog.getContentView().getText().toString());
        click(a.deleteDialog, POSITIVE);
        assertEquals(asList("a.mp4", "b.mp4"), names(a));
        assertFalse(gone.exists() || a.taskAdapter.isSelectionMode());
        // Deleting the task also removes it from Aria's unfinished list.
        assertTrue(Aria.download(app).getAllNotCompletTask().isEmpty());
        assertEquals("操作完成!", snack(a));

        // Row 0 is now a.mp4.
        row(a, 0).performLongClick();
        shadowOf(a).clickMenuItem(R.id.item_modify_filename);
        a.renameDialog.getInputEditText().setText("b.mp4");
        click(a.renameDialog, POSITIVE);
        assertEquals("修改失败, 可能是新文件名已被占用!", snack(a));
        // A failed rename keeps the file and the selection.
        assertTrue(old.exists() && a.taskAdapter.isSelectionMode());
        shadowOf(a).clickMenuItem(R.id.item_modify_filename);
        a.renameDialog.getInputEditText().setText("c.mp4");
        click(a.renameDialog, POSITIVE);
        File renamed = file("c.mp4");
        assertTrue(renamed.exists() && !old.exists() && !a.taskAdapter.isSelectionMode());
        assertEquals("c.mp4", text(row(a, 0), R.id.tv_title));
        row(a, 0).performClick();
        // Tapping the renamed row opens the new file.
        assertEquals(Uri.fromFile(renamed), shadowOf(a).getNextStartedActivity().getData());
    }
}
