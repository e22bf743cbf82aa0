/*
 * One entry in the TimeBinTail ring buffer: time, id, message, optional data.
 */
package com.dorvavia.statistics.analyzer;

import java.io.Serializable;

class TimeBinTailStep implements Serializable
{
	static final long serialVersionUID = 3048802968279743170L;

	long time;
	int id;
	String msg;
	Serializable data;
}
