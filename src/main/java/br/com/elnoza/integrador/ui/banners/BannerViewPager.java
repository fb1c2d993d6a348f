/*
 * Advances its pages automatically on a java.util.Timer and wraps back to the first page after the
 * last one. A touch that goes down pauses the timer, and lifting or cancelling the touch restarts
 * it. Each tick runs on the UI thread through the hosting MainActivity, reads the app-wide banner
 * time and reschedules itself when that time differs from the current delay.
 */
package br.com.elnoza.integrador.ui.banners;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BannerViewPager extends ViewPager implements View.OnTouchListener {

    /**
     * In milliseconds. It serves as both the first wait and the repeat period, and it also fills
     * in when the app-wide time is 0.
     */
    private long delay = 5000;
    private Timer timer;
    private BannerTimerTask task;

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerViewPager(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOnTouchListener(this);
    }

    /**
     * Each call cancels any running timer and creates a new one, because a cancelled Timer cannot
     * schedule tasks again.
     */
    public void startAnimation() {
        if(timer != null && task != null) {
            stopAnimation();
        }
        timer = new Timer();
        task = new BannerTimerTask();
        timer.schedule(task, delay, delay);
    }

    public void stopAnimation() {
        if(task != null) {
            task.cancel();
            timer.cancel();
        }
    }

    /**
     * The new delay takes effect only on the next startAnimation.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            stopAnimation();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            startAnimation();
            break;
        default:
            break;
        }
        // Delegating keeps normal swiping, while the pause lasts as long as a finger is down.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_UP:
            startAnimation();
            break;
        default:
            break;
        }
        // Returning false lets the ViewPager still handle the event.
        return false;
    }

    private class BannerTimerTask extends TimerTask {
        @Override
        public void run() {
            ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    if(IntegradorApplication.getInstance().getTimeBannerCurrent() == 0){
                        IntegradorApplication.getInstance().setTimeBannerCurrent(delay);
                    }

                    long bannerDelay = IntegradorApplication.getInstance().getTimeBannerCurrent();

                    // For example, with a delay of 5000 and a banner time of 15000, the timer is
                    // rebuilt with a 15000 period; the page change below still happens on this
                    // tick.
                    if(delay != bannerDelay){
                        setDelay(bannerDelay);
                        stopAnimation();
                        startAnimation();
                    }
                    // With 3 pages and page 2 current, the next index would be 3, so it wraps to
                    // 0.
                    setCurrentItem(getCurrentItem() + 1 >= getAdapter().getCount() ? 0 : getCurrentItem() + 1, true);
                }
            });
        }
    }

}
