/*
 * Runs a MIDP game screen as an integer state machine: update() advances the current state,
 * paint() draws it, keyPressed routes keys by state, and setState() loads or drops images on
 * entry. Start-up goes from the logo (1) through an optional language menu (2, 3), resource
 * loading (4) and an intro (5) to the main menu (6, 7). Play goes from the stage screen (8) into
 * the level (9), with the pause menu in 10 to 12, results in 14 and 15, a timed screen in 13 and
 * the error screen in 16, which quits after two seconds. Progress and settings live in record 1 of
 * the "DWSave" record store, read by loadGame and written by saveGame in one fixed field order.
 * hideNotify and showNotify call pause() and resume() to keep timing and menus across
 * interruptions.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas holds the MIDlet, every game object and all shared counters; the MIDlet is passed to
 * the font loader and receives the quit and pause calls.
 */
public final class GameCanvas extends Canvas {

	// MIDP declarations //

	/** The MIDlet object used to retrieve game resources */
	private MIDletBase midlet = null;

	/** The logo image shown at start-up and on the error screen */
	private Image logo = null;

	/** The background image used on the main title screens */
	private Image splash = null;

	/** The overlay image drawn on top of the splash image */
	private Image title = null;

	/** The sound data that will be used for playing sounds */
	public static final byte[] soundData = {
		0x02, 0x4A, 0x3A, (byte)0x80, 0x40, 0x00, (byte)0xF3, 0x48, 0x22, (byte)0xC3, 0x4C, 0x35, 0x02, (byte)0xAC, 0x22, (byte)0xC0, 0x00
	};

	// Game states //

	/** The current game state */
	private int state;

	/** The current difficulty setting */
	private int difficulty;

	/** The current stage number (0..9) */
	private int stage;

	/** The X co-ordinate of the map scroll offset */
	private int scrollX;

	/** The Y co-ordinate of the map scroll offset */
	private int scrollY;

	/** System time when the current state was entered */
	private long stateTime;

	/** System time when the game was paused; also the time counted down on the final screen */
	private long clockStart;

	/** The score during the countdown screen */
	private int score;

	/** The bonus during the countdown screen */
	private int bonus;

	/** The total score at the end of the level = "score" + "bonus" */
	private int totalPoints;

	/** The total amount of objects in all the finished stages */
	private int totalTarget;

	/** The total amount of collected objects */
	private int totalCollected;

	/** The total score at the end of the game [final game screen] */
	private int totalScore;

	/** The total amount of time elapsed in the finished stages */
	private long totalTime;

	/** Countdown is finished */
	private boolean levelDone;

	/** Option stored with the saved game, toggled from the menus */
	private boolean soundOn;

	/** A level is going to be started */
	private boolean startPending;

	/** The previous session can be resumed from the menu */
	private boolean resumeGame;

	/** The LOAD_LANG flag read from `game.cfg' */
	private boolean langConfigured;

	// Game settings //

	/** Whether sound effects are played */
	private boolean effectsOn;

	/** The game engine code is paused */
	private boolean paused;

	/** Path of the current language resources */
	private String localePath = null;

	/** The saved data and the texts have been loaded */
	private boolean menuReady;

	/** The resources for a level are loaded */
	private boolean levelLoaded;

	// Game objects //

	/** The menu screen */
	private MenuScreen menu = null;

	/** The key configuration */
	private KeyConfig keys = null;

	/** The TextRenderer object used to draw text on-screen */
	private TextRenderer font = null;

	/** The progress bar shown while loading */
	private ProgressBar progressBar = null;

	/** The level background drawing object */
	private TileMap tileMap = null;

	/** The player */
	private Player player = null;

	/** The timer/clock display object */
	private TimerDisplay clock = null;

	/** The StringTable object that manages the string array */
	private StringTable texts = null;

	/** The string array used for displaying the text strings */
	private String[] strings = null;

	/** The Image object used as back buffer during rendering */
	private static Image backBuffer = null;

	/**
	 * Created by createSound during loadResources and re-initialised with new tone data on each
	 * playSound call; until then playSound's call fails inside its try block and nothing plays.
	 */
	private Sound sound;


	/**
	 * Only stores the MIDlet; initialize() must succeed before use, since it creates the key
	 * configuration, font and strings that the states rely on.
	 */
	public GameCanvas(MIDletBase mb) {
		midlet = mb;
	}

	/**
	 * Null when the device double-buffers the canvas, which paint() takes as the signal to draw
	 * straight to the screen graphics.
	 */
	private static Image getBackBuffer() {
		return backBuffer;
	}

	/**
	 * Switches to the given game state
	 */
	public final void setState(int value) {
		state = value;
		// States 1, 7 and 16 record their entry time for timed waits; the error screen reloads the
		// logo if the language menu dropped it, and a failed load leaves it null so paint skips
		// it.
		if (state == 1 || state == 7 || state == 16) {
			stateTime = System.currentTimeMillis();
			if (state == 16 && logo == null) {
				try {
					logo = Image.createImage("/logo.png");
				} catch (Exception e) {
					logo = null;
				}
			}
		} else if (state == 8 || state == 12 || state == 4 || state == 6) {
			// Entering 4, 6, 8 or 12 discards the current menu, so the next menu state builds a
			// fresh one through initMenu; 6 always reloads the splash image, 8 only when it is
			// missing.
			if (menu != null) {
				menu = null;
			}
			if (state == 6) {
				loadBackground("/splash.png");
			} else if (state == 8 && splash == null) {
				loadBackground("/splash.png");
			}
		} else if (state == 13 || state == 5 || state == 14 || state == 15) {
			// Results are booked on entering 14, and the totals are copied into the countdown
			// fields on entering 15, before loadStateImages resets the stateTime that both
			// countdowns measure from.
			if (state == 14) {
				recordResult();
			} else if (state == 15) {
				restoreResult();
			}
			loadStateImages();
		} else if (state == 2 && logo != null) {
			logo = null;
		}
	}

