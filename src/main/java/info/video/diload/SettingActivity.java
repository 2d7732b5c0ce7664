/*
 * Settings screen that shows the save path and the stored download limits and lets the user change
 * them through number dialogs. onClick switches on the clicked view's ID. Each limit dialog is
 * built once and reused. When the user accepts, the value is written to AppSettings, to the
 * matching Aria download config and to the row text together. Other rows open the store page, a
 * donation page, another app or a mail composer, and show a message when the launch fails.
 * onDestroy hands the dialog fields to DialogUtils for dismissal.
 */
package info.video.diload;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arialyy.aria.core.Aria;
import com.crashlytics.android.Crashlytics;

import info.video.diload.util.ClipboardHelper;
import info.video.diload.util.DialogUtils;
import info.video.diload.util.MessageBox;
import info.video.diload.util.settings.AppSettings;

import io.fabric.sdk.android.Fabric;

public class SettingActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView savePathText;
    TextView taskNumText;
    TextView threadNumText;
    TextView downloadSpeedText;
    TextView versionText;
    LinearLayout donateLayout;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        savePathText = findViewById(R.id.tv_save_path);
        taskNumText = findViewById(R.id.tv_task_num);
        threadNumText = findViewById(R.id.tv_thread_num);
        downloadSpeedText = findViewById(R.id.tv_download_speed);
        donateLayout = findViewById(R.id.fl_donate);
        versionText = findViewById(R.id.tv_version);
        setSupportActionBar(toolbar);
        // setSupportActionBar just above makes the toolbar the action bar, so getSupportActionBar
        // returns it here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v->finish());
        // This path is for display only: it is built from the public Downloads directory plus a
        // DILOAD folder, not read from AppSettings.
        savePathText.setText(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/DILOAD/");
        taskNumText.setText(String.valueOf(AppSettings.getTaskNum()));
        threadNumText.setText(String.valueOf(AppSettings.getThreadNum()));
        // Speeds are stored as whole kb values, with 0 meaning no limit. formatSpeed turns them
        // into the row text.
        downloadSpeedText.setText(formatSpeed(AppSettings.getDownloadSpeed()));
        versionText.setText("v1.1.1");
    }

    /**
     * Dispatches on the clicked view's ID, and IDs with no case do nothing.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.fl_version:
                try{
                    // The market scheme needs a store app. Without one, startActivity throws
                    // ActivityNotFoundException and an app-not-found message is shown.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    MessageBox.make(this)
                            .setText("未找到应用!")
                            .show();
                }
                break;
            case R.id.fl_donate:
                try{
                    Uri uri = Uri.parse("http://donate.example/page");
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    e.printStackTrace();
                    MessageBox.make(this).setText("未找到应用!").show();
                }
                break;
            case R.id.fl_task_num:
                // Built on the first click and kept in a field, so later clicks reuse the same
                // dialog.
                if(taskNumDialog==null){
                    taskNumDialog = new MaterialDialog.Builder(this)
                            .title("同时下载任务数")
                            .content("最小1，最大5")
                            .input("请输入", "", false, (dialog, input)->{})
                            .inputType(InputType.TYPE_CLASS_NUMBER)
                            .inputRange(1, 1)
                            .positiveText("修改")
                            .negativeText("取消")
                            .onPositive((dialog, which)->{
                                // inputRange(1, 1) allows exactly one character and the number
                                // input type allows only digits, so parseInt sees 0 to 9. A 0 hits
                                // the first branch and 6 to 9 hit the second. autoDismiss(false)
                                // keeps the dialog open for another try. For example, input 3
                                // closes the dialog and sets the row, AppSettings and Aria to 3.
                                int num = Integer.parseInt(dialog.getInputEditText().getText().toString());
                                if(num<1){
                                    Toast.makeText(this, "任务数不能小于1", Toast.LENGTH_SHORT).show();
                                } else if (num>5){
                                    Toast.makeText(this, "任务数不能大于5", Toast.LENGTH_SHORT).show();
                                } else{
                                    // The dialog is cancelled explicitly because
                                    // autoDismiss(false) leaves dismissal to the callbacks.
                                    dialog.cancel();
                                    taskNumText.setText(String.valueOf(num));
                                    // AppSettings keeps the value for later reads such as
                                    // initViews. The Aria config call changes the downloader's
                                    // task limit directly.
                                    AppSettings.setTaskNum(num);
                                    Aria.get(this).getDownloadConfig().setMaxTaskNum(num);
                                }
                            })
                            .onNegative((dialog, which)->{
                                dialog.cancel();
                            })
                            .autoDismiss(false)
                            .build();
                }
                // The dialog is prefilled from the row text on each open, so it shows the current
                // value instead of the last typed input.
                taskNumDialog.getInputEditText().setText(taskNumText.getText());
                taskNumDialog.show();
                break;
            case R.id.fl_thread_num:
                if(threadNumDialog==null){
                    threadNumDialog = new MaterialDialog.Builder(this)
                            .title("下载线程数")
                            .content("最小1，最大5")
                            .input("请输入", "", false, (dialog, input)->{})
                            .inputType(InputType.TYPE_CLASS_NUMBER)
                            .inputRange(1, 1)
                            .positiveText("修改")
                            .negativeText("取消")
                            .onPositive((dialog, which)->{
                                // Same one-digit input and branches as the task-count dialog. Here
                                // the accepted value becomes Aria's download thread count.
                                int num = Integer.parseInt(dialog.getInputEditText().getText().toString());
                                if(num<1){
                                    Toast.makeText(this, "线程数不能小于1", Toast.LENGTH_SHORT).show();
                                } else if (num>5){
                                    Toast.makeText(this, "线程数不能大于5", Toast.LENGTH_SHORT).show();
                                } else{
                                    dialog.cancel();
                                    threadNumText.setText(String.valueOf(num));
                                    AppSettings.setThreadNum(num);
                                    Aria.get(this).getDownloadConfig().setThreadNum(num);
                                }
                            })
                            .onNegative((dialog, which)->{
                                dialog.cancel();
                            })
                            .autoDismiss(false)
                            .build();
                }
                // Prefilled from the row on each open, as with the task dialog.
                threadNumDialog.getInputEditText().setText(threadNumText.getText());
                threadNumDialog.show();
                break;
            case R.id.fl_hb:
                // The fixed search code is copied before the launch attempt, so it stays on the
                // clipboard even if the launch fails.
                ClipboardHelper.copyToClipboard("123456789");
                try{
                    PackageManager packageManager = getApplicationContext().getPackageManager();
                    // getLaunchIntentForPackage returns null when the package is not installed,
                    // and starting a null intent throws. The catch then shows the install prompt,
                    // so the success toast below only appears after a launch.
                    Intent alipayIntent = packageManager.getLaunchIntentForPackage("com.eg.android.AlipayGphone");
                    startActivity(alipayIntent);
                    Toast.makeText(this,"搜索码复制成功!请在支付宝搜索栏搜索领取",Toast.LENGTH_LONG).show();
                } catch (Exception e){
                    Toast.makeText(this,"请先下载支付宝客户端",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fl_author:
                try {
                    // ACTION_SENDTO with a mailto URI matches only mail apps. If none is
                    // installed, startActivity throws and the catch asks the user to install one.
                    Intent mailIntent=new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setData(Uri.parse("mailto:author@mail.example"));
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "标题");
                    mailIntent.putExtra(Intent.EXTRA_TEXT, "内容");
                    startActivity(mailIntent);
                } catch (Exception exception){
                    MessageBox.make(this)
                            .setText("请先下载邮箱软件!")
                            .show();
                }
                break;
            case R.id.fl_download_speed:
                if(downloadSpeedDialog==null){
                    downloadSpeedDialog = new MaterialDialog.Builder(this)
                            .title("最大下载速度")
                            .content("0表示不限速, 单位kb")
                            .input("请输入", "", false, (dialog, input)->{})
                            .inputType(InputType.TYPE_CLASS_NUMBER)
                            .inputRange(1, 10)
                            .positiveText("修改")
                            .negativeText("取消")
                            .onPositive((dialog, which)->{
                                // Up to ten digits may be typed; a value past the int range is
                                // capped at Integer.MAX_VALUE, then passed to Aria as its max speed.
                                int speed = (int) Math.min(Long.parseLong(dialog.getInputEditText().getText().toString()), Integer.MAX_VALUE);
                                // Unlike the count dialogs there is no range check, so any
                                // accepted digit string is stored. For example, input 0 shows the
                                // no-limit label and input 2048 shows 2048kb.
                                dialog.cancel();
                                downloadSpeedText.setText(formatSpeed(speed));
                                AppSettings.setDownloadSpeed(speed);
                                Aria.get(this).getDownloadConfig().setMaxSpeed(speed);
                            })
                            .onNegative((dialog, which)->{
                                dialog.cancel();
                            })
                            .autoDismiss(false)
                            .build();
                }
                // Prefilled from AppSettings instead of the row, because the row may hold the
                // no-limit label, which is not a number.
                downloadSpeedDialog.getInputEditText().setText(String.valueOf(AppSettings.getDownloadSpeed()));
                downloadSpeedDialog.show();
                break;
        }
    }

    /**
     * 0 maps to the no-limit label, and any other value gets a kb suffix, so 512 becomes 512kb.
     */
    private String formatSpeed(int speed){
        return speed==0 ? "不限速" : speed + "kb";
    }
    /**
     * Created lazily by onClick, and null until the matching row is first clicked.
     */
    MaterialDialog taskNumDialog;
    MaterialDialog threadNumDialog;
    MaterialDialog downloadSpeedDialog;
    MaterialDialog pendingDialog;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Fields are passed even when null, because a row may never have been clicked.
        DialogUtils.dismissDialogs(taskNumDialog,threadNumDialog,downloadSpeedDialog,pendingDialog);
    }
}
