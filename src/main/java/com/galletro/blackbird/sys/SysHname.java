package com.galletro.blackbird.sys;

import java.util.StringTokenizer;

/**
 * Static, process-wide settings for hierarchical names: elements are split by the element
 * separator. Inside one element, the element wildcard stands for any run of characters. A level
 * wildcard may appear only as the last part of a name. Changing these settings affects every
 * caller and every table built on them.
 */
public class SysHname
{
	private static char element_wildcard_char = '*';
	private static String level_wildcard_str = "#";
	private static String element_separator_str = ".";
	private static int flags = 0;

	/** When set, fully qualified host names must start with
	 *  an element separator. For example, 'foo.' is not a valid
	 *  host name but '.foo' is.  */
    public static final int FLAG_HNAME_MUST_START_WITH_ELEMENT_SEPARATOR = 1;

	/** When set, fully qualified host names must not start with
	 *  an element separator. For example, '.foo' is not a valid
	 *  host name but 'foo.' is.  */
    public static final int FLAG_HNAME_CANNOT_START_WITH_ELEMENT_SEPARATOR = 2;

	/**
	 * Matches element[e_ordinal..] against pattern[p_ordinal..] with case-sensitive character
	 * comparison. A wildcard covers zero or more characters. For example, pattern "a*c" matches
	 * "abbc" by retrying "c" at each remaining position after "a". Consecutive wildcards backtrack
	 * recursively, so the cost grows with their number.
	 */
	private static boolean doesElementMatchPattern(
		char[] element, int e_ordinal,
		char[] pattern, int p_ordinal)
	{
		int	i, j, k;

		j = e_ordinal;
		k = p_ordinal;

		for (;
			 j < element.length && k < pattern.length;
			 j++, k++)
		{
			// The wildcard may not be the last character so we must
			// check recursively for a match until a match is found
			// or the inner elements are exhausted.

			if (pattern[k] == element_wildcard_char)
			{
				// Skip subsequent consecutive wildcards
				k++;
				while (k < pattern.length &&
					   pattern[k] == element_wildcard_char)
				{
					k++;
				}

				// Wildcard at the end. A match was found.
				if (k == pattern.length) return true;

				// Wildcard not at the end. Try to match the rest of the
				// pattern at every remaining element position.

				for (i = j; i < element.length; i++)
				{
					// if a match was found, return true
					if (doesElementMatchPattern(element, i, pattern, k))
						return true;
				}

				// All attempts to match failed. Nothing more to do.
				return false;
			}

			// For non-wildcard, do 1 to 1 pattern matching

			if (element[j] != pattern[k])
				return false;
		}

		// If pattern index has not reached end, skip any trailing
		// consecutive wildcards. Both indexes must then be at the end.

		while (k < pattern.length &&
			   pattern[k] == element_wildcard_char)
			k++;

		// Both sides must be used up. For example, "ab" against pattern "a" fails here.
		return (j == element.length && k == pattern.length);
	}

	// Optionally validates the hname, then prefixes it with the element
	// separator unless one of the start flags is set.
	static String normalize(String hname, boolean validate)
		throws ESysHnameFormatException
	{
		if (validate)
		{
			if (!isValid(hname))
				throw new ESysHnameFormatException(hname);
		}

		// When either start flag is set, no separator is added, so stored keys keep the caller's
		// exact form.
		if ((getFlags() & FLAG_HNAME_MUST_START_WITH_ELEMENT_SEPARATOR) ==
			FLAG_HNAME_MUST_START_WITH_ELEMENT_SEPARATOR)
			return hname;

		if ((getFlags() & FLAG_HNAME_CANNOT_START_WITH_ELEMENT_SEPARATOR) ==
			FLAG_HNAME_CANNOT_START_WITH_ELEMENT_SEPARATOR)
			return hname;

		// With no flags, "foo.bar" and ".foo.bar" both become ".foo.bar", so they share one map
		// key.
		return (hname.startsWith(getElementSeparator()) ? hname :
										getElementSeparator() + hname);
	}

