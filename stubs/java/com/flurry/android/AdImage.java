package com.flurry.android;

/**
 * Stand-in for Flurry's AppCircle SDK: an offer's image, as the bytes of its file.
 */
public class AdImage {

	private final byte[] data;

	AdImage(byte[] data) {
		this.data = data;
	}

	public byte[] getImageData() {
		return data;
	}
}
