/*
 * Copies every property of another AnalyzerConfiguration into a private HashMap at construction.
 * Later lookups and name enumerations read only that copy, not the source.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.GenericConfigurationBase;
import com.dorvavia.util.IteratorEnumeration;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This is a simple implementation of a configuration.
 * Probably not the best implementation but it works and it serializes.
 */
public class SerializableAnalyzerConfiguration extends GenericConfigurationBase implements AnalyzerConfiguration
{
	static final long serialVersionUID = 1L;
	
	protected static final String CLASS = SerializableAnalyzerConfiguration.class.getName(); 
	protected static Logger logger = Logger.getLogger(CLASS);

	private Map properties = new HashMap();

	public SerializableAnalyzerConfiguration(AnalyzerConfiguration orig)
	{
		for (Enumeration enumeration = orig.getPropertyNames(); enumeration.hasMoreElements();)
		{
			// Each name is cast to String, so a non-String name throws ClassCastException.
			String propertyName = (String)enumeration.nextElement();
			
			properties.put(propertyName, orig.getProperty(propertyName));
		}
	}
	
	public String getProperty(String key)
	{
		// An unknown key returns null.
		return (String)properties.get(key);
	}

	public Enumeration getPropertyNames()
	{
		// Names come back in HashMap order, not the order of the source.
		return new IteratorEnumeration(properties.keySet().iterator());
	}
}
