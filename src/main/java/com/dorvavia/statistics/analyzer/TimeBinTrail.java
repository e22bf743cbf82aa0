package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

/**
 * A TimeBin that keeps no data.
 */
public class TimeBinTrail implements TimeBin, ThinTimeBin
{
	static final long serialVersionUID = -7676426074272456999L;

	/**
	 * Creates a new, empty TimeBinTrail.
	 */
	public TimeBin create ()
	{
		return new TimeBinTrail ();
	}

	/**
	 * Does nothing.
	 */
	public void transfer (TimeBin source)
	{
	}

	/**
	 * Does nothing.
	 */
	public void add (TimeBin source)
	{
	}

	/**
	 * Called whenever time passes. now is the new time.
	 * Does nothing.
	 */
	public void informNow (long now)
	{
	}

	/**
	 * Called whenever time passes. Always returns true.
	 */
	public boolean needTransfer (long now)
	{
		// Always true, but transfer and add ignore the source, so a transfer keeps nothing.
		return true;
	}

	public String toString ()
	{
		return "TimeBinTrail";
	}

	// From ThinTimeBin

	/**
	 * Has no fields; returns null.
	 */
	public String[] getFieldNames ()
	{
		// Null, not an empty array, so callers must check for null before iterating.
		return null;
	}

	/**
	 * Has no fields; returns null.
	 */
	public String getField (String fieldName)
	{
		return null;
	}

	public void setField (String fieldName, String value)
	{
	}

}
