import javax.microedition.lcdui.Graphics;

public final class Player
{
	public final boolean init(GameCanvas canvas, TileMap tileMap, TimerDisplay clock, KeyConfig keys, int w, int h) { return true; }
	public final boolean loadImages(String player, String stars, String life) { return true; }
	public final boolean tick() { return true; }
	public final void keyPressed(int key) { }
	public final void keyReleased(int key) { }
	public final void draw(Graphics g) { }
	public final void drawFront(Graphics g) { }
	public final void resume() { }
	public final int getState() { return 0; }
	public final int getX() { return 0; }
	public final int getY() { return 0; }
	public final int getScreenX() { return 0; }
	public final int getScreenY() { return 0; }
	public final int getCollected() { return 0; }
	public final long getElapsedTime() { return 0; }
}
