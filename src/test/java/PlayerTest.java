/*
 * Plays the first stages through the Phone helper and checks the diver's movement, air, objects
 * and end states. The tests reach private fields by reflection to place the diver, to set the air
 * countdown's remaining count and last tick, and to replace the map, so renaming those fields
 * breaks them. Timings assume difficulty 0, where the nine steps of air take 45 seconds, 5 seconds
 * each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {
	/** Puts the diver on a tile, as if it had swum there. */
	private static void moveTo(Player player, int column, int row) throws Exception {
		// Setting the fields skips the collision checks in tick, so the target tile need not be
		// reachable.
		Phone.set(player, "x", Integer.valueOf(column * TileMap.TILE));
		Phone.set(player, "y", Integer.valueOf(row * TileMap.TILE));
	}

	private static int air(Player player) throws Exception {
		return ((Integer) Phone.field(Phone.field(player, "air"), "remaining")).intValue();
	}

	@Test
	public void arrowsAndDigitsSwimAndTheViewScrolls() throws Exception {
		GameCanvas canvas = Phone.play();
		Player player = (Player) Phone.field(canvas, "player");
		int x = player.getX();
		// Key 54 is Canvas.KEY_NUM6, read as right; ten ticks at 4 pixels move 40.
		Phone.hold(canvas, 54, 10);
		assertEquals(x + 40, player.getX());
		assertFalse((Boolean) Phone.field(player, "facingLeft"));
		assertTrue("scrolled right", ((Integer) Phone.field(canvas, "scrollX")).intValue() > 0);
		Phone.hold(canvas, Phone.LEFT, 1);
		assertTrue((Boolean) Phone.field(player, "facingLeft"));
	}

	@Test
	public void theMapsTopEdgeStopsTheDiver() throws Exception {
		GameCanvas canvas = Phone.play();
		Player player = (Player) Phone.field(canvas, "player");
		Phone.hold(canvas, Phone.UP, 10);
		assertEquals(0, player.getY());
	}

	@Test
	public void airCountsDownRefillsAndGrowsWithABubble() throws Exception {
		GameCanvas canvas = Phone.play();
		Player player = (Player) Phone.field(canvas, "player");
		Object countdown = Phone.field(player, "air");
		// Four ticks down take the diver below the surface, where tick counts the air down.
		Phone.hold(canvas, Phone.DOWN, 4);
		// A last tick 6 seconds ago is past one 5-second step, so the next step takes the air from
		// 9 to 8.
		Phone.set(countdown, "lastTick", Long.valueOf(System.currentTimeMillis() - 6000));
		Phone.step(canvas);
		assertEquals(8, air(player));
		Phone.hold(canvas, Phone.UP, 8);
		assertEquals("refilled at the surface", 9, air(player));

		// A first bubble of the vent at column 9, row 3, rises into the diver.
		((TileMap) Phone.field(canvas, "tileMap")).loadLevel(0, 0);
		// loadLevel restarted the diver and set the vent clock so that the first update releases
		// bubbles; the air is then set to 2, so a bubble's 3 shows as 5.
		Phone.set(Phone.field(player, "air"), "remaining", Integer.valueOf(2));
		moveTo(player, 9, 2);
		// The bubble starts at row 3 and rises 2 pixels each update; it is taken once both of its
		// offsets from the diver are under 12 pixels.
		for (int i = 0; i < 12 && air(player) == 2; i++) {
			Phone.step(canvas);
		}
		assertEquals(5, air(player));
	}

	@Test
	public void outOfAirEndsInGameOverAndContinueReplaysTheStage() throws Exception {
		GameCanvas canvas = Phone.play();
		Player player = (Player) Phone.field(canvas, "player");
		Phone.set(canvas, "stage", Integer.valueOf(3));
		Phone.hold(canvas, Phone.DOWN, 4);
		// With one step left and a last tick of 0, the next update runs out of air.
		Phone.set(Phone.field(player, "air"), "remaining", Integer.valueOf(1));
		Phone.set(Phone.field(player, "air"), "lastTick", Long.valueOf(0));
		Phone.step(canvas);
		assertEquals(17, player.getState());
		Phone.runTo(canvas, 13, 3000);
		Phone.runTo(canvas, 7, 3000);
		Phone.press(canvas, Phone.DOWN);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(8, Phone.state(canvas));
		assertEquals(3, Phone.field(canvas, "stage"));
	}

	@Test
	public void aHazardTakesAllTheAir() throws Exception {
		GameCanvas canvas = Phone.play();
		Player player = (Player) Phone.field(canvas, "player");
		TileMap map = (TileMap) Phone.field(canvas, "tileMap");
		assertTrue(map.loadLevel(1, 0));
		// Stage 2 has a hazard at column 3, row 13.
		moveTo(player, 3, 12);
		// The touch corners sit 2 and 13 pixels into the box: at y 192 the lower corners are still
		// in row 12, and the first 4-pixel step down puts them at 209, in row 13.
		Phone.hold(canvas, Phone.DOWN, 4);
		assertEquals(17, player.getState());
		assertEquals(0, air(player));
	}

	@Test
	public void objectsCountAndClearingTheLastStageEndsTheGame() throws Exception {
		GameCanvas canvas = Phone.play();
		Player player = (Player) Phone.field(canvas, "player");
		TileMap map = (TileMap) Phone.field(canvas, "tileMap");
		// The small object at column 4, row 2 of stage 1.
		Phone.hold(canvas, Phone.DOWN, 4);
		Phone.hold(canvas, Phone.LEFT, 10);
		assertEquals(1, player.getCollected());
		// Its two large objects: column 10, row 12 and column 4, row 13.
		moveTo(player, 10, 12);
		Phone.step(canvas);
		assertEquals(1, map.getLargeCount());
		assertEquals(9, Phone.state(canvas));
		moveTo(player, 4, 13);
		Phone.step(canvas);
		assertEquals(18, player.getState());
		long time = player.getElapsedTime();
		Phone.runTo(canvas, 14, 3000);
		assertEquals(time, player.getElapsedTime());
		Object[] save = Phone.saved();
		assertEquals(Integer.valueOf(map.getObjectCount()), save[3]);
		assertEquals(Integer.valueOf(1), save[4]);
		int score = ((Integer) Phone.field(canvas, "totalScore")).intValue();
		// For example, a time of 60000 ms gives 500 + (900000 - 60000) / 10 = 84500.
		assertEquals(500 + (900000 - (int) time) / 10, score);
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(8, Phone.state(canvas));
		assertEquals(1, Phone.field(canvas, "stage"));

		// The tenth stage, cleared: the final results, then the next difficulty.
		Phone.set(canvas, "stage", Integer.valueOf(9));
		Phone.press(canvas, Phone.FIRE);
		Phone.step(canvas);
		Phone.set(map, "largeCount", Integer.valueOf(1));
		// A blank map of the same size holds only one large object, on the tile the diver is moved
		// onto.
		Phone.set(map, "tiles", new byte[((byte[]) Phone.field(map, "tiles")).length]);
		((byte[]) Phone.field(map, "tiles"))[0] = 'O';
		moveTo(player, 0, 0);
		Phone.step(canvas);
		Phone.runTo(canvas, 14, 3000);
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(15, Phone.state(canvas));
		Phone.press(canvas, Phone.FIRE);
		Phone.press(canvas, Phone.FIRE);
		assertEquals(1, canvas.getDifficulty());
		assertEquals(Integer.valueOf(1), Phone.saved()[0]);
		Phone.runTo(canvas, 7, 2000);
	}

	@Test
	public void pauseHoldsTheClockAndTheAir() throws Exception {
		GameCanvas canvas = Phone.play();
		Player player = (Player) Phone.field(canvas, "player");
		TimerDisplay clock = (TimerDisplay) Phone.field(canvas, "clock");
		Phone.hold(canvas, Phone.DOWN, 4);
		// At 4.5 seconds into a 5-second step, the one-second pause would cost a step unless
		// resume moves the air's start.
		Phone.set(Phone.field(player, "air"), "lastTick", Long.valueOf(System.currentTimeMillis() - 4500));
		int air = air(player);
		long elapsed = clock.getElapsedTime();
		Phone.press(canvas, Phone.RIGHT_SOFT);
		Phone.runTo(canvas, 11, 1000);
		Thread.sleep(1000);
		Phone.press(canvas, Phone.FIRE);
		Phone.runTo(canvas, 9, 1000);
		Phone.step(canvas);
		assertEquals(air, air(player));
		assertTrue(clock.getElapsedTime() - elapsed < 500);
	}
}
