/*
 * Blinks an ImageView by switching its background between black and transparent every 500 ms while
 * the view is attached to a window. A Timer thread fires the task. The Handler, created together
 * with the view, moves each toggle onto the looper of the thread that built the view, so the
 * background changes on that thread and not on the timer thread.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class BlinkView extends ImageView {
	private static final String TAG_TRANSKEY = "TransKey";
	private static final String TAG_KEYPAD_VIEW = "KeypadView";

	Timer timer;
	private TimerTask blinkTask;
	private final int periodMs = 500;
	Handler handler = new Handler();
	
	private void startBlinking() {
		blinkTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleBlink();
					}
				});

			}
		};
		// A new Timer is made at each attach because a cancelled Timer cannot schedule again, and
		// detaching cancels it.
		timer = new Timer();
		timer.scheduleAtFixedRate(blinkTask, 0, periodMs);
	}
	
    @Override
    protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            startBlinking();
    }
    
    @Override
    protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            timer.cancel();
            timer.purge();
    }

	public BlinkView(Context context) {
		super(context);
		timer = new Timer();
	}

	public BlinkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		timer = new Timer();
	}
	
	private boolean blinkOn = true;
	final void toggleBlink() {
		if(blinkOn) {
			this.setBackgroundColor(Color.BLACK);
		}
		else {
			this.setBackgroundColor(Color.TRANSPARENT);
		}
		blinkOn= !blinkOn;
		this.invalidate();
	}
}
