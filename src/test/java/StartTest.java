/*
 * Drives the game canvas through the Phone helpers to check what the first start saves and that a
 * later start reaches states 4 and 5. It also calls KeyConfig directly for key codes, marked text
 * blocks and flags, including the false results for a missing file or marker. The last test paints
 * the ProgressBar marker into a one-pixel-high image and checks which columns turn red.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartShowsTheLanguageMenuAndSavesTheGame() throws Exception {
		GameCanvas canvas = Phone.fresh();
		Phone.runTo(canvas, 3, 5000);
		Object[] save = Phone.saved();
		// Slot 7 is expected to be false, matching the false that readFlag returns for SAVE_LANG
		// in game.cfg further down.
		assertEquals("SAVE_LANG of game.cfg", Boolean.FALSE, save[7]);
		assertEquals("/loc", save[8]);
		assertEquals(Boolean.FALSE, save[9]);
	}

	@Test
	public void secondStartGoesOnToLoading() throws Exception {
		Phone.runTo(Phone.fresh(), 3, 5000);
		// The fresh canvas is run first, so this second start follows a completed first start.
		GameCanvas canvas = Phone.started();
		Phone.step(canvas);
		Phone.runTo(canvas, 4, 5000);
		Phone.runTo(canvas, 5, 5000);
	}

	@Test
	public void keyConfigLoadsKeysTextsAndFlags() throws Exception {
		KeyConfig config = new KeyConfig();
		assertTrue(config.load("/keys.cfg"));
		// The key getters are static, so a successful load sets class-wide key codes.
		assertEquals(-5, KeyConfig.getFireKey());
		assertEquals(-6, KeyConfig.getYesKey());
		assertEquals(-7, KeyConfig.getNoKey());
		assertEquals(35, KeyConfig.getAltNoKey());
		assertEquals(53, KeyConfig.getSelectKey());
		assertEquals(42, KeyConfig.getAltFireKey());
		assertFalse(config.load("/missing.cfg"));

		String[] strings = new String[70];
		assertTrue(config.load("/fr/text", "TEXT_START", strings));
		assertEquals("Nouvelle partie", strings[0]);
		// Index 0 and index 69 are the first and last of the 70 slots filled after the TEXT_START
		// marker.
		assertEquals("Bravo", strings[69]);
		// The file exists here, so the false comes from the absent marker alone.
		assertFalse(config.load("/fr/text", "NO_MARKER", new String[70]));
		assertFalse(config.load("/missing/text", "TEXT_START", new String[70]));

		assertTrue(config.readFlag("/game.cfg", "LOAD_LANG"));
		assertFalse(config.readFlag("/game.cfg", "SAVE_LANG"));
		assertFalse(config.readFlag("/missing.cfg", "LOAD_LANG"));
	}

	@Test
	public void theLoadingMarkerStartsAtItsOffsetAndCountsFromTheMinimum() throws Exception {
		Phone.midlet();
		ProgressBar bar = new ProgressBar();
		assertTrue(bar.setRange(100, 200, 0, 10, true, false));
		bar.setValue(150);
		Image screen = Image.createImage(40, 1);
		bar.drawMarker(screen.getGraphics(), 20, 0);
		int[] row = new int[40];
		screen.getRGB(row, 0, 40, 0, 0, 40, 1);
		for (int x = 0; x < 40; x++) {
			// Masking with 0xFFFFFF drops alpha, so only columns 20 through 25 may be pure red:
			// with range 100 to 200 and value 150, the marker begins at the x offset 20 passed to
			// drawMarker.
			assertEquals("x " + x, x >= 20 && x <= 25, (row[x] & 0xFFFFFF) == 0xFF0000);
		}
	}
}
