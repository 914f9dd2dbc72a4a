/*
 * Checks stage loading against the raw level files, the error state for a stage past the last one,
 * the wall stop at the left edge and a bubble's rise. The last check scans pixels drawn by
 * TileMap.drawObjects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
	private static int count(String file, char tile) throws Exception {
		// A missing resource gives null here, so the read below would throw rather than count
		// zero.
		InputStream in = TileMapTest.class.getResourceAsStream(file);
		int ch, found = 0;
		while ((ch = in.read()) != -1) {
			if (ch == tile) {
				found++;
			}
		}
		in.close();
		return found;
	}

	@Test
	public void everyStageLoadsAndCountsItsSmallObjects() throws Exception {
		GameCanvas canvas = Phone.play();
		TileMap map = (TileMap) Phone.field(canvas, "tileMap");
		for (int stage = 0; stage < 10; stage++) {
			assertTrue(map.loadLevel(stage, 0));
			// The 'o' and 'O' characters in each level file must match the small and large object
			// counts that TileMap reports.
			assertEquals(count("/level" + stage + ".txt", 'o'), map.getObjectCount());
			assertEquals(count("/level" + stage + ".txt", 'O'), map.getLargeCount());
			assertTrue("larger than the screen", map.getMapWidth() > 176 && map.getMapHeight() > 220);
		}
	}

	@Test
	public void aMissingStageShowsTheErrorScreen() throws Exception {
		GameCanvas canvas = Phone.mainMenu();
		Phone.press(canvas, Phone.FIRE);
		// Stages 0 to 9 load in the first test, so 10 is one past the last and is expected to lead
		// to state 16.
		Phone.set(canvas, "stage", Integer.valueOf(10));
		Phone.press(canvas, Phone.FIRE);
		Phone.step(canvas);
		assertEquals(16, Phone.state(canvas));
	}

	@Test
	public void rockStopsTheDiver() throws Exception {
		GameCanvas canvas = Phone.play();
		Player player = (Player) Phone.field(canvas, "player");
		// Stage 1 starts at column 7 of row 1; rock is the wall of column 0.
		Phone.hold(canvas, Phone.LEFT, 40);
		// Holding left for 40 presses the diver against the rock column and leaves it exactly one
		// TILE from the left edge, with no scrolling.
		assertEquals(TileMap.TILE, player.getX());
		assertEquals(0, Phone.field(canvas, "scrollX"));
	}

	private static int bubbleTop(Image screen, int x) {
		int[] pixel = new int[1];
		// Scans the 220 rows of the screen from the top, so the first matching pixel is the
		// bubble's top edge.
		for (int y = 0; y < 220; y++) {
			screen.getRGB(pixel, 0, 1, x, y, 1, 1);
			if ((pixel[0] & 0xFFFFFF) == 0xDCFAFF) {
				return y;
			}
		}
		return -1;
	}

	@Test
	public void aBubbleRisesFromItsVentAndIsGoneAtTheSurface() throws Exception {
		GameCanvas canvas = Phone.play();
		TileMap map = (TileMap) Phone.field(canvas, "tileMap");
		map.loadLevel(0, 0);
		// The vent of stage 1 at column 9, row 3.
		int x = 9 * TileMap.TILE + 8;
		int[] tops = new int[3];
		for (int i = 0; i < 18; i++) {
			map.update(0, 0);
			Image screen = Image.createImage(176, 220);
			// Drawing with zero offsets keeps screen rows equal to map rows, which the expected 3
			// * TILE relies on.
			map.drawObjects(screen.getGraphics(), 0, 0, false);
			if (i == 0 || i == 10 || i == 17) {
				tops[i == 0 ? 0 : i == 10 ? 1 : 2] = bubbleTop(screen, x);
			}
		}
		assertEquals(3 * TileMap.TILE, tops[0]);
		// Ten updates separate samples 0 and 10, so the 20-pixel rise is 2 pixels per update.
		assertEquals(3 * TileMap.TILE - 20, tops[1]);
		// By update 17 no pixel of the bubble colour is left in that column.
		assertEquals(-1, tops[2]);
	}
}
