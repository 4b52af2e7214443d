/*
 * An ImageView key that keeps its code, index and placement, and keeps clicking while held when
 * its code is -8. setInfo sets the bounds and the balloon anchor, setBallonPos moves only the
 * anchor, and onTouchEvent schedules or cancels the repeat task on the view's own queue.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.TimerTask;

public class BalloonKeyView extends ImageView {
	int pendingState;
	int keyIndex;
	int right;
	int bottom;
	int width;
	int originX;
	int originY;
	int height;
	int centerX;
	int balloonY;
	int extraOffset;
	int balloonStyle;
	int keyCode;
	String label;

    Resources resources;
    Context context;

	private static final int LONG_PRESS_DELAY_MS = 900;
	private static final int REPEAT_DELAY_MS = 100;
	
	/**
	 * Derives the edges and the center from the origin and size; for example x=10 and width=40
	 * give right 50 and centerX 30. The balloon starts at the key's top edge.
	 */
	public void setInfo(int index, int newX, int newY, int newWidth, int newHeight, int yOff, int style) {
		keyIndex = index;
		width = newWidth;
		height = newHeight;
		originX = newX;
		originY = newY;
		right = newX + newWidth;
		bottom = newY + newHeight;
		centerX = newX + newWidth/2;
		balloonY = newY;
		extraOffset = yOff;
		balloonStyle = style;
	}
	
	/**
	 * Reposts itself in 100 ms steps while the view stays pressed, so the first click comes 900 ms
	 * after the touch and later clicks follow every 100 ms.
	 */
	private TimerTask longPressTask = new TimerTask() {
		@Override
		public void run() {
			if(BalloonKeyView.this.isPressed()) {
				BalloonKeyView.this.performClick();
				
				BalloonKeyView.this.postDelayed(this, REPEAT_DELAY_MS);
			}
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// key code -8 repeats its click while held down
		if(keyCode == -8) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				BalloonKeyView.this.postDelayed(longPressTask, LONG_PRESS_DELAY_MS);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP) {
				BalloonKeyView.this.removeCallbacks(longPressTask);				
			}
		}

		return super.onTouchEvent(event);
	}
	
	public BalloonKeyView(Context context, int code) {
		super(context);
		initKeyCode(code);
	}

	public BalloonKeyView(Context context, int code, AttributeSet attrs) {
		super(context, attrs);
		initKeyCode(code);
	}

	public BalloonKeyView(Context context, int code, Drawable[] drawables, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initKeyCode(code);
	}

	/**
	 * Uses the width set by setInfo, so centerX becomes x plus half of that width.
	 */
	public void setBallonPos(int x, int y) {
		centerX = x + width/2;
		balloonY = y;
	}

	private void initKeyCode(int code) {
		keyCode = code;
        context = getContext();
	}

	public int getCode() {
		return keyCode;
	}
}
