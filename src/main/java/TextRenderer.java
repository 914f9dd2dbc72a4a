import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TextRenderer 
{
	/**
	 * The MIDlet and both fonts are shared by all instances, and the constructor clears them, so
	 * load must run after the last renderer is created.
	 */
	private static MIDlet midlet = null;
	
	// The width and height of a single character in the font. 
	private int charWidth;
	private int charHeight;
	
	// The number of pixels that are placed between each progressive line of text.
	private int lineSpacing;

	// Fonts for the ASCII and the extended characters.
	private static Sprite asciiFont = null;
	private static Sprite extendedFont = null;
	
	private static char extendedCharSet[] = { '¡', 'À', 'Á', 'Â', 'Ä', 'Ç', 'È', 'É', 'Ê', 'Ë', 'Ì', 'Í', 'Î', 'Ï', 'Ñ', 'Ò', 'Ó', 'Ô', 'Õ', 'Ù', 'Ú', 'Û', 'Ü',
											  'à', 'á', 'â', 'ä', 'ç', 'è', 'é', 'ê', 'ë', 'ì', 'í', 'î', 'ï', 'ñ', 'ò', 'ó', 'ô', 'ö', 'ù', 'ú', 'û', 'ü' };
	
	public TextRenderer() 
	{
		midlet = null;
		
		asciiFont = null;
		
		extendedFont = null;
	}
	
	public final int getCharWidth() 
	{
		return charWidth;
	}
	
	public final int getCharHeight() 
	{
		return charHeight;
	}
	
	public final int getLineSpacing() 
	{
		return lineSpacing;
	}
	// This method initializes the renderer by loading the ASCII and 
	// extended font images and splitting them into character frames.  
	public final boolean load(MIDlet midlet, String asciiFile, String extendedFile, int charWidth, int charHeight, int lineSpacing) 
	{
		TextRenderer.midlet = midlet;
		
		asciiFont = new Sprite();
		
		if(!asciiFont.setLayers(1))
			return false;
		
		if(!asciiFont.loadGrid(asciiFile, 0, 0, charWidth, charHeight))
			return false;
		
		extendedFont = new Sprite();
		
		if(!extendedFont.setLayers(1))
			return false;
		
		if(!extendedFont.loadGrid(extendedFile, 0, 0, charWidth, charHeight))
			return false;
		
		// Metrics are stored only after both grids load, so a failed load leaves the previous
		// values in place.
		this.charWidth = charWidth;
		this.charHeight = charHeight;
		this.lineSpacing = lineSpacing;
		
		return true;
	}
	
	/**
	 * The position in extendedCharSet is also the frame index in the extended font image.
	 */
	private static int indexOfExtended(char ch)
	{
		for(int i = 0; i < extendedCharSet.length; i++)
			if(extendedCharSet[i] == ch)
				return i;
		
		return -1;
	}
	// This method draws the text specified by the string variable at 
	// the coordinates (x, y).  
	public final void drawString(Graphics g, String string, int x, int y) 
	{
		int index = 0, length = 0, xOffset = 0, descent = 0;
		
		if(string == null || string.length() <= 0) 
			return;
		
		length = string.length();      

		for(index = 0, xOffset = x; index < length; index++)
		{
			char ch = 0;
			
			descent = 0;
			ch = string.charAt(index);
			
			// These glyphs are drawn 2 pixels lower so their descenders sit below the baseline.
			if(ch == 'g' || ch == 'p' || ch == 'q' || ch == 'Ç' || ch == 'ç')
				descent = 2;
			
			if(ch == ' ' || ch > 'z')
			{
				int codeIndex = 0;

				// A space, or a character not in the table or outside the frame range, draws
				// nothing but still takes one cell.
				if(ch != ' ' && ch > 'z' && ((codeIndex = indexOfExtended(ch)) != -1) && codeIndex > 0 && codeIndex < extendedFont.getFrameCount())
				{
					extendedFont.drawFrame(g, codeIndex, xOffset, y + descent);
				}
			}
			else
				asciiFont.drawFrame(g, ch - 33, xOffset, y + descent);
			
			// Every character advances by the same fixed width.
			xOffset += getCharWidth();
		}
	}
	
	// x : x position
	// y : y position
	// width : rectangle width
	// height : rectangle height
	// offSet : start of the string to be drawn
	// length : length of the string to draw
	public final int drawParagraph(Graphics g, String string, int x, int y, int width, int height, int offSet, int length)
	{
		int index = 0, charCount = 0;
		
		StringBuffer word = null;
		
		String line = null;
		
		char ch = 0, prevCh = 0;
		
		// PARAGRAPH INDENTATION CONSTANT
		
		int indent = charWidth;
		
		// MAXIMUM CHAR COUNT PER SCREEN LINE
		
		int maxChars = 0;
		
		// Perform some error checking before continuing.
		
		if (string == null || string.length() <= 0) 
			return 0;
		
		if (offSet < 0 || offSet >= string.length()) 
			return 0;
		
		if (length <= 0 || (offSet + length > string.length())) 
			return 0;
		
		// INITIALIZE ALGORITHM VARIABLES
		
		word = new StringBuffer();
		ch = prevCh = 0;
		line = "";
		// Usable width minus one indent cell, e.g. width 176 and charWidth 8 give 21 characters.
		maxChars = (width - indent) / charWidth;
		int posX = x, posY = y;
		
		// PARSE THE INPUT STRING AND WRAP THE LINE BASED ON A 
		// MAXIMUM NUMBER OF CHARACTERS PER LINE CALCULATION.
		
		for (index = offSet; index <= offSet + length; index++) 
		{
			// Get the character.
			if (index < offSet + length) 
			{
				// One pass runs past the end with a space standing in, which flushes the last
				// word.
				ch = string.charAt(index);
			} 
			else
				ch = ' ';
			
			// Is the character a space or the newline character?
			if ((ch == ' ') || (ch == '\\')) {
				// Process newline.
				if (ch == '\\') 
				{
					index++;
					// Get the next character to determine if this is the 
					// newline code.
					ch = string.charAt(index);
					if (ch == 'n') 
					{
						prevCh = 'n';
					} 
					else 
					{
						// Newline code not found.  Simply append the characters 
						// to the word string.
						word.append('\\');
						word.append(ch);
						// Reset character variables.
						prevCh = ch = 0;
						continue;
					}
				}
				// Process the word.
				if (word.length() > 0) 
				{
					// The strict comparison leaves room for the space that joins the word to the
					// line.
					if (word.length() + line.length() < maxChars && index < offSet + length) 
					{
						if (line.length() > 0)
							line += " " + word.toString();
						else
							line = word.toString();
						word.delete(0, word.length());                  
					} 
					else 
					{
						if (index >= offSet + length) 
						{
							if (word.length() + line.length() > maxChars) 
							{
								charCount = line.length();
								// Centers the line, e.g. x 0, width 176, and 10 characters of 8 px
								// give posX 88 - 40 = 48.
								posX = x + (width >> 1) - ((charCount * getCharWidth()) >> 1);
								if(g != null) drawString(g, line, posX, posY);
								line = "";
								posY += getCharHeight() + getLineSpacing();
							}
							if (line.length() > 0) {
								line += " " + word.toString();
							} 
							else
								line = word.toString();
							charCount = line.length();
							posX = x + (width >> 1) - ((charCount * getCharWidth()) >> 1);
							if(g != null) drawString(g, line, posX, posY);

							return 0;
						}
						charCount = line.length();
						posX = x + (width >> 1) - ((charCount * getCharWidth()) >> 1);
						if(g != null) drawString(g, line, posX, posY);
						line = "";
						posY += getCharHeight() + getLineSpacing();
						if (word.length() < maxChars) {
							line = word.toString();
							word.delete(0, word.length());
						} 
						else 
						{
							// A word too long for one line is split: the first maxChars characters
							// are drawn left-aligned, and the rest starts the next line.
							for (int wrdIdx = 0; wrdIdx < maxChars; wrdIdx++) 
							{
								line += word.charAt(wrdIdx);
							}
							if(g != null) drawString(g, line, x, posY);
							line = "";
							posY += getCharHeight() + getLineSpacing();
							for (int wrdIdx = maxChars; wrdIdx < word.length(); wrdIdx++) 
							{
								line += word.charAt(wrdIdx);
							}
							word.delete(0, word.length());
						}
					}
					// Newline control code processing.
					if (prevCh == 'n') 
					{
						if (word.length() > 0) 
						{
							if (line.length() > 0) {
								line += " " + word.toString();
							} 
							else
								line = word.toString();
							word.delete(0, word.length());
						}
						if (line.length() > 0) 
						{
							charCount = line.length();
							posX = x + (width >> 1) - ((charCount * getCharWidth()) >> 1);
							if(g != null) drawString(g, line, posX, posY);
							line = "";
						}
						posY += getCharHeight() + getLineSpacing();
					}
					// Constrain information to defined area.
					if (posY > y + height - (getCharHeight() + getLineSpacing())) 
					{
						if (prevCh != 'n') 
						{
							// The pending line is not drawn, so the returned index points back to
							// its start and the next page repeats it.
							return (offSet + (index - offSet)) - line.length();
						} 
						else
							return (offSet + (index - offSet)) + 1;
					}
				} 
				else if (prevCh == 'n') 
				{
					posY += getCharHeight() + getLineSpacing();
					if (posY > y + height - (getCharHeight() + getLineSpacing())) 
					{
						return (offSet + (index - offSet)) + 1;
					}
				}
				// Reset character variables.
				prevCh = ch = 0;
			} 
			else 
			{
				word.append(ch);
			}
		}
		return 0;
	}
	
	// Prints in screen application Name, Vendor & Version
	public final void drawAppInfo(Graphics g, String string, int x, int y, int width, int height)
	{
		int index = 0;
		
		String attribute = null, text = "";
		
		char ch = 0, code = 0;
		
		if(string == null || string.length() <= 0) 
			return;
		
		for(index = 0; index < string.length(); index++)
		{
			ch = string.charAt(index);
			
			if(ch != '\\')
			{
				text += ch;
				continue;
			}
			
			code = string.charAt(++index);
			
			if(code != 'm' && code != 'c' && code != 'v')
				return;
			
			if(code == 'm')
				attribute = midlet.getAppProperty("MIDlet-Name");
			else if (code == 'c')
				attribute = midlet.getAppProperty("MIDlet-Vendor");
			else if (code == 'v')
				attribute = midlet.getAppProperty("MIDlet-Version");
			
			if(attribute == null)
				return;
			
			break;
		}
		
		// No control code found: draw the plain text.
		if(attribute == null)
			attribute = "";
		
		// The page-break result is ignored, so only the first page is drawn.
		drawParagraph(g, (text + attribute), x, y, width, height, 0, text.length() + attribute.length());
	}
}
