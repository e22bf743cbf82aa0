/*
 * Filters messages against a list of field/value conditions read from numbered basicfilterN
 * properties; a message passes only if every condition holds.
 */
package com.dorvavia.statistics.message;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.util.Vector;

public class LogMsgFilterBasic implements LogMsgFilter {
    Vector matches;
    
    public LogMsgFilterBasic(AnalyzerConfiguration config) {
        matches = new Vector();
        // Reads basicfilter0, basicfilter1 and so on, stopping at the first index that lacks a
        // field name or value, so a gap ends the list.
        int i = 0;
        while (true) {
            String fieldName = config.getProperty("basicfilter" + i + ".fieldname");
            String fieldValue = config.getProperty("basicfilter" + i + ".fieldvalue");
            // Defaults to true, so a condition without negateresult rejects messages whose field
            // equals the value.
            boolean negateResult = 
                config.getPropertyAsBoolean("basicfilter" + i + ".negateresult", true);
            boolean missingResult = 
                config.getPropertyAsBoolean("basicfilter" + i + ".missingresult", false);
            if ((fieldName == null) || (fieldValue == null)) {
                return;
            }
            
            setFieldValue(fieldName, fieldValue, negateResult, missingResult);
            i++;
        }
    }
    
    public void setFieldValue(String fieldName, Object fieldValue, boolean negateResult, boolean missingResult) {
        // Each entry is {field name, expected value, negate flag, missing-field result}, and
        // accept reads them by these positions.
        matches.add(new Object[] { fieldName, fieldValue, new Boolean(negateResult), new Boolean(missingResult) });
    }

    public boolean accept(LogMsg msg) {
        for (int i = 0; i < matches.size(); i++) {
            Object[] nameValue = (Object[])matches.elementAt(i);

            try {
                Object fieldValue;
                String name = (String)nameValue[0];
                // The name "type" matches the message type rather than a field.
                if (name.equals("type")) {
                    fieldValue = msg.getType();
                } else {
                    fieldValue = msg.getField(name);
                }
                // Compares with equals, so a String value from the configuration never matches a
                // field stored as an Integer.
                boolean pass = fieldValue.equals(nameValue[1]);
                if (((Boolean)nameValue[2]).booleanValue()) {
                    pass = !pass;
                }
                if (!pass) {
                    return false;
                }
            } catch (NoSuchFieldException nsfe) {
                // A missing field rejects the message unless missingresult was set to true.
                if (!((Boolean)nameValue[3]).booleanValue()) {
                    return false;
                }
            }
        }

        return true;
    }
    
    
}
