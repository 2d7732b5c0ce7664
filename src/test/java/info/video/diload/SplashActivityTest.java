/*
 * Checks that the splash screen hands over to the main screen only after its delay, and never
 * while paused. The computation and IO schedulers are routed to a TestScheduler, so time moves
 * only when the test advances it. The back key is checked to be swallowed while waiting.
 */
package info.video.diload;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import info.video.diload.activity.DownloadTaskHandler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Time on this scheduler passes only through advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void handsOnToTheMainScreenAfterItsDelayAndNotWhilePaused() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        // One millisecond short of 1500 nothing has been started yet.
        clock.advanceTimeBy(1499, TimeUnit.MILLISECONDS);
        idleMainLooper();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Back is consumed while waiting.
        assertTrue(splash.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));

        // Reaching 1500 ms while paused still starts nothing.
        controller.pause();
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        idleMainLooper();
        assertNull(shadowOf(splash).getNextStartedActivity());

        controller.resume();
        // After resuming, 500 more ms leads to the main screen being started and the splash
        // finishing.
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DownloadTaskHandler.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