	//// static class methods

	public static void setElementWildcard(char new_wildcard_char)
	{
		element_wildcard_char = new_wildcard_char;
	}

	public static char getElementWildcard()
	{
		return element_wildcard_char;
	}

	/**
	 * An empty string would be found by indexOf in every name, making every name count as a
	 * wildcard.
	 */
	public static void setLevelWildcard(String new_wildcard_str)
	{
		if (new_wildcard_str.length() == 0)
			throw new IllegalArgumentException(
				"Level wildcard string cannot be empty");
			
		level_wildcard_str = new_wildcard_str;
	}

	public static String getLevelWildcard()
	{
		return level_wildcard_str;
	}

	/**
	 * split and the doubled-separator check in isValid both need a non-empty separator.
	 */
	public static void setElementSeparator(String new_element_separator)
	{
		if (new_element_separator.length() == 0)
			throw new IllegalArgumentException(
				"Element separator string cannot be empty");
			
		element_separator_str = new_element_separator;
	}

	public static String getElementSeparator()
	{
		return element_separator_str;
	}

	/**
	 * The value is a mask of the FLAG_HNAME_ constants. If both bits are set, isValid rejects
	 * every non-empty name, because a name cannot both start and not start with the separator.
	 */
	public static void setFlags(int newFlags)
	{
		flags = newFlags;
	}

	public static int getFlags()
	{
		return flags;
	}

    /**
     * Determines if a host name contains wildcards.
	 * If there are no wildcards (leveled or element) , returns false.
     */
	public static boolean isWildcard(
		String hname)
	{
		// The level wildcard is searched as a substring, so a name like "a#b" also counts as a
		// wildcard.
		return (hname.indexOf(element_wildcard_char) != -1 ||
				hname.indexOf(level_wildcard_str) != -1);
	}

	// For our purposes valid means no "doubled" separators.
	public static boolean isValid(String hname)
	{
		// Trimming applies only to these checks; callers keep using the untrimmed string. Null and
		// empty names are invalid. "a.b.#" passes but "a.#.b" does not, since the level wildcard
		// must end the string.
		if (hname != null)
			hname = hname.trim();

		int	i;

		return (hname != null &&
				hname.length() != 0 &&
				(((flags & FLAG_HNAME_MUST_START_WITH_ELEMENT_SEPARATOR) !=
					FLAG_HNAME_MUST_START_WITH_ELEMENT_SEPARATOR) ||
				 (hname.startsWith(element_separator_str))) &&
				
				(((flags &
					FLAG_HNAME_CANNOT_START_WITH_ELEMENT_SEPARATOR) !=
					FLAG_HNAME_CANNOT_START_WITH_ELEMENT_SEPARATOR) ||
				 (!hname.startsWith(element_separator_str))) &&
				
				// hname cant TOTALLY be the separator
				(hname.compareTo(element_separator_str)!= 0) &&
				
				// there cannot be doubles of the element separator
				((i = hname.indexOf(element_separator_str +
								element_separator_str)) == -1) &&
				
				// if a level wildcard is present, it must be at the
				// end of the string.
				((i = hname.indexOf(level_wildcard_str)) == -1 ||
					(i == hname.length() - level_wildcard_str.length())));
	}

	// precondition: isValid(hname)
	public static String[] split(String hname)
	{
		// StringTokenizer treats every character of the separator as a delimiter and drops empty
		// tokens. So ".a.b" gives ["a", "b"] and a trailing separator adds no element.
		StringTokenizer t =
			new StringTokenizer(hname, element_separator_str);

		String []	str_a = new String[t.countTokens()];

		for (int	i = 0; t.hasMoreElements(); i++)
			str_a[i] = t.nextToken();

		return str_a;
	}

	public static String normalize(String hname)
		throws ESysHnameFormatException
	{
		return normalize(hname, true);
	}
				