	public final int getDifficulty() {
		return difficulty;
	}

	public final boolean isSoundOn() {
		return soundOn;
	}

	public final boolean isEffectsOn() {
		return effectsOn;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final String getLocalePath() {
		return localePath;
	}


	/**
	 * Initialises the game resources; returns false on failure
	 */
	public final boolean initialize(String logoFile) {
		// Full-screen mode is set first so that getWidth and getHeight below report the whole
		// display, which sizes the back buffer.
		setFullScreenMode(true);
		// Without native double buffering, paint draws into a screen-sized off-screen image and
		// copies it to the display at the end.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(getWidth(), getHeight());
		} else {
			backBuffer = null;
		}

		try {
			// Each resource failure returns false at once and leaves the later resources unloaded.
			logo = Image.createImage(logoFile);
		} catch (Exception e) {
			logo = null;
			return false;
		}

		keys = new KeyConfig();
		if (!keys.load("/keys.cfg")) {
			return false;
		}

		font = new TextRenderer();
		if (!font.load(midlet, "/font_en.png", "/font_eu.png", 8, 8, 2)) {
			return false;
		}

		// Texts start from the "/loc" folder; loadGame later replaces localePath with the saved
		// one. strings then keeps a reference to the static table that loadStrings filled.
		localePath = "/loc";
		texts = new StringTable();
		if (!StringTable.loadStrings(keys, getLocalePath() + "/text")) {
			return false;
		}
		strings = StringTable.strings;

		difficulty = 0;
		stage = 0;

		score = 0;
		bonus = 0;
		totalPoints = 0;
		totalTarget = 0;
		totalCollected = 0;
		totalScore = 0;
		totalTime = 0;
		levelDone = false;
		soundOn = false;
		startPending = false;
		resumeGame = false;
		// langConfigured comes from the LOAD_LANG entry of game.cfg and is passed to every menu
		// layout.
		langConfigured = keys.readFlag("/game.cfg", "LOAD_LANG");
		effectsOn = false;
		paused = false;
		showLangMenu = false;
		menuReady = false;
		levelLoaded = false;

		// The logo state's first update loads the save and the texts.
		setState(1);
		return true;
	}

	/**
	 * Builds the single Sound object from the built-in tone data; any exception from the sound API
	 * makes it return false, which loadResources treats as a load failure.
	 */
	private boolean createSound() {
		try {
			sound = new Sound(soundData, Sound.FORMAT_TONE);
			return true;
		  } catch (Exception e) {
		  }
		return false;
	}

	/**
	 * A failure leaves the field null instead of keeping the previous image.
	 */
	private void loadBackground(String path) {
		try {
			splash = Image.createImage(path);
		} catch (Exception e) {
			splash = null;
		}
	}

	private void loadOverlay(String path) {
		try {
			title = Image.createImage(path);
		} catch (Exception e) {
			title = null;
		}
	}

	/**
	 * Picks images for screens 5, 13, 14 and 15: screen 5 uses intro.png as background under
	 * title.png, while with the "/en" locale screen 13 gets over.png and 14 or 15 get win.png.
	 * Other locales keep the current overlay, and paint draws a text line instead. stateTime is
	 * reset last so screen timers start after the loading.
	 */
	private void loadStateImages() {
		int curState = state;
		boolean english = getLocalePath().equals("/en");

		// The splash is loaded only when missing, except on screen 5, which always replaces it
		// below.
		if (splash == null && curState != 5) {
			loadBackground("/splash.png");
		}

		if (curState == 5) {
			loadBackground("/intro.png");
			loadOverlay("/title.png");
		} else if (english && curState == 13) {
			loadOverlay("/over.png");
		} else if (english) {
			loadOverlay("/win.png");
		}

		stateTime = System.currentTimeMillis();
	}

	/** Whether the language menu is shown at start-up */
	private boolean showLangMenu;

	/**
	 * Restores the saved fields from record 1, or on the first run writes defaults. The read order
	 * must match saveGame exactly, or every later field is misread. On a first run the
	 * language-menu flag kept in memory comes from LOAD_LANG, while the stored one comes from
	 * SAVE_LANG through saveGame's override. Returns false if the store fails or if that first
	 * save fails.
	 */
	private boolean loadGame() {
		boolean result = true;
		boolean save = false;
		boolean lang = false;
		byte[] data = null;
		try {
			// Open or create the database
			RecordStore store;
			// Passing true creates the store when absent, so a first run reaches the else branch
			// with zero records.
			store = RecordStore.openRecordStore("DWSave", true);
			if (store.getNumRecords() > 0) {
				// There is saved data, so restore it
				data = store.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				difficulty = dis.readInt();
				stage = dis.readInt();
				soundOn = dis.readBoolean();
				totalTarget = dis.readInt();
				totalCollected = dis.readInt();
				totalScore = dis.readInt();
				totalTime = dis.readLong();
				showLangMenu = dis.readBoolean();
				localePath = dis.readUTF();
				resumeGame = dis.readBoolean();
				dis.close();
			} else {
				difficulty = 0;
				stage = 0;
				soundOn = false;
				totalTarget = 0;
				totalCollected = 0;
				totalScore = 0;
				totalTime = 0;
				localePath = "/loc";
				showLangMenu = keys.readFlag("/game.cfg", "LOAD_LANG");
				resumeGame = false;
				lang = keys.readFlag("/game.cfg", "SAVE_LANG");
				save = true;
			}
			// Close the database
			store.closeRecordStore();
		} catch (Exception e) {
			result = false;
		}
		// The first save runs after the store is closed, since saveGame opens it again itself.
		if (save) {
			result = saveGame(save, lang);
		}
		return result;
	}

