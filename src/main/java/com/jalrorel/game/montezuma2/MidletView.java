package com.jalrorel.game.montezuma2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The software view. draw() paints the shown Canvas, on the caller's thread, into a frame Bitmap
 * at the game's size with one Graphics that lasts across frames (Game keeps the first one it
 * gets), then copies the frame, scaled, to the surface whenever there is one.
 */
public class MidletView extends SurfaceView implements SurfaceHolder.Callback {

	protected SurfaceHolder surfHolder;
	/** View size in pixels, set on layout. */
	protected int iWidth;
	protected int iHeight;
	private volatile boolean hasSurface;

	/** The last frame; lock it to read it whole. */
	Bitmap frame;
	private Graphics graphics;
	private final Paint scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MidletView(Context context) {
		super(context);
		construct();
	}

	public MidletView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
	}

	private void construct() {
		surfHolder = getHolder();
		surfHolder.addCallback(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		iWidth = w;
		iHeight = h;
	}

	/**
	 * Needs the holder, the size and a surface (the GL view draws only then).
	 */
	public boolean isReady() {
		return hasSurface && iWidth > 0 && iHeight > 0;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Waits for a copy in progress, so the surface is not used after it is gone.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (surfHolder) {
			hasSurface = false;
		}
	}

	/**
	 * Sleeps instead of drawing while the app is paused, so callers do not spin.
	 */
	public void draw(Canvas c) {
		if (c == null || AppCtrl.bStatePause) {
			Utils.sleep(30);
			return;
		}
		if (frame == null) {
			frame = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
			graphics = new Graphics(frame);
		}
		synchronized (frame) {
			graphics.reset();
			c.paint(graphics);
		}
		synchronized (surfHolder) {
			if (hasSurface) {
				android.graphics.Canvas sc = surfHolder.lockCanvas();
				if (sc != null) {
					sc.drawBitmap(frame, null, new Rect(0, 0, iWidth, iHeight), scalePaint);
					surfHolder.unlockCanvasAndPost(sc);
				}
			}
		}
	}

	/**
	 * The app ends: no more copies to the surface.
	 */
	public void destroy() {
		synchronized (surfHolder) {
			hasSurface = false;
		}
	}
}
