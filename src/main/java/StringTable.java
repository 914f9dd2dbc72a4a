/**
 * Fills a shared 70-entry array from a file's TEXT_START section; returns false on null arguments
 * or load failure.
 */
public final class StringTable
{
	public static String[] strings = null;
	
	public static boolean loadStrings(KeyConfig config, String file)
	{
		if(config == null || file == null)
			return false;
		
		if(strings == null)
			strings = new String[70];
		
		if(!config.load(file, "TEXT_START", strings))
			return false;
		
		return true;
	}
}
