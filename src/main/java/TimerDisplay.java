import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimerDisplay 
{
	private Sprite digits;
	private Image background;
	private Image leftIcon;
	private Image rightIcon;
	// Setup timer number characters's spawn location
	private int startX = 0, startY = 0;
	private int tensOfMinutes, minutes, seconds, tensSeconds;
	// Count timer play time
	private long startTime = 0;
	private int tickCount = 0;
	// Left
	private int leftOnes = 0, leftTens = 0;
	// Right
	private int rightOnes = 0, rightTens = 0;
	// Show the number charaters
	private boolean leftVisible = false;
	private boolean rightVisible = false;
	// Count the show time
	private long leftTime = 0, rightTime = 0;
	
	public final boolean load(String digits, String background, Image left, Image right) 
	{
		this.digits = new Sprite();
		this.digits.setLayers(1);
		
		// Each cell is 10x16. Frames 0-9 are digits and frame 10 is the colon.
		if(!this.digits.loadGrid(digits, 0, 0, 10, 16))
			return false;
				
		if(left != null) leftIcon = left;
		if(right != null) rightIcon = right;
		
		try { this.background = Image.createImage(background); }
		catch(Exception e) { return false; }
		
		return true;
	}
	
	public final void reset(int screenWidth) 
	{
		// Recalculate the timer spawn location
		startX = (screenWidth >> 1) - 33;
		startY = 0;
		
		startTime = 0;
		tensOfMinutes = minutes = tensSeconds = seconds = tickCount = 0;
		
		// Reset left
		leftOnes = leftTens = 0;
		// Reset right
		rightOnes = rightTens = 0;
		
		leftVisible = false;
		rightVisible = false;
		
		leftTime = 0;
		rightTime = 0;
	}
	
	public final void setStartTime(long start) 
	{
		startTime = start;
	}
	
	/**
	 * The argument is the time the pause began. Moving startTime forward by the pause length keeps
	 * paused time out of the elapsed time.
	 */
	public final void addPausedTime(long ticks) 
	{
		startTime += (System.currentTimeMillis() - ticks);
	}
	
	public final long getElapsedTime() 
	{
		return (System.currentTimeMillis() - startTime);
	}
	
	// Set a solid value on timer
	public final void setLeftValue(int value) 
	{
		if(value < 0) value = 0;
		else if(value > 99) value = 99;
		
		// The value is clamped to 0..99 so two digits always suffice, e.g. 47 gives tens 4 and
		// ones 7.
		leftTens = value / 10;
		leftOnes = value - (leftTens * 10);
		
		leftTime = System.currentTimeMillis();
		leftVisible = true;
	}
	
	public final void setRightValue(int value) 
	{
		if(value < 0) value = 0;
		else if(value > 99) value = 99;
		
		rightTens = value / 10;
		rightOnes = value - (rightTens * 10);
		
		rightTime = System.currentTimeMillis();
		rightVisible = true;
	}
	
	// Blinks the scores
	private static boolean blinkPhase(long start) 
	{
		long currentTime;
		
		if((currentTime = System.currentTimeMillis()) > start + 4000) return false;
		else if(currentTime > start + 1200 && currentTime < start + 3600) return true;
		else if(currentTime > start + 800 && currentTime < start + 1200) return false;
		else if(currentTime > start + 400 && currentTime < start + 600) return false;
		else if(currentTime > start + 600 && currentTime < start + 800) return true;
		else if(currentTime > start + 3600 && currentTime < start + 3800) return false;
		else if(currentTime > start + 3800 && currentTime < start + 4000) return true;
		else if(currentTime < start + 400) return true;
		
		return false;
	}
	
	public final void tick() 
	{
		 // Refresh every fifth tick.
		if(tickCount > 3)        
		{
			int elapsedTime = 0;
			
			// Elapsed seconds split into MM:SS digits, e.g. 754 s gives 1, 2, 3, 4, shown as
			// "12:34".
			elapsedTime = (int)((System.currentTimeMillis() - startTime) / 1000);
			
			tensOfMinutes = elapsedTime / 600;
			minutes = (elapsedTime - (tensOfMinutes * 600)) / 60;
			tensSeconds = (elapsedTime - (tensOfMinutes * 600) - (minutes * 60)) / 10;
			seconds = elapsedTime - (tensOfMinutes * 600) - (minutes * 60) - (tensSeconds * 10);
	        
			tickCount = 0;
		}
		else
			tickCount++;
		
		// Hide numbers if its hidding time
		leftVisible = blinkPhase(leftTime);
		rightVisible = blinkPhase(rightTime);
	}
	
	public final void draw(Graphics g, int screenHeight) 
	{
		// Set gathered values
		int x = startX;
		int y = startY;
		
		// Draw timer background
		g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
		
		// Padding between images
		x += 16;
		
		// Tens of minutes
		digits.drawFrame(g, tensOfMinutes, x, y);
		x += 10;
		
		// Minutes
		digits.drawFrame(g, minutes, x, y);
		x += 10;
		
		// " : "
		digits.drawFrame(g, 10, x, y);
		x += 10;
		
		// Elapsed seconds
		digits.drawFrame(g, tensSeconds, x, y);
		x += 10;
		digits.drawFrame(g, seconds, x, y);
		
		// Now draw the left and right score
		
		// Left
		if(leftVisible)
		{
			// Adjust to "smart" bottom position
			y = screenHeight - 16;
			
			// Icon
			x = 0;
			g.drawImage(leftIcon, x, y, Graphics.TOP | Graphics.LEFT);
			// Set gathered x position
			x += 16;
			
			// Tens
			digits.drawFrame(g, leftTens, x, y);
			x += 10;
			
			// Ones
			digits.drawFrame(g, leftOnes, x, y);
		}
		
		// Right
		if(rightVisible)
		{
			// Adjust to "smart" bottom position
			y = screenHeight - 16;
			// Icon
			x = 41;
			g.drawImage(rightIcon, x, y, Graphics.TOP | Graphics.LEFT);
			// Set gathered x position
			x += 16;
			
			// Tens
			digits.drawFrame(g, rightTens, x, y);
			x += 10;
			
			// Ones
			digits.drawFrame(g, rightOnes, x, y);
		}
	}
}
