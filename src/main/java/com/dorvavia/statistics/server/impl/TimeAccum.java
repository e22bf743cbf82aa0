/*
 * TimeAccum nodes form a tree keyed by TimeResolution, where each node holds its resolution, its
 * retention settings and a list of higher-resolution children. higherTimeResolutions mirrors the
 * children's resolutions and is rebuilt by each addHigherTimeAccum. addHigherTimeAccumToSource and
 * findTimeAccum both walk the tree depth-first and stop at the first node whose resolution
 * matches. getReadyToSummarizeInTree finds the node for a closed selection and lists, for each of
 * its direct children, the child-resolution selections that are complete by the start of the
 * opened selection.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A tree of TimeAccums, one per time resolution, that carries how long time
 * bins are kept and which time selections of the higher resolutions are ready
 * to be summarized.
 */
class TimeAccum {
	protected static final String CLASS = TimeAccum.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	protected TimeResolution timeResolution;
	/**
	 * Returned as-is by getHigherTimeAccums; adding to it directly skips computeTimeResolutions,
	 * so only addHigherTimeAccum keeps higherTimeResolutions in step.
	 */
	protected Vector higher;
	protected Vector higherTimeResolutions;

	// Milliseconds a time bin is kept in memory, see keepInMemory()
	protected long keepTimeMemory = 1L;
	protected long keepTimePersistent = 0L;

	protected int keepBins = -1;
	protected boolean keepAccum;

	public TimeAccum() {
		// The default node has resolution NONE, zero keep times and keepBins 0.
		this(new TimeResolution(TimeResolution.NONE), 0, 0, 0, false);
	}

	public TimeAccum(
		TimeResolution timeResolution,
		long keepTimeMemory,
		long keepTimePersistent,
		int keepBins,
		boolean keepAccum) {
		this.timeResolution = timeResolution;
		this.keepTimeMemory = keepTimeMemory;
		this.keepTimePersistent = keepTimePersistent;		
		this.keepBins = keepBins;
		this.keepAccum = keepAccum;
		higher = new Vector();
		higherTimeResolutions = new Vector();
	}

	public TimeResolution getTimeResolution() {
		return timeResolution;
	}

	public List getHigherTimeAccums() {
		return higher;
	}
	
	public List getResolutionList() {
		return higherTimeResolutions;
	}

	/**
	 * Returns null when no node in this subtree has the resolution.
	 */
	public List getResolutionList(TimeResolution timeResolution) {
		TimeAccum ta = findTimeAccum(timeResolution);
		if(ta != null)
			return ta.higherTimeResolutions;
		else
			return null;
	}
	
	public void addHigherTimeAccum(TimeAccum timeAccum) {
		higher.addElement(timeAccum);
		computeTimeResolutions();
	}

	protected void computeTimeResolutions() {
		// Rebuilt from scratch so its order matches the order of the children.
		higherTimeResolutions.removeAllElements();
		
		for (Iterator i = higher.iterator(); i.hasNext();) {
			TimeAccum ta = (TimeAccum) i.next();
			higherTimeResolutions.add(ta.getTimeResolution());
		}
	}
	
	public TimeAccum findTimeAccum(TimeResolution timeResolution) {
		// Pre-order search: this node first, then each child subtree in insertion order, so if a
		// resolution occurs twice the first one found wins.
		if (timeResolution.equals(this.timeResolution)) {
			return this;
		} else {
			for (Iterator i = higher.iterator(); i.hasNext();) {
				TimeAccum h = (TimeAccum) i.next();
				TimeAccum hit = h.findTimeAccum(timeResolution);
				if (hit != null)
					return hit;
			}
			return null;
		}
	}

	public int addHigherTimeAccumToSource(
		TimeAccum timeAccum,
		TimeResolution sourceResolution) {
		// Returns 1 once attached and 0 if no node has sourceResolution; the new node is attached
		// under the first match only.
		if (sourceResolution.equals(timeResolution)) {
			addHigherTimeAccum(timeAccum);
			return 1;
		} else {
			for (Iterator i = higher.iterator(); i.hasNext();) {
				TimeAccum h = (TimeAccum) i.next();
				if (h.addHigherTimeAccumToSource(timeAccum, sourceResolution)
					> 0)
					return 1;
			}
			return 0;
		}
	}

	public List getReadyToSummarizeInTree(
		TimeSelection closed,
		TimeSelection opened) {
		logger.entering(CLASS, "getReadyToSummarizeInTree", new Object[]{closed, opened});
		List toSummarize = null;
		try {
			// Returns null when the tree has no node for closed's resolution.
			TimeAccum timeAccum = findTimeAccum(closed.getTimeResolution());
			if (timeAccum != null) {
				toSummarize = timeAccum.getReadyToSummarize(closed, opened);
			}
		}
		finally {
			logger.exiting(CLASS, "getReadyToSummarizeInTree", toSummarize);
		}
		return toSummarize;
	}

