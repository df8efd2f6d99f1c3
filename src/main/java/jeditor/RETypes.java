package jeditor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * RETypes holds the token types of a language, in the order they are tried:
 * each has a name, a regular expression and a colour. A null colour marks a
 * type whose words are coloured only when they are keywords.
 */
public class RETypes
{
	private List colors = new ArrayList();
	private StringBuffer regex = new StringBuffer();

	/**
	 * Adds a token type. The expression must not hold capturing groups.
	 */
	public void addTokenType(String name, String expr, Color color)
	{
		// Types are joined as "(a)|(b)", so type i is group i + 1. At any position the earlier
		// type wins.
		if (regex.length() > 0)
			regex.append('|');
		regex.append('(').append(expr).append(')');
		colors.add(color);
	}

	/**
	 * One pattern with a group for each token type, in the order they were added.
	 */
	public Pattern getPattern()
	{
		// A new pattern is compiled on each call. EditorDocument takes it once, when it is built,
		// so types added later do not reach it.
		return Pattern.compile(regex.toString());
	}

	/**
	 * The colour of the i-th token type (counted from 0), or null.
	 */
	public Color getColor(int i)
	{
		return (Color) colors.get(i);
	}

	public int getTokenTypeCount()
	{
		return colors.size();
	}
}
