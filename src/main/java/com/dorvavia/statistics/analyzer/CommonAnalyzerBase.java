/*
 * Provides a configurable base for analyzers: configure reads the name, size estimates, a transfer
 * policy, the summarize flag and the presenter class, then calls configureInternal for subclass
 * settings. When a new time bin group is set up, setupNewTimeBinGroup copies the scratchpad and
 * walks every key of the current group, handing each bin to setupNewTimeBin, which may transfer it
 * into the matching bin of the next group according to the policy. summarize walks the groups of
 * the given source time selections and adds each source bin into the bin for the same key in the
 * target group. Subclasses supply message handling and may override the per-key hooks.
 */
package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.CommonPresenter;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Iterator;
import java.util.logging.Logger;

public abstract class CommonAnalyzerBase implements Analyzer
{
    protected static final String CLASS = CommonAnalyzerBase.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
        
    /**
     * Values for setupNewTimeBinGroupPolicy, chosen by configure from the strings ifneeded, always
     * and never.
     */
    protected static final int POLICY_TRANSFER_IFNEEDED = 0;
    protected static final int POLICY_TRANSFER_ALWAYS 	= 1;
    protected static final int POLICY_TRANSFER_NEVER 	= 2;
      
    protected int	estimatedKeyCount;
    protected int	timeBinByteSize; // estimation
    
    protected int 	setupNewTimeBinGroupPolicy;
    protected boolean shouldSummarize = true;

    protected String  name;
    protected AnalyzerConfiguration config;
    protected String  presenterClass;
    protected String[] reportTypes;

    public CommonAnalyzerBase()
    {
    }
    
    public void setEstimatedKeyCount(int est)
    {
        estimatedKeyCount = est;
    }
    
    public void setTimeBinByteSize(int size)
    {
        timeBinByteSize = size;
    }
    
    public void configure(AnalyzerConfiguration config) throws IllegalArgumentException
    {
        // A null configuration is rejected before any field is assigned, so the earlier state
        // stays as it was.
        if(config == null)
            throw new IllegalArgumentException("why configure without configuration");

        this.config = config;
        name = config.getProperty("name");

        // The arguments 1024 and 512 are the defaults handed to getPropertyAsInt;
        // getEstimatedKeyCount and getTimeBinByteSize report the stored values back.
        setEstimatedKeyCount(config.getPropertyAsInt("estimatedkeycount", 1024));
        setTimeBinByteSize(config.getPropertyAsInt("timebinbytesize", 512));

        String policy = config.getProperty("setupnewtimebingrouppolicy", "ifneeded");

        // An unrecognised policy string, for example "sometimes", throws IllegalArgumentException
        // after config and name have already been stored.
        if(policy != null)
        {
            if("ifneeded".equals(policy))
                setupNewTimeBinGroupPolicy = POLICY_TRANSFER_IFNEEDED;
            else if("always".equals(policy))
                setupNewTimeBinGroupPolicy = POLICY_TRANSFER_ALWAYS;
            else if("never".equals(policy))
                setupNewTimeBinGroupPolicy = POLICY_TRANSFER_NEVER;
            else
                throw new IllegalArgumentException("property setupnewtimebingrouppolicy: unknown policy "+policy);
        }

        shouldSummarize = config.getPropertyAsBoolean("shouldsummarize", true);
        
        presenterClass = config.getProperty(CONF_PRESENTERCLASS, getDefaultPresenterClassName());
        
        // Runs last, so subclass overrides see every common field already set.
        configureInternal(config);    
    }

    protected void configureInternal(AnalyzerConfiguration config) throws IllegalArgumentException
    {
    }
    
    
    public int getEstimatedKeyCount()
    {
        return estimatedKeyCount;
    }
    public int getTimeBinByteSize()
    {
        return timeBinByteSize;
    }    
    
    public void init(ServerAnalyzerContext context) { }
    public String getName() {return  name; }    
    
    public abstract void             message(LogMsg msg, TimeSelection selection, ServerAnalyzerContext context);

