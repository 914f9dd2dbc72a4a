import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	public final boolean setStyle(TextRenderer font, int boxColour, int barColour, int spacing) { return true; }
	public final boolean layout(GameCanvas canvas, int x, int y, int w, int h, boolean gameMenu, boolean items, boolean langMenu, boolean langConfigured) { return true; }
	public final void handleKey(int key) { }
	public final int getAction() { return -1; }
	public final void draw(Graphics g, int width, int height) { }
}
