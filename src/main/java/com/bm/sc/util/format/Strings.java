/*
 * Static text helpers for word wrapping, bulk replacement, emptiness checks, character
 * interleaving, middle-ellipsis shortening, joining and repetition. The methods keep no state; the
 * only shared value is newline, read once from line.separator and used by wordWrap both to split
 * input and to end output lines.
 */
package com.bm.sc.util.format;

import com.bm.sc.util.common.Var;

import java.util.List;

public class Strings
{
    public static final String newline;
    
    static
    {
        newline = System.getProperty("line.separator");
    }
    
    public Strings()
    {}
    
    public static String wordWrap(final String str, final int maxLineLength)
    {
    	StringBuilder string = new StringBuilder();
    	
    	// The separator sits inside a character class, so each of its characters splits on its
    	// own; for "\r\n" this leaves empty pieces, which the check below skips.
    	String[] split = str.split("[" + newline + "]");
    	
    	for (String s : split)
    	{
    		if (s.isEmpty())
    			continue;
    		
    		String[] words = s.split(" ");
    		
    		int charN = 0;
    		
    		for (String word : words)
    		{
    			// Spaces are not counted, so with maxLineLength 10 "hello world" stays on one
    			// line, since 5 + 5 is not above 10. A word longer than the limit still gets a
    			// line to itself.
    			if (charN > 0 && word.length() + charN > maxLineLength)
    			{
    				string.append(newline);
    				charN = 0;
    			}
    			
    			charN += word.length();
    			
    			string.append(word);
    			string.append(" ");
    		}

    		string.append(newline);
    	}
    	
        return string.toString();
    }
    
    public static String replaceInString(final String string, final String newString, final String... toBeReplaced)
    {
        String r = string;

        int i = 0;

        while (i < toBeReplaced.length)
        {
            final String replace = toBeReplaced[i];

            // Targets are replaced in argument order on the text so far, so a later target can
            // match text an earlier replacement produced.
            r = r.replace(replace, newString);

            i++;
        }

        return r;
    }
    public static boolean isNullOrEmpty(final String... string) {
		return Var.isNull((Object[]) string) || isEmpty(string);
	}

	public static boolean isEmpty(final String... string) {
		for (final String s : string) {
			if (s.equals("") || s.isEmpty())
				return true;
		}
		return false;
	}

	public static String insertIntoString(final String string, final String... toBeInserted)
	{
		final char[] chars = string.toCharArray();
		final StringBuilder builder = new StringBuilder();

		int i = 0;
		while (i < chars.length)
		{
			// Each insert goes before the character at the same index, so "ab" with "x","y","z"
			// gives "xayb" and inserts past the end are dropped.
			if (i < toBeInserted.length)
				builder.append(toBeInserted[i]);
			builder.append(chars[i]);

			i++;
		}
		return builder.toString();
	}

	// Keeps the start and end of the string, joined by "...", when it is longer than maxlength + 3
	public static String shortenString(final String string, final int maxlength, final double hoverfrac)
	{
		// With length 20, maxlength 10 and hoverfrac 0.5, this keeps 5 head characters, then
		// "...", then (int)(5 - 3) = 2 tail characters.
		return string.length() > maxlength + 3 ? string.substring(0, (int) (maxlength * (1.0 - hoverfrac))) + "..."
				+ string.substring(string.length() - Math.max(0, (int) (maxlength * hoverfrac - 3))) : string;
	}

	public static String splitBy(final String split, final List data)
	{
		return splitBy(split, data.toArray(new Object[data.size()]));
	}

	public static String splitBy(final String split, final Object... data)
	{
		final StringBuilder output = new StringBuilder();

		for (int i = 0; i < data.length; i++)
		{
			if (i > 0)
				output.append(split);
			output.append(data[i]);
		}

		return output.toString();
	}

    public static String repeatString(final String s, final int n)
    {
        final StringBuilder r = new StringBuilder();

        for (int i = 0; i < n; i++)
            r.append(s);

        return r.toString();
    }
}
