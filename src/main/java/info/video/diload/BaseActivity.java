/*
 * Main screen of a video downloader: it takes a pasted or shared text, pulls a link out of it,
 * asks a remote API for the real video address, then downloads that address into a DILOAD folder
 * under public Downloads. Playlists whose address contains "m3u8" go through M3u8Downloader; all
 * other addresses go through Aria. The list shows files already in that folder plus Aria's
 * unfinished tasks, loaded on an IO thread once storage permission is granted, and every later
 * update finds its row by save path. A long press starts a selection mode that drives the delete,
 * share and rename menu items, with selection counts arriving as EventBus events, while banner and
 * interstitial ads are loaded on resume.
 */
package info.video.diload;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.orm.DbEntity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.utils.RxLifecycleUtils;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import info.video.diload.adapter.TaskAdapter;
import info.video.diload.api.VideoApi;
import info.video.diload.model.ErrorResponse;
import info.video.diload.model.MessageEvent;
import info.video.diload.model.TaskItem;
import info.video.diload.model.VideoInfo;
import info.video.diload.util.ClipboardHelper;
import info.video.diload.util.DialogUtils;
import info.video.diload.util.DownloadUtil;
import info.video.diload.util.FileUtils;
import info.video.diload.util.MessageBox;
import info.video.diload.util.log.Logger;
import info.video.diload.util.TimerObserver;
import info.video.diload.util.ValueUtils;
import info.video.diload.util.fileutil.M3u8Downloader;
import info.video.diload.util.fileutil.SizeFormatter;
import info.video.diload.util.fileutil.listener.M3u8Listener;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.HttpException;

/**
 * Activity built on the arms base class, which calls initView for the layout and then initData,
 * where all setup below starts.
 */
public class BaseActivity extends com.jess.arms.base.BaseActivity {
    public String[] supportedHosts={DiloadApplication.douyinUrl,DiloadApplication.vmTiktokUrl,DiloadApplication.zijieImageUrl,
    DiloadApplication.jinritoutiaoUrl,DiloadApplication.toutiaoImageUrl,DiloadApplication.ieshuoshanReflowUrl,DiloadApplication.huoshanReflowUrl
    ,DiloadApplication.toutiaoCdnUrl,DiloadApplication.mobileTiktokUrl};
    /**
     * Null until scanLocalFiles first runs; that null check is what makes the folder scan happen
     * only once per activity instance.
     */
    File downloadDir;
    MaterialDialog inputUrlDialog;
    RecyclerView recyclerView;
    Toolbar toolbar;
    FloatingActionButton fab;
    AppBarLayout appBar;
    TaskAdapter taskAdapter = null;
    private View emptyView;
    private AdView adView;
    MaterialDialog permissionDialog;
    MaterialDialog deleteDialog;
    MaterialDialog renameDialog;
    /**
     * Created in initData before the permission request, because loadTaskList fills it on an IO
     * thread and then hands the same list to the adapter.
     */
    private List<TaskItem> taskList = null;
    private InterstitialAd interstitialAd;
    /**
     * Set only after storage permission is granted; onResume loads no ads until then.
     */
    private boolean permissionGranted = false;
    /**
     * Time of the last onPause in milliseconds; 0 means the activity has never been paused, which
     * onAdLoaded uses to show the first interstitial right away.
     */
    private long pauseTime = 0;
    MenuItem deleteMenuItem;
    MenuItem shareMenuItem;
    MenuItem renameMenuItem;
    /**
     * Row chosen for renaming, kept in fields so the rename dialog, which is built once, always
     * acts on the latest selection.
     */
    int currentPosition;
    TaskItem currentItem;
    /**
     * Kept so onDestroy can dispose the list load if it is still running.
     */
    TimerObserver<String> loadSubscriber = null;
    Permission permission;
    MaterialDialog overwriteDialog;
    /**
     * Updated before every overwrite prompt, because the dialog's positive callback is created
     * once and has to read the current path and URL from these fields.
     */
    private String overwritePath;
    private String overwriteUrl;
    RxPermissions rxPermissions;