    /**
     * Tries the template first as a TimeBin prototype and returns its create() result when that is
     * non-null, then as a class name instantiated by reflection, and otherwise returns null.
     */
    public TimeBin createTimeBin(TimeSelection selection, Object template, Object key)
    {
        if(template != null && template instanceof TimeBin)
        {
            TimeBin bin = ((TimeBin)template).create();
            if(bin != null)
                return bin;
        }

        // The template may also be the name of a TimeBin class.
        if(template != null && template instanceof String)
        {
            try
            {
                // Any exception here, such as an unknown class name or a class that is not a
                // TimeBin, is swallowed and null is returned.
                Class cl = Class.forName((String)template);

                return (TimeBin)cl.newInstance();
            }
            catch(Exception e)
            {}
        }

        return null;
    }

     /**
     * Called in the hour before the next hourly group is being set up.
     * @param aboutToBeClosed
     */
    public void lastCallBeforeClose(TimeSelection aboutToBeClosed, ServerAnalyzerContext context) {}

    public void setupNewTimeBinGroup(TimeBinGroup current, TimeBinGroup next, ServerAnalyzerContext context)
    {
        // The never policy skips both the scratchpad copy and every transfer, as does a null
        // current group.
        if(setupNewTimeBinGroupPolicy == POLICY_TRANSFER_NEVER)
            return;
        if(current == null)
            return;

        // The scratchpad is copied before any bin is handled.
        next.copyScratchpad(current);

        // The start of the next selection serves as the current time for informNow and
        // needTransfer.
        long now = next.getTimeSelection().getStartTime();

        Iterator i = current.getKeySet().iterator();

        while(i.hasNext())
        {
            Object key = i.next();
            TimeBin source = current.getTimeBin(key);
            setupNewTimeBin(key, source, next, context, now);
        }
    }

    public void setupNewTimeBin(Object key, TimeBin source, TimeBinGroup next, ServerAnalyzerContext context, long now)
    {
        // informNow is called on each source bin even when no transfer follows.
        source.informNow(now);

        // With the always policy every bin transfers; under ifneeded only bins whose needTransfer
        // returns true do.
        if(setupNewTimeBinGroupPolicy == POLICY_TRANSFER_ALWAYS ||
                source.needTransfer(now))
        {
            TimeBin target = context.findTimeBin(next, key, source);

            target.transfer(source);
        }
    }
        
    public void summarize(Iterator sourceTimeSelections, TimeBinGroup previousTarget, TimeBinGroup nextTarget, 
    		ServerAnalyzerContext context)
    { 
    	// When shouldsummarize is false, no source bins are added.
    	if(!shouldSummarize)
    		return;

    	while(sourceTimeSelections.hasNext())
    	{
    		TimeSelection ts = (TimeSelection)sourceTimeSelections.next();

            TimeBinGroup tbg = context.getTimeBinGroup(ts);
            // Selections for which the context has no group are skipped.
            if(tbg == null)
                continue;

            Iterator i = tbg.getKeySet().iterator();
    		while(i.hasNext())
    		{
    			Object key = i.next();		
    			TimeBin source = tbg.getTimeBin(key);
    			
    			// Each source bin is added into the bin that context.findTimeBin returns for the
    			// same key in nextTarget, so bins from several selections accumulate in one
    			// target.
    			TimeBin target = context.findTimeBin(nextTarget, key, source);
                summarize(key, target, source);
    		}
    	}
    }

    /**
     * Per-key hook whose default adds source into target; subclasses can override it to combine
     * bins differently.
     */
    protected void summarize(Object key, TimeBin target, TimeBin source)
    {
        target.add(source);
    }
    
    /**
     * CommonPresenter is passed as the default when configure reads presenterClass.
     */
    protected String getDefaultPresenterClassName()
    {
        return CommonPresenter.class.getName();
    }
    
    public String getDefaultReportType()
    {
        return "misc";
    }
    
    public AnalyzerConfiguration getConfiguration()
    {
        return config;
    }
    
    public void setManager(Manager manager) {
    }
}
