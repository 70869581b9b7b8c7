package com.alibaba.sdk.android.tlog.collect;

/**
 * The levels of a record. Priority and index grow from E to V: a filter set to a level keeps the
 * records whose priority is not above its own. L, what an unknown level name parses to, is below
 * E, so a filter set to L keeps nothing.
 */
public enum LogLevel implements Tagged {
	V(4), D(3), I(2), W(1), E(0), L(-1);

	private final int priority;

	LogLevel(int priority) {
		this.priority = priority;
	}

	@Override
	public String getName() {
		return name();
	}

	public int getIndex() {
		return priority;
	}

	public int getPriority() {
		return priority;
	}
}