    /**
     * Binds views and adapter listeners; it must run before any MessageBox call, since those
     * anchor on fab.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        fab = findViewById(R.id.fab_add);
        toolbar = findViewById(R.id.toolbar);
        adView = findViewById(R.id.adView);
        appBar = findViewById(R.id.parent);

        // Inflated without a parent so the adapter can attach it as its empty view.
        emptyView = LayoutInflater.from(this).inflate(R.layout.layout_empty, null);

        setSupportActionBar(toolbar);

        fab.setOnClickListener(v -> showUrlInputDialog());

        // Starts with no data; loadTaskList later supplies the rows through setNewData.
        taskAdapter = new TaskAdapter(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(taskAdapter);

        taskAdapter.setEmptyView(emptyView);

        taskAdapter.setOnItemClickListener((adapter, view, position) -> {

            TaskItem item = (TaskItem) adapter.getItem(position);
            if (item == null) {
                return;
            }

            // In selection mode a tap clicks the row's checkbox, so selection works by tapping
            // anywhere on the row and never opens the file.
            if (taskAdapter.isSelectionMode()) {
                CheckBox checkBox = view.findViewById(R.id.cb_select);
                checkBox.performClick();
                return;
            }

            // Only completed rows react to a tap; rows in other states do nothing.
            switch (item.getState()) {
                case DownloadEntity.STATE_COMPLETE:
                    try {
                        if (item.getSavePath().endsWith(".mp4")) {
                            startActivity(DownloadUtil.createOpenIntent(item.getSavePath(), "video/*"));
                        } else {
                            startActivity(DownloadUtil.createOpenIntent(item.getSavePath()));
                        }
                    } catch (ActivityNotFoundException e) {
                        MessageBox.make(fab).setText("未找到可打开此文件类型的应用!").setDuration(Snackbar.LENGTH_LONG).showError();
                    }
                    break;

            }
        });

        taskAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                TaskItem item = (TaskItem) adapter.getItem(position);
                if (item == null) {
                    return;
                }

                int id = view.getId();
                // The state icon toggles an Aria task between running and stopped and updates the
                // row at once, without waiting for Aria's callback; rows in any other state are
                // ignored.
                if (id == R.id.iv_state) { // 暂停或开始
                    if (item.getState() == DownloadEntity.STATE_RUNNING) {
                        Aria.download(this)
                                .load(item.getDownloadUrl())
                                .stop();
                        item.setState(DownloadEntity.STATE_STOP);
                        adapter.notifyItemChanged(position, item);
                    } else if (item.getState() == DownloadEntity.STATE_STOP) {
                        Aria.download(this)
                                .load(item.getDownloadUrl())
                                .resume();
                        item.setState(DownloadEntity.STATE_RUNNING);
                        adapter.notifyItemChanged(position, item);
                    }
                }
            }
        });

        // A long press enters selection mode at that row; when already selecting, it is consumed
        // so the row is not opened.
        taskAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            if (taskAdapter.isSelectionMode()) {
                return true;
            }
            // 长按进入多选模式
            TaskItem item = (TaskItem) adapter.getItem(position);
            if (item == null) {
                return false;
            }

            updateSelectionMode(position);

            return true;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded so onResume can tell how long the app was in the background.
        this.pauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ads are loaded only after permission is granted and only if the layout has an ad view.
        if (!permissionGranted) {
            return;
        }
        if (adView == null) {
            return;
        }

        AdHelper.loadBanner(adView);


        // The interstitial is shown only after at least 5000 ms in the background: back after 3 s
        // shows nothing, back after 6 s shows it if it has loaded. On the very first resume
        // pauseTime is 0, so the difference is always large enough.
        if (System.currentTimeMillis() - pauseTime >= 5000) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The setIntent below matters because handleShareIntent reads the activity's current
        // intent through ShareCompat.
        super.onNewIntent(intent);

        // 应用在运行时再次收到分享数据, 需要重新设置intent, 覆盖老的intent
        setIntent(intent);
        // 处理intent
        handleShareIntent();
    }

    /**
     * The dialog is built once and reused; with autoDismiss(false) it stays open until a handler
     * cancels it, which is why each button handler calls cancel, and the neutral button only
     * clears the field.
     */
    private void showUrlInputDialog() {
        if (inputUrlDialog == null) {
            inputUrlDialog = new MaterialDialog.Builder(this)
                    .title("下载")
                    .input("粘贴上要下载的视频分享地址", "", false, (dialog, input) -> {
                    })
                    .positiveText("开始下载")
                    .negativeText("取消")
                    .onPositive((dialog, which) -> {
                        // Cleared before each new request so videoUrl holds only the address
                        // returned for this input.
                        videoUrl = null;
                        dialog.cancel();
                        String content = dialog.getInputEditText().getText().toString();
                        processInput(content);
                    })
                    .onNegative((dialog, which) -> dialog.cancel())
                    .neutralText("清空")
                    .onNeutral((dialog, which) -> {
                        dialog.getInputEditText().setText("");
                    })
                    .autoDismiss(false)
                    .show();

        }

        inputUrlDialog.show();


    }

