/*
 * Measures and rasterises text through MyFont, with Robolectric's native graphics mode so that
 * real glyphs are drawn. getTextSize fills slots 5 and 6 of its array with the measured width and
 * height. renderText takes these back in slots 4 and 5 and returns one byte per pixel. The tests
 * check rows for ink instead of exact pixels, and compare two renders byte for byte.
 */
package com.galsanix.vividruntime.launcher.extension;

import static com.galsanix.vividruntime.launcher.extension.Engine.ext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The engine's text raster: text measured and drawn into the pixels the engine takes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyFontTest {

	private MyFont font;

	@Before
	public void setUp() throws Exception {
		Engine.start();
		font = ext("MyFont");
	}

	@After
	public void tearDown() throws Exception {
		Engine.stop();
	}

	@Test
	public void textIsMeasuredAndRasterised() {
		final int[] size = { 20, 0, 0, 0, 0, 0, 0 };
		assertEquals(0, font.getTextSize("Hello\nWorld", size));
		assertTrue(size[5] > 20);
		// The text has two lines, so half the height is one line's height.
		final int lineHeight = size[6] / 2;
		assertTrue(lineHeight > 15);

		final int[] param = { 20, 0, 0, 0, size[5], size[6] };
		final byte[] pixels = font.renderText("Hello\nWorld", param);
		// renderText writes back a width that is a multiple of 32 into param[4], and the buffer
		// holds width times height bytes.
		assertEquals(0, param[4] % 32);
		assertEquals(param[4] * param[5], pixels.length);
		assertTrue(inked(pixels, param[4], 0, lineHeight));
		assertTrue(inked(pixels, param[4], lineHeight, 2 * lineHeight));

		// Returns ARGB ints; 0xffff0000 is the colour passed in slot 3, and the test expects at
		// least one pixel of exactly that value.
		final int[] argb = font.drawString("Hello", new int[] { 64, 32, 64, 0xffff0000, 0, 0, 20, 64 });
		assertTrue(Arrays.stream(argb).anyMatch(p -> p == 0xffff0000));
	}

	@Test
	public void linesAfterAnEllipsisKeepTheirTypeface() {
		// A 60-pixel width with sixteen W's forces the first line to be cut; the plain render
		// differs only in its first line.
		final int[] wide = { 20, 0, 1, 8, 60, 64 };
		final byte[] cut = font.renderText("WWWWWWWWWWWWWWWW\nil.il", wide).clone();
		final int[] plain = { 20, 0, 1, 8, 60, 64 };
		final byte[] whole = font.renderText("W\nil.il", plain);
		final int[] line = { 20, 0, 1, 0, 0, 0, 0 };
		font.getTextSize("W", line);
		// Bytes before the width times one line's height belong to the first line, and everything
		// after them must match the uncut render.
		final int split = wide[4] * line[6];
		assertArrayEquals(Arrays.copyOfRange(whole, split, whole.length), Arrays.copyOfRange(cut, split, cut.length));
	}

	/**
	 * Scans rows fromRow (inclusive) to toRow (exclusive) of a one-byte-per-pixel buffer and
	 * returns true at the first non-zero byte.
	 */
	private static boolean inked(byte[] pixels, int width, int fromRow, int toRow) {
		for (int i = fromRow * width; i < toRow * width; i++) {
			if (pixels[i] != 0) {
				return true;
			}
		}
		return false;
	}
}
