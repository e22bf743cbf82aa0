package com.dorvavia.statistics;

/**
 * Minimal interface for an analyzer configuration.
 * 
 */
public interface AnalyzerConfiguration extends GenericConfiguration
{
}
