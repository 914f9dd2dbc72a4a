import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	public final boolean init(Player player, GameCanvas canvas, int w, int h) { return true; }
	public final boolean loadImages(String mid, String front, String small, String large, String water, String river, String bubble, String hazard, GameCanvas canvas, int progress) { return true; }
	public final Image getObjectIcon(boolean small) { return null; }
	public final boolean loadLevel(int stage, int difficulty) { return true; }
	public final int getObjectCount() { return 0; }
	public final void update(int scrollX, int scrollY) { }
	public final void resume() { }
	public final void drawBackground(Graphics g, int scrollX, int scrollY) { }
	public final void drawTiles(Graphics g, int scrollX, int scrollY) { }
	public final void drawObjects(Graphics g, int scrollX, int scrollY, boolean small) { }
	public static void drawOverlay(Graphics g, int scrollX, int scrollY, int w, int h) { }
	public final void drawForeground(Graphics g) { }
}
