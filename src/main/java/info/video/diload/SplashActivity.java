/*
 * Splash screen that ignores the back key and checks, from 1.5 seconds after creation, every 500
 * ms whether it can move on to DownloadTaskHandler. The Rx interval is observed on the main
 * thread, and each tick calls goToMain. goToMain does nothing while the activity is paused, so the
 * switch happens on the first tick after the activity is resumed. onDestroy disposes the
 * subscription.
 */
package info.video.diload;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import info.video.diload.activity.DownloadTaskHandler;
import info.video.diload.util.TimerObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {

    TimerObserver timerObserver;
    boolean skipped = false;
    boolean paused = false;
    private ViewGroup splashContainer;
    private TextView skipView;
    private ImageView splashHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashContainer = findViewById(R.id.splash_container);
        skipView = findViewById(R.id.skip_view);
        splashHolder = findViewById(R.id.splash_holder);
        // interval(1500, 500) delays the first tick by 1500 ms and then emits every 500 ms until
        // disposed.
        timerObserver = Observable.interval(1500, 500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new TimerObserver() {
                    @Override
                    public void onNext(Object o) {
                        // The interval emits Long counters 0, 1, 2 and so on, and onTick does not
                        // use the value.
                        onTick((Long) o);
                    }

                    public void onTick(Long tick) {
                        if(!skipped){
                            goToMain();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

    }

    /**
     * The paused flag stops a tick from opening the next screen while the activity is in the
     * background, and the interval keeps running. For example, if the activity is paused at 1.2 s
     * and resumed at 3.1 s, the tick at 3.5 s starts DownloadTaskHandler.
     */
    private void goToMain(){
        if(paused){
            return;
        }
        startActivity(new Intent(this, DownloadTaskHandler.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽物理返回键和home键
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            // Returning true consumes the event, so the back key cannot close the splash.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish alone does not stop the interval, so the subscription is released here once the
        // activity is destroyed.
        if(timerObserver!=null&&!timerObserver.isDisposed()){
            timerObserver.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }
}
