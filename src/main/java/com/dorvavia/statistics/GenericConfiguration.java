package com.dorvavia.statistics;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * Named string properties, read by analyzers, presenters, log message computers
 * and the manager. Implementations must serialize.
 */
public interface GenericConfiguration
    extends Serializable
{
    /**
     * Get a property by name.
     *
     * @return the value, or <tt>null</tt> if the property does not exist
     */
    public String getProperty (String propertyName);

    /**
     * Get a property by name, or <tt>defaultValue</tt> if it does not exist.
     */
    public String getProperty (String propertyName, String defaultValue);

    /**
     * Enumerates the names of all properties, as Strings.
     */
    public Enumeration getPropertyNames ();

    /**
     * Get a property as an <tt>int</tt>, or <tt>defaultValue</tt> if it is
     * missing or does not parse.
     */
    public int getPropertyAsInt (String propertyName, int defaultValue);

    /**
     * Get a property as a <tt>long</tt>, or <tt>defaultValue</tt> if it is
     * missing or does not parse.
     */
    public long getPropertyAsLong (String propertyName, long defaultValue);

    /**
     * Get a property as a <tt>boolean</tt>, or <tt>defaultValue</tt> if it is
     * missing.
     */
    public boolean getPropertyAsBoolean (String propertyName, boolean defaultValue);
}
