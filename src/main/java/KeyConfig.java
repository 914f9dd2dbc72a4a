/*
 * Loads key codes from a resource file of NAME=VALUE lines into static fields, which the getters
 * then return. It also offers two other reads of a resource: copying the lines that follow a
 * marker line into an array, and testing one flag. All of them go through readFile for the raw
 * bytes and readLines to split the text into lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class KeyConfig
{
	// The key codes read from the key configuration file.
	private static int fireKey = 0;
	private static int yesKey = 0;
	private static int noKey = 0;
	private static int altNoKey = 0;
	private static int selectKey = 0;
	private static int altFireKey = 0;
	
	public static int getFireKey()
	{
		return fireKey;
	}
	
	public static int getYesKey()
	{
		return yesKey;
	}
	
	public static int getNoKey()
	{
		return noKey;
	}
	
	public static int getAltNoKey()
	{
		return altNoKey;
	}
	
	public static int getSelectKey()
	{
		return selectKey;
	}
	
	public static int getAltFireKey()
	{
		return altFireKey;
	}
	
	// Reads a whole resource file; null when it can't be read.
	static byte[] readFile(String file)
	{
		try
		{
			InputStream in = KeyConfig.class.getResourceAsStream(file);
			
			if(in == null)
				return null;
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int ch;
			
			// Copies one byte at a time until read returns -1 at the end of the stream.
			while((ch = in.read()) != -1)
				bytes.write(ch);
			
			in.close();
			
			return bytes.toByteArray();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	// Reads a UTF-8 resource file into its lines; null when it can't be read.
	private Vector readLines(String file)
	{
		byte[] data = readFile(file);
		
		if(data == null)
			return null;
		
		try
		{
			String text = new String(data, "UTF-8");
			Vector lines = new Vector();
			int start = 0, end = 0;
			
			while(start < text.length())
			{
				// A last line with no newline ends at the text's end; a trailing newline adds no
				// empty line, so "A=1\r\nB=2\n" gives "A=1" and "B=2".
				if((end = text.indexOf('\n', start)) == -1)
					end = text.length();
				
				String line = text.substring(start, end);
				
				if(line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				
				lines.addElement(line);
				start = end + 1;
			}
			return lines;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	// Reads the NAME=VALUE lines of the key configuration file.
	public final boolean load(String file)
	{
		Vector lines = readLines(file);
		
		if(lines == null)
			return false;
		
		try
		{
			for(int i = 0; i < lines.size(); i++)
			{
				String line = (String)lines.elementAt(i);
				int split = line.indexOf('=');
				
				if(split == -1)
					continue;
				
				String name = line.substring(0, split).trim();
				// A value that is not an integer makes load return false, but keys set from
				// earlier lines keep their new values.
				int value = Integer.parseInt(line.substring(split + 1).trim());
				
				// Names are compared exactly after trimming; unknown names are skipped, and for a
				// repeated name the last line wins.
				if(name.equals("FIRE"))
					fireKey = value;
				else if(name.equals("YES"))
					yesKey = value;
				else if(name.equals("NO"))
					noKey = value;
				else if(name.equals("ALT_NO"))
					altNoKey = value;
				else if(name.equals("SELECT"))
					selectKey = value;
				else if(name.equals("ALT_FIRE"))
					altFireKey = value;
			}
		}
		catch(NumberFormatException e)
		{
			return false;
		}
		return true;
	}
	
	// Puts each line after the marker line in the string array.
	public final boolean load(String file, String marker, String[] strings)
	{
		Vector lines = readLines(file);
		
		if(lines == null)
			return false;
		
		// Only a whole line equal to the marker matches, after its trailing \r has been removed.
		int index = lines.indexOf(marker);
		
		if(index == -1)
			return false;
		
		for(int i = 0; i < strings.length && index + 1 + i < lines.size(); i++)
			strings[i] = (String)lines.elementAt(index + 1 + i);
		
		return true;
	}
	
	// True when the file has the line NAME=1.
	public final boolean readFlag(String file, String name)
	{
		Vector lines = readLines(file);
		
		if(lines == null)
			return false;
		
		for(int i = 0; i < lines.size(); i++)
		{
			String line = (String)lines.elementAt(i);
			int split = line.indexOf('=');
			
			// The first line with this name decides; any value other than 1 gives false.
			if(split != -1 && line.substring(0, split).trim().equals(name))
				return line.substring(split + 1).trim().equals("1");
		}
		return false;
	}
}
