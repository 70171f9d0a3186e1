package com.jalrorel.game.montezuma2;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * MIDP Graphics over an android.graphics.Canvas that draws into a Bitmap. Coordinates move with
 * translate(); the clip is kept in target pixels and setClip replaces it, as in MIDP. Angles are
 * MIDP's: 0 at three o'clock, counterclockwise.
 */
public class Graphics {

	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	public static final int DOTTED = 1;

	/** drawImageFade: alpha per level, so the window fade (level 12) dims about as much as the non-HD overlay (170). */
	private static final int FADE_STEP = 14;

	private android.graphics.Canvas canvas;
	private int width, height;
	private int tx, ty;
	private int clipX, clipY, clipW, clipH;
	private int color;
	private Font font;
	private final Paint fill = new Paint();
	private final Paint stroke = new Paint();
	private final Paint scaled = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final DashPathEffect dotted = new DashPathEffect(new float[] {1, 3}, 0);
	private final Rect src = new Rect();
	private final Rect dst = new Rect();

	/**
	 * For GraphicsOGL, whose target comes later.
	 */
	Graphics() {
		fill.setStyle(Paint.Style.FILL);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(1);
		stroke.setStrokeCap(Paint.Cap.SQUARE);
		setColor(0);
	}

	Graphics(Bitmap target) {
		this();
		setTarget(target);
	}

	void setTarget(Bitmap target) {
		canvas = new android.graphics.Canvas(target);
		width = target.getWidth();
		height = target.getHeight();
		reset();
	}

	/**
	 * A frame starts untranslated with the whole target as clip, as MIDP hands it to paint().
	 */
	void reset() {
		tx = 0;
		ty = 0;
		setClip(0, 0, width, height);
	}

	private static int anchorX(int x, int w, int anchor) {
		if ((anchor & HCENTER) != 0) {
			return x - w / 2;
		}
		if ((anchor & RIGHT) != 0) {
			return x - w;
		}
		return x;
	}

	private static int anchorY(int y, int h, int anchor) {
		if ((anchor & VCENTER) != 0) {
			return y - h / 2;
		}
		if ((anchor & BOTTOM) != 0) {
			return y - h;
		}
		return y;
	}

	public void translate(int x, int y) {
		tx += x;
		ty += y;
	}

	public void setClip(int x, int y, int w, int h) {
		clipX = x + tx;
		clipY = y + ty;
		clipW = w;
		clipH = h;
		canvas.restoreToCount(1);
		canvas.save();
		canvas.clipRect(clipX, clipY, clipX + Math.max(w, 0), clipY + Math.max(h, 0));
	}

	public int getClipX() {
		return clipX - tx;
	}

	public int getClipY() {
		return clipY - ty;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public void setColor(int rgb) {
		color = 0xFF000000 | rgb;
		fill.setColor(color);
		stroke.setColor(color);
	}

	public void setStrokeStyle(int style) {
		stroke.setPathEffect(style == DOTTED ? dotted : null);
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, fill);
		}
	}

	/**
	 * Covers w + 1 by h + 1 pixels, as in MIDP.
	 */
	public void drawRect(int x, int y, int w, int h) {
		if (w >= 0 && h >= 0) {
			canvas.drawRect(x + tx + 0.5f, y + ty + 0.5f, x + tx + w + 0.5f, y + ty + h + 0.5f, stroke);
		}
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		canvas.drawRoundRect(new RectF(x + tx, y + ty, x + tx + w, y + ty + h), arcWidth / 2f, arcHeight / 2f, fill);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		canvas.drawRoundRect(new RectF(x + tx + 0.5f, y + ty + 0.5f, x + tx + w + 0.5f, y + ty + h + 0.5f),
				arcWidth / 2f, arcHeight / 2f, stroke);
	}

	/**
	 * Both end points are drawn.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + tx + 0.5f, y1 + ty + 0.5f, x2 + tx + 0.5f, y2 + ty + 0.5f, stroke);
	}

	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		if (arcAngle < 0) {
			startAngle += arcAngle;
			arcAngle = -arcAngle;
		}
		// Android's angles run clockwise: the same arc starts at its other end.
		canvas.drawArc(new RectF(x + tx, y + ty, x + tx + w, y + ty + h), -(startAngle + arcAngle), arcAngle, true, fill);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		canvas.drawBitmap(img.bitmap, anchorX(x, img.getWidth(), anchor) + tx, anchorY(y, img.getHeight(), anchor) + ty, null);
	}

	/**
	 * Only TRANS_NONE (0) is drawn as such; the game passes no other transform.
	 */
	public void drawRegion(Image img, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor) {
		drawRegionWithScale(img, xSrc, ySrc, w, h, transform, x, y, anchor, 10);
	}

	/**
	 * Scale in tenths (10 = 1:1); the anchor applies to the scaled size.
	 */
	public void drawRegionWithScale(Image img, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor, int scale) {
		int dw = w * scale / 10;
		int dh = h * scale / 10;
		x = anchorX(x, dw, anchor) + tx;
		y = anchorY(y, dh, anchor) + ty;
		src.set(xSrc, ySrc, xSrc + w, ySrc + h);
		dst.set(x, y, x + dw, y + dh);
		canvas.drawBitmap(img.bitmap, src, dst, scale == 10 ? null : scaled);
	}

	/**
	 * The region drawn only inside triCount triangles, each six ints (x0, y0, x1, y1, x2, y2).
	 */
	public void drawImageTR(Image img, int xSrc, int ySrc, int w, int h, int x, int y, int triCount, int[] tris) {
		Path path = new Path();
		for (int i = 0; i < triCount; i++) {
			int k = i * 6;
			path.moveTo(tris[k] + tx, tris[k + 1] + ty);
			path.lineTo(tris[k + 2] + tx, tris[k + 3] + ty);
			path.lineTo(tris[k + 4] + tx, tris[k + 5] + ty);
			path.close();
		}
		canvas.save();
		canvas.clipPath(path);
		drawRegion(img, xSrc, ySrc, w, h, 0, x, y, 0);
		canvas.restore();
	}

	public void drawRGB(int[] rgbData, int offset, int scanLength, int x, int y, int w, int h, boolean processAlpha) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (processAlpha) {
			b.setPixels(rgbData, offset, scanLength, 0, 0, w, h);
		} else {
			b.setPixels(Image.opaque(rgbData, offset, scanLength, w, h), 0, w, 0, 0, w, h);
		}
		canvas.drawBitmap(b, x + tx, y + ty, null);
	}

	/**
	 * Covers the clip with one colour, as android.graphics.Canvas.drawARGB does.
	 */
	public void drawARGB(int a, int r, int g, int b) {
		canvas.drawARGB(a, r, g, b);
	}

	/**
	 * Dims the clip: 0 leaves it, 15 is the darkest.
	 */
	public void drawImageFade(int level) {
		canvas.drawARGB(level * FADE_STEP, 0, 0, 0);
	}

	public void drawString(String str, int x, int y, int anchor) {
		Font f = font != null ? font : Font.getDefaultFont();
		Paint p = f.paint;
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		x = anchorX(x, f.stringWidth(str), anchor);
		if ((anchor & BASELINE) == 0) {
			// TOP (and anchor 0) puts the ascent at y; BOTTOM the descent; VCENTER the middle.
			y = anchorY(y, fm.descent - fm.ascent, anchor) - fm.ascent;
		}
		p.setColor(color);
		canvas.drawText(str, x + tx, y + ty, p);
	}

	public void drawChar(char c, int x, int y, int anchor) {
		drawString(String.valueOf(c), x, y, anchor);
	}
}