	protected void addAccumToSummarize(
			TimeSelection closed,
			TimeSelection opened,
			TimeResolution higherResolution,
			List summarizeForThisResolution) {

			TimeSelection after = closed.next();
			TimeSelection higherSelection = higherResolution.createUpToSelection(after.getStartTime());
			// One up-to selection is made per step of the lower resolution. For example, with
			// hours closed=10 and opened=12, steps run for closed=10 and 11 and build selections
			// from the starts of 11 and 12, then stop at 12<12. If opened does not start after
			// closed, nothing is added.
			while (closed.getStartTime() < opened.getStartTime()) {
				//We only want to add the higher time selection if its end is different from its start time
				if(higherSelection.getUpToTime() != higherSelection.getStartTime())
					summarizeForThisResolution.add(higherSelection);
				closed = after;
				after = after.next();
				higherSelection = higherResolution.createUpToSelection(after.getStartTime());
			}
	} 
	
	protected List getReadyToSummarize(
		TimeSelection closed,
		TimeSelection opened) {
		logger.entering(CLASS, "getReadyToSummarize", new Object[]{closed, opened});
		List toSummarize = null;
		try {
			toSummarize = new ArrayList();
			Collection higherTimeAccums = getHigherTimeAccums();
			logger.logp(
				Level.FINEST,
				CLASS,
				"getReadyToSummarize",
				"Higher resolutions",
				new Object[] { higherTimeAccums });
			List summarizeForThisResolution = new ArrayList();
			for (Iterator i = higherTimeAccums.iterator(); i.hasNext();) {
				// The list is reused for each child; addAll below copies its elements, so clearing
				// it does not affect toSummarize.
				summarizeForThisResolution.clear();
				TimeAccum higherAccum = (TimeAccum) i.next();
				logger.logp(
					Level.FINEST,
					CLASS,
					"getReadyToSummarize",
					"Checking resolution",
					new Object[] { higherAccum });
				TimeResolution higherResolution = higherAccum.getTimeResolution();
				TimeSelection higherSelection =
					higherResolution.createSelection(closed.getStartTime());
				logger.logp(
					Level.FINEST,
					CLASS,
					"getReadyToSummarize",
					"Adding selections in interval",
					new Object[] {
						new Date(higherSelection.next().getStartTime()),
						new Date(opened.getStartTime())});
				// Adds a child selection only while its successor starts at or before opened's
				// start, so only selections complete by then are listed, beginning with the one
				// built from closed's start.
				while (higherSelection.next().getStartTime()
					<= opened.getStartTime()) {
					summarizeForThisResolution.add(higherSelection);
					higherSelection = higherSelection.next();
				}
				// Children that keep an accumulation also get up-to selections appended after
				// their complete ones.
				if(higherAccum.getKeepAccum())
					addAccumToSummarize(closed, opened, higherResolution, summarizeForThisResolution);				
				logger.logp(
					Level.FINEST,
					CLASS,
					"getReadyToSummarize",
					"To summarize for this resolution",
					new Object[] { higherAccum, summarizeForThisResolution });
				toSummarize.addAll(summarizeForThisResolution);
			}
		}
		finally {
			logger.exiting(CLASS, "getReadyToSummarize", toSummarize);
		}
		return toSummarize;
	}
	
	public boolean getKeepAccum() {
		return keepAccum;
	}

	public long getKeepTimeMemory() {
		return keepTimeMemory;
	}

	public boolean keepInMemory(long time) {
		// True when time falls within the last keepTimeMemory ms: with 60000, a time 30 s ago is
		// kept and one 90 s ago is not.
		return time > System.currentTimeMillis() - keepTimeMemory;
	}

	public long getKeepTimePersistent() {
		return keepTimePersistent;
	}

	public int getKeepBins() {
		return keepBins;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		describe(buf);
		return buf.toString();
	}

	/**
	 * Hierarchically describe.
	 */
	public void describe(StringBuffer buf) {
		buf.append("(");
		// Negative resolutions print as "msg". A root with two children whose resolution names are
		// H, D and W describes as "(H->(D->),(W->))".
		if (timeResolution.getResolution() < 0) {
			buf.append("msg");
		}
		else {
			buf.append(timeResolution.getResolutionName());
		}
		buf.append("->");
		boolean first = true;
		for (Iterator i = higher.iterator(); i.hasNext();) {
			if (first) {
				first = false;
			}
			else {
				buf.append(",");
			}
			TimeAccum h = (TimeAccum) i.next();
			h.describe(buf);

		}
		buf.append(")");
	}

}