    /**
     * Entry point for pasted and shared text alike. Only a link that starts with http goes on to
     * parseUrl, so ftp or file links from the second pattern in extractUrl are rejected here.
     */
    private void processInput(String content) {
        String inputUrl = extractUrl(content);
        if (ValueUtils.isEmpty(inputUrl) || !inputUrl.startsWith("http")) {
            MessageBox.make(fab)
                    .setText("下载链接格式不正确!")
                    .showError();
            return;
        }
        parseUrl(inputUrl);
    }

    /**
     * Runs once; it fills taskList with every file in the DILOAD folder as a completed row. When
     * the folder does not exist yet, it is created and the scan is skipped, leaving the list
     * empty.
     */
    private void scanLocalFiles() {
        if (downloadDir != null) {
            return;
        }

        downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DILOAD");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
            return;
        }

        // Clears whatever is already in the list so a scan never adds the same file twice.
        taskList.clear();

        for (File f : FileUtils.listFiles(downloadDir)) {
            // Files ending in .part or .hwbk are skipped so they never show as completed rows.
            if (f.getName().endsWith(".part") || f.getName().endsWith(".hwbk")) {
                continue;
            }

            TaskItem item = new TaskItem();
            item.setConvertFileSize(FileUtils.getFormattedSize(f));
            item.setFileName(f.getName());
            item.setSavePath(f.getAbsolutePath());
            item.setStartDownloadTime(f.lastModified());
            item.setState(DownloadEntity.STATE_COMPLETE);

            taskList.add(item);
        }

    }

    /**
     * Undoes what initData set up: the EventBus and Aria registrations, every dialog that may
     * still be showing, and the list load if it is still in progress.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        Aria.download(this).unRegister();
        DialogUtils.dismissDialogs(inputUrlDialog, overwriteDialog, permissionDialog, deleteDialog, renameDialog);
        if (loadSubscriber != null && !loadSubscriber.isDisposed()) {
            loadSubscriber.dispose();
        }
    }

    private void loadTaskList() {
        // The observer runs on the main thread and gives the adapter the very taskList object that
        // the worker filled.
        loadSubscriber = new TimerObserver<String>() {
            @Override public void onNext(String datas) {
                updateAdapter(datas);
            }

            public void updateAdapter(String o) {
                taskAdapter.setNewData(taskList);
            }
        };

        // 在worker线程读取文件
        Observable.just("1").doOnNext(new Consumer<String>() {
            // The emitted "1" is ignored; Observable.just only gives the scan a single event to
            // run on the IO scheduler.
            @Override public void accept(String s) throws Exception {
                loadTasks(s);
            }

            public void loadTasks(String o) throws Exception {
                scanLocalFiles();


                // Sorted newest first by last-modified time, before the unfinished tasks are added
                // so those stay on top.
                if (ValueUtils.isNotEmpty(taskList)) {
                    Collections.sort(taskList, (o1, o2) -> Long.compare(o2.getStartDownloadTime(), o1.getStartDownloadTime()));
                }

                // 添加Aria管理的任务信息
                List<DownloadEntity> unfinishedTasks = Aria.download(this).getAllNotCompletTask();
                // Each unfinished Aria task becomes a stopped row, since no task is running yet
                // when the list loads, and its URL is kept so the state icon and delete can reach
                // Aria.
                if (ValueUtils.isNotEmpty(unfinishedTasks)) {
                    for (DownloadEntity entity : unfinishedTasks) {
                        TaskItem taskItem = new TaskItem();
                        taskItem.setState(DownloadEntity.STATE_STOP);
                        taskItem.setSavePath(entity.getDownloadPath());
                        taskItem.setFileName(entity.getFileName());
                        taskItem.setStartDownloadTime(FileUtils.getLastModifiedTime(entity.getDownloadPath()));
                        taskItem.setConvertFileSize(entity.getConvertFileSize());
                        taskItem.setDownloadUrl(entity.getUrl());

                        int percent = entity.getPercent();
                        // When Aria reports 0 percent but knows the size, the percent is worked
                        // out from the bytes: 300 of 1000 bytes gives 0.30 at two decimals, so 30.
                        // Rounding to two decimals limits it to whole percents.
                        if (percent == 0 && entity.getFileSize() != 0) {
                            percent = BigDecimal.valueOf(entity.getCurrentProgress()).divide(BigDecimal.valueOf(entity.getFileSize()), 2, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)).intValue();
                        }
                        taskItem.setPercent(percent);

                        // Inserted at index 0, so unfinished tasks end up above the scanned files,
                        // in the reverse of the order Aria returned them.
                        taskList.add(0, taskItem);
                    }
                }
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(loadSubscriber);
    }

    /**
     * Kept so the Retry action on the snackbar can run the same request again.
     */
    private String lastUrl;

    private void parseUrl(String url) {
        lastUrl = url;

        // The indefinite snackbar stays up until requestVideoInfo fails or downloadVideo starts,
        // both of which call MessageBox.dismiss.
        MessageBox.make(fab)
                .setText("视频拉取中, 请稍后...")
                .setDuration(Snackbar.LENGTH_INDEFINITE)
                .setAction("重试", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        parseUrl(lastUrl);
                    }
                })
                .show();

        requestVideoInfo(url);
    }

    /**
     * Direct media address returned by the API; downloadVideo reads it, not a parameter.
     */
    private String videoUrl;

    /**
     * Asks the API on an IO thread, bound to the activity lifecycle so the result is dropped once
     * the activity goes away, and handles the result on the main thread.
     */
    private void requestVideoInfo(String url) {
        DownloadUtil.getRetrofit()
                .create(VideoApi.class)
                .getVideoInfo(url)
                .subscribeOn(Schedulers.io())
                .compose(RxLifecycleUtils.bindToLifecycle(this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TimerObserver<Object>() {
                    @Override public void onNext(Object result) {
                        handleVideoInfo((VideoInfo) result);
                    }

                    public void handleVideoInfo(VideoInfo result) {
                        // The result is stored before startDownload, because downloadVideo takes
                        // the address from this field.
                        videoUrl = result.getVideo();
                        startDownload();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        MessageBox.dismiss();

                        // An HTTP 406 carries a JSON ErrorResponse whose message is shown. Other
                        // HTTP codes only close the progress snackbar, and non-HTTP failures show
                        // the network error.
                        if (e instanceof HttpException) {
                            HttpException exception = (HttpException) e;

                            if (exception.code() == 406) {
                                try {
                                    // The error body is read as UTF-8 text before Gson parses it;
                                    // if reading fails, only the stack trace is printed.
                                    String errorMessage = new String(exception.response().errorBody().bytes(), "UTF-8");
                                    ErrorResponse errorResponse = DownloadUtil.getGson().fromJson(errorMessage, ErrorResponse.class);
                                    MessageBox.make(fab).setText(errorResponse.getMsg()).setDuration(Snackbar.LENGTH_LONG).showError();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            MessageBox.make(fab)
                                    .setText("拉取失败, 请检查您的网络!")
                                    .setDuration(Snackbar.LENGTH_LONG)
                                    .showError();
                        }
                    }
                });
    }

    /**
     * Downloads with no title, so downloadVideo derives the file name from the URL.
     */
    private void startDownload() {
        downloadVideo(null);
    }

    /**
     * Picks the downloader from the address: playlists go to M3u8Downloader, everything else to
     * Aria, with an overwrite prompt when the target file already exists.
     */
    private void downloadVideo(final String videoTitle) {
        MessageBox.dismiss();

        // Copied to a local so the listener callbacks below keep this address even if videoUrl
        // changes later.
        String catchVideoUrl = videoUrl;
        Logger.d("catchVideoUrl", catchVideoUrl);

        // Makes sure downloadDir is set even when the list has not been loaded yet.
        if (downloadDir == null) {
            scanLocalFiles();
        }

        final String saveDir = downloadDir.getAbsolutePath() + "/";

        // Any address containing "m3u8" anywhere, including in its query, takes the playlist path.
        if (catchVideoUrl.contains("m3u8")) {
            // Every playlist is saved to the same test.ts path, and its row is found again by this
            // path in each callback.
            String tsPath = saveDir + "test.ts";
            new M3u8Downloader(downloadDir.getAbsolutePath(), catchVideoUrl.hashCode())
                    .setSaveFile(tsPath)
                    .download(catchVideoUrl, new M3u8Listener() {

                        // Listener fields: speed holds the last formatted rate, lastBytes the byte
                        // count at the previous onSpeed call.
                        String speed;
                        long lastBytes = 0;

                        @Override
                        public void onSpeed(long downloadedBytes) {
                            // The rate is the byte difference since the last call: going from 2 MB
                            // to 2.5 MB reports 0.5 MB/s. It is only updated when the count has
                            // grown.
                            if (downloadedBytes - lastBytes > 0) {
                                speed = SizeFormatter.format(downloadedBytes - lastBytes) + "/s";
                                lastBytes = downloadedBytes;
                            }
                        }

                        @Override
                        public void onStart() {
                            Logger.i("开始下载了");

                            // A new row in the PRE state is put at the top, with a fixed size text
                            // until onProgress reports real numbers.
                            TaskItem taskItem = new TaskItem();
                            taskItem.setState(DownloadEntity.STATE_PRE);
                            taskItem.setSavePath(tsPath);
                            taskItem.setConvertFileSize("180MB");
                            taskItem.setStartDownloadTime(System.currentTimeMillis());
                            taskItem.setDownloadUrl(catchVideoUrl);
                            taskItem.setFileName("test");
                            taskAdapter.addData(0, taskItem);

                            // Delayed 100 ms so the scroll runs after the inserted row has been
                            // laid out.
                            recyclerView.postDelayed(() -> recyclerView.smoothScrollToPosition(0), 100);
                        }

                        @Override
                        public void onProgress(long itemFileSize, int totalTs, int curTs) {
                            Logger.i("下载中.....itemFileSize=" + itemFileSize + "\ttotalTs=" + totalTs + "\tcurTs=" + curTs);

                            // The row is found again by save path each time, because its position
                            // shifts as other rows are added.
                            int position = findTaskPosition(tsPath);

                            TaskItem taskItem = taskAdapter.getItem(position);
                            taskItem.setState(DownloadEntity.STATE_RUNNING);
                            // The percent comes from segments done: 3 of 7 segments gives 0.43 at
                            // two decimals, so 43.
                            taskItem.setPercent(BigDecimal.valueOf(curTs).divide(BigDecimal.valueOf(totalTs), 2, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)).intValue());
                            taskItem.setConvertSpeed(speed);
                            // The size shown is an estimate: the reported item size times the
                            // number of segments done.
                            taskItem.setConvertFileSize(SizeFormatter.format(itemFileSize * curTs));

                            taskAdapter.setData(position, taskItem);
                        }

                        @Override
                        public void onError(Throwable errorMsg) {
                            Logger.i("出错了" + errorMsg);
                            MessageBox.make(fab).setText("下载失败!").showError();

                            // A playlist that can't be loaded adds no row, so a finished one found
                            // under the same path is left as it is.
                            int position = findTaskPosition(tsPath);
                            TaskItem taskItem = position == -1 ? null : taskAdapter.getItem(position);
                            if (taskItem != null && taskItem.getState() != DownloadEntity.STATE_COMPLETE) {
                                taskItem.setState(DownloadEntity.STATE_FAIL);
                                taskAdapter.setData(position, taskItem);
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Marks the playlist row complete, which makes it open in a viewer
                            // when tapped.
                            int position = findTaskPosition(tsPath);

                            TaskItem taskItem = taskAdapter.getItem(position);
                            taskItem.setState(DownloadEntity.STATE_COMPLETE);
                            taskAdapter.setData(position, taskItem);

                            Logger.d("下载完成了");
                        }
                    });
        } else {
            String filePath;
            // A given title becomes title.mp4; with no title, the name is the text after the last
            // slash up to the first "?".
            String fileName = videoTitle;
            if (videoTitle == null) {
                try {
                    fileName = catchVideoUrl.substring(catchVideoUrl.lastIndexOf("/") + 1, catchVideoUrl.indexOf("?") == -1 ? catchVideoUrl.length() : catchVideoUrl.indexOf("?"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An empty or missing name, such as from a URL ending in "/", becomes di- plus the
                // current milliseconds plus .mp4.
                if (ValueUtils.isEmpty(fileName)) {
                    fileName = "di-" + System.currentTimeMillis() + ".mp4";
                }
                filePath = saveDir + fileName;
            } else {
                filePath = saveDir + videoTitle + ".mp4";
            }
            // An existing file at the target path asks the user first instead of starting at once.
            if (FileUtils.exists(filePath)) {
                // 对话框只创建一次, 确认时使用本次的路径和链接
                overwritePath = filePath;
                overwriteUrl = catchVideoUrl;
                if (overwriteDialog == null) {
                    // No negative callback is set, so Cancel only closes the dialog and nothing is
                    // downloaded.
                    overwriteDialog = new MaterialDialog.Builder(this)
                            .positiveText("继续")
                            .negativeText("取消")
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The old Aria record and its row are removed first, so the
                                    // new task's updates arrive as a fresh row through updateTask.
                                    removeTask(overwritePath);

                                    // setFilePath with true lets Aria write over the existing file
                                    // at this path.
                                    Aria.download(this)
                                            .load(overwriteUrl)
                                            .useServerFileName(true)
                                            .setFilePath(overwritePath, true)
                                            .start();
                                }
                            })
                            .show();

                }
                overwriteDialog.setContent(fileName + " 在列表中已存在, 继续将覆盖!");
                overwriteDialog.show();
            } else {
                MessageBox.make(fab)
                        .setText("开始下载...")
                        .showSuccess();

                // The row for this task is not added here; it appears when updateTask first sees
                // this download path.
                Aria.download(this)
                        .load(catchVideoUrl)
                        .useServerFileName(true)
                        .setFilePath(filePath, true)
                        .start();
            }
        }


    }

    /**
     * Brings the list up to date with an Aria task, matched by download path: an unknown path adds
     * a new row at the top, a known one has its state, percent, speed and size refreshed in place.
     */
    protected void updateTask(DownloadTask task) {
        Logger.d(task.getDownloadEntity());
        // 更新下载信息
        int position = findTaskPosition(task.getDownloadEntity().getDownloadPath());
        if (position == -1) {
            // 任务未在列表展示, 需要刷新界面
            TaskItem taskItem = new TaskItem();
            taskItem.setState(task.getState());
            taskItem.setSavePath(task.getDownloadEntity().getDownloadPath());
            taskItem.setConvertFileSize(task.getConvertFileSize());
            taskItem.setStartDownloadTime(System.currentTimeMillis());
            taskItem.setPercent(task.getPercent());
            // The task key is stored as the row's URL, which later stop, resume and cancel calls
            // on Aria pass to load.
            taskItem.setDownloadUrl(task.getKey());
            taskItem.setFileName(task.getDownloadEntity().getFileName());
            //新添加的任务
            taskAdapter.addData(0, taskItem);

            // Delayed 100 ms so the scroll starts after the new row has been laid out.
            recyclerView.postDelayed(() -> recyclerView.smoothScrollToPosition(0), 100);
        } else {
            // The same TaskItem is changed and written back with setData so the adapter redraws
            // that row.
            TaskItem taskItem = taskAdapter.getItem(position);
            taskItem.setState(task.getState());
            taskItem.setPercent(task.getPercent());
            taskItem.setConvertSpeed(task.getConvertSpeed());
            taskItem.setConvertFileSize(task.getConvertFileSize());

            taskAdapter.setData(position, taskItem);
        }

    }

    /**
     * Linear search over the adapter's data by exact save path; returns the first match, or -1
     * when no row has that path.
     */
    private int findTaskPosition(String savePath) {
        for (int i = 0; i < taskAdapter.getData().size(); i++) {
            Logger.d(taskAdapter.getData().get(i));
            if (taskAdapter.getData().get(i).getSavePath().equals(savePath)) {
                return i;
            }
        }

        return -1;
    }


    private String extractUrl(String content) {
        // 排除掉中文
        String pattern = "https?://[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*";
        Matcher m = Pattern.compile(pattern).matcher(content);

        if (m.find()) {
            if (m.group(0).startsWith(">>")) {
                return m.group(0).replace(">>", "");
            }
            return m.group(0);
        }
        // The fallback also accepts ftp and file schemes and ends at the first character outside
        // its URL set.
        pattern = "(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]";
        m = Pattern.compile(pattern).matcher(content);
        if (m.find()) {
            if (m.group(0).startsWith(">>")) {
                return m.group(0).replace(">>", "");
            }
            return m.group(0);
        }
        return null;
    }

    /**
     * Deletes Aria's stored record for this path and then the first list row with the same path;
     * the file on disk is left in place.
     */
    private void removeTask(String path) {
        DbEntity.deleteData(DownloadEntity.class, "downloadPath=?", path);

        for (int i = 0; i < taskAdapter.getData().size(); i++) {
            Logger.d(taskAdapter.getData().get(i));
            if (taskAdapter.getData().get(i).getSavePath().equals(path)) {
                taskAdapter.remove(i);
                break;
            }
        }
    }

    /**
     * Requests storage permission as a single combined result. A grant loads the list; a denial
     * shows a dialog that either asks again or closes the activity.
     */
    private void requestStoragePermission() {
        rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(permission -> {
            // Stored in a field so the dialog's callback, created once, reads the latest result.
            this.permission = permission;

            if (this.permission.granted) {
                permissionGranted = true;
                loadTaskList();
                return;
            }

            // The dialog is built once and cannot be dismissed by Back or by touching outside, so
            // the user has to choose one of its two buttons.
            if (permissionDialog == null) {
                permissionDialog = new MaterialDialog.Builder(this)
                        .title("提示")
                        .content("请先授予下载所需的存储权限!")
                        .positiveText("确定")
                        .onPositive((dialog, which) -> {
                            // When the system still allows a rationale, the permission is
                            // requested again; otherwise, meaning it was denied for good, the
                            // clipboard is cleared and the activity finishes.
                            if (this.permission.shouldShowRequestPermissionRationale) {
                                requestStoragePermission();
                            } else {
                                ClipboardHelper.clearClipboard(this);
                                finish();
                            }
                        })
                        .negativeText("退出应用")
                        .onNegative((dialog, which) -> finish())
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .show();
            }

            permissionDialog.show();
        });
    }


    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only outside it does Back do its normal job.
        if (taskAdapter != null && taskAdapter.isSelectionMode()) {
            updateSelectionMode(CANCEL_SELECTED);
            return;
        }

        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Delete and share stay hidden and rename disabled until a selection exists;
        // updateSelectionMode and onMessageEvent change them later.
        deleteMenuItem = menu.findItem(R.id.item_delete).setVisible(false);
        shareMenuItem = menu.findItem(R.id.item_share).setVisible(false);
        renameMenuItem = menu.findItem(R.id.item_modify_filename).setEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_delete:
                // The dialog is built once; its text is updated each time with the current number
                // of selected rows.
                if (deleteDialog == null) {
                    deleteDialog = new MaterialDialog.Builder(this)
                            .title("删除")
                            .positiveText("确认")
                            .negativeText("取消")
                            .onPositive((dialog, which) -> {
                                deleteSelectedTasks();
                                dialog.cancel();
                                MessageBox.make(fab).setText("操作完成!").showSuccess();
                            })
                            .show();
                }
                deleteDialog.setContent("确认删除" + taskAdapter.getSelectedPositions().size() + "个文件?");
                deleteDialog.show();
                break;

            case R.id.item_modify_filename:
                // Rename acts on the first selected position, which onMessageEvent only allows
                // when exactly one row is selected.
                currentPosition = taskAdapter.getSelectedPositions().get(0);
                currentItem = taskAdapter.getItem(currentPosition);

                if (renameDialog == null) {
                    renameDialog = new MaterialDialog.Builder(this)
                            .title("修改文件名")
                            .input("请输入文件名称", "", false, (dialog, input) -> {

                            })
                            .positiveText("修改")
                            .negativeText("取消")
                            .onPositive((dialog, which) -> {
                                dialog.cancel();
                                String newFileName = dialog.getInputEditText().getText().toString();
                                // After a successful rename the row keeps its folder and gets the
                                // new name: /x/DILOAD/a.mp4 renamed to b.mp4 becomes
                                // /x/DILOAD/b.mp4.
                                if (FileUtils.renameFile(currentItem.getSavePath(), newFileName)) {
                                    //更新本地列表的对应项目中的的文件名称
                                    currentItem.setFileName(newFileName);
                                    currentItem.setSavePath(new File(new File(currentItem.getSavePath()).getParentFile(), newFileName).getPath());
                                    taskAdapter.setData(currentPosition, currentItem);

                                    updateSelectionMode(CANCEL_SELECTED);
                                } else {
                                    MessageBox.make(fab).setText("修改失败, 可能是新文件名已被占用!").showError();
                                }
                            })
                            .onNegative((dialog, which) -> dialog.cancel())
                            .autoDismiss(false)
                            .show();

                }
                renameDialog.getInputEditText().setText(currentItem.getFileName());
                renameDialog.show();
                break;

            case R.id.item_trending:
                startActivity(new Intent(this, WebActivity.class));
                break;

            case R.id.item_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;

            case R.id.item_share:
                List<String> filePathList = new ArrayList<>();
                // Collects the save path of every selected row, shares them in one go, then leaves
                // selection mode.
                for (int position : taskAdapter.getSelectedPositions()) {
                    TaskItem taskItem = taskAdapter.getItem(position);
                    filePathList.add(taskItem.getSavePath());
                }
                DownloadUtil.shareFiles(this, filePathList);

                updateSelectionMode(CANCEL_SELECTED);
                break;
        }

        // The base result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }


    private void deleteSelectedTasks() {
        // Selected positions index the adapter's data, which stays the same during the loop, while
        // removals go to this copy; the copy then replaces the data in one step.
        CopyOnWriteArrayList<TaskItem> copyDatas = new CopyOnWriteArrayList<>(taskAdapter.getData());

        for (int position : taskAdapter.getSelectedPositions()) {
            TaskItem taskItem = taskAdapter.getItem(position);
            if (taskItem == null) {
                continue;
            }

            // Rows with a URL also have their Aria task cancelled; the file itself is deleted
            // either way.
            if (ValueUtils.isNotEmpty(taskItem.getDownloadUrl())) {
                Aria.download(this)
                        .load(taskItem.getDownloadUrl())
                        .cancel();
            }
            FileUtils.deleteFile(taskItem.getSavePath());

            copyDatas.remove(taskItem);
        }
        taskAdapter.setNewData(copyDatas);
        updateSelectionMode(CANCEL_SELECTED);
    }

    /**
     * A position of 0 or more starts selection at that row and shows delete and share;
     * CANCEL_SELECTED (-1) leaves selection mode, brings the fab back and disables rename.
     */
    private void updateSelectionMode(int position) {
        taskAdapter.setSelectionMode(position);

        deleteMenuItem.setVisible(position >= 0);
        shareMenuItem.setVisible(position >= 0);
        if (position >= 0) {
            fab.hide();
        } else {
            fab.show();
            renameMenuItem.setEnabled(false);
        }
    }

    /**
     * CANCEL_SELECTED is passed to updateSelectionMode; SELECTED_NONE and SELECTED_SINGLE are
     * matched against the count in selection events.
     */
    private static final int CANCEL_SELECTED = -1;
    private static final int SELECTED_NONE = 0;
    private static final int SELECTED_SINGLE = 1;

    /**
     * Runs on the main thread. A CANCEL_SELECTED event carries the number of selected rows: 0
     * leaves selection mode, 1 enables rename, and any other count disables it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.getTag()) {
            case "CANCEL_SELECTED":
                int count = (int) event.getContent();

                if (count == SELECTED_NONE) {
                    updateSelectionMode(CANCEL_SELECTED);

                } else if (count == SELECTED_SINGLE) {
                    renameMenuItem.setEnabled(true);
                } else {
                    renameMenuItem.setEnabled(false);
                }
                break;
        }
    }


    /**
     * Sends the text of a share intent through processInput, the same path pasted text takes;
     * other intents are ignored.
     */
    private void handleShareIntent() {
        ShareCompat.IntentReader reader = ShareCompat.IntentReader.from(this);
        if (reader.isShareIntent()) {
            String sharedText = reader.getText().toString();
            processInput(sharedText);
        }
    }


    /**
     * Starts Crashlytics and returns the layout id, which the base class sets as the content view
     * before initData runs.
     */
    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics());
        return R.layout.activity_main;
    }

    /**
     * The order below matters: taskList and the views must exist before the permission result
     * loads the list and before a shared link uses fab for its snackbar.
     */
    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        rxPermissions = new RxPermissions(this);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // Registered here and unregistered in onDestroy, so selection events only reach a live
        // activity.
        EventBus.getDefault().register(this);

        taskList = new ArrayList<>();
        initViews();

        startService(new Intent(this, MyService.class));

        // Registered so Aria can send task updates to this activity; undone in onDestroy.
        Aria.download(this).register();

        // Loading of the list waits for this permission result.
        requestStoragePermission();

        // Handles a link shared into the app on cold start; later shares arrive through
        // onNewIntent.
        handleShareIntent();

        interstitialAd = AdHelper.loadInterstitial(this, interstitialAd);

        // Set an AdListener.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The first loaded interstitial is shown at once only if the activity has never
                // been paused; later ones wait for onResume.
                if (pauseTime == 0 && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // A closed interstitial triggers loading the next one, so onResume has one ready.
                AdHelper.loadInterstitial(BaseActivity.this, interstitialAd);
            }
        });
    }

    /**
     * Left empty, so no dependency injection runs for this activity.
     */
    @Override
    public void setupActivityComponent(@NonNull AppComponent appComponent) {

    }


}
