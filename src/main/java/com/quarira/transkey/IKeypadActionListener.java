package com.quarira.transkey;

// Key events from a keypad view to its controller.
public interface IKeypadActionListener {
	void onKey(BalloonKeyView key);

	void onDrawPopup(BalloonKeyView key);
}
