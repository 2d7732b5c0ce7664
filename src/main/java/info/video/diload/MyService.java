/*
 * Service that watches the clipboard and shows the floating overlay whenever new clip text
 * contains DiloadApplication.toutiaoImageUrl. The listener is registered in onCreate and removed
 * in onDestroy through the stored reference. onBind returns null, so clients cannot bind to it.
 */
package info.video.diload;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MyService extends Service {

    private FloatingView floatingView;
    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    @Override
    public void onCreate() {
        super.onCreate();
        floatingView = new FloatingView(this);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The lambda is stored in clipListener as it is registered, so onDestroy removes that same
        // instance.
        clipboardManager.addPrimaryClipChangedListener(clipListener = ()->{
            ClipData clip = clipboardManager.getPrimaryClip();
            // Only the first item's text is examined. Empty clips and items without text are
            // ignored.
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            String data = clip.getItemAt(0).getText().toString();
            // This is a plain substring test: the prefix anywhere in the text triggers the
            // overlay. Each matching clipboard change calls show again.
            if(data.contains(DiloadApplication.toutiaoImageUrl)) {
                floatingView.show();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
