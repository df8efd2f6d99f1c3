package jeditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the keywords of the language being edited, read from a file with
 * words separated by blanks or line breaks. Each load replaces the words
 * loaded before.
 */
public class KeywordManager
{
	/**
	 * The set is replaced as a whole on each load and never changed in place.
	 */
	private static Set keywords = new HashSet();

	public static void loadKeywordFile(InputStream in)
	{
		Set words = new HashSet();
		if (in != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					// Trimming first stops leading blanks from giving an empty first part. An
					// empty line still splits to one empty string, which the length check drops.
					String[] parts = line.trim().split("\\s+");
					for (int i = 0; i < parts.length; i++) {
						if (parts[i].length() > 0)
							words.add(parts[i]);
					}
				}
				reader.close();
			} catch (IOException ioe) {
			}
		}
		// A null stream empties the keywords. A read error keeps the words read so far.
		keywords = words;
	}

	public static boolean isKeyword(String word)
	{
		return keywords.contains(word);
	}
}
