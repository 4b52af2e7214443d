package com.quarira.transkey;

import android.content.Intent;

// Receives the result Intent when the input is done or cancelled.
public interface ITransKeyActionListener {
	void done(Intent intent);

	void cancel(Intent intent);
}
