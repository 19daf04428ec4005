/*
 * Measures and rasterises text with Android paints, taking settings from and returning sizes
 * through caller-supplied int arrays. Two paint builders configure one shared TextPaint field, so
 * each call resets size, style and typeface on the same object and any paint fetched earlier
 * changes with it. getTextSize and renderText use the SystemFont builder, and renderText draws
 * into FontBitmap buffers cached by getBuffer. drawString, drawStringEx, getHeightEx, getWidth and
 * getFontInfo use createFontPaint, and the two drawing methods draw into a fresh Bitmap each call
 * and recycle it.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;
import java.util.Iterator;

public final class MyFont extends AbstractMyExtension {
	TextPaint textPaint = null;
	/**
	 * Reusable FontBitmap buffers, oldest first; getBuffer keeps at most four.
	 */
	ArrayList buffers = new ArrayList();

	public MyFont(ExtensionManager manager) {
		super(manager);
	}

	@Override
	public final void stop() {
		// none
	}
	
	/**
	 * Width is the sum of per-character advances rounded up once, e.g. 10.2 and 10.3 give 21
	 * rather than 20.
	 */
	private int SystemFontGetStringSize(Paint paint, String str) {
		final float[] wd = new float[str.length()];
		final int len = paint.getTextWidths(str, wd);
		double allWidth = 0.0f;
		for(int i = 0 ; i < len; i++) {
			allWidth += wd[i];
		}
		int width = (int)Math.ceil(allWidth);
		return width;
	}

	private TextPaint SystemFontcreateFontPaint(int size, int option, int type, int attrib) {
		int style = 0;

		if (textPaint == null) {
			textPaint = new TextPaint();
		}
		if (textPaint != null) {
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setTextSize(size);
			// Attrib bit 1 selects bold and bit 2 adds italic; both together give bold italic.
			if ((attrib & 0x00000001) != 0) {
				style = Typeface.BOLD;
			}
			if ((attrib & 0x00000002) != 0) {
				style |= Typeface.ITALIC;
			}

			// type
			if (type == 0x00000000) {
				textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
						style));
			} else if (type == 0x00000001) {
				textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE,
						style));
			} else if (type == 0x00000002) {
				textPaint.setTypeface(Typeface.create(Typeface.SERIF, style));
			}
		}
		return textPaint;
	}

	/**
	 * 0 and any unknown value map to normal alignment, 1 to centre, 2 to opposite.
	 */
	private Layout.Alignment convertAlignment(int align) {
		Layout.Alignment ret;

		switch (align) {
		default:
		case 0x00000000:
			ret = Layout.Alignment.ALIGN_NORMAL;
			break;

		case 0x00000001:
			ret = Layout.Alignment.ALIGN_CENTER;
			break;

		case 0x00000002:
			ret = Layout.Alignment.ALIGN_OPPOSITE;
			break;

		}

		return ret;
	}

	/**
	 * Shares the paint with SystemFontcreateFontPaint; types 0 and 1 both use the default typeface
	 * and other types keep the previous one.
	 */
	private TextPaint createFontPaint(int type, int attrib, int size ) {		
		if (textPaint == null) {
			textPaint = new TextPaint();
		}
		if (textPaint != null) {
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setTextSize(size);
			int style = 0;
			if ((attrib & 0x00000001) != 0) {
				style = Typeface.BOLD;
			}
			if ((attrib & 0x00000002) != 0) {
				style |= Typeface.ITALIC;
			}

			//type
			if (type == 0x00000000) {
				textPaint.setTypeface(Typeface
						.create(Typeface.DEFAULT, style));
			} else if ( type == 0x00000001) {
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
			}
		}
		return textPaint;
	}

	private FontBitmap getBuffer(int width, int height) {
		FontBitmap b = null;
		try {
			for (Iterator it = buffers.iterator(); it.hasNext();) {
				b = (FontBitmap) it.next();
				// A cached buffer is reused only if it covers the request and the request fills
				// more than a quarter of its area: against 256x256 (65536, quarter 16384), 100x100
				// = 10000 is skipped and 200x100 = 20000 reuses it.
				if (width > b.getWidth() || height > b.getHeight()
						|| width * height <= (b.getWidth() * b.getHeight()) >> 2) {
					continue;
				}
				b.clearBuffer();
				return b;
			}

			b = new FontBitmap(this, width, height);
			// Buffers above 2048x1024 pixels are returned without being cached.
			if (b.getWidth() * b.getHeight() <= 2048 * 1024) {
				buffers.add(b);
			}
			// Past four entries the oldest is recycled and dropped.
			if (buffers.size() > 4) {
				((FontBitmap) buffers.get(0)).recycle();
				buffers.remove(0);
			}
		} catch (Exception e) {
			// Any failure yields null, which renderText's catch turns into a null result.
			return null;
		}
		return b;
	}

	/**
	 * param holds size, option, type, attrib and width; the measured width and height are written
	 * to param[5] and param[6]. Attrib bit 4 uses a wrapping layout at width; bit 8 clamps the
	 * width to it.
	 */
	public final int getTextSize(String text, int[] param) {
		int size = param[0x00000000];
		int option = param[0x00000001];
		int type = param[0x00000002];
		int attrib = param[0x00000003];
		int width = param[0x00000004];
		TextPaint textPaint = SystemFontcreateFontPaint(size, option, type, attrib);

		int ret = 0x00000000;

		if ((attrib & 0x00000004) != 0) {

			StaticLayout l = new StaticLayout(text, textPaint, width,
					android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f,
					false);
			param[0x00000005] = l.getWidth();
			param[0x00000006] = l.getHeight();
		} else {
			Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
			// Unwrapped measuring gives each line the top-to-bottom metric height, e.g. top -20
			// and bottom 5 make 25, so three lines report 75.
			int lineHeight = -metrics.top + metrics.bottom;
			param[0x00000006] = 0x00000000;

			// split drops trailing empty strings, so trailing newlines add no height, while an
			// empty text still counts as one line.
			String[] texts = text.split("\n");
			int maxWidth = 0x00000000;
			for (int i = 0x00000000; i < texts.length; i++) {				
				int stringWidth = SystemFontGetStringSize(textPaint,texts[i]);
				if (stringWidth > maxWidth) {
					maxWidth = stringWidth;
				}
				param[0x00000006] += lineHeight;
			}
			param[0x00000005] = maxWidth;
			if ((attrib & 0x00000008) != 0) {
				if (param[0x00000005] > width) {
					param[0x00000005] = width;
				}
			}
		}
		return ret;
	}

	public final byte[] renderText(String text, int[] param) {
		int size = param[0x00000000];
		int option = param[0x00000001];
		int type = param[0x00000002];
		int attrib = param[0x00000003];
		int width = param[0x00000004];
		int height = param[0x00000005];

		try {
			FontBitmap buf = getBuffer(width, height);
			if (buf.getBitmap() != null) {
				Canvas canvas = buf.getCanvas();
				if ( canvas != null ) {
					TextPaint textPaint = SystemFontcreateFontPaint(size, option, type, attrib);
					// Text is drawn opaque black; neither paint builder resets the colour.
					textPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
					if ((attrib & 0x00000004) != 0) {					
						StaticLayout l = new StaticLayout(text, textPaint, width,
								android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f,
								false);
						l.draw(canvas);
					} else {
						Paint.FontMetricsInt metrics = textPaint
								.getFontMetricsInt();
						// The first baseline sits one ascent below the top edge and each later
						// line moves down one line height.
						int start = -metrics.top;
						int lineHeight = -metrics.top + metrics.bottom;
						String[]  texts = text.split("\n");
						for (int i = 0x00000000; i < texts.length; i++) {
							String currentString = texts[i];
							int stringWidth = SystemFontGetStringSize(textPaint,currentString);
							if ((attrib & 0x00000008) != 0) {
								if (stringWidth > width) {
									try {
										//「...」の描画幅取得
										Rect r = new Rect();
										// The ellipsis width is measured with sans-serif type 0,
										// the line is cut with breakText to fit width minus that,
										// and "..." is drawn at the cut text's right bound.
										textPaint = SystemFontcreateFontPaint(size, option, 0, attrib);										
										textPaint.getTextBounds("...", 0, 3, r);						
										int endWidth = r.right;
										
										textPaint = SystemFontcreateFontPaint(size, option, type, attrib);
										int count = textPaint.breakText(currentString,
												true, width - endWidth, null);
										textPaint.getTextBounds(currentString.substring(0, count), 0,
												currentString.substring(0, count)
														.length(), r);
										int newWidth = r.right;
										canvas.drawText(
												currentString.substring(
														0x00000000, count),
												0.0f, start, textPaint);
										//「...」描画
										textPaint = SystemFontcreateFontPaint(size, option, 0, attrib);
										canvas.drawText("...", newWidth, start, textPaint);
										textPaint = SystemFontcreateFontPaint(size, option, type, attrib);
									} catch (Exception e) {
										// If truncation throws, the whole line is drawn without an
										// ellipsis.
										canvas.drawText(currentString, 0.0f,
												start, textPaint);
									}
								} else {
									canvas.drawText(currentString, 0.0f, start,
											textPaint);
								}
							} else {
								canvas.drawText(currentString, 0.0f, start,
										textPaint);
							}
							start += lineHeight;
						}
					}
					buf.copyToBuffer();
				}
			}
			// param[4] and param[5] return the buffer's size, which can exceed the request when a
			// larger cached buffer is reused.
			param[0x00000004] = buf.getWidth();
			param[0x00000005] = buf.getHeight();
			return buf.getPixels();

		} catch (Exception e) {			
			// Any failure, including a null buffer from getBuffer, is logged and gives null.
			RuntimeLog.logErrorWithThrowable("e:"+e.toString(),e);
		}
		return null;
	}

	public final int getWidth(String text, int[] param) {
		Paint textPaint = createFontPaint(param[0],param[1],param[2]);
		
		Rect r = new Rect();
		textPaint.getTextBounds(text,0,text.length(),r);
		// The right edge of the text bounds, clamped to 1..2048; empty or zero-width text gives 1.
		int width = r.right;
		final int MIN = 1;
		final int MAX = 2048;
		if(width > 0){
			if(width > MAX){
				width = MAX;
			}
		}else{
			width = MIN;
		}

		return width;
	}
	
	public final int[] drawString( String text , int[] param ) {
		int width = param[0];
		int height = param[1];
		int stride = param[2];
		int color = param[3];
		int type = param[4];
		int attrib = param[5];
		int size = param[6];
		int maxWidth = param[7];

		int[] result = null;
		Bitmap buf = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		buf.eraseColor( 0 );
		if ( buf != null ) {
			Canvas canvas = new Canvas( buf );
			TextPaint textPaint = createFontPaint(type,attrib,size);
			textPaint.setColor(color);
			Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
			int baseline = -metrics.top;
			// The ellipsis applies when attrib bit 0x01000000 is set and maxWidth is below the
			// bitmap width; the text is cut to fit maxWidth minus the width of "..." at font type
			// 1.
			if ( ( attrib & 0x01000000 ) != 0 && maxWidth < width ) {
				try {
					Rect r = new Rect();
					//「...」の描画幅取得
					Paint elpPaint = createFontPaint(1,attrib,size);
					elpPaint.getTextBounds("...", 0, 3, r);
					int endWidth = r.right;
					//全文字描画
					textPaint = createFontPaint(type,attrib,size);
					int end = textPaint.breakText( text, true, maxWidth - endWidth, null);
					textPaint.getTextBounds( text.substring(0,end), 0, text.substring(0,end).length(), r );
					int newWidth = r.right;
					canvas.drawText( text.substring(0, end), 0.0f, baseline, textPaint );
					//「...」描画
					canvas.drawText( "...", newWidth, baseline, createFontPaint(1,attrib,size) );
				} catch ( Exception e ) {
					canvas.drawText( text, 0.0f, baseline, textPaint );
				}
			} else {
				canvas.drawText( text, 0.0f, baseline, textPaint );
			}
			// Each row takes stride ints, and Android requires stride to be at least width; row
			// tails past width stay zero.
			result = new int[stride*height];
			buf.getPixels(result, 0, stride, 0, 0, width, height);
			buf.recycle();
		}
		return result;
	}
	
	public final int[] drawStringEx(String text, int[] param) {

		int width = param[0];
		int height = param[1];
		int stride = param[2];
		int color = param[3];
		int type = param[4];
		int attrib = param[5];
		int size = param[6];
		int lineSpace = param[7];
		int align = param[8];
		param[9] = height;

		int[] result = null;
		Bitmap buf = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		buf.eraseColor( 0 );
		if ( buf != null ) {
			Canvas canvas = new Canvas( buf );
			TextPaint textPaint = createFontPaint(type,attrib,size);
			textPaint.setColor(color);
			// lineSpace is added in pixels between lines at a 1.0 multiplier; param[9] returns the
			// full layout height, which can exceed the bitmap height, and lines below it are
			// clipped.
			StaticLayout l = new StaticLayout(
								text,
								textPaint,
								width,
								convertAlignment(align),
								1.0f,
								(float)lineSpace,
								false );
			param[9] = l.getHeight();
			
			l.draw(canvas);
			result = new int[stride*height];
			buf.getPixels(result, 0, stride, 0, 0, width, height);
			buf.recycle();
		}
		return result;
	}
	
	public final void getFontInfo( int[] param ) {
		int type = param[0];
		int attrib = param[1];
		int size = param[2];
		Paint.FontMetricsInt metrics = (createFontPaint(type,attrib,size)).getFontMetricsInt();
		// param[3] receives line height (bottom minus top) and param[4] the baseline offset from
		// the top.
		param[3] = (-metrics.top + metrics.bottom);
		param[4] = (-metrics.top);
	}
	
	public final int getHeightEx( String text, int[] param ) {
		int width = param[0];
		int type = param[1];
		int attrib = param[2];
		int size = param[3];
		int lineSpace = param[4];
		TextPaint textPaint = createFontPaint(type,attrib,size);
		// Same layout settings as drawStringEx except alignment, which does not change line
		// breaks, so the height equals its param[9] for the same inputs.
		StaticLayout l = new StaticLayout(
									text,
									textPaint,
									width,
									Layout.Alignment.ALIGN_NORMAL,
									1.0f,
									(float)lineSpace,
									false );			
		return l.getHeight();
	}
}
