package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The six non-HD font strips (tools/fonts_levels.py): ImageFont finds every character the game
 * draws, and the widths in font_0.dat cover font_0.png exactly, so each glyph's x offset lies in
 * the strip.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFontTest {
	@Before
	public void setUp() {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void everyFontHoldsTheTextCharactersInsideItsStrip() throws Exception {
		for (int i = 0; i < 6; i++) {
			String path = "/f" + i + "/";
			ImageFont f = new ImageFont();
			f.init(path);
			for (char c = '!'; c <= '~'; c++) {
				assertTrue(path + c, c == '|' || f.sFont.indexOf(c) >= 0);
			}
			Image strip = Image.createImage(path + "font_0.png");
			assertEquals(path, strip.getWidth(), f.stringWidth(f.sFont) - f.tracing * f.sFont.length());
			assertEquals(path, strip.getHeight(), f.getHeight());
		}
	}
}
