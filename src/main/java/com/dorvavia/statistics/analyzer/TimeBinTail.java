package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

import java.io.Serializable;
import java.util.Vector;

/**
 * A TimeBinTail contains the last few steps for a subject.
 * Each step holds a time, an id, a message and optional data.
 * Data could be any serializable object. It may be for instance
 * another TimeBinTail.
 * <p>
 * Example: Instantiate a new TimeBinTail with length 10 steps. This TimeBinTail
 * will keep the last 10 steps.
 * <pre>
 * TimeBinTail t = new TimeBinTail(10);
 * </pre>
 * Add the next step in the process
 * <pre>
 * t.addStep(time, id, "Some message", "Some optional data object");
 * </pre>
 *
 */

public class TimeBinTail implements TimeBin, ThinTimeBin
{
	static final long serialVersionUID = 3048802968279743170L;

	/**
	 * Finger index pointing to where to write next step to.
	 */
	int finger = 0;
	/**
	 * Maximum number of steps saved.
	 */
	int maxSteps;
	/**
	 * Wrapped. If true, the index (finger) has wrapped around.
	 */
	boolean wrapped = false;
	/**
	 * Ring buffer of steps.
	 */
	TimeBinTailStep steps[];

	/**
	 * Creates a new time bin tail with room for maxSteps steps.
	 * @param maxSteps number of steps to keep
	 */
	public TimeBinTail (int maxSteps)
	{
		// maxSteps must be at least 1. With 0 the array is empty, and the first addStep throws
		// ArrayIndexOutOfBoundsException.
		this.maxSteps = maxSteps;
		steps = new TimeBinTailStep[maxSteps];
	}


	/**
	 * Adds a new step, overwriting the oldest one when full.
	 */
	public void addStep (long time, int id, String msg, Serializable data	)
	{
		TimeBinTailStep step = new TimeBinTailStep();
		step.time = time;
		step.id = id;
		step.msg = msg;
		step.data = data;
		addStep (step);
	}

	protected void addStep (TimeBinTailStep step)
	{
		// finger always stays in [0, maxSteps). Once the buffer is full, this overwrites the
		// oldest step, and wrapped stays true from then on.
		steps[finger] = step;
		finger ++;
		if (finger >= maxSteps) {
			wrapped = true;
			finger = 0;
		}
	}

	public int getStepCount ()
	{
		if (wrapped)
			return maxSteps;
		else
			return finger;
	}

	/**
	 * Returns the step of the given age, where age 0 is the newest step.
	 * The index wraps around the ring buffer.
	 */
	protected TimeBinTailStep getStep (int age)
	{
		// Maps age to a slot counting back from the last write. Example: maxSteps 10, finger 3.
		// Age 0 gives slot 2, and age 5 gives -3 + 10 = 7. Before the buffer wraps, ages at or
		// beyond finger land on slots never written, which hold null.
		int i=finger-age-1;
		while (i<0)
			i = i + maxSteps;
		while (i>=maxSteps)
			i-=maxSteps;
		TimeBinTailStep step = steps[i];
		return step;
	}

	public boolean exists (int age)
	{
		TimeBinTailStep step = getStep (age);
		// False for slots never written, so callers can probe ages up to maxSteps - 1.
		return (step != null);
	}

	public long getTime (int age)
	{
		TimeBinTailStep step = getStep (age);
		// -1 marks a missing step. getId does the same, and getMsg and getData return null.
		if (step == null)
			return -1;
		return step.time;
	}

	public int getId (int age)
	{
		TimeBinTailStep step = getStep (age);
		if (step == null)
			return -1;
		return step.id;
	}

	public String getMsg (int age)
	{
		TimeBinTailStep step = getStep (age);
		if (step == null)
			return null;
		return step.msg;
	}

	public Serializable getData (int age)
	{
		TimeBinTailStep step = getStep (age);
		if (step == null)
			return null;
		return step.data;
	}

	// From TimeBin:

	/**
	 * Creates a new TimeBinTail with the same configuration (i.e. maxSteps),
	 * but without data.
	 */
	public TimeBin create ()
	{
		return new TimeBinTail (maxSteps);
	}

	/**
	 * Transfers (copies) steps from source, oldest first.
	 */
	public void transfer (TimeBin _source)
	{
		// source must be a TimeBinTail, or this throws ClassCastException. Steps are stored as the
		// same objects, not copies.
		TimeBinTail source = (TimeBinTail) _source;
		int sc = source.getStepCount();
		// Oldest first, so the source's newest step ends up at age 0. If the source holds more
		// steps than maxSteps, only the newest maxSteps are kept.
		for (int i = sc - 1; i >= 0; i --) {
			TimeBinTailStep step = source.getStep (i);
			addStep (step);
		}
	}

	/**
	 * Adds data from source.
	 */
	public void add (TimeBin source)
	{
		// Same as transfer: the source's steps are appended after the existing ones.
		transfer (source);
	}

	/**
	 * Called whenever time passes. now is the new time.
	 * Does nothing.
	 */
	public void informNow (long now)
	{
	}

	/**
	 * Called whenever time passes. now is the new time.
	 * @return always true, data is always transferred from the parent bin.
	 */
	public boolean needTransfer (long now)
	{
		return true;
	}

	/**
	 * Returns a representation of this object. For debugging.
	 */
	public String toString ()
	{
		int sc = getStepCount ();
		return "TimeBinTail with " + sc + " steps";
	}

	// From ThinTimeBin

	/**
	 * Returns an array of field names.
	 */
	
	public String[] getFieldNames ()
	{
		Vector v = new Vector ();
		v.add ("stepCount");
		// Names are listed oldest first. The number in a name is the age, so "step0" is the newest
		// step.
		for (int i=getStepCount()-1; i>=0; i--) {
			v.add ("step" + i + ".id");
			v.add ("step" + i + ".time");
			v.add ("step" + i + ".msg");
		}
		return (String[]) v.toArray (new String[0]);
	}

	/**
	 * Get the specified field from the ThinTimeBin.
	 *
	 * @return the specified field
	 */
	public String getField (String fieldName)
	{
		// Must come before the "step" prefix check, since "stepCount" also starts with "step".
		if (fieldName.equals ("stepCount"))
			return String.valueOf(getStepCount());
		if (fieldName.startsWith ("step")) {
			// "step0.id"
			int dot = fieldName.indexOf (".", 4);
			int age = 0;
			if (dot > 0) {
				try {
					// If the age is not a number, it stays 0 and the newest step's field is
					// returned.
					age = Integer.parseInt (fieldName.substring(4,dot));
				}
				catch (Exception e) {
				}
				TimeBinTailStep step = getStep (age);
				if (step != null) {
					String stepField = fieldName.substring(dot+1);
					if (stepField.equals ("id"))
						return String.valueOf(step.id);
					if (stepField.equals ("time"))
						return String.valueOf(step.time);
					if (stepField.equals ("msg"))
						return step.msg;
				}
			}
		}
		// Unknown names, names without a dot and steps never written all give null.
		return null;
	}

	public void setField (String fieldName, String value)
	{
	}

}
