import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite 
{
	// This class contains the information necessary to draw a 
	// set of sequential images.
	//
	// The total number of frames in the animation.

	private int frameCount;

	// The frame array in the set of frames making up the animation.
	private Image [] frames = null;
	
	// The current frame from 0 to frameCount - 1
	private int currentFrame = 0;
		
	// The total amount of time for all frames.
	private long totalDuration;
	private long frameDuration;	
	
	// The number of layers the sprite is drawn in.
	private int layers = 1;
	
	public Sprite() 
	{
		frameCount = 0;
		frameDuration = 0;
		totalDuration = 0;
	}
	
	// Splits the total duration evenly over the frames.
	private long computeFrameDuration()
	{
		if(frameCount != 0)
			return (totalDuration / frameCount);
		else
			return totalDuration;
	}
	
	// This method initializes the sprite with the total number of frames
	// and the total amount of time to transition from the first to the
	// last frame.
	public final void init(int frameCount, long totalDuration)
	{
		this.frameCount = frameCount;
		this.totalDuration = totalDuration;
		this.frameDuration = computeFrameDuration();
		this.currentFrame = 0;
	}
	
	public final int getFrameCount()
	{
		return frameCount;
	}
	
	// Sets the number of layers; false when the count is not usable.
	public final boolean setLayers(int layers)
	{
		if(layers < 1)
			return false;
		
		this.layers = layers;
		return true;
	}
	
	public final void setCurrentFrame(int currentFrame)
	{
		if(currentFrame < getFrameCount())
			this.currentFrame = currentFrame;
	}
	
	public final int getCurrentFrame()
	{
		return currentFrame;
	} 
	
	public final long getFrameDuration()
	{
		return frameDuration;
	}
	
	public final Image getFrame(int index)
	{
		if((index >= 0) && (index < getFrameCount()))
			return frames[index];
		else
			return null;
	}
	
	// This method loads a set of images depicting the breakdown of a 
	// sprite in animation. Specify a sprite size that does not result in
	// any of the actual sprite extending outside of the file size limitations.
	// For example, if the user indicates a starting x value of 4 and a width
	// of 16, the sprite will be clipped on the right hand side. When wrap is
	// set, frames past the right edge continue on the next row.
	public final boolean loadFramesFromSheet(String spriteFile, int x, int y, int width,
																	   int height, boolean wrap)
	{
		int xOffSet = 0, yOffSet = 0, index = 0, col = 0;
		
		try 
		{
			Image sprite = null;
			
			xOffSet = x;
			yOffSet = y;
			index = 0;
			col = 0;
			
			// Set image
			sprite = Image.createImage(spriteFile);
			
			// Allocated the image array.
			frames = new Image[getFrameCount()];
			
			// Create the correct number of sub-images.  
			for(index = 0, col = 0; index < getFrameCount(); index++) 
			{
				// Do we need to Wrap?
				if((xOffSet = col++ * width + x) >= sprite.getWidth()) 
				{
					// Yes, we need to wrap!
					if(wrap) 
					{
						xOffSet -= sprite.getWidth();
						x = 0;
					} 
					else 
					{
						xOffSet = x;
					}
					// Increment the y offSet.
					yOffSet += height;
					// Reset the column index.
					col = 1;
				}
				// Allocate the sprite frame image.
				frames[index] = Image.createImage(sprite, xOffSet, yOffSet, width, height, 0);
			}
			return true;
		}
		catch (IOException ex) 
		{
			return false;
		}
	}
	
	// This method loads a set of images depicting the breakdown of a 
	// sprite in animation. The number of frames is taken from the image
	// size divided by the frame size.
	public final boolean loadGrid(String spriteFile, int x, int y, int width, int height)
	{
		int xOffSet = 0, yOffSet = 0, col = 0;
		
		try 
		{
			Image sprite = Image.createImage(spriteFile);
			
			frameCount = (sprite.getWidth() / width) * (sprite.getHeight() / height);
			
			yOffSet = y;
			xOffSet = x;
			col = 0;
			
			frames = new Image[frameCount];
			
			for(int index = 0; index < frameCount; index++) 
			{
				if((xOffSet = col++ * width + x) >= sprite.getWidth())
				{
					xOffSet -= sprite.getWidth();
					yOffSet += height;
					col = 1;
					x = 0;
				}
				frames[index] = Image.createImage(sprite, xOffSet, yOffSet, width, height, 0);
			}
			
			return true;
		}
		catch (IOException ex) 
		{
			return false;
		}
	}
	
	// DRAW SPRITE
	public final void draw(Graphics g, int x, int y)
	{
		g.drawImage(frames[getCurrentFrame()], x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	// DRAW SPRITE FRAME
	public final void drawFrame(Graphics g, int frame, int x, int y)
	{
		g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	// DRAW TRANSFORMED
	public final void drawTransformed(Graphics g, int x, int y, 
        int transform)
    {
        g.drawRegion(frames[getCurrentFrame()], 0, 0, frames[getCurrentFrame()].getWidth(), 
					 frames[getCurrentFrame()].getHeight(), transform, x, y, 
					 Graphics.TOP | Graphics.LEFT);
    }
}
