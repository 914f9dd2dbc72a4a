import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	// The size of a tile in pixels.
	public static final int TILE = 16;
	
	// Time between two bubbles of a vent, and between two animation frames.
	private static final long VENT_INTERVAL = 3000L;
	private static final long FRAME_TIME = 200L;
	
	private static final int MAX_BUBBLES = 16;
	
	private Player player = null;
	
	private int screenWidth, screenHeight;
	
	private Sprite rock, weed, smallObject, largeObject, river, bubble, hazard;
	private static Sprite water = null;
	
	// The tiles of the level, one character each, row by row.
	private byte[] tiles = null;
	private int columns = 0, rows = 0;
	
	private int objectCount = 0, largeCount = 0;
	
	// The rising bubbles; a y of -1 is a free slot.
	private int[] bubbleX = new int[MAX_BUBBLES];
	private int[] bubbleY = new int[MAX_BUBBLES];
	
	// The time counted for the vents and the animations, and the last update.
	private long ventClock, frameClock, lastTime;
	
	// The scroll kept for the foreground.
	private int scrollX, scrollY;
	
	public final boolean init(Player player, GameCanvas canvas, int w, int h)
	{
		if(player == null || canvas == null)
			return false;
		
		this.player = player;
		this.screenWidth = w;
		this.screenHeight = h;
		
		return true;
	}
	
	private static Sprite load(String file)
	{
		Sprite sprite = new Sprite();
		
		if(!sprite.loadGrid(file, 0, 0, TILE, TILE))
			return null;
		
		return sprite;
	}
	
	public final boolean loadImages(String mid, String front, String small, String large, String waterfill,
									String riverFile, String bubbleFile, String hazardFile, GameCanvas canvas, int progress)
	{
		if((rock = load(mid)) == null || (weed = load(front)) == null)
			return false;
		progress = canvas.reportProgress(progress, 1);
		
		if((smallObject = load(small)) == null || (largeObject = load(large)) == null)
			return false;
		progress = canvas.reportProgress(progress, 1);
		
		if((water = load(waterfill)) == null)
			return false;
		progress = canvas.reportProgress(progress, 1);
		
		if((river = load(riverFile)) == null)
			return false;
		progress = canvas.reportProgress(progress, 1);
		
		if((bubble = load(bubbleFile)) == null)
			return false;
		progress = canvas.reportProgress(progress, 1);
		
		if((hazard = load(hazardFile)) == null)
			return false;
		progress = canvas.reportProgress(progress, 1);
		
		return true;
	}
	
	public final Image getObjectIcon(boolean small)
	{
		return small ? smallObject.getFrame(0) : largeObject.getFrame(0);
	}
	
	// Reads /level<stage>.txt and starts the diver on it.
	public final boolean loadLevel(int stage, int difficulty)
	{
		byte[] data = KeyConfig.readFile("/level" + stage + ".txt");
		
		if(data == null)
			return false;
		
		columns = 0;
		while(columns < data.length && data[columns] != '\n')
			columns++;
		
		if(columns == 0)
			return false;
		
		rows = (data.length + 1) / (columns + 1);
		tiles = new byte[columns * rows];
		objectCount = largeCount = 0;
		
		int startX = TILE, startY = 0;
		
		for(int row = 0; row < rows; row++)
		{
			for(int column = 0; column < columns; column++)
			{
				byte tile = data[row * (columns + 1) + column];
				
				if(tile == 'o')
					objectCount++;
				else if(tile == 'O')
					largeCount++;
				else if(tile == '@')
				{
					startX = column * TILE;
					startY = row * TILE;
					tile = '.';
				}
				tiles[row * columns + column] = tile;
			}
		}
		
		for(int i = 0; i < MAX_BUBBLES; i++)
			bubbleY[i] = -1;
		
		// The vents release their first bubbles at once.
		ventClock = VENT_INTERVAL;
		frameClock = 0;
		lastTime = System.currentTimeMillis();
		
		player.start(startX, startY, difficulty);
		
		return true;
	}
	
	public final int getObjectCount()
	{
		return objectCount;
	}
	
	public final int getLargeCount()
	{
		return largeCount;
	}
	
	public final int getMapWidth()
	{
		return columns * TILE;
	}
	
	public final int getMapHeight()
	{
		return rows * TILE;
	}
	
	private byte tileAt(int x, int y)
	{
		if(x < 0 || y < 0 || x >= getMapWidth() || y >= getMapHeight())
			return '#';
		
		return tiles[(y / TILE) * columns + x / TILE];
	}
	
	// Rock and the map's edges are solid.
	public final boolean isSolid(int x, int y)
	{
		return tileAt(x, y) == '#';
	}
	
	// What the diver's box at (x, y) touches: an object is taken off the
	// map. Returns 'x' for a hazard, 'O' or 'o' for an object, 'b' for a
	// bubble, or 0.
	public final int touch(int x, int y)
	{
		int found = 0;
		
		for(int corner = 0; corner < 4; corner++)
		{
			int cx = x + 2 + (corner & 1) * (TILE - 5);
			int cy = y + 2 + (corner >> 1) * (TILE - 5);
			byte tile = tileAt(cx, cy);
			
			if(tile == 'x')
				return 'x';
			
			if(tile == 'o' || tile == 'O')
			{
				tiles[(cy / TILE) * columns + cx / TILE] = '.';
				
				if(tile == 'O')
					largeCount--;
				return tile;
			}
		}
		
		for(int i = 0; i < MAX_BUBBLES; i++)
		{
			if(bubbleY[i] != -1 && Math.abs(bubbleX[i] - x) < TILE - 4 && Math.abs(bubbleY[i] - y) < TILE - 4)
			{
				bubbleY[i] = -1;
				found = 'b';
			}
		}
		return found;
	}
	
	// Animates the river, the hazards and the bubbles; keeps the scroll.
	public final void update(int scrollX, int scrollY)
	{
		long now = System.currentTimeMillis();
		
		ventClock += now - lastTime;
		frameClock += now - lastTime;
		lastTime = now;
		
		this.scrollX = scrollX;
		this.scrollY = scrollY;
		
		// Rise, and burst at the surface or under rock.
		for(int i = 0; i < MAX_BUBBLES; i++)
		{
			if(bubbleY[i] != -1)
			{
				bubbleY[i] -= 2;
				
				if(bubbleY[i] < TILE || isSolid(bubbleX[i] + (TILE >> 1), bubbleY[i]))
					bubbleY[i] = -1;
			}
		}
		
		if(ventClock >= VENT_INTERVAL)
		{
			ventClock = 0;
			
			for(int index = 0, slot = 0; index < tiles.length; index++)
			{
				if(tiles[index] != 'b')
					continue;
				
				while(slot < MAX_BUBBLES && bubbleY[slot] != -1)
					slot++;
				
				if(slot == MAX_BUBBLES)
					break;
				
				bubbleX[slot] = (index % columns) * TILE;
				bubbleY[slot] = (index / columns) * TILE;
			}
		}
	}
	
	// Restarts the clock after a pause.
	public final void resume()
	{
		lastTime = System.currentTimeMillis();
	}
	
	private static int frame(Sprite sprite, long clock)
	{
		return (int)((clock / FRAME_TIME) % sprite.getFrameCount());
	}
	
	// Draws the tiles of one kind that lie on the screen.
	private void drawKind(Graphics g, int scrollX, int scrollY, byte kind, Sprite sprite, int frame)
	{
		int firstColumn = Math.max(0, scrollX / TILE), lastColumn = Math.min(columns - 1, (scrollX + screenWidth) / TILE);
		int firstRow = Math.max(0, scrollY / TILE), lastRow = Math.min(rows - 1, (scrollY + screenHeight) / TILE);
		
		for(int row = firstRow; row <= lastRow; row++)
			for(int column = firstColumn; column <= lastColumn; column++)
				if(tiles[row * columns + column] == kind)
					sprite.drawFrame(g, frame, column * TILE - scrollX, row * TILE - scrollY);
	}
	
	// The river's frames along the surface.
	public final void drawBackground(Graphics g, int scrollX, int scrollY)
	{
		int riverFrame = frame(river, frameClock);
		
		for(int x = -(scrollX % TILE); x < screenWidth; x += TILE)
			river.drawFrame(g, riverFrame, x, -scrollY);
	}
	
	public final void drawTiles(Graphics g, int scrollX, int scrollY)
	{
		drawKind(g, scrollX, scrollY, (byte)'#', rock, 0);
		drawKind(g, scrollX, scrollY, (byte)'x', hazard, frame(hazard, frameClock));
	}
	
	// The small objects, or the large objects and the bubbles.
	public final void drawObjects(Graphics g, int scrollX, int scrollY, boolean small)
	{
		if(small)
		{
			drawKind(g, scrollX, scrollY, (byte)'o', smallObject, 0);
			return;
		}
		
		drawKind(g, scrollX, scrollY, (byte)'O', largeObject, 0);
		
		for(int i = 0; i < MAX_BUBBLES; i++)
			if(bubbleY[i] != -1)
				bubble.drawFrame(g, frame(bubble, frameClock), bubbleX[i] - scrollX, bubbleY[i] - scrollY);
	}
	
	// The water from the surface line to the screen's bottom.
	public static void drawOverlay(Graphics g, int scrollX, int scrollY, int w, int h)
	{
		for(int y = Math.max(TILE - scrollY, -(scrollY % TILE)); y < h; y += TILE)
			for(int x = -(scrollX % TILE); x < w; x += TILE)
				water.drawFrame(g, 0, x, y);
	}
	
	public final void drawForeground(Graphics g)
	{
		drawKind(g, scrollX, scrollY, (byte)'%', weed, 0);
	}
}
