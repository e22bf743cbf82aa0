/*
 * Base for named log message computers built from a GenericConfiguration. configure copies every
 * property into a map, takes the name from computerName, and splits the comma-separated types
 * property into a list. Subclasses supply compute, which derives a field value for a message.
 */
package com.dorvavia.statistics.message;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgComputer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public abstract class LogMsgComputerGeneric implements LogMsgComputer {
    protected final static String CLASS = LogMsgComputerGeneric.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Holds every configuration property by name; setProperty adds entries or overwrites them
     * after configuration.
     */
    HashMap props = new HashMap();
    String name;
    List types;

    /**
     * configure must run before getTypes, since types stays null until then.
     */
    public LogMsgComputerGeneric() {
    }
    
    public LogMsgComputerGeneric(GenericConfiguration c) {
        configure(c);
    }
    
    public void configure(GenericConfiguration c) {
        Enumeration properties = c.getPropertyNames();
        name = c.getProperty("computerName");
        while (properties.hasMoreElements()) {
            String propertyName = (String) properties.nextElement();
            props.put(propertyName, c.getProperty(propertyName));
        }
        // A missing types property leaves the list empty rather than null.
        types = new ArrayList();
        String typesString = c.getProperty("types");
        if (typesString != null) {
            String[] typesArr = StringUtil.split(typesString, ',');
            for (int i = 0; i < typesArr.length; i++) {
                types.add(typesArr[i]);
            }
        }
    }

    public Iterator getTypes() {
        logger.entering(CLASS, "getTypes");
        logger.exiting(CLASS, "getTypes", types);
        return types.iterator();
    }

    public String getName() {
        logger.entering(CLASS, "getName");
        logger.exiting(CLASS, "getName", name);
        return name;
    }
    
    public abstract Object compute(String fieldname, LogMsg msg) throws NoSuchFieldException;

    public void setProperty(String name, String value) {
        props.put(name, value);
    }
}
