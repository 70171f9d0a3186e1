package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings and texts from the assets, HCLib's kept flags, and sound switched off and on. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {
	@Before
	public void setUp() throws Exception {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).create().get();
		restartHCLib();
	}

	/** As Game.init and loadStrings load them: settings first, then the texts, twice. */
	@Test
	public void textsLoadOverSettingsAndMissingKeyIsItself() throws Exception {
		StringManager.init("translate", true);
		Game.LANG_NUM = 1;
		Game.loadStrings(-1);
		assertEquals("Quest", StringManager.getProperty("T0"));
		assertEquals("T9999", StringManager.getProperty("T9999"));
		// a one-language build: Game.init tests that the key comes back as itself
		assertEquals("LANGUAGES", StringManager.getProperty("LANGUAGES"));
		assertEquals(7, StringManager.getProperty("T0", 7));

		Game.loadStrings(-1);
		assertEquals(-6, StringManager.getProperty("LSK1", 0));
		assertEquals(1, StringManager.getProperty("MT3", 0));
		assertEquals("Quest", StringManager.getProperty("T0"));
	}

	/** The GPGS merge sets and saves the flags; only saved ones are there after a restart. */
	@Test
	public void byeEndlSurvivesRestart() throws Exception {
		assertFalse(HCLib.getGlobalProperty("byeEndl", false));
		HCLib.setGlobalProperty("byeEndl", true);
		HCLib.saveGlobalProperties();
		HCLib.setGlobalProperty("byePuzz", true);

		restartHCLib();
		assertTrue(HCLib.getGlobalProperty("byeEndl", false));
		assertFalse(HCLib.getGlobalProperty("byePuzz", false));
	}

	/** Music and effects (sound mode 2) switched off and on in Options, then a pause and resume. */
	@Test
	public void soundOffAndOnAgainRunsWithoutError() throws Exception {
		Field mode = Game.class.getDeclaredField("soundMode");
		mode.setAccessible(true);
		mode.setInt(null, 2);
		try {
			Game.initSound();
			Game.playMusic(0);
			Game.playSound(0);
			Game.setSoundOptions(false, false, 50, 50);
			Game.setSoundOptions(true, true, 80, 80);
			Game.playSound(1);
			Game.soundManager.destroy();
			Game.start();
			Game.playSound(2);
			Game.stopSound();
			assertEquals(1, Game.isOption[Game.OPTION_MUSIC]);
		} finally {
			mode.setInt(null, 0);
		}
	}

	private static void restartHCLib() throws Exception {
		Field global = HCLib.class.getDeclaredField("global");
		global.setAccessible(true);
		global.set(null, null);
	}
}
