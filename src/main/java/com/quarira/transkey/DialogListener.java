package com.quarira.transkey;

import android.view.View;

// Called once the dialog's content view is created.
public interface DialogListener {
	void onViewCreated(TransKeyDialog dialog, View view);
}
