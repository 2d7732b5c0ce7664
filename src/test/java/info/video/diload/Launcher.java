/*
 * Runs the app in a loop until no download is busy, so it can be watched from the console. Each
 * pass drains the main looper and sleeps so worker threads can progress. It then opens any
 * activity an open screen has started and grants any new permission request. Once the main screen
 * reports its permission granted, it sends the optional share text once. After that it re-renders
 * every adapter row and prints the rows whenever they change.
 */
package info.video.diload;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.chad.library.adapter.base.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static info.video.diload.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The app's host for start.sh, outside surefire's test patterns: starts the launcher activity,
 * follows the activities the app starts, taps Allow on the storage request, shares -Dshare's
 * text, prints the main screen's rows as they change and ends once no task runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Class name of the main screen, used both as a key into running and as the target of the
     * share intent.
     */
    private static final String MAIN = "info.video.diload.activity.DownloadTaskHandler";
    /**
     * One controller per activity class name; open() reuses an entry through newIntent instead of
     * building a second instance.
     */
    private final Map<String, ActivityController<? extends Activity>> running = new HashMap<>();
    /**
     * getLastRequestedPermission keeps returning the same request on every pass, so add()
     * returning false here stops it being answered twice.
     */
    private final Set<Object> answered = new HashSet<>();

    @Test
    public void run() throws Exception {
        // Starts whichever activity the package manager reports as the package's launch entry.
        open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("info.video.diload"));
        String share = System.getProperty("share");
        String lastRows = "";
        // Starting at 0 means that without -Dshare the first pass with no busy task finds now
        // minus 0 above 10000 and returns at once.
        long quietSince = 0;
        while (true) {
            idleMainLooper();
            // Gives download threads real time between looper drains.
            Thread.sleep(50);
            // Copied to an array because open() can add to running while this loop walks it.
            for (ActivityController<?> controller : running.values().toArray(new ActivityController[0])) {
                ShadowActivity shadow = shadowOf(controller.get());
                // getNextStartedActivity consumes the intent, so each started activity is opened
                // once.
                Intent next = shadow.getNextStartedActivity();
                if (next != null) {
                    open(next);
                }
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                if (request != null && answered.add(request)) {
                    // Granted before the result is delivered so any later permission check in the
                    // app agrees with the answer.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    Intent answer = new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
                    // Routes the answer through the activity's own permission-result dispatch, as
                    // a real system reply would be.
                    shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
                }
            }
            // Nothing is read or shared until the main screen exists and its permission object
            // says granted.
            BaseActivity main = running.containsKey(MAIN) ? (BaseActivity) running.get(MAIN).get() : null;
            if (main == null || main.permission == null || !main.permission.granted) {
                continue;
            }
            if (share != null) {
                // MAIN is already in running, so open() hands this to the existing screen through
                // newIntent.
                open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share).setClassName(main, MAIN));
                share = null;
                // The ten-second quiet window restarts from the moment the share is sent.
                quietSince = System.currentTimeMillis();
            }
            StringBuilder rows = new StringBuilder();
            boolean busy = false;
            for (int i = 0; i < main.taskAdapter.getData().size(); i++) {
                // A fresh holder is bound per position, so rows the RecyclerView has not laid out
                // are printed too.
                BaseViewHolder holder = main.taskAdapter.createViewHolder(main.recyclerView, 0);
                main.taskAdapter.bindViewHolder(holder, i);
                rows.append(text(holder.itemView, R.id.tv_title)).append(" | ").append(text(holder.itemView, R.id.tv_size))
                        .append(" | ").append(text(holder.itemView, R.id.tv_time)).append('\n');
                busy |= main.taskAdapter.getData().get(i).getState() >= 3;
            }
            if (!rows.toString().equals(lastRows)) {
                System.out.print("---- rows ----\n" + rows);
                lastRows = rows.toString();
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 10000) {
                return;
            }
        }
    }

    /**
     * Intents with no explicit component are only printed; a class already running gets newIntent;
     * any other class is built and taken through setup.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("the app sent " + intent);
        } else if (running.containsKey(intent.getComponent().getClassName())) {
            running.get(intent.getComponent().getClassName()).newIntent(intent);
        } else {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            running.put(intent.getComponent().getClassName(), Robolectric.buildActivity(type, intent).setup());
        }
    }
}
