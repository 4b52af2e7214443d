package com.quarira.transkey;

// Told of each change of the input: 0 key added, 1 key deleted, 2 all cleared.
public interface ITransKeyActionListenerEx {
	void input(int type);
}
