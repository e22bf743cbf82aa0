package com.dorvavia.statistics;

/**
 * Generic base class for a configuration.
 * Use within <tt>Analyzer</tt>s for their configuration, as well
 * as within any <tt>Service</tt>, as well as more or less anything
 * else.
 * 
 */
public abstract class GenericConfigurationBase
	implements GenericConfiguration
{
    static final long serialVersionUID = -2158626256670408731L;

    /**
     * Get a property as a <tt>long</tt>. If the property is non-existent
     * or does not parse as a long, the default value is returned.
     *
     * @param propertyName name of the property to get
     * @param defaultValue alternative value to return if the property does not exist
     */
    public long getPropertyAsLong (String propertyName, long defaultValue)
    {
        // Any parse failure, such as "12abc" or an empty value, returns defaultValue, the same as
        // a missing property.
        String longStr = getProperty (propertyName);
        if (longStr == null)
        {
            return defaultValue;
        }
        
        try
        {
            return Long.parseLong (longStr);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
    
    /**
     * Only a null value counts as missing. An empty string is returned as it is.
     */
    public String requireProperty (String propertyName)
        throws IllegalArgumentException
    {
        String s = getProperty (propertyName);
        if (s == null)
        {
            throw new IllegalArgumentException ("Property " + propertyName + " is missing");
        }
        
        return s;
    }
    
    public long requirePropertyAsLong (String propertyName)
    	throws IllegalArgumentException
    {
        // Missing and unparsable values both raise IllegalArgumentException, each with its own
        // message.
        String longStr = requireProperty (propertyName);
        
        try
        {
            return Long.parseLong (longStr);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException ("Required long property not parsable: " + e.getMessage());
        }
    }
    
    
    /**
     * Get a required property as an integer. It expects an int to be there,
     * such as the longness, which simply means that if the
     * property is non-existent or does not parse as an int, an
     * <tt>IllegalArgumentException</tt> is thrown.
     */
    public int requirePropertyAsInt (String propertyName)
    	throws IllegalArgumentException
    {
        String intStr = requireProperty (propertyName);
        
        try
        {
            return Integer.parseInt (intStr);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException ("Required integer property not parsable: " + e.getMessage());
        }
    }

    /**
     * Get a required property as a boolean. If the property is non-existent, an
     * <tt>IllegalArgumentException</tt> is thrown.
     */
    public boolean requirePropertyAsBoolean (String propertyName)
    	throws IllegalArgumentException
    {
        String booleanStr = requireProperty (propertyName);
        try
        {
            // Boolean.valueOf does not throw. Any value other than a case-insensitive "true" gives
            // false, so only a missing property raises an exception here.
            return Boolean.valueOf (booleanStr).booleanValue();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException ("Required boolean property not parsable :" + e.getMessage());
        }
    }

    /**
     * Get a property as an integer. Works just as its long counterpart.
     */
    public int getPropertyAsInt (String propertyName, int defaultValue)
    {
        String intStr = getProperty (propertyName);
        if (intStr == null)
        {
            return defaultValue;
        }
        
        try
        {
            // Values beyond the int range, such as "3000000000", fail to parse and give
            // defaultValue.
            return Integer.parseInt (intStr);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
    
    public boolean getPropertyAsBoolean (String propertyName, boolean defaultValue)
    {
        String value = getProperty (propertyName);
        
        if (value == null)
        {
            return defaultValue;
        }
        
        // defaultValue applies only when the property is absent. "yes" gives false, not the
        // default.
        return new Boolean (value).booleanValue();
    }
    
    public String getProperty(String property,String defaultValue)
    {
        String value = getProperty(property);
        if(value == null)
        {
            // Only null is replaced. An empty string is kept.
            value = defaultValue;
        }
        return value;
    }

}
