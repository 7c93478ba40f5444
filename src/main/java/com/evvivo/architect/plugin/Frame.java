package com.evvivo.architect.plugin;

/**
 * One camera preview frame: its NV21 bytes and its size.
 */
public class Frame {
	private final byte[] data;
	private final FrameSize size;

	public Frame(byte[] data, FrameSize size) {
		// Keeps the caller's array itself, so later writes show through.
		this.data = data;
		this.size = size;
	}

	public byte[] getData() {
		return data;
	}

	public FrameSize getSize() {
		return size;
	}
}
