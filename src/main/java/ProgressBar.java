/*
 * Maps a value between minValue and maxValue onto a segment position from 0 to steps and draws a
 * red line that many pixels long. setRange validates and stores the limits. setValue changes the
 * position only when the bar is animated and not paused, and returns true when the top is reached.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar 
{
	private int minValue;
	private int maxValue = 0;
	// Segments
	private int position;
	private int steps;
	// Segment update controls
	private boolean animated = false;
	private boolean paused = false;
	
	public ProgressBar() 
	{
		minValue = 0;
		steps = 0;
		position = 0;
	}
	
	public final boolean setRange(int minValue, int maxValue, int position, int steps, boolean animated, boolean paused)
	{
		if(minValue < 0 || maxValue < 0 || minValue >= maxValue)
			return false;
		
		// Position must lie below steps, so steps is at least one.
		if(position < 0 || steps < 0 || position >= steps)
			return false;
		
		this.minValue = minValue;
		this.maxValue = maxValue;
    
		this.position = position;
		this.steps = steps;
		
		this.animated = animated;
		this.paused = paused;
		
		return true;
	}
	
	public final boolean setValue(int val)
	{
		boolean flag = false;
		
		if(paused || !animated)
		{
			return flag;
		}
		
		if(val <= minValue)
			position = 0;
		else if(val >= maxValue)
			{ position = steps; flag = true; }
		else
		{
			int range = 0, remainder = 0;
          
			// With min 0, max 100 and steps 10, range is 10, so val 37 gives position 3.
			range = (maxValue - minValue) / steps;
			
			position = (val - minValue) / range;
			
			if((remainder = (val - minValue - (position * range))) >= range)
				position += (remainder / range);
			
			if(position >= steps) 
				{ position = steps; flag = true; }
		}
		
		return flag;
	}
	
	public final void drawMarker(Graphics g, int xOffset, int yOffset)
	{
		g.setColor(0x00ff0000);
		g.drawLine(xOffset, yOffset, xOffset + position, yOffset);
	}
}
