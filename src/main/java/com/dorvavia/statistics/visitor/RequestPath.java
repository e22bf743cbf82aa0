/*
 * Holds a request path as an array of segment strings, built by splitting a separator-delimited
 * string with parse, and turns it back into a string, takes prefixes of it and tests two paths for
 * parent and ancestor relations. The segment array is a public field that sub and the comparison
 * methods read directly on other instances. A null segment in the other path of a comparison
 * matches any segment, and toString stops at the first null segment.
 */
package com.dorvavia.statistics.visitor;

import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestPath implements Serializable
{
	static final long serialVersionUID = 2326641765627784121L;
    protected final static String CLASS = RequestPath.class.getName ();
    protected final static Logger logger = Logger.getLogger (CLASS);

	public RequestPath(String[] path)
	{
		this.path = path;
	}

	public RequestPath(String path)
	{
		// A maxLevels of -1 never equals the segment count and fails the non-negative check, so
		// the whole string is split.
		this (parse (path, -1));
	}

	public RequestPath(String path, int maxLevels)
	{
		this (parse (path, maxLevels));
	}
	
	public static String[] parse (String path, int maxLevels)
	{
		return parse (path, maxLevels, '/');
	}

	/**
	 * Empty segments from leading, doubled or trailing separators are dropped: "/a//b/" starts at
	 * i=1, takes "a", skips the empty run at 3, takes "b" and ends at 6 with {"a","b"}. A
	 * maxLevels of 0 yields no segments, a negative one means no limit, otherwise at most that
	 * many are kept.
	 */
	public static String[] parse (String path, int maxLevels, char separator)
	{
		Vector result = new Vector ();
		int i = 0;
		
		if (null == path)
		{
			return (String[]) result.toArray (new String[0]);
		}

		// An empty string also steps i past its end, so the loop is skipped and an empty array
		// returned.
		if (path.length () <= 0 || path.charAt (0) == separator)
		{
			i++;
		}
		while (i < path.length () && maxLevels != 0)
		{
			int nextSep = path.indexOf (separator, i);
			if (nextSep < 0)
			{
				// With no separator left, the last segment runs to the end of the string.
				nextSep = path.length ();
			}
			if  (nextSep -i > 0)
			{
				result.addElement (path.substring (i, nextSep));
			}
			i = nextSep + 1;
			if  (maxLevels >= 0 && result.size () >= maxLevels)
			{
				break;
			}
		}
		return (String[]) result.toArray (new String[0]);
	}
	
	public String getPart (int i)
	{
		return getPart (i, "/");
	}

	/**
	 * Index 0 stands for the root and returns emptyPath, and index i returns segment i-1, so valid
	 * indices run from 0 to getLength(); any other index gives null.
	 */
	public String getPart (int i, String emptyPath)
	{
		if (i >= 0 && i <= path.length)
		{
			if  (i == 0)
			{
				return emptyPath;
			}
			return path [i - 1];
		}
		else
		{
			return null;
		}
	}
	/**
	 * Create a sub path with the first levels elements.
	 */
	public RequestPath sub (int levels)
	{
		int n = levels;
		// Clamps to the segments available; the new array holds the same String references as this
		// one.
		if (path.length < n)
		{
			n = path.length;
		}
		RequestPath p = new RequestPath (new String [n]);
		for (int i = 0; i < n; i ++)
		{
			p.path [i] = path [i];
		}
		return p;
	}
	
	/**
	 * The number of elements in the path.
	 */
	public int getLength ()
	{
		return path.length;
	}
 	
	public String toString ()
	{
		return toString (9999999);
	}
	
	public String toString (int maxLevels)
	{
		return toString (maxLevels, '/');
	}
	
	public String toString (int maxLevels, char separator)
	{
		StringBuffer buf = new StringBuffer ();
		// Output always begins with the separator, so an empty path gives a lone separator.
		buf.append (separator);
		for (int i = 0; i < path.length && i < maxLevels && path [i] != null; i++)
		{
			buf.append (path [i]);
			// No separator follows the last written segment: with {"a","b","c"} and maxLevels 2
			// the result is "/a/b".
			if (i + 1 < path.length && i + 1 < maxLevels)
			{
				buf.append (separator);
			}
		}
		return buf.toString ();
	}

	public boolean isParentOf (RequestPath otherPath)
	{
    	logger.entering (CLASS, "isParentOf", new Object [] {path, otherPath.path});
    	boolean result = false;
    	try
    	{
			// A parent has exactly one fewer segment, and each of its segments must equal the
			// other's at the same index, where a null in otherPath counts as a match.
			if (path.length + 1 == otherPath.getLength ())
			{
				result = true;
				logger.logp (Level.FINEST, CLASS, "isParentOf", "Length ok");
				for (int i = 0; i < path.length; i++)
				{
					if (null != otherPath.path [i] && ! otherPath.path [i].equals (path [i]))
					{
						logger.logp (Level.FINEST, CLASS, "isParentOf", "Elements differ at index", new Object [] {new Integer (i), path [i], otherPath.path [i]});
						result = false;
						break;
					}
				}
			}
    	}
    	finally
    	{
			logger.exiting (CLASS, "isParentOf", new Boolean (result));
    	}
    	return result;
	}
	
	public boolean isAncestorOf (RequestPath otherPath)
	{
    	logger.entering (CLASS, "isAncestorOf", new Object [] {path, otherPath.path});
    	boolean result = false;
    	try
    	{
			// Any strictly shorter path whose segments prefix otherPath's qualifies, so a parent
			// is also an ancestor and the empty path is an ancestor of every non-empty path.
			if (path.length < otherPath.getLength ())
			{
				result = true;
				logger.logp (Level.FINEST, CLASS, "isAncestorOf", "Length ok");
				for (int i = 0; i < path.length; i++)
				{
					if (null != otherPath.path [i] && ! otherPath.path [i].equals (path [i]))
					{
						logger.logp (Level.FINEST, CLASS, "isAncestorOf", "Elements differ at index", new Object [] {new Integer (i), path [i], otherPath.path [i]});
						result = false;
						break;
					}
				}
			}
    	}
    	finally
    	{
			logger.exiting (CLASS, "isAncestorOf", new Boolean (result));
    	}
    	return result;
	}

	/**
	 * Segments without separators, root first.
	 */
	public String [] path;

}
