/*
 * Wraps a focusable PopupWindow whose content is a vertical LinearLayout: a black-text TextView on
 * top and a FrameLayout below it that holds the caller's action items. The window and both views
 * are built once in the constructor and reused. Callers clear and add items and pick an animation
 * and a dismiss listener. Then they show the popup under an anchor.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

// The popup that the popover keypad shows in: a title above a container of action items.
public class QuickAction {
	// framework animations for styles 1..5
	private static final int[] ANIM_STYLES = { android.R.style.Animation_Dialog, android.R.style.Animation_Toast,
			android.R.style.Animation_Translucent, android.R.style.Animation_InputMethod,
			android.R.style.Animation_Activity };

	private final PopupWindow window;
	private final LinearLayout rootView;
	private final FrameLayout container;

	/**
	 * Only the height is fixed here (WRAP_CONTENT); show sets the width on every call.
	 */
	public QuickAction(Context context) {
		rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setTextColor(Color.BLACK);
		rootView.addView(title);
		container = new FrameLayout(context);
		rootView.addView(container);

		window = new PopupWindow(context);
		window.setContentView(rootView);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// an outside touch dismisses it, and the dismiss listener hears of it
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void dismiss() {
		window.dismiss();
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	/**
	 * The style is 1-based: 1 gives Animation_Dialog and 5 gives Animation_Activity, while 0 or
	 * any value above 5 throws ArrayIndexOutOfBoundsException.
	 */
	public void setAnimStyle(int style) {
		window.setAnimationStyle(ANIM_STYLES[style - 1]);
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * The y offset is always 0, so the popup opens right below the anchor, shifted x pixels
	 * sideways and width pixels wide.
	 */
	public void show(View anchor, int x, int width) {
		window.setWidth(width);
		window.showAsDropDown(anchor, x, 0);
	}

	/**
	 * Clears the item container only; the title row stays in rootView.
	 */
	public void removeAllActionItem() {
		container.removeAllViews();
	}

	public void addActionItem(View item) {
		container.addView(item);
	}
}