	// Check for a match between 2 hname elements. Wildcards are allowed within
	// elements as the character wildcard (see SysHname.getElementWildcard()).
	// This allows for stuff like "hello.i.*.be.*".
	public static boolean isElementMatch(String e1, String e2)
	{
		// No separators or levels are allowed during match. They have to be
		// parsed off way before.

		if (isWildcard(e1))
		{
			// When both sides hold wildcards, only the first and last characters are compared.
			// "*3" and "3*" match; "a*" and "b*" do not.
			if (isWildcard(e2))
			{
				// 1st and last char comparison for the case (*3, 3*)

				char [] a1 = e1.toCharArray();
				char [] a2 = e2.toCharArray();
				int	ai1 = a1.length - 1;
				int	ai2 = a2.length - 1;

				if ( (a1[0] != element_wildcard_char) &&
					 (a2[0] != element_wildcard_char) &&
					 (a1[0] != a2[0]) ) return false;

				if ((a1[ai1] != element_wildcard_char) &&
					 (a2[ai2] != element_wildcard_char) &&
					 (a1[ai1] != a2[ai2]) ) return false;

				// Case in-and-out chr comp "s*t"
				// Not implemented

				return true;
			}
			else
			{
				return doesElementMatchPattern(
					e2.toCharArray(), 0, e1.toCharArray(), 0);
			}
		}
		else
		{
			if (isWildcard(e2))
			{
				return doesElementMatchPattern(
					e1.toCharArray(), 0, e2.toCharArray(), 0);
			}
			else
			{
				// Plain elements compare without regard to case, unlike the case-sensitive pattern
				// match above.
				return e1.compareToIgnoreCase(e2) == 0;
			}
		}
	}

	/** Gets whether two hostnames (in String form) match */
	public static boolean isMatch(String hname1, String hname2)
		throws ESysHnameFormatException
	{
		if (!isValid(hname1)) throw new ESysHnameFormatException(hname1);
		if (!isValid(hname2)) throw new ESysHnameFormatException(hname2);

		// A leading separator is stripped only when neither start flag is set. With a flag set,
		// both names already follow the same rule.
		if ((flags & (
			FLAG_HNAME_MUST_START_WITH_ELEMENT_SEPARATOR |
			FLAG_HNAME_CANNOT_START_WITH_ELEMENT_SEPARATOR)) == 0)
		{
			if (hname1.startsWith(element_separator_str))
				hname1 = hname1.substring(element_separator_str.length());
		
			if (hname2.startsWith(element_separator_str))
				hname2 = hname2.substring(element_separator_str.length());
		}

		String []	elements1 = split(hname1);
		String []	elements2 = split(hname2);
		
		boolean	wc_at_end_1 =
			(elements1[elements1.length - 1]).
			   compareTo(level_wildcard_str) == 0;

		boolean	wc_at_end_2 =
			(elements2[elements2.length - 1]).
			   compareTo(level_wildcard_str) == 0;
			
		int	element_count;

		// Without a trailing level wildcard on either side, element counts must be equal.
		if (!wc_at_end_1 && !wc_at_end_2)
		{
			if (elements1.length != elements2.length) return false;

			element_count = elements1.length;
		}
		else
		{
			// A trailing level wildcard stands for one or more levels, so when counts differ the
			// shorter name must be the one ending in it. The wildcard element itself is not
			// compared, only the elements before it.
			if (elements1.length > elements2.length)
			{
				if (!wc_at_end_2)
					return false;
				else
					element_count = elements2.length - 1;
				
			}
			else if (elements1.length < elements2.length)
			{
				if (!wc_at_end_1)
					return false;
				else
					element_count = elements1.length - 1;
				
			}
			else
			{
				element_count = elements1.length - 1;
			}
		}
		
		for (int i = 0; i < element_count; i++)
			if (!isElementMatch(elements1[i], elements2[i]))
				return false;

		return true;
	}
}
