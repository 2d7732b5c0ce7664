/*
 * Application entry point that installs multidex, starts the download utility and wraps the
 * process-wide crash handler. It also holds shared host and URL strings that other classes match
 * against. attachBaseContext installs MultiDex before onCreate runs, and onCreate skips all setup
 * in LeakCanary's analyzer process. The crash handler swallows one Google Play services error when
 * it is raised off the main thread. Every other throwable goes to whatever default handler existed
 * before.
 */
package info.video.diload;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.LeakCanary;

import info.video.diload.util.DownloadUtil;

public class DiloadApplication extends Application {

    /**
     * These are public, non-final statics that other classes read directly. MyService, for
     * example, checks clipboard text for toutiaoImageUrl.
     */
    public static String vmTiktokUrl = "http://vm.tiktok.com/";
    public static String hotsoonHost = "hotsoon.snssdk.com";
    public static String mobileTiktokUrl = "https://m.tiktok.com/";
    public static String tosPath = "/video/tos/maliva";
    public static String toutiaoImageUrl = "https://m.toutiaoimg.cn/";
    public static String jinritoutiaoUrl = "http://t.jinritoutiao.js.cn";
    public static String zijieImageUrl = "http://t.zijieimg.com";
    public static String ixiguaHost = "ixigua.com";
    public static String huoshanReflowUrl = "http://reflow.huoshan.com/";
    public static String awemeHost = "aweme.snssdk.com";
    public static String toutiaoCdnUrl = "https://m.toutiaocdn.cn/";
    public static String douyinUrl = "http://v.douyin.com/";
    public static String ieshuoshanReflowUrl = "http://reflow.ieshuoshan.net/";
    @Override
    public void onCreate() {
        super.onCreate();
        // LeakCanary runs its heap analysis in a separate process that also creates this
        // Application. Returning here keeps the download setup and the crash handler out of that
        // process.
        if(LeakCanary.isInAnalyzerProcess(this)){
            return;
        }
        DownloadUtil.init(this);
        try {
            // A failure while installing the handler is printed and ignored, so startup continues
            // with the previous handler in place.
            setupExceptionHandler();
        } catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing in attachBaseContext, before onCreate, lets classes from secondary dex files
        // load during the rest of startup.
        MultiDex.install(base);
    }

    private Thread.UncaughtExceptionHandler defaultHandler;
    private long threadId;

    private void setupExceptionHandler() throws Exception{
        // The previous handler is captured before it is replaced so the new one can delegate to
        // it. If none was set, forwarded throwables are passed to nothing.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // onCreate runs on the main thread, so this is the main thread's id. The filter below only
        // swallows errors whose thread id differs from it.
        threadId = Thread.currentThread().getId();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable)->{
            // Ignore the "Results have already been set" error from Google Play services on threads other than the main one
            if(throwable!=null&&thread.getId() != threadId&& throwable.getStackTrace() != null
                        && throwable.getStackTrace().length > 0 && throwable.getStackTrace()[0].toString().contains("com.google.android.gms")
                        && throwable.getMessage() != null && throwable.getMessage().contains("Results have already been set")){
                    // NOOP

                } else {
                if(defaultHandler!=null){
                    defaultHandler.uncaughtException(thread,throwable);
                }
            }
        });
    }
}
