package com.jalrorel.game.montezuma2;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * MIDP Font over a Paint. The size is a text size in pixels; the style bits bold (1) and
 * italic (2) are Typeface's; the face is not used (the game asks only for the proportional one).
 */
public class Font {

	/** Medium system text, in sp. */
	private static final int DEFAULT_SIZE = 16;

	private static Font defaultFont;

	public final Paint paint;

	public Font(int face, int style, int size) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, style & 3));
		paint.setTextSize(size);
	}

	public static Font getDefaultFont() {
		if (defaultFont == null) {
			float density = AppCtrl.context != null ? AppCtrl.context.getResources().getDisplayMetrics().scaledDensity : 1f;
			defaultFont = new Font(0, 0, Math.round(DEFAULT_SIZE * density));
		}
		return defaultFont;
	}

	public int stringWidth(String str) {
		return (int) Math.ceil(paint.measureText(str));
	}

	/**
	 * Line height, leading included.
	 */
	public int getHeight() {
		return paint.getFontMetricsInt(null);
	}
}
