package com.fensatra.appstore.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's HTTP clients answer on their own threads and post to the paused main looper: a test
 * waits for a reply by idling the looper until the screen shows it.
 */
public class Ui {

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the screen");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A finger drags the layout down from its top and lets go. Robolectric draws no frames, so the
     * end of the spinner's animation, on which the layout calls its refresh listener, is delivered
     * here as the last frame would.
     */
    public static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 20)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 620, MotionEvent.ACTION_UP, 100, 600, 0));
        if (!layout.isRefreshing())
            throw new AssertionError("the pull started no refresh");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    /** Lets replies that would show nothing arrive (the local server answers in milliseconds). */
    public static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
