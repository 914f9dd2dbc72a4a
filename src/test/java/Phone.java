import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once in the headless emulator and drives game canvases in steps. */
final class Phone {
	/**
	 * Key codes the emulator uses for the arrows, fire and the soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static MIDletBase midlet;

	/** The MIDlet as the phone starts it, once its own canvas has reached the language menu. */
	static synchronized MIDletBase midlet() throws Exception {
		if (midlet == null) {
			// The emulator starts only once per JVM; later calls reuse this MIDlet.
			Headless.main(new String[] {"--usesystemclassloader", "MIDletBase", "--propertiesjad", "Program.jad"});
			midlet = (MIDletBase) MIDletBridge.getCurrentMIDlet();
			GameCanvas view = (GameCanvas) field(midlet, "view");
			long end = System.currentTimeMillis() + 10000;
			while (state(view) != 3 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			if (state(view) != 3) {
				throw new AssertionError("the MIDlet did not reach the language menu: state " + state(view));
			}
			// Stop the MIDlet's own loop: the tests step their canvases themselves.
			set(midlet, "running", Boolean.FALSE);
		}
		return midlet;
	}

	/** A new canvas on a new phone memory, as at a first start. */
	static GameCanvas fresh() throws Exception {
		midlet();
		try {
			// On a first run there is no store; that failure is ignored.
			RecordStore.deleteRecordStore("DWSave");
		} catch (Exception e) {
		}
		return started();
	}

	/** A new canvas on the saved game of the phone. */
	static GameCanvas started() throws Exception {
		GameCanvas canvas = new GameCanvas(midlet());
		if (!canvas.initialize("/logo.png")) {
			throw new AssertionError("initialize failed");
		}
		return canvas;
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	static int state(GameCanvas canvas) throws Exception {
		return ((Integer) field(canvas, "state")).intValue();
	}

	/** Runs the game loop, painting each frame, until the state is reached. */
	static void runTo(GameCanvas canvas, int target, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (state(canvas) != target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state(canvas) + " instead of " + target);
			}
			step(canvas);
			Thread.sleep(20);
		}
	}

	static void step(GameCanvas canvas) {
		canvas.update();
		// Each frame is painted on a 176 by 220 off-screen image, so the drawing code runs as it
		// would on the phone.
		Image screen = Image.createImage(176, 220);
		canvas.paint(screen.getGraphics());
	}

	static void press(GameCanvas canvas, int key) {
		// Press, release and one frame, so each key is handled before the next one arrives.
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		step(canvas);
	}

	/** From a first start, through the language menu and the intro, to the main menu. */
	static GameCanvas mainMenu() throws Exception {
		GameCanvas canvas = fresh();
		runTo(canvas, 3, 5000);
		press(canvas, FIRE);
		runTo(canvas, 5, 5000);
		Thread.sleep(2100);
		press(canvas, FIRE);
		runTo(canvas, 7, 2000);
		return canvas;
	}

	/** From the main menu, a new game's first stage in play. */
	static GameCanvas play() throws Exception {
		GameCanvas canvas = mainMenu();
		// The first select starts a new game; the second leads into play, state 9.
		press(canvas, FIRE);
		press(canvas, FIRE);
		runTo(canvas, 9, 2000);
		return canvas;
	}

	/** Holds a key down for some game ticks. */
	static void hold(GameCanvas canvas, int key, int ticks) {
		canvas.keyPressed(key);
		for (int i = 0; i < ticks; i++) {
			step(canvas);
		}
		canvas.keyReleased(key);
	}

	/** The record saved on the phone: the language flag and the language path. */
	static Object[] saved() throws Exception {
		// Fails if nothing has been saved yet.
		RecordStore store = RecordStore.openRecordStore("DWSave", false);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		Object[] values = new Object[10];
		// Fields are read in the order they were written; adding or moving one on either side
		// shifts all the later ones.
		values[0] = Integer.valueOf(in.readInt());
		values[1] = Integer.valueOf(in.readInt());
		values[2] = Boolean.valueOf(in.readBoolean());
		values[3] = Integer.valueOf(in.readInt());
		values[4] = Integer.valueOf(in.readInt());
		values[5] = Integer.valueOf(in.readInt());
		values[6] = Long.valueOf(in.readLong());
		values[7] = Boolean.valueOf(in.readBoolean());
		values[8] = in.readUTF();
		values[9] = Boolean.valueOf(in.readBoolean());
		return values;
	}
}