	/**
	 * saveLang selects what fills the language-menu slot: the passed value when true, otherwise
	 * the current showLangMenu. Only loadGame passes true; every other caller passes false, false
	 * to keep the current flag. Fields are serialised to a byte array first, in this order:
	 * difficulty, stage, sound option, target, collected, score, time, language-menu flag, locale
	 * path, resume flag. Record 1 is then replaced, or added when the store is empty.
	 */
	private boolean saveGame(boolean saveLang, boolean language) {
		boolean result = true;
		byte[] data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(getDifficulty());
			dos.writeInt(stage);
			dos.writeBoolean(isSoundOn());
			dos.writeInt(totalTarget);
			dos.writeInt(totalCollected);
			dos.writeInt(totalScore);
			dos.writeLong(totalTime);
			if (saveLang) {
				dos.writeBoolean(language);
			} else {
				dos.writeBoolean(showLangMenu);
			}
			dos.writeUTF(getLocalePath());
			dos.writeBoolean(resumeGame);
			dos.close();
			data = baos.toByteArray();
			baos.close();

			RecordStore store;
			store = RecordStore.openRecordStore("DWSave", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Reuses an existing menu object but reapplies style and layout each time; gameMenu and
	 * langMenu select the layout, and every call site passes resumeGame as items. Returns false
	 * when either step fails.
	 */
	private boolean initMenu(int x, int y, int width, int height,
	                         boolean gameMenu, boolean items, boolean langMenu) {
		if (menu == null) {
			menu = new MenuScreen();
		}
		if (!menu.setStyle(font, 0xDD333366, 0xFF666699, 10)) {
			return false;
		}
		if (!menu.layout(this, x, y, width, height, gameMenu, items, langMenu, langConfigured)) {
			return false;
		}
		return true;
	}


	/**
	 * Advances the loading bar by whole blocks of 100 and forces a synchronous repaint, because
	 * loading runs inside update() and repaint() alone would only queue the redraw. Example:
	 * reportProgress(300, 2) sets the bar to 500 and returns 500.
	 */
	public final int reportProgress(int val, int blocks) {
		final int BLOCK_SIZE = 100;

		val += blocks * BLOCK_SIZE;
		progressBar.setValue(val);
		repaint();
		serviceRepaints();

		return val;
	}

	/**
	 * Loads level assets once per load cycle; levelLoaded stops repeats until unloadResources
	 * clears it, and objects kept from an earlier cycle are reused. The bar spans 0 to 1600: the
	 * steps below add four blocks, then 600 for the tile images, then two, one and one, ending at
	 * 1400. On failure it returns false with levelLoaded still false, so a later call starts over
	 * with a new bar.
	 */
	private boolean loadResources() {
		if (!levelLoaded) {
			int progress = 0;

			progressBar = new ProgressBar();
			progressBar.setRange(0, 16 * 100, 0, getWidth(), true, false);

			if (tileMap == null) {
				tileMap = new TileMap();
			}

			if (clock == null) {
				clock = new TimerDisplay();
			}

			if (player == null) {
				player = new Player();
			}

			progress = reportProgress(progress, 1);

			// The map's init receives the player and the player's init receives the map and clock,
			// so all three are constructed before either init runs.
			if (!tileMap.init(player, this, getWidth(), getHeight())) {
				return false;
			}
			progress = reportProgress(progress, 1);

			clock.reset(getWidth());
			progress = reportProgress(progress, 1);

			if (!player.init(this, tileMap, clock, keys, getWidth(), getHeight())) {
				return false;
			}
			progress = reportProgress(progress, 1);

			// The canvas and the running value are passed in; afterwards the local count is moved
			// on by six blocks.
			if (!tileMap.loadImages("/tileset_mid.png", "/tileset_front.png", "/obj_s.png", "/obj_l.png",
			               "/waterfill.png", "/river.png", "/bubble.png", "/hazard.png", this, progress)) {
				return false;
			}
			progress += 6 * 100;

			if (!player.loadImages("/player.png", "/stars.png", "/life.png")) {
				return false;
			}
			progress = reportProgress(progress, 2);

			// The clock takes its object icons from the tile map, so the tile images must load
			// first.
			if (!clock.load("/clock.png", "/clockicon.png", tileMap.getObjectIcon(true), tileMap.getObjectIcon(false))) {
				return false;
			}
			progress = reportProgress(progress, 1);

			if (!createSound()) {
				return false;
			}

			progress = reportProgress(progress, 1);

			// Dropping the bar marks loading as finished; paint for state 4 checks it for null.
			progressBar = null;

			levelLoaded = true;
		}

		return true;
	}

	/**
	 * Releases the level objects and requests garbage collection; clearing levelLoaded makes the
	 * next loadResources rebuild everything. pause() calls this when the app is interrupted during
	 * loading.
	 */
	private void unloadResources() {
		progressBar = null;
		tileMap = null;
		clock = null;
		player = null;
		System.gc();

		levelLoaded = false;
	}

	/**
	 * The resume flag is set and saved before the level loads, so the stored record shows a
	 * session in progress; the clock is then reset and started from the current time.
	 */
	private boolean startLevel() {
		if (menu != null) {
			menu = null;
		}
		resumeGame = true;
		saveGame(false, false);
		if (!tileMap.loadLevel(stage, getDifficulty())) {
			return false;
		}
		clock.reset(getWidth());
		clock.setStartTime(System.currentTimeMillis());
		return true;
	}

	/** Closes the pause menu and continues the running level */
	private void closePauseMenu() {
		// clockStart holds the time the pause began, taken in update state 10 or in pause(), and
		// is handed to the clock before play resumes in state 9.
		if (menu != null) {
			menu = null;
		}
		tileMap.resume();
		player.resume();
		clock.addPausedTime(clockStart);
		setState(9);
	}


	/**
	 * Example: at difficulty 1 each item is worth 750, and collecting all 12 of 12 adds 50000, so
	 * score is 59000. A level time under 900000 ms earns a tenth of the remainder: 300000 ms gives
	 * a bonus of 60000 and totalPoints of 119000. Both are added to the running totals and saved
	 * at once, so they persist even if the app closes on the results screen.
	 */
	private void recordResult() {
		int stagePoints = getDifficulty() == 0 ? 500 : getDifficulty() == 1 ? 750 : 1000;
		int levelPoints = (player.getCollected() == tileMap.getObjectCount()) ? 50000 : 0;

		score = player.getCollected() * stagePoints + levelPoints;

		long time = player.getElapsedTime();
		if (time < 900000L) {
			bonus = (900000 - (int) time) / 10;
		} else {
			bonus = 0;
		}
		totalPoints = score + bonus;

		totalTarget += tileMap.getObjectCount();
		totalCollected += player.getCollected();
		totalScore += totalPoints;
		totalTime += time;

		saveGame(false, false);

		levelDone = false;
	}

	/**
	 * Loads the final screen's countdown fields from the totals: score from the collected count,
	 * clockStart from total time and totalPoints from total score. paint shows each total minus
	 * its countdown field, so the figures count up from zero as these fall.
	 */
	private void restoreResult() {
		score = totalCollected;
		clockStart = totalTime;
		totalPoints = totalScore;
	}

	/**
	 * step is 150 per whole second since the screen was entered, and each update lowers score and
	 * bonus by four steps. Example: within the first second step is 0 and nothing changes; at 2.5
	 * s step is 300, so each update takes 1200 off both. Each value clamps at zero, and levelDone
	 * is set once both reach it, which lets a key press move on.
	 */
	private void tickScoreDown() {
		if (!levelDone) {
			int step = (int)((System.currentTimeMillis() - stateTime) / 1000 * 150);

			boolean scoreDone = false;
			boolean bonusDone = false;
			int newScore = score - (step << 2);
			int newBonus = bonus - (step << 2);
			if (newScore > 0) {
				score = newScore;
			} else {
				score = 0;
				scoreDone = true;
			}
			if (newBonus > 0) {
				bonus = newBonus;
			} else {
				bonus = 0;
				bonusDone = true;
			}

			if (scoreDone && bonusDone) {
				levelDone = true;
			}
		}
	}

	/**
	 * Per update, score (the collected count here) drops by 10, totalPoints by step and clockStart
	 * by four steps, where step is 1500 per whole second since entry. Example: at 3.2 s step is
	 * 4500, so points fall by 4500 and time by 18000 ms each update. levelDone needs all three at
	 * zero.
	 */
	private void tickTimeDown() {
		if (!levelDone) {
			int step = (int)((System.currentTimeMillis() - stateTime) / 1000 * 1500);

			boolean scoreDone = false;
			boolean pointsDone = false;
			boolean timeDone = false;
			int newScore = score - 10;
			int newPoints = totalPoints - step;
			long newTime = clockStart - (step << 2);
			if (newScore > 0) {
				score = newScore;
			} else {
				score = 0;
				scoreDone = true;
			}
			if (newPoints > 0) {
				totalPoints = newPoints;
			} else {
				totalPoints = 0;
				pointsDone = true;
			}
			if (newTime > 0) {
				clockStart = newTime;
			} else {
				clockStart = 0;
				timeDone = true;
			}

			if (scoreDone && pointsDone && timeDone) {
				levelDone = true;
			}
		}
	}

	/**
	 * The offset is the player's map position minus its on-screen position, so the map is drawn
	 * shifted to keep the player at that screen spot. Only state 9's paint calls this; the pause
	 * screens reuse the last value.
	 */
	private void updateScroll() {
		scrollX = player.getX() - player.getScreenX();
		scrollY = player.getY() - player.getScreenY();
	}


	/**
	 * Plays only when effects are on; any exception from the sound API is caught here so it does
	 * not stop the update.
	 */
	public final void playSound(byte[] data, int loops) {
		if (isEffectsOn()) {
			try {
				sound.init(data, Sound.FORMAT_TONE);
				sound.play(loops);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Advances the state machine by one step. Some states do one-off work and move straight on,
	 * while others wait on time, menu actions or flags set by keyPressed.
	 */
	public final void update() {
		switch (state) {
		case 1:	// start-up: load saved data and texts
			// The first pass loads the save and the texts; later passes wait two seconds from
			// entering state 1, then choose the language menu or loading according to the saved
			// flag.
			if (!menuReady) {
				// Load the main database
				if (!loadGame()) {
					setState(16);
					break;
				}

				// Load the text resources for static text display
				if (texts == null) {
					texts = new StringTable();
				}
				if (!StringTable.loadStrings(keys, getLocalePath() + "/text")) {
					setState(16);
				}
				menuReady = true;
			} else {
				if (System.currentTimeMillis() > (stateTime + 2000)) {
					if (showLangMenu) {
						setState(2);
					} else {
						setState(4);
					}
				}
			}
			break;

		case 2:	// create the language menu
			// A menu that cannot be built sends the game to the error state.
			if (!initMenu(0, 0, getWidth(), getHeight(), false, resumeGame, true)) {
				setState(16);
				break;
			}
			setState(3);
			break;

		case 3:	// language menu
			if (menu != null) {
				String path = "/loc";
				boolean changed = false;

				// Actions 10 to 14 pick a locale folder; any other action leaves the menu open.
				int action = menu.getAction();

				if (action == 10) {
					path = "/en";
					changed = true;
				} else if (action == 11) {
					path = "/fr";
					changed = true;
				} else if (action == 12) {
					path = "/it";
					changed = true;
				} else if (action == 13) {
					path = "/de";
					changed = true;
				} else if (action == 14) {
					path = "/es";
					changed = true;
				}

				if (changed) {
					// The save is reloaded first because loadGame overwrites localePath with the
					// stored one; the chosen path is then set, its texts loaded and the result
					// saved as the new default.
					if (!loadGame()) {
						setState(16);
						break;
					}
					localePath = path;

					// Change the string table to display the right language
					if (texts == null) {
						texts = new StringTable();
					}
					if (!StringTable.loadStrings(keys, getLocalePath() + "/text")) {
						setState(16);
						break;
					}
					// ... and save the chosen language as standard
					if (!saveGame(false, false)) {
						setState(16);
					} else {
						setState(4);
					}
				}
			}
			break;

		case 4:	// load the game resources
			if (!loadResources()) {
				setState(16);
				break;
			}
			setState(5);
			break;

		case 5:	// intro screen
			// After 30 s without a key the intro continues to the main menu with effects off;
			// keyPressed handles an earlier choice.
			if (System.currentTimeMillis() > stateTime + 30000L) {
				effectsOn = false;
				setState(6);
				break;
			}
			break;

		case 6:	// create the main menu
			if (splash == null) {
				loadBackground("/splash.png");
			}
			loadOverlay("/title.png");
			// With both images present, the menu starts below the title and its height leaves room
			// for two text lines at the bottom; otherwise it fills the screen. Example: a
			// 208-pixel screen, a 60-pixel title and 8-pixel characters give y 60 and height 132.
			int y = 0;
			int height = getHeight();
			if (title != null && splash != null) {
				y = title.getHeight();
				height = getHeight() - title.getHeight() - (font.getCharHeight() << 1);
			}

			if (!initMenu(0, y, getWidth(), height, false, resumeGame, false)) {
				setState(16);
				break;
			}
			setState(7);
			break;

		case 7:	// main menu
			if (menu != null) {
				// Action 0 clears the stage and all totals before the stage screen, and 1 goes
				// there keeping the saved ones. 2 and 3 switch effects, 6 to 8 set the difficulty,
				// 15 and 16 the sound option, 9 enters the error state that quits, and 10 to 14
				// switch language.
				int action = menu.getAction();
				if (action == 2) {
					effectsOn = true;
				} else if (action == 3) {
					effectsOn = false;
				}
				if (action == 0) {
					stage = 0;
					score = 0;
					bonus = 0;
					totalPoints = 0;
					totalTarget = 0;
					totalCollected = 0;
					totalScore = 0;
					totalTime = 0;
					setState(8);
				} else if (action == 1) {
					setState(8);
				} else if (action == 6) {
					difficulty = 0;
				} else if (action == 7) {
					difficulty = 1;
				} else if (action == 8) {
					difficulty = 2;
				} else if (action == 15) {
					soundOn = false;
				} else if (action == 16) {
					soundOn = true;
				} else if (action == 9) {
					setState(16);
				} else {
					String path = "/loc";
					boolean changed = false;
					if (action == 10) {
						path = "/en";
						changed = true;
					} else if (action == 11) {
						path = "/fr";
						changed = true;
					} else if (action == 12) {
						path = "/it";
						changed = true;
					} else if (action == 13) {
						path = "/de";
						changed = true;
					} else if (action == 14) {
						path = "/es";
						changed = true;
					}
					if (changed) {
						localePath = path;
						// Change the string table to display the right language
						if (texts == null) {
							texts = new StringTable();
						}
						if (!StringTable.loadStrings(keys, getLocalePath() + "/text")) {
							setState(16);
							break;
						}
					}
				}
				// Only action 17 writes the settings here; other changes stay in memory until the
				// next save.
				if (action == 17) {
					saveGame(false, false);
				}
			}
			break;

		case 8:	// stage information screen
			// keyPressed only sets startPending, so the level load runs here in update; a failed
			// load goes to the error state.
			if (startPending) {
				if (startLevel()) {
					startPending = false;
					setState(9);
				} else {
					setState(16);
				}
				break;
			}
			break;

		case 9:	// playing
			// The map and clock advance only on updates where the player's tick returns true.
			if (player.tick()) {
				tileMap.update(scrollX, scrollY);
				clock.tick();
			}
			break;

		case 10:	// create the pause menu
			// If the pause menu cannot be built, play continues; otherwise clockStart records when
			// the pause began, for closePauseMenu.
			if (!initMenu(0, 0, getWidth(), getHeight(), true, resumeGame, false)) {
				setState(9);
				break;
			}
			clockStart = System.currentTimeMillis();
			setState(11);
			break;

		case 11:	// pause menu
			if (menu != null) {
				int action = menu.getAction();
				// Action 1 leaves through state 12, which closes the menu and resumes the level;
				// action 9 goes to the main menu without resuming the level objects.
				if (action == 1) {
					setState(12);
				}
				if (action == 2) {
					effectsOn = true;
				} else if (action == 3) {
					effectsOn = false;
				}
				if (action == 15) {
					soundOn = false;
				} else if (action == 16) {
					soundOn = true;
				} else if (action == 9) {
					setState(6);
				}
				break;
			}
			break;

		case 12:	// leave the pause menu
			closePauseMenu();
			break;

		case 13:
			// Screen 13 stays for two seconds and then returns to the main menu.
			if (System.currentTimeMillis() > stateTime + 2000L) {
				setState(6);
				break;
			}
			break;

		case 14:	// stage results
			tickScoreDown();
			break;

		case 15:	// final results
			tickTimeDown();
			break;

		case 16:	// error
			// The error screen shows the logo for two seconds, then asks the MIDlet to quit.
			if (System.currentTimeMillis() > stateTime + 2000L) {
				midlet.quit();
				break;
			}
			break;
		}
	}


	protected final void paint(Graphics bufferGraphics) {
		// The screen graphics are kept so the back buffer, when used, can be copied onto them at
		// the end.
		Graphics origGraphics = bufferGraphics;

		/*
		 * When the device does not double-buffer the canvas, everything is
		 * drawn into the back buffer, which is copied to the screen at the end.
		 */
		if (getBackBuffer() != null) {
			bufferGraphics = getBackBuffer().getGraphics();
		}

		switch (state) {
		case 1:
		case 16:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

			if (logo != null) {
				// Centres the logo by subtracting half its size from half the screen size.
				bufferGraphics.drawImage(logo,
				                         (getWidth() >> 1) - (logo.getWidth() >> 1),
				                         (getHeight() >> 1) - (logo.getHeight() >> 1),
				                         Graphics.LEFT | Graphics.TOP);
			}
			break;

		case 2:
		case 6:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
			break;

		case 3:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
			if (menu != null) {
				menu.draw(bufferGraphics, getWidth(), getHeight());
			}
			break;

		case 4:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

			if (strings[9] != null) {
				// Centres the loading text using half its length times the character width: 10
				// characters of 8 px on a 176-pixel screen give x = 88 - 40 = 48. The bar's marker
				// is drawn along the text's middle line.
				int x = (getWidth() >> 1) - (strings[9].length() >> 1) * font.getCharWidth();
				int y = (getHeight() >> 1) - (font.getCharHeight() >> 1);
				bufferGraphics.setColor(0xff0000);
				if (progressBar != null) {
					progressBar.drawMarker(bufferGraphics, 0, y + (font.getCharHeight() >> 1));
				}
				font.drawString(bufferGraphics, strings[9], x, y);
			}
			break;

		case 5:
		case 13:
		case 14:
		case 15: {
			int curState = state;
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

			bufferGraphics.drawImage(splash,
			                         (getWidth() >> 1) - (splash.getWidth() >> 1),
			                         0, Graphics.LEFT|Graphics.TOP);

			// Screen 5 and the English locale draw the overlay that loadStateImages chose; other
			// locales draw a text line instead, strings[68] on screen 13 and strings[69] on 14 and
			// 15, centred near the top.
			if (curState == 5 || getLocalePath().equals("/en")) {
				int x = (getWidth() >> 1) - (title.getWidth() >> 1);
				int y = title.getHeight() >> 3;
				bufferGraphics.drawImage(title, x, y, Graphics.LEFT|Graphics.TOP);
			} else {
				String message = null;
				if (curState == 13) {
					message = strings[68];
				} else if (curState == 14 || curState == 15) {
					message = strings[69];
				}
				font.drawString(bufferGraphics, message,
				                (getWidth() >> 1) - (message.length() * font.getCharWidth() >> 1),
				                (font.getCharHeight() + font.getLineSpacing()) >> 1);
			}

			// The intro prompts appear after two seconds, the same delay keyPressed waits before
			// accepting keys there.
			if (curState == 5 && System.currentTimeMillis() > (stateTime + 2000)) {
				font.drawParagraph(bufferGraphics, strings[6], 0, getHeight() - (font.getCharHeight() << 2),
				                   getWidth(), getHeight(), 0, strings[6].length());

				int y = getHeight() - (font.getCharHeight() + font.getLineSpacing());
				font.drawString(bufferGraphics, strings[7], 0, y);
				font.drawString(bufferGraphics, strings[8], getWidth() - strings[8].length() * font.getCharWidth(), y);

			} else if (curState == 14) {
				int lineHeight = font.getCharHeight() + font.getLineSpacing();
				int charWidth = font.getCharWidth();

				String div = null;

				String text = strings[36];
				int x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				int y = lineHeight + title.getHeight();
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight;
				// The collected count comes from the player, while the score beside it is the
				// countdown value from tickScoreDown.
				text = player.getCollected() + "/" + tileMap.getObjectCount();
				font.drawString(bufferGraphics, text, charWidth, y);
				text = Integer.toString(score);
				int right = getWidth() - charWidth;
				font.drawString(bufferGraphics, text, right - text.length() * charWidth, y);

				y += lineHeight;
				x = (getWidth() >> 1) - (strings[35].length() * charWidth >> 1);
				font.drawString(bufferGraphics, strings[35], x, y);

				y += lineHeight;
				final long MINUTE = 60 * 1000L;
				// Turns milliseconds into m:ss with a zero-padded second: 125000 ms gives 2
				// minutes and 5 seconds, shown as "2:05".
				int minutes = (int)(player.getElapsedTime() / MINUTE);
				int seconds = (int)((player.getElapsedTime() - (minutes * MINUTE)) / 1000);
				if (seconds >= 10) {
					div = Integer.toString(minutes) + ":" + Integer.toString(seconds);
				} else {
					div = Integer.toString(minutes) + ":0" + Integer.toString(seconds);
				}
				font.drawString(bufferGraphics, div, charWidth, y);
				text = Integer.toString(bonus);
				font.drawString(bufferGraphics, text, right - (text.length() * charWidth), y);

				y += lineHeight + font.getLineSpacing();
				bufferGraphics.setColor(0xff0000);
				bufferGraphics.drawLine(0, y, getWidth(), y);

				y += font.getLineSpacing() << 1;
				text = strings[38];
				x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight;
				// This equals totalScore - (score + bonus), so the total climbs as those count
				// down. Example: with an earlier total of 100000 and a level worth 119000, it
				// starts at 100000 and ends at 219000.
				text = Integer.toString(totalScore - totalPoints + (totalPoints - (score + bonus)));
				font.drawString(bufferGraphics, text, right - (text.length() * charWidth), y);

				if (levelDone) {
					// This sets y to getHeight minus one line, placing the continue prompt on the
					// bottom line once counting is done.
					y += getHeight() - (font.getCharHeight() + font.getLineSpacing() + y);
					font.drawString(bufferGraphics, strings[20], 0, y);
				}
			} else if (curState == 15) {
				int lineHeight = font.getCharHeight() + font.getLineSpacing();
				int charWidth = font.getCharWidth();

				String text = strings[36];
				int x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				int y = title.getHeight() + (lineHeight >> 1);
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight;
				// totalCollected - score counts up from 0 as tickTimeDown lowers score.
				text = totalCollected - score + "/" + totalTarget;
				x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight;
				text = strings[35];
				x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight;
				final long MINUTE = 60 * 1000L;
				// Total time minus the remaining countdown, so the clock counts up to totalTime.
				long timeDiff = totalTime - clockStart;
				int minutes = (int) (timeDiff / MINUTE);
				int seconds = (int) ((timeDiff - (minutes * MINUTE)) / 1000);
				if (seconds >= 10) {
					text = Integer.toString(minutes) + ":" + Integer.toString(seconds);
				} else {
					text = Integer.toString(minutes) + ":0" + Integer.toString(seconds);
				}
				x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight + font.getLineSpacing();
				bufferGraphics.setColor(0xff0000);
				bufferGraphics.drawLine(0, y, getWidth(), y);

				y += font.getLineSpacing() << 1;
				text = strings[38];
				x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight;
				// totalScore - totalPoints rises to totalScore as the points count down.
				text = Integer.toString(totalScore - totalPoints);
				x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight;
				// A local copy is raised by one up to 2, the same raise keyPressed applies when
				// leaving this screen, so the label shown is strings[30] or strings[31].
				int difficulty = getDifficulty();
				if (difficulty < 2) {
					difficulty++;
				}
				text = strings[28];
				x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				font.drawString(bufferGraphics, text, x, y);

				y += lineHeight;
				text = strings[29 + difficulty];
				x = (getWidth() >> 1) - (text.length() * charWidth >> 1);
				font.drawString(bufferGraphics, text, x, y);

				if (levelDone) {
					y += getHeight() - (font.getCharHeight() + font.getLineSpacing() + y);
					font.drawString(bufferGraphics, strings[20], 0, y);
				}
			}
			break;
		}

		case 7:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

			if (splash != null) {
				bufferGraphics.drawImage(splash,
				                         (getWidth() >> 1) - (splash.getWidth() >> 1),
				                         0, Graphics.LEFT|Graphics.TOP);
			}
			if (title != null) {
				bufferGraphics.drawImage(title,
				                         (getWidth() >> 1) - (title.getWidth() >> 1),
				                         0, Graphics.LEFT|Graphics.TOP);
			}
			menu.draw(bufferGraphics, getWidth(), getHeight());
			break;

		case 8: {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

			if (splash != null) {
				bufferGraphics.drawImage(splash, 0, 0, Graphics.LEFT|Graphics.TOP);
			}

			// The stage number is shown from 1, and the description comes from strings[58 +
			// stage], so stages 0 to 9 use entries 58 to 67.
			String text = strings[57] + " " + Integer.toString(stage + 1);
			int x = (getWidth() >> 1) - (text.length() * font.getCharWidth() >> 1);
			int y = (getHeight() >> 1) - (font.getCharHeight() + font.getLineSpacing());
			font.drawString(bufferGraphics, text, x, y);

			text = strings[58 + stage];
			// Addition binds tighter than the shift, so this moves down two full lines.
			y += font.getCharHeight() + font.getLineSpacing() << 1;

			font.drawParagraph(bufferGraphics, text, 0, y, getWidth(), getHeight(), 0, text.length());

			y = getHeight() - (font.getCharHeight() + font.getLineSpacing());
			font.drawString(bufferGraphics, strings[17], 0, y);
			break;
		}

		case 9: {
			// Each later call covers the earlier ones: background, player, tiles, the first object
			// pass, overlay, the second object pass, the player's front parts, then foreground.
			updateScroll();
			bufferGraphics.setColor(0x4080);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

			tileMap.drawBackground(bufferGraphics, scrollX, scrollY);
			player.draw(bufferGraphics);
			tileMap.drawTiles(bufferGraphics, scrollX, scrollY);
			tileMap.drawObjects(bufferGraphics, scrollX, scrollY, true);
			TileMap.drawOverlay(bufferGraphics, scrollX, scrollY, getWidth(), getHeight());
			tileMap.drawObjects(bufferGraphics, scrollX, scrollY, false);
			player.drawFront(bufferGraphics);
			tileMap.drawForeground(bufferGraphics);

			int playerState = player.getState();
			// The clock is hidden while the player is in state 17 or 18.
			if (playerState != 17 && playerState != 18) {
				clock.draw(bufferGraphics, getHeight());
			}

			if (strings[23] != null) {
				font.drawString(bufferGraphics, strings[23],
				                getWidth() - ((font.getCharWidth() * strings[23].length()) + font.getLineSpacing()),
				                getHeight() - (font.getCharHeight() + font.getLineSpacing()));
			}
			break;
		}

		// States 10 and 12 show the frozen level and the clock, without the player's front parts
		// or the foreground.
		case 10:
		case 12:
			bufferGraphics.setColor(0x4080);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

			tileMap.drawBackground(bufferGraphics, scrollX, scrollY);
			player.draw(bufferGraphics);
			tileMap.drawTiles(bufferGraphics, scrollX, scrollY);
			tileMap.drawObjects(bufferGraphics, scrollX, scrollY, true);
			TileMap.drawOverlay(bufferGraphics, scrollX, scrollY, getWidth(), getHeight());
			tileMap.drawObjects(bufferGraphics, scrollX, scrollY, false);
			clock.draw(bufferGraphics, getHeight());
			break;

		case 11:
			bufferGraphics.setColor(0x4080);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

			tileMap.drawBackground(bufferGraphics, scrollX, scrollY);
			player.draw(bufferGraphics);
			tileMap.drawTiles(bufferGraphics, scrollX, scrollY);
			tileMap.drawObjects(bufferGraphics, scrollX, scrollY, true);
			TileMap.drawOverlay(bufferGraphics, scrollX, scrollY, getWidth(), getHeight());
			tileMap.drawObjects(bufferGraphics, scrollX, scrollY, false);
			clock.draw(bufferGraphics, getHeight());
			// The pause menu is drawn last, over the frozen level.
			menu.draw(bufferGraphics, getWidth(), getHeight());
			break;
		}

		if (getBackBuffer() != null) {
			// The finished frame is copied to the real screen in one draw.
			origGraphics.drawImage(getBackBuffer(), 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}


	/**
	 * Menu states pass raw key codes to the menu, and the play state passes them to the player;
	 * other states compare them with the configured keys.
	 */
	protected final void keyPressed(int keyCode) {
		switch (state) {
		case 3:
		case 7:
		case 11:
			if (menu != null) {
				menu.handleKey(keyCode);
			}
			break;

		case 5:
			// Keys are ignored for the first two seconds of the intro, while the prompts are
			// hidden; fire or yes turns effects on, and either no key turns them off.
			if (System.currentTimeMillis() > stateTime + 2000L) {
				if (keyCode == KeyConfig.getFireKey() || keyCode == KeyConfig.getYesKey()) {
					effectsOn = true;
					setState(6);
					break;
				}
				if (keyCode == KeyConfig.getNoKey() || keyCode == KeyConfig.getAltNoKey()) {
					effectsOn = false;
					setState(6);
					break;
				}
			}
			break;

		case 8:
			// Only one level start can be queued, and none while the game is paused.
			if (!startPending && !isPaused()) {
				if (keyCode == KeyConfig.getFireKey() || keyCode == KeyConfig.getSelectKey() || keyCode == KeyConfig.getAltFireKey()) {
					startPending = true;
				}
			}
			break;

		case 9:
			player.keyPressed(keyCode);
			break;

		case 14:
			// A first press skips the counting by zeroing score and bonus, since recordResult
			// already booked the totals; a later press goes to the next stage, or after stage 9 to
			// the final results.
			if (levelDone) {
				if (keyCode == KeyConfig.getFireKey() || keyCode == KeyConfig.getSelectKey() || keyCode == KeyConfig.getAltFireKey()) {
					levelDone = false;
					if (stage < 9) {
						stage++;
						setState(8);
					} else {
						setState(15);
					}
					break;
				}
			} else {
				if (keyCode == KeyConfig.getFireKey() || keyCode == KeyConfig.getSelectKey() || keyCode == KeyConfig.getAltFireKey()) {
					score = 0;
					bonus = 0;
					levelDone = true;
				}
			}
			break;

		case 15:
			if (levelDone) {
				if (keyCode == KeyConfig.getFireKey() || keyCode == KeyConfig.getSelectKey() || keyCode == KeyConfig.getAltFireKey()) {
					// Finishing raises the difficulty by one up to 2, clears the run totals and
					// saves them before returning to the main menu.
					if (difficulty < 2) {
						difficulty++;
					}
					stage = 0;
					totalTarget = 0;
					totalCollected = 0;
					totalScore = 0;
					totalTime = 0;
					saveGame(false, false);
					setState(6);
					break;
				}
			} else {
				if (keyCode == KeyConfig.getFireKey() || keyCode == KeyConfig.getSelectKey() || keyCode == KeyConfig.getAltFireKey()) {
					score = 0;
					clockStart = 0;
					totalPoints = 0;
					levelDone = true;
				}
			}
			break;
		}
	}

	/**
	 * Only the play state forwards key releases, to the player.
	 */
	protected final void keyReleased(int keyCode) {
		switch (state) {
		case 9:
			player.keyReleased(keyCode);
			break;
		}
	}

	/**
	 * Acts once per interruption and returns true only when it changes the paused flag, so
	 * hideNotify notifies the MIDlet once. State 4 unloads partial resources so its next update
	 * reloads them from scratch, 9 records the pause start, 10 and 16 run one update step, and 12
	 * returns to the pause menu instead of resuming play.
	 */
	public final boolean pause() {
		boolean result = false;
		if (!isPaused()) {
			paused = true;

			midlet.setPaused(true);

			switch (state) {
			case 4:
				unloadResources();
				break;

			case 16:
				update();
				break;

			case 9:
				clockStart = System.currentTimeMillis();
				break;

			case 10:
				update();
				break;

			case 12:
				if (menu == null) {
					if (!initMenu(0, 0, getWidth(), getHeight(), true, resumeGame, false)) {
						setState(16);
					}
				}
				setState(11);
				break;
			}
			result = true;
		}
		return result;
	}

	/**
	 * Returns true only when the game was paused. The main menu is rebuilt through state 6 if its
	 * menu is gone. A level in play comes back in the pause menu, whose closing uses the
	 * clockStart taken in pause(); if that menu cannot be built, the level resumes directly.
	 */
	public final boolean resume() {
		boolean result = false;
		if (isPaused()) {
			paused = false;

			switch (state) {
			case 7:
				if (menu == null) {
					setState(6);
				}
				break;

			case 9:
				if (!initMenu(0, 0, getWidth(), getHeight(), true, resumeGame, false)) {
					closePauseMenu();
					break;
				}
				setState(11);
				break;
			}
			// The MIDlet is told after the state has been adjusted.
			midlet.setPaused(false);

			result = true;
		}
		return result;
	}

	protected final void hideNotify() {
		// When the system hides the canvas, the game pauses, and the MIDlet is notified only if
		// the pause took effect.
		if (pause()) {
			midlet.notifyPaused();
		}
	}

	protected final void showNotify() {
		// When the canvas is shown again, the game resumes and asks the MIDlet to resume as well.
		if (resume()) {
			midlet.resumeRequest();
		}
	}

}
