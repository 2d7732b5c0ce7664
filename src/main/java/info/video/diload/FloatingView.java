/*
 * Shows a small overlay window holding the launcher icon, added through FloatingWindowManager
 * instead of any activity layout. The overlay is contentView, not this FrameLayout. show builds
 * fresh window parameters anchored at the top-left corner and adds the view. It then wires a click
 * that opens DownloadTaskHandler and removes the overlay. It also posts a task that removes the
 * overlay after eight seconds.
 */
package info.video.diload;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import info.video.diload.activity.DownloadTaskHandler;

public class FloatingView extends FrameLayout {

    private Context context;
    private View contentView;
    private ImageView imageView;
    private FloatingWindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    public FloatingView(Context context) {
        super(context);
        // The application context is kept because FloatingWindowManager stores the first context
        // it receives in a static singleton.
        this.context = context.getApplicationContext();
        // The view is inflated with a null parent, so the root's layout params from XML are
        // dropped and the window LayoutParams built in show decide its size.
        contentView = LayoutInflater.from(context).inflate(R.layout.floating_view,null);
        imageView = contentView.findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.ic_launcher_foreground);
        windowManager = FloatingWindowManager.getInstance(this.context);
    }

    public void show() {
        //创建LayoutParams对象来指定 Window 坐标：
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;       //调整悬浮窗口至左上角
        //以屏幕左上角为原点，设置x、y初始值
        layoutParams.x = 0;
        // Window coordinates are in pixels from the top-left origin set by gravity, so the icon
        // starts at the left edge, 100 px down.
        layoutParams.y = 100;
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlays, and older
        // versions use TYPE_SYSTEM_ALERT. Both need the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0新特性
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        //设置悬浮窗口长宽数据
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        // The overlay is neither focusable nor touch-modal, so keys and touches outside the icon
        // still reach the app underneath. It is also laid out against the full screen instead of
        // inside the status bar insets.
        layoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // If adding fails, for example without overlay permission, the manager logs it and returns
        // false. The click and timer below are still set up either way.
        windowManager.addView(contentView,layoutParams);

        contentView.setOnClickListener(v->{
            // The context is the service, so the activity needs a new task.
            v.getContext().startActivity(new Intent(v.getContext(),DownloadTaskHandler.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            hide();
        });
        // This fires 8000 ms after show even when a click has already removed the view. The second
        // removal throws inside FloatingWindowManager, which catches and logs it.
        contentView.postDelayed(()->{
            hide();

        },8000);
    }

    /**
     * contentView can be attached to one window at a time. Calling show while it is still attached
     * makes addView throw, and the manager catches that.
     */
    public void hide(){
        windowManager.removeView(contentView);
    }

    private int touchStartX;
    private int touchStartY;
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    touchStartX = (int) event.getRawX();
                    touchStartY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int touchMoveX = (int) event.getRawX();
                    int touchMoveY = (int) event.getRawY();
                    int newX = touchMoveX - touchStartX;
                    int newY = touchMoveY -touchStartY;
                    layoutParams.x +=newX;
                    layoutParams.y +=newY;
                    windowManager.updateView(contentView,layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            return true;
        }
    };
}
