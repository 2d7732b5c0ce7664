/*
 * Keeps the Application passed to init in a static field and derives everything else from it.
 * Retrofit and Gson come from the framework's AppComponent, the device seed comes from system
 * settings or private preferences, and the open and share intents come from file paths. init must
 * run before any other method, since each one dereferences or casts that field.
 */
package info.video.diload.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jess.arms.base.BaseApplication;
import com.jess.arms.di.component.AppComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Retrofit;

/**
 * App-wide access to the framework's Retrofit and Gson, the device seed, and intents that open or
 * share downloaded files.
 */
public class DownloadUtil {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Throws ClassCastException if the registered application is not a BaseApplication.
     */
    private static AppComponent appComponent() {
        return ((BaseApplication) application).getAppComponent();
    }

    /** Built by the framework from GlobalConfiguration, so its handler and timeouts apply. */
    public static Retrofit getRetrofit() {
        return appComponent().retrofit();
    }

    public static Gson getGson() {
        return appComponent().gson();
    }

    /** ANDROID_ID, or else a UUID made once and kept in the "device" preferences. */
    public static synchronized String getDeviceSeed() {
        String id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls through to the stored seed.
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences prefs = application.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = prefs.getString("seed", null);
        // apply writes in the background, but the in-memory preferences hold the new value at
        // once, so later calls return the same UUID.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("seed", id).apply();
        }
        return id;
    }

    public static Intent createOpenIntent(String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        return intent;
    }

    /** The type comes from the file's extension; unknown ones open as any type. */
    public static Intent createOpenIntent(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return createOpenIntent(path, mimeType == null ? "*/*" : mimeType);
    }

    public static void openFile(Context context, String path) {
        Intent intent = path.endsWith(".mp4") ? createOpenIntent(path, "video/*") : createOpenIntent(path);
        // Needed because the context may be the application rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing viewer app ends in a long toast instead of an uncaught exception.
            Toast.makeText(context, "未找到可打开此文件类型的应用!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps each path as a file Uri and offers the whole list through one chooser.
     */
    public static void shareFiles(Activity activity, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type, since the shared files may be of mixed kinds.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }
}
