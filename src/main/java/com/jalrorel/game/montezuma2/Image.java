package com.jalrorel.game.montezuma2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * MIDP Image over a Bitmap. In HD (the GL view) the factories make ImageOGL, which keeps a
 * texture record for each image.
 */
public class Image {

	public Bitmap bitmap;
	public String filename;

	protected Image() {
	}

	/**
	 * Runs once bitmap is set; ImageOGL registers its texture here.
	 */
	protected void init() {
	}

	private static Image create(Bitmap bitmap, String filename) {
		Image img = AppCtrl.HD ? new ImageOGL() : new Image();
		img.filename = filename;
		img.bitmap = bitmap;
		img.init();
		return img;
	}

	/**
	 * An image from the assets. Throws when the file is missing or is no image.
	 */
	public static Image createImage(String name) throws IOException {
		InputStream in = AppCtrl.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no image " + name);
		}
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("not an image " + name);
		}
		return create(bitmap, name);
	}

	/**
	 * A mutable image, white as in MIDP.
	 */
	public static Image createImage(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFFFFFF);
		return create(bitmap, null);
	}

	/**
	 * A mutable image that starts transparent.
	 */
	public static Image createImageTr(int width, int height) {
		return create(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), null);
	}

	/**
	 * Without processAlpha every pixel is opaque.
	 */
	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(processAlpha ? rgb : opaque(rgb, 0, width, width, height), 0, width, 0, 0, width, height);
		return create(bitmap, null);
	}

	static int[] opaque(int[] rgb, int offset, int scanLength, int width, int height) {
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out[y * width + x] = rgb[offset + y * scanLength + x] | 0xFF000000;
			}
		}
		return out;
	}

	/**
	 * Only a mutable image has one; for the others the Bitmap refuses, as MIDP does.
	 */
	public Graphics getGraphics() {
		return new Graphics(bitmap);
	}

	public void getRGB(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height) {
		bitmap.getPixels(rgbData, offset, scanLength, x, y, width, height);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
