import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player
{
	// Out of air, and stage cleared; any other state is swimming.
	private static final int OUT_OF_AIR = 17;
	private static final int CLEARED = 18;
	
	// How far the diver moves in a tick, and how long the end of a stage shows.
	private static final int SPEED = 4;
	private static final long END_TIME = 2000L;
	
	private GameCanvas canvas = null;
	private TileMap tileMap = null;
	private TimerDisplay clock = null;
	
	private int screenWidth, screenHeight;
	
	private Sprite body, stars;
	
	// The air countdown over the diver's head.
	private AirCountdown air = null;
	
	private int x, y, state;
	private boolean facingLeft;
	private boolean up, down, left, right;
	
	private int collected;
	
	// When the state was entered, and the time held still once the stage is cleared.
	private long stateTime, finalTime;
	
	public final boolean init(GameCanvas canvas, TileMap tileMap, TimerDisplay clock, KeyConfig keys, int w, int h)
	{
		if(canvas == null || tileMap == null || clock == null)
			return false;
		
		this.canvas = canvas;
		this.tileMap = tileMap;
		this.clock = clock;
		this.screenWidth = w;
		this.screenHeight = h;
		
		air = new AirCountdown(canvas);
		
		return true;
	}
	
	public final boolean loadImages(String player, String starsFile, String life)
	{
		body = new Sprite();
		stars = new Sprite();
		
		return body.loadGrid(player, 0, 0, TileMap.TILE, TileMap.TILE)
			&& stars.loadGrid(starsFile, 0, 0, TileMap.TILE, TileMap.TILE) && air.load(life);
	}
	
	// Starts the diver at (x, y) of a new stage; the air lasts 9 steps
	// over 45, 36 or 27 seconds for the difficulty.
	public final void start(int x, int y, int difficulty)
	{
		this.x = x;
		this.y = y;
		state = 0;
		facingLeft = false;
		up = down = left = right = false;
		collected = 0;
		
		// Each of the 9 steps lasts 5000, 4000 or 3000 ms for difficulty 0, 1 or 2.
		air.reset(9, 45 - 9 * difficulty);
	}
	
	private void setState(int state)
	{
		this.state = state;
		stateTime = System.currentTimeMillis();
		
		if(state == CLEARED)
			finalTime = clock.getElapsedTime();
	}
	
	private boolean isFree(int x, int y)
	{
		// Checks the four corners of a tile-sized square; TILE - 1 reaches its last pixel.
		int size = TileMap.TILE - 1;
		
		return !tileMap.isSolid(x, y) && !tileMap.isSolid(x + size, y)
			&& !tileMap.isSolid(x, y + size) && !tileMap.isSolid(x + size, y + size);
	}
	
	// Moves the diver, takes what it touches and counts its air; true while swimming.
	public final boolean tick()
	{
		if(state == OUT_OF_AIR || state == CLEARED)
		{
			// Shows the end for END_TIME, then hands over to state 13 or 14. resume restarts this
			// wait.
			if(System.currentTimeMillis() > stateTime + END_TIME)
				canvas.setState(state == OUT_OF_AIR ? 13 : 14);
			return false;
		}
		
		int dx = (right ? SPEED : 0) - (left ? SPEED : 0);
		int dy = (down ? SPEED : 0) - (up ? SPEED : 0);
		
		// Moving on each axis separately lets a diagonal move slide along a wall.
		if(dx != 0 && isFree(x + dx, y))
			x += dx;
		if(dy != 0 && isFree(x, y + dy))
			y += dy;
		if(dx != 0 || dy != 0)
			body.setCurrentFrame((body.getCurrentFrame() + 1) % body.getFrameCount());
		
		int touched = tileMap.touch(x, y);
		
		if(touched == 'o')
		{
			clock.setLeftValue(++collected);
			canvas.playSound(GameCanvas.soundData, 1);
		}
		else if(touched == 'O')
		{
			clock.setRightValue(tileMap.getLargeCount());
			canvas.playSound(GameCanvas.soundData, 1);
			
			// Clearing the stage returns before the air is counted.
			if(tileMap.getLargeCount() == 0)
			{
				setState(CLEARED);
				return false;
			}
		}
		else if(touched == 'b')
			AirCountdown.applyStep(air, 3, true);
		else if(touched == 'x')
			air.drain();
		
		boolean breathing = true;
		
		// At the surface the air refills; under water it counts down.
		if(y < (TileMap.TILE >> 1))
			air.update(false);
		else
		{
			// Runs on the first underwater tick, before counting begins, so the first step is
			// timed from the moment the diver went under.
			if(!AirCountdown.isEnabled(air))
				air.adjustStart();
			breathing = air.update(true);
		}
		
		// A hazard ends the dive even though drain has already emptied the air.
		if(touched == 'x' || !breathing)
		{
			setState(OUT_OF_AIR);
			return false;
		}
		return true;
	}
	
	private void setDirection(int key, boolean held)
	{
		int action = canvas.getGameAction(key);
		
		if(action == Canvas.UP || key == Canvas.KEY_NUM2)
			up = held;
		else if(action == Canvas.DOWN || key == Canvas.KEY_NUM8)
			down = held;
		else if(action == Canvas.LEFT || key == Canvas.KEY_NUM4)
		{
			left = held;
			// Only a press turns the diver; releasing the key keeps the facing.
			if(held)
				facingLeft = true;
		}
		else if(action == Canvas.RIGHT || key == Canvas.KEY_NUM6)
		{
			right = held;
			if(held)
				facingLeft = false;
		}
	}
	
	public final void keyPressed(int key)
	{
		if(key == KeyConfig.getNoKey() || key == KeyConfig.getAltNoKey())
		{
			// Clears the held directions so the diver does not keep swimming when play resumes.
			up = down = left = right = false;
			canvas.setState(10);
			return;
		}
		setDirection(key, true);
	}
	
	public final void keyReleased(int key)
	{
		setDirection(key, false);
	}
	
	public final void draw(Graphics g)
	{
		body.drawTransformed(g, getScreenX(), getScreenY(),
			facingLeft ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
	}
	
	// The air countdown over the head, or the stars when out of air.
	public final void drawFront(Graphics g)
	{
		air.draw(g, getScreenX(), getScreenY());
		
		if(state == OUT_OF_AIR)
		{
			// The stars change frame every 200 ms.
			int frame = (int)((System.currentTimeMillis() / 200) % stars.getFrameCount());
			stars.drawFrame(g, frame, getScreenX(), getScreenY() - TileMap.TILE);
		}
	}
	
	// Restarts the timers after a pause.
	public final void resume()
	{
		air.adjustStart();
		stateTime = System.currentTimeMillis();
	}
	
	public final int getState()
	{
		return state;
	}
	
	public final int getX()
	{
		return x;
	}
	
	public final int getY()
	{
		return y;
	}
	
	// The place on screen: centred, except at the map's edges.
	private static int onScreen(int position, int screen, int map)
	{
		int scroll = position - ((screen - TileMap.TILE) >> 1);
		
		// The upper bound is applied first, so a map smaller than the screen ends with scroll 0.
		if(scroll > map - screen)
			scroll = map - screen;
		if(scroll < 0)
			scroll = 0;
		
		return position - scroll;
	}
	
	public final int getScreenX()
	{
		return onScreen(x, screenWidth, tileMap.getMapWidth());
	}
	
	public final int getScreenY()
	{
		return onScreen(y, screenHeight, tileMap.getMapHeight());
	}
	
	public final int getCollected()
	{
		return collected;
	}
	
	public final long getElapsedTime()
	{
		// Fixed once the stage is cleared, so the time does not grow while the end is shown.
		if(state == CLEARED)
			return finalTime;
		
		return clock.getElapsedTime();
	}
}
