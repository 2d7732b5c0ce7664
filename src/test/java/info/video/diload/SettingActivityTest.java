/*
 * Checks the settings screen's number dialogs and link rows. The number dialogs check their range,
 * show the value and push it into Aria's DownloadConfig. The values survive into a new settings
 * screen. The link rows start view, mail and launch intents, copy text first, and report a missing
 * app when nothing can handle the intent. Helpers keep the current activity in a field and read
 * dialogs and started intents from Robolectric shadows.
 */
package info.video.diload;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arialyy.aria.core.download.DownloadConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.afollestad.materialdialogs.DialogAction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The settings screen most recently built by open().
     */
    private SettingActivity a;

    private ActivityController<SettingActivity> open(Intent intent) {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        a = c.get();
        return c;
    }

    private String text(int id) {
        // Drains the looper first so posted updates reach the view.
        idleMainLooper();
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private MaterialDialog click(int row) {
        a.findViewById(row).performClick();
        // The dialog the row's click just showed.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String input(MaterialDialog d) {
        return d.getInputEditText().getText().toString();
    }

    private void enter(MaterialDialog d, String value) {
        d.getInputEditText().setText(value);
        // A rejected value leaves the dialog open, so the same dialog can take another value.
        TestSupport.click(d, POSITIVE);
    }

    private Intent sent(int row) {
        click(row);
        return shadowOf(a).getNextStartedActivity();
    }

    private int config(String name) {
        // Reads a private field of Aria's download config by name.
        return getField(DownloadConfig.get(a), name);
    }

    @Test
    public void numberDialogsCheckStoreAndApplyTheirValues() {
        BaseActivity main = TestSupport.startMain(new Intent()).get();
        shadowOf(main).clickMenuItem(R.id.item_setting);
        // Opens settings from the intent the main screen's menu item started.
        ActivityController<SettingActivity> c = open(shadowOf(main).getNextStartedActivity());
        assertTrue(text(R.id.tv_save_path).endsWith("Download/DILOAD/"));
        assertEquals("不限速", text(R.id.tv_download_speed));
        assertEquals("v1.1.1", text(R.id.tv_version));
        // Each pair is a row's clickable container and the text showing its value.
        int[][] rows = {{R.id.fl_task_num, R.id.tv_task_num}, {R.id.fl_thread_num, R.id.tv_thread_num}};
        // Each pair is the label used in the range toast and the DownloadConfig field the value
        // goes to.
        String[][] names = {{"任务数", "maxTaskNum"}, {"线程数", "threadNum"}};
        for (int i = 0; i < 2; i++) {
            assertEquals("3", text(rows[i][1]));
            MaterialDialog d = click(rows[i][0]);
            assertEquals("3", input(d));
            enter(d, "0");
            assertEquals(names[i][0] + "不能小于1", getTextOfLatestToast());
            // The allowed range is 1 to 5; values out of range are refused and the dialog stays
            // open.
            enter(d, "6");
            assertEquals(names[i][0] + "不能大于5", getTextOfLatestToast());
            assertTrue(d.isShowing());
            // An accepted value closes the dialog, updates the row and updates the live config.
            enter(d, "4");
            assertFalse(d.isShowing());
            assertEquals("4", text(rows[i][1]));
            assertEquals(4, config(names[i][1]));
            assertEquals("4", input(click(rows[i][0])));
            TestSupport.click(d, NEGATIVE);
            assertFalse(d.isShowing());
        }
        MaterialDialog d = click(R.id.fl_download_speed);
        assertEquals("0", input(d));
        enter(d, "512");
        // Any non-zero speed is shown with a kb suffix.
        assertEquals("512kb", text(R.id.tv_download_speed));
        assertEquals(512, config("maxSpeed"));
        assertEquals("512", input(click(R.id.fl_download_speed)));
        // A value too large for an int is stored as Integer.MAX_VALUE.
        enter(d, "9999999999");
        assertEquals(Integer.MAX_VALUE, config("maxSpeed"));
        enter(d, "0");
        // 0 means no limit and shows as the unlimited label.
        assertEquals("不限速", text(R.id.tv_download_speed));
        assertEquals(0, config("maxSpeed"));
        // Leaves a dialog open while the toolbar's back arrow closes the screen.
        d = click(R.id.fl_task_num);
        ((View) getField(a.toolbar, "mNavButtonView")).performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // Destroying the screen dismisses the dialog it left open.
        assertFalse(d.isShowing());
        open(new Intent());
        // A fresh screen shows the stored 4s, so values outlive the activity.
        assertEquals("4 4", text(R.id.tv_task_num) + " " + text(R.id.tv_thread_num));
    }

    @Test
    public void linkRowsSendIntentsOrTellWhatIsMissing() {
        open(new Intent());
        Intent i = sent(R.id.fl_version);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=info.video.diload", i.getAction() + " " + i.getData());
        assertEquals(Intent.ACTION_VIEW, sent(R.id.fl_donate).getAction());
        i = sent(R.id.fl_author);
        // Only the scheme of the mail address is checked.
        assertEquals(Intent.ACTION_SENDTO + " mailto", i.getAction() + " " + i.getData().getScheme());
        assertTrue(i.hasExtra(Intent.EXTRA_SUBJECT) && i.hasExtra(Intent.EXTRA_TEXT));

        // Without a launchable component for that package the text is still copied and a toast
        // reports the app missing.
        click(R.id.fl_hb);
        assertEquals("123456789", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("请先下载支付宝客户端", getTextOfLatestToast());
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.eg.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity for the package, so the row now starts it directly.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(alipay);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(alipay, filter);
        assertEquals(alipay, sent(R.id.fl_hb).getComponent());
        assertTrue(getTextOfLatestToast().startsWith("搜索码复制成功"));

        // Unresolved intents now throw, so the rows show their snackbar messages instead.
        shadowOf(a.getApplication()).checkActivities(true);
        click(R.id.fl_version);
        assertEquals("未找到应用!", text(R.id.snackbar_text));
        click(R.id.fl_author);
        assertEquals("请先下载邮箱软件!", text(R.id.snackbar_text));
    }
}
