/*
 * Counts down an air supply while underwater and draws the remaining count as one frame of a 16x16
 * icon grid. reset sets the count and derives the time per step, and update is called each frame
 * with the underwater flag. update drops the count by one per elapsed interval, blinks the icon
 * while one is left, refills on leaving water and returns false once the count reaches zero.
 * enabled copies the previous call's flag, so the first underwater call only arms the countdown.
 */
import javax.microedition.lcdui.Graphics;

final class AirCountdown
{
	private Sprite icon;
	
	private long lastTick = 0, interval = 0;
	
	private int remaining = 0, count = 0;
	
	private boolean enabled = false, blinkOn = true;
	
	AirCountdown(GameCanvas screen)
	{
		remaining = 0;
		count = 0;
		interval = 0;
		lastTick = 0;
	}
	
	private void setRemaining(int value)
	{
		// Clamps remaining to the range 0 to count.
		if(value >= 0 && value <= count)
			remaining = value;
		else if(value < 0)
			remaining = 0;
		else
			remaining = count;
	}
	
	public final void reset(int count, int seconds)
	{
		enabled = false;
		blinkOn = true;
		
		this.count = count;
		
		setRemaining(this.count);
		
		lastTick = 0;
		
		// Spreads the total time over the steps, e.g. 20 seconds and count 5 give 4000 ms per
		// step; count must be positive.
		interval = (seconds * 1000L) / this.count;
	}
	
	public final boolean load(String image)
	{
		icon = new Sprite();
		
		icon.setLayers(1);
		
		if(!icon.loadGrid(image, 0, 0, 16, 16))
			return false;
		
		return true;
	}
	
	private boolean step(int val, boolean increase)
	{
		int value;
		
		if(increase)
		{
			value = remaining + val;
			
			lastTick = System.currentTimeMillis();
		}
		else
			value = remaining - val;
		
		setRemaining(value);
		
		// Tests the unclamped value, so stepping down from 1 returns false.
		if(value > 0)
			return true;
		
		return false;
	}
	
	private void resetRemaining()
	{
		setRemaining(count);
	}
	
	public final void drain()
	{
		step(count, false);
	}
	
	// Compensates counter during game pause
	public final void adjustStart()
	{
		// The sum reduces to the current time, so the next step waits a full interval from now.
		lastTick += (System.currentTimeMillis() - lastTick);
	}
	
	public final boolean update(boolean underwater)
	{
		if(enabled && underwater)
		{
			// Count down
			if(System.currentTimeMillis() > lastTick + interval)
			{
				if(!step(1, false))
					return false;
				
				lastTick = System.currentTimeMillis();
			}
			
			// Blink the last number
			if(remaining == 1)
			{
				blinkOn = !blinkOn;
			}
			else if(!blinkOn)
			{
				blinkOn = true;
			}
		}
		else if(enabled && !underwater)
		{
			resetRemaining();
		}
		
		// Stored last so the next call knows whether the player was already underwater.
		enabled = underwater;
		
		return true;
	}
	
	public final void draw(Graphics graphics, int x, int y)
	{
		if(!enabled || !blinkOn)
			return;
		
		if(remaining > -1)
			icon.drawFrame(graphics, remaining, x, y - 20);
	}
	
	static boolean isEnabled(AirCountdown countdown)
	{
		return countdown.enabled;
	}
	
	static boolean applyStep(AirCountdown countdown, int val, boolean increase)
	{
		return countdown.step(val, increase);
	}
}
