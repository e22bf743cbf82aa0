/*
 * Accepts a time-bin key when it is a RequestPath, or a String parsed into one with no level
 * limit, whose segment count lies between minLevels and maxLevels inclusive; the bin itself is not
 * examined.
 */
package com.dorvavia.statistics.visitor;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;

public class RequestPathKeyFilter implements TimeBinFilter
{
	int minLevels;
	int maxLevels;
	
	public RequestPathKeyFilter (int minLevels, int maxLevels)
	{
		this.minLevels = minLevels;
		this.maxLevels = maxLevels;
	}

	public boolean accept (Object key, TimeBin bin)
	{
		RequestPath path;
		if (key instanceof RequestPath)
		{
			path = (RequestPath) key;
		}
		else if (key instanceof String)
		{
			path = new RequestPath ((String) key);
		}
		else
		{
			// Keys of any other type are reported and rejected.
			System.out.println ("wrong class " + key.getClass ().getName ());
			return false;
		}
		if (path.path.length < minLevels)
		{
			return false;
		}
		if (path.path.length > maxLevels)
		{
			return false;
		}
		return true;
	}
}
