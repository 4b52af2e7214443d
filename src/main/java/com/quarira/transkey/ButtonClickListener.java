/*
 * Callback that receives the dialog and the button view that was clicked.
 */
package com.quarira.transkey;

import android.view.View;

// button 용.
public interface ButtonClickListener {
	public void onButtonClick(TransKeyDialog dialog, View view);
}
