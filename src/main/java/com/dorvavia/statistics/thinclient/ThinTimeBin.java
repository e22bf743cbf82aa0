package com.dorvavia.statistics.thinclient;

/**
 * The thin view of a time bin: named fields, each represented as a String.
 */
public interface ThinTimeBin
{
    /** The names of the fields. */
    public String[] getFieldNames();

    /** Gets a field by name, represented as a String. */
    public String getField(String fieldName);

    /** (Re)sets a field by name, represented as a String. */
    public void setField(String fieldName, String value);
}
