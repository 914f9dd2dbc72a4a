/*
 * Runs a game loop on a MIDP device: the constructor loads the canvas with a logo and, if that
 * works, starts a thread that updates and repaints it each frame. Lifecycle callbacks pass pause
 * and resume to the canvas, and quit clears the running flag via destroyApp, which ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDletBase extends MIDlet implements Runnable
{
	private GameCanvas	view = null;
	private Thread thread = null;
	private boolean running = false;
	private boolean paused = false;
	
	public MIDletBase() 
	{
		running = false;
		
		view = new GameCanvas(this);
		
		// If this fails, quit runs before any thread exists, so only the flag change and
		// notifyDestroyed take effect.
		if(view.initialize("/logo.png"))
		{
			running = true;
			thread = new Thread(this);
			thread.start();
		}
		else
			quit();
	}
	
	public final void setPaused(boolean flag)
	{
		paused = flag;
	}
	
	public final void run() 
	{
		long start = 0, end = 0;
		
		while(running) 
		{
			if(!paused)
			{
				// Get current time.
				start = System.currentTimeMillis();
				
				// Update the view
				try 
				{
					view.update();
					view.repaint();
					view.serviceRepaints();
				}
				catch(Exception e) { }
				// Get game run time to sleep
				end = System.currentTimeMillis();
				// Each frame lasts at least 83 ms, about 12 per second: a 30 ms frame waits the
				// remaining 53 ms, while a slower one only yields.
				if((end - start) < 83L) 
				{
					synchronized(this) 
					{ 
						try 
						{ 
							wait(83L - (end - start));
						} 
						catch(InterruptedException e) { }
					}
				}
				else
					Thread.yield();
			}
		}
	}
	
	public final void quit() 
	{
		try 
		{
			destroyApp(true);
			notifyDestroyed();
		} 
		catch(MIDletStateChangeException e) { }
	}
	
	protected final void startApp() throws MIDletStateChangeException
	{
		view.resume();
		
		Display.getDisplay(this).setCurrent(view);
	}
	
	protected final void pauseApp() 
	{
		view.pause();
		
		if(view.isPaused())
		{
			Display.getDisplay(this).setCurrent(null);
		}
	}
	
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException 
	{
		if(running) 
		{
			running = false;
		}
	}
}
