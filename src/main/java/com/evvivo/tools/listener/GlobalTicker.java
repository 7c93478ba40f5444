package com.evvivo.tools.listener;

/**
 * Wakes what waits on it for the next drawn frame.
 */
public enum GlobalTicker {
	INSTANCE;

	public void syncOnNextTick() {
		synchronized (this) {
			// notifyAll needs this monitor, so waiters must wait on INSTANCE.
			notifyAll();
		}
	}
}
