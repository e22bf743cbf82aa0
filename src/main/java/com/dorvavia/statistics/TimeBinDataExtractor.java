package com.dorvavia.statistics;

/**
 * The TimeBinDataExtractor will produce a number from a TimeBin.
 * The extraction method defines the semantics of the number. The reason
 * is rather simple: The TimeBinGroups are collected by collectors of the
 * same unit of measurement. The other alternative is just a big TimeBin
 * with both "people" and "sessions" specified in it. It would then have
 * a series of TimeBinDataExtractors associated with itself, and so that
 * some other UI component could pick whatever it liked.
 * <p>
 * No main difference except a presenter may not know exactly what
 * it is operating; the mission of a presenter is mainly to be on 
 * re-usable UI styles (tables, piecharts, line charts...).
 * 
 *
 */
public interface TimeBinDataExtractor
{
    /**
     * Extracts a number from the TimeBin. This could have nothing to do with
     * the internal TimeBin semantics, but is still considered to be a valid data
     * extraction from it. 
     * 
     * @param bin the TimeBin to extract from 
     * @return the data
     */
    public Number extractData (TimeBin bin);
}
