/*
 * Gives text drawing an alpha-only bitmap whose sides are rounded up to multiples of 32, a Canvas
 * that draws into it, and a byte buffer holding one byte per pixel. Callers draw through
 * getCanvas. copyToBuffer then fills the array that getPixels returns.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.norratro.utils.android.RuntimeLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class FontBitmap {
	private int width;
	private int height;
	private Bitmap bitmap;
	private ByteBuffer buffer;
	private Canvas canvas;
	final MyFont font;
	
	
	
	public FontBitmap(final MyFont font, int width, int height) {
		this.font = font;
		this.width = 0;
		this.height = 0;
		this.bitmap = null;
		this.buffer = null;
		this.canvas = null;
		
		// 32の倍数に切り上げ
		this.width = (width + 31) & ~31;
		// Rounding example: 33 becomes (33+31)&~31 = 64, and 32 stays 32. The buffer size matches
		// ALPHA_8, which uses one byte per pixel.
		this.height = (height + 31) & ~31;
		buffer = ByteBuffer.allocate(this.width * this.height);
		bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ALPHA_8);
		canvas = new Canvas(bitmap);
	}
	
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final Bitmap getBitmap() {
		return bitmap;
	}
	
	public final byte[] getPixels() {
		return buffer.array();
	}
	
	public final Canvas getCanvas() {
		return canvas;
	}
	
	/**
	 * Rewinds the buffer so the next copyPixelsToBuffer writes from index 0, and erases the bitmap
	 * to fully transparent before new drawing.
	 */
	public final void clearBuffer() {
		((Buffer) buffer).position(0);
		bitmap.eraseColor(0);
	}
	
	public final void copyToBuffer() {
		try {
			bitmap.copyPixelsToBuffer(buffer);
		}
		catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("e:" + e.toString(), e);
		}
	}

	public final void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
