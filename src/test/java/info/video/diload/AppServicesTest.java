/*
 * Robolectric tests of app-wide behaviour. They cover the main screen's ad attempt after time
 * away, the service that shows a floating view when a recognised link is copied, the web screen's
 * settings and its SSL prompt, and the crash filter that AppLifecycle installs. The tests reach
 * private state through reflection and count window views via ShadowWindowManagerImpl.
 */
package info.video.diload;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jess.arms.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import info.video.diload.activity.DownloadTaskHandler;
import info.video.diload.app.AppLifecycle;
import info.video.diload.util.DownloadUtil;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * Pauses the main activity, backdates its pauseTime field by away milliseconds, clears the
     * log, resumes, and reports whether the resume logged the interstitial-not-loaded message,
     * meaning that it tried to show an ad.
     */
    private static boolean adMissedAfter(ActivityController<?> main, long away) {
        main.pause();
        ReflectionHelpers.setField(main.get(), "pauseTime", System.currentTimeMillis() - away);
        ShadowLog.clear();
        main.resume();
        return ShadowLog.getLogs().stream().anyMatch(l -> "The interstitial wasn't loaded yet.".equals(l.msg));
    }

    @Test
    public void mainScreenTriesAdsAfter5sAwayAndWatchesClipboard() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<?> main = TestSupport.startMain(new Intent());
        // 4000 ms away makes no attempt and 5000 ms does, so the threshold lies above 4 seconds
        // and at most 5.
        assertFalse(adMissedAfter(main, 4000));
        assertTrue(adMissedAfter(main, 5000));
        // Starting the main screen also starts MyService.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The service is created directly so its clipboard watching is active in this test.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int before = wm.getViews().size();
        // Text without the link and a URI clip holding the link both leave the window view count
        // unchanged.
        clip.setPrimaryClip(ClipData.newPlainText("", "x"));
        clip.setPrimaryClip(ClipData.newRawUri("", Uri.parse(DiloadApplication.toutiaoImageUrl)));
        assertEquals(before, wm.getViews().size());

        // Text that contains the link after other words adds one view, which stays through 7999 ms
        // and is gone at 8000 ms.
        clip.setPrimaryClip(ClipData.newPlainText("", "a " + DiloadApplication.toutiaoImageUrl));
        idleMainLooper(7999, MILLISECONDS);
        assertEquals(before + 1, wm.getViews().size());
        idleMainLooper(1, MILLISECONDS);
        assertEquals(before, wm.getViews().size());

        clip.setPrimaryClip(ClipData.newPlainText("", DiloadApplication.toutiaoImageUrl));
        // Clicking the floating view opens DownloadTaskHandler and removes the view.
        wm.getViews().get(before).performClick();
        assertEquals(DownloadTaskHandler.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before, wm.getViews().size());
        // After destroy, copying the link adds nothing, so the service's clipboard watching has
        // stopped.
        service.destroy();
        clip.setPrimaryClip(ClipData.newPlainText("", DiloadApplication.toutiaoImageUrl));
        assertEquals(before, wm.getViews().size());
    }

    /**
     * Records proceed and cancel calls in order, so one string shows both the choices and their
     * sequence.
     */
    static class Handler extends SslErrorHandler {
        String calls = "";
        public void proceed() { calls += "proceed "; }
        public void cancel() { calls += "cancel"; }
    }

    @Test
    public void webScreenLoadsTrendingAndAsksOnSslError() {
        BaseActivity main = TestSupport.startMain(new Intent()).get();
        // The trending menu item starts the web screen, which is then built from that started
        // intent.
        shadowOf(main).clickMenuItem(R.id.item_trending);
        WebView web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.webView);
        assertEquals("https://www.tiktok.com/en/trending", shadowOf(web).getLastLoadedUrl());
        WebSettings set = web.getSettings();
        // JavaScript and DOM storage are on, and the user agent carries a fixed device marker.
        assertTrue(set.getJavaScriptEnabled() && set.getDomStorageEnabled() && set.getUserAgentString().contains("X900 Build"));
        assertEquals(WebSettings.LOAD_NO_CACHE, set.getCacheMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "intent://x") || client.shouldOverrideUrlLoading(web, "youku://x"));
        Handler handler = new Handler();
        for (DialogAction action : new DialogAction[]{DialogAction.POSITIVE, DialogAction.NEGATIVE}) {
            // A null SslError is passed, so the client must prompt without reading the error.
            client.onReceivedSslError(web, handler, null);
            TestSupport.click((MaterialDialog) ShadowDialog.getLatestDialog(), action);
        }
        // The positive button leads to proceed and the negative one to cancel.
        assertEquals("proceed cancel", handler.calls);
    }

    @Test
    public void startInstallsFilterSwallowingOnlyPlayServicesRace() {
        Application app = RuntimeEnvironment.getApplication();
        // The test runs with the framework's BaseApplication, which still hands itself to
        // DownloadUtil.
        assertEquals(BaseApplication.class, app.getClass());
        assertSame(app, DownloadUtil.getApplication());
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The handler installed at startup is a class nested in AppLifecycle.
        assertTrue(installed.getClass().getName().startsWith(AppLifecycle.class.getName()));

        List<Throwable> forwarded = new ArrayList<>();
        try {
            // A recording handler is set first so that onCreate wraps it; the wrapper becomes the
            // new default.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
            new AppLifecycle().onCreate(app);
            Thread.UncaughtExceptionHandler filter = Thread.getDefaultUncaughtExceptionHandler();
            String gms = "com.google.android.gms.T", set = "Results have already been set";
            // race has the expected message and a frame in the gms package, message changes only
            // the message, and frame changes only the frame.
            Throwable race = crash(set, gms), message = crash("boom", gms), frame = crash(set, "a.T");
            // On a new thread, only race is swallowed; message and frame are forwarded.
            for (Throwable e : new Throwable[]{race, message, frame}) {
                filter.uncaughtException(new Thread(), e);
            }
            // The same race on the current thread is forwarded, so the swallowing applies only to
            // other threads.
            filter.uncaughtException(Thread.currentThread(), race);
            assertEquals(Arrays.asList(message, frame, race), forwarded);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    /**
     * Builds an exception whose only stack frame is a run method in the given class.
     */
    private static Throwable crash(String message, String at) {
        Throwable e = new IllegalStateException(message);
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(at, "run", null, 1)});
        return e;
    }
}
