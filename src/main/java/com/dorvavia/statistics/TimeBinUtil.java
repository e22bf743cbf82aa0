/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorvavia.statistics;

public class TimeBinUtil
{
}
