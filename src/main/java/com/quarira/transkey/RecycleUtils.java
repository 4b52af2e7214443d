package com.quarira.transkey;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils {

	// Releases a detached view tree: its drawables and child views. Accepts null.
	public static void recursiveRecycle(View view) {
		if (view == null) {
			return;
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}
}
