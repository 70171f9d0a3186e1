package com.jalrorel.game.montezuma2;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.util.Vector;

/**
 * Stand-in for the OpenGL renderer of the HD view: no GL. The Graphics of the draw thread paints,
 * through the software Graphics, into a frame Bitmap at the game's size; endPaint copies it,
 * scaled, to the surface. Textures are only records here.
 */
public class GraphicsOGL extends Graphics {

	/** Set when the surface changes; the draw thread then runs destroy() and init() again. */
	public static volatile boolean bNeedReinitGL = false;
	/** Texture records of the live ImageOGLs; also their lock. */
	public static final Vector activeTextures = new Vector();

	/** The last frame. */
	static Bitmap frame;
	private static GraphicsOGL main;
	private static SurfaceHolder holder;
	private static int surfaceWidth, surfaceHeight;
	private static final Paint scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public static class TextureInfo {
		public int textureID;
		public Bitmap textureBitmap;

		public TextureInfo(int textureID, Bitmap textureBitmap) {
			this.textureID = textureID;
			this.textureBitmap = textureBitmap;
		}
	}

	/**
	 * The view's Graphics: it draws into the frame from init() on.
	 */
	public GraphicsOGL() {
		main = this;
	}

	/**
	 * No GL here.
	 */
	public Object getGL() {
		return null;
	}

	public static void init(SurfaceHolder surfaceHolder, int width, int height) {
		holder = surfaceHolder;
		surfaceWidth = width;
		surfaceHeight = height;
		if (frame == null) {
			frame = Bitmap.createBitmap((int) (AppCtrl.WIDTHPIXELS / AppCtrl.scaleX),
					(int) (AppCtrl.HEIGHTPIXELS / AppCtrl.scaleY), Bitmap.Config.ARGB_8888);
			main.setTarget(frame);
		}
	}

	public static void destroy() {
		holder = null;
	}

	/**
	 * There are no GL textures to delete.
	 */
	public static void queueTextureToDelete(TextureInfo textureInfo) {
	}

	public static void beginPaint() {
		main.reset();
	}

	public static void endPaint() {
		SurfaceHolder h = holder;
		if (h == null) {
			return;
		}
		android.graphics.Canvas sc = h.lockCanvas();
		if (sc != null) {
			synchronized (frame) {
				sc.drawBitmap(frame, null, new Rect(0, 0, surfaceWidth, surfaceHeight), scalePaint);
			}
			h.unlockCanvasAndPost(sc);
		}
	}
}
