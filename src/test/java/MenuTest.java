/*
 * Drives a real canvas through its menus with the Phone helper, pressing keys and checking the
 * canvas state, the settings, the string table and the saved record. Each key sequence follows the
 * item order that MenuScreen builds, so changing which items a page shows, or their order, changes
 * where these presses land.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	@Test
	public void languageMenuLoadsAndSavesTheChosenTexts() throws Exception {
		GameCanvas canvas = Phone.fresh();
		Phone.runTo(canvas, 3, 5000);
		// DOWN selects the second of the five language items, whose action is 11.
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(4, Phone.state(canvas));
		assertEquals("/fr", canvas.getLocalePath());
		assertEquals("/fr", Phone.saved()[8]);
		assertEquals("Nouvelle partie", StringTable.strings[0]);
	}

	@Test
	public void mainMenuStartsANewGameAndExits() throws Exception {
		GameCanvas canvas = Phone.mainMenu();
		Phone.press(canvas, Phone.FIRE);
		assertEquals(8, Phone.state(canvas));

		canvas = Phone.mainMenu();
		// UP from the first item wraps to the last main item, whose action is 9.
		Phone.press(canvas, Phone.UP);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(16, Phone.state(canvas));
	}

	@Test
	public void continueIsOnlyOfferedForAGameToResume() throws Exception {
		GameCanvas canvas = Phone.mainMenu();
		assertTrue(canvas.isEffectsOn());
		// No game to resume: the second item is Options, whose first toggles the effects.
		Phone.press(canvas, Phone.DOWN);
		// This FIRE opens the options page; the next one chooses its first item, which reports
		// action 3 while effects are on.
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		assertFalse(canvas.isEffectsOn());
		assertEquals(7, Phone.state(canvas));

		Phone.set(canvas, "resumeGame", Boolean.TRUE);
		Phone.set(canvas, "state", Integer.valueOf(6));
		Phone.runTo(canvas, 7, 2000);
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(8, Phone.state(canvas));
	}

	@Test
	public void optionsChangeTheSettingsAndBackSavesThem() throws Exception {
		GameCanvas canvas = Phone.mainMenu();
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		assertTrue(canvas.isSoundOn());
		Phone.press(canvas, Phone.DOWN);
		// Three FIREs on the difficulty item report actions 7, 8 and 6, which take the difficulty
		// from 0 to 1, then 2, then 0.
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		assertEquals("Hard, then back to Easy", 0, canvas.getDifficulty());
		Phone.press(canvas, Phone.FIRE);
		assertEquals(1, canvas.getDifficulty());
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		// Three DOWNs from the first language item select the fourth, with label and action 13.
		for (int i = 0; i < 3; i++) {
			Phone.press(canvas, Phone.DOWN);
		}
		// The language choice reopens the options page at selection 0, which is why a single UP
		// then reaches its last item.
		Phone.press(canvas, Phone.FIRE);
		assertEquals("/de", canvas.getLocalePath());
		assertEquals("Neues Spiel", StringTable.strings[0]);
		// Back on the options page: its last item saves and returns.
		Phone.press(canvas, Phone.UP);
		Phone.press(canvas, Phone.FIRE);
		Object[] save = Phone.saved();
		assertEquals(Integer.valueOf(1), save[0]);
		assertEquals(Boolean.TRUE, save[2]);
		assertEquals("/de", save[8]);
		Phone.press(canvas, Phone.FIRE);
		assertEquals("back on the main menu: New game", 8, Phone.state(canvas));
	}

	@Test
	public void helpPagesOnSelectThenReturns() throws Exception {
		GameCanvas canvas = Phone.mainMenu();
		for (int i = 0; i < 2; i++) {
			Phone.press(canvas, Phone.DOWN);
		}
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		// The first FIRE opened help and the second showed its next page; arrows are ignored on
		// help, so UP changes nothing.
		Phone.press(canvas, Phone.UP);
		assertEquals("the second page is shown", 7, Phone.state(canvas));
		// The help text ends after its second page here, so this FIRE returns to the main menu and
		// the next one starts a game.
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(8, Phone.state(canvas));

		canvas = Phone.mainMenu();
		for (int i = 0; i < 2; i++) {
			Phone.press(canvas, Phone.DOWN);
		}
		Phone.press(canvas, Phone.FIRE);
		// RIGHT_SOFT acts as a back key, leaving help for the main page at selection 0.
		Phone.press(canvas, Phone.RIGHT_SOFT);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(8, Phone.state(canvas));
	}

	@Test
	public void aboutShowsTheDescriptorAndReturns() throws Exception {
		assertEquals("Program", Phone.midlet().getAppProperty("MIDlet-Name"));
		GameCanvas canvas = Phone.mainMenu();
		for (int i = 0; i < 3; i++) {
			Phone.press(canvas, Phone.DOWN);
		}
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(8, Phone.state(canvas));
	}

	@Test
	public void pauseMenuTogglesTheOptionsContinuesAndLeaves() throws Exception {
		GameCanvas canvas = Phone.play();
		Phone.press(canvas, Phone.RIGHT_SOFT);
		Phone.runTo(canvas, 11, 1000);
		// DOWN reaches effects, the second of the pause list's four items.
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		assertFalse(canvas.isEffectsOn());
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		assertTrue(canvas.isSoundOn());
		// Key 35, Canvas.KEY_POUND, is taken as back, which in the pause menu reports action 1,
		// the same as its first item.
		Phone.press(canvas, 35);
		Phone.runTo(canvas, 9, 1000);

		// The phone pausing the game opens the same menu; its last item leaves.
		canvas.pause();
		canvas.resume();
		assertEquals(11, Phone.state(canvas));
		Phone.press(canvas, Phone.UP);
		Phone.press(canvas, Phone.FIRE);
		Phone.runTo(canvas, 7, 1000);
	}

	@Test
	public void backKeyDoesNothingOnTheTopMenus() throws Exception {
		GameCanvas canvas = Phone.fresh();
		Phone.runTo(canvas, 3, 5000);
		Phone.press(canvas, Phone.RIGHT_SOFT);
		assertEquals(3, Phone.state(canvas));

		canvas = Phone.mainMenu();
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, 35);
		assertEquals(7, Phone.state(canvas));
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		assertFalse("still on Options", canvas.isEffectsOn());
	}
}
