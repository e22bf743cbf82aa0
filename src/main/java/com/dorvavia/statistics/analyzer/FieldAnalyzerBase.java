package com.dorvavia.statistics.analyzer;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.KeyedTimeBinComparator;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.TimeBinInt;
import com.dorvavia.statistics.TimeBinIntComparator;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.visitor.RequestPath;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
   Analyzes several fields from each message.

   <p>For every message the values of a set of fields are read, and
   each combination of these values is joined into a key that is
   counted in a separate TimeBinInt.

   <p>A field specification can be:
   <ul>
   <li> A plain identifier, which is looked up in the message. The
   name "type" gives the message type.
   <li> A map entry: <i>fieldname:mapkey</i>. If the entry is not
   present, null is assumed.
   <li> A portion of a path (string delimited by '/'):
	<i>fieldname;minlevels;maxlevels</i>. Produces one value for each
	level from minlevels to maxlevels.
   <li> A comma separated list: <i>fieldname[maxitems]</i>. Produces one
   value for each of the first maxitems items.
   </ul>

   <p>Missing values are written as "null" in the key.

   <p>This class recognises the following properties, in addition to
   the ones recognised by the common base class:

   <ul>

   <li>nologifnull - if true, no counter is increased if all fields
   are missing.

   <li>nologifanynull - if true, no counter is increased if any field
   is missing.

   <li>count - if true, every message is also counted under the key
   "count".

   <li>fields - one or several field specifications, separated by ','.
   If missing, fields0 is read instead.

   <li>fields<i>n</i> - further sets of field specifications, n starting
   from 1 and stopping at the first one missing. Each set builds its own
   keys.

   <li>fieldname<i>n</i> - if neither fields nor fields0 is given, single
   field specifications are read from fieldname0 and onward until one
   is missing.

   <li>fieldValue<i>n</i> - the name of a message field whose integer value
   is added instead of 1 for the keys of the n:th set of fields. For the
   first set, fieldValue is read and, if missing, fieldValue0. When given,
   each key also gets a ".count" key counting the messages.

   <li>valueseparator - the separator used between the values when
   building keys; '_' is the default.

   <li>maximumkeys - if given, only this many keys with the highest
   values are kept when summarizing.

   <li>keepaccumversion - if true, accumulated values are also kept in
   ".acc" keys together with the time of the last update.

   <li>keepaccumtime - the maximum age in seconds of accumulated values
   that are carried over to the next time bin group.

   </ul>
*/

public class FieldAnalyzerBase extends CommonAnalyzerBase
{
    /**
     * Entry n holds the fields of set n, configured from fieldsN. Each set builds its own keys,
     * and equal keys from different sets share one bin.
     */
    Vector _allFields; /* of Vector of FieldInfo */
    boolean _noLogOnAllNull;
    boolean _noLogOnAnyNull;
    boolean _countMessages;
    boolean _hasComplexFields;
    String _valueSeparator;
    /**
     * Value field name per set, aligned by index with _allFields. A null entry means each message
     * adds 1.
     */
    Vector _logMsgValueFields; // of String
        
    protected static final String FIELDTYPE_BASIC = "CLASS_BASIC"; // plain field
    protected static final String FIELDTYPE_MAP   = "CLASS_MAP";   // entry in a map field
    protected static final String FIELDTYPE_PATH  = "CLASS_PATH";  // levels of a '/'-delimited path
    protected static final String FIELDTYPE_MULTI = "CLASS_MULTI"; // ','-delimited list

    int maximumNofKeys;

    /**
       True if some accumulated information will be kept as another key.
    */
    boolean _keepAccumValue;

    /**
       Maximum time difference between last seen and computation that
       is accumulated.
    */
    long _keepAccumTime;

    private boolean testMode;

    public FieldAnalyzerBase() {
        _allFields = new Vector();
        _noLogOnAllNull = false;
        _noLogOnAnyNull = false;
        _countMessages = false;

        _hasComplexFields = false;
        _valueSeparator = "_";
        _logMsgValueFields = new Vector();

        _keepAccumValue = false;
        // One week in seconds.
        _keepAccumTime = 604800; // one week

        testMode = false;
        maximumNofKeys = -1;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("FieldAnalyzer:\n");
        toString(buf);
        return buf.toString();
    }
    
    protected void toString(StringBuffer buf) {
        for (int i = 0; i < _allFields.size(); i++) {
            Vector fields = getFields(i);

            buf.append("Key builder " + i + ": ");
            oneKeyToString(buf, fields);

            if (i + 1 < _allFields.size()) {
                buf.append("\n");
            }
        }
    }

    protected void oneKeyToString(StringBuffer buf, Vector fields) {
        for (int i = 0; i < fields.size(); i++) {
            FieldInfo fi = (FieldInfo)fields.elementAt(i);
                
            buf.append(fi);
            
            if (i + 1 < fields.size()) {
                buf.append(",");
            }
        }
    }

    /**
       Adds a simple field to this analyzer.
    */
    public void addSimpleField(String name) {
        addSimpleFieldInternal(0, name);
    }

    /**
       Adds a field to the designated combination.
    */
    void addField(int index, FieldInfo info) {
        // A missing set is appended at the end, not placed at index. Sets must therefore be filled
        // in increasing order without gaps, or fields land in the wrong set.
        Vector fields = getFields(index);

        if (fields == null) {
            fields = new Vector();
            _allFields.addElement(fields);
        }

        fields.addElement(info);
    }

    /**
       Returns vector of fields for the 0:th combination.
    */
    Vector getFields() {
        return getFields(0);
    }

    /**
       Returns vector of fields by string reference.
    */
    Vector getFields(String name) {
        int i = 0;

        if (name != null) {
            i = _allFields.indexOf(name);
        }

        if (i >= 0) {
            return getFields(i);
        } else {
            return null;
        }
    }

    /**
       Returns vector of fields for the designated combination.
    */
    Vector getFields(int index) {
        if (index >= 0 && index < _allFields.size()) {
            return (Vector)_allFields.elementAt(index);
        }
        
        return null;
    }
    
    int getNofFields() {
        return _allFields.size();
    }

    boolean containsField(int fieldIndex, String name) {
        Vector fields = getFields(fieldIndex);
        
        if (fields == null) {
            return false;
        }

        return fields.contains(name);
    }
    
    String getLogMsgValueField(int fieldIndex) {
        if (fieldIndex >= 0 && fieldIndex < _logMsgValueFields.size()) {
            return (String)_logMsgValueFields.get(fieldIndex);
        }

        return null;
    }

    FieldInfo addSimpleFieldInternal(int fieldIndex, String name) {
        FieldInfo field = new FieldInfo(FIELDTYPE_BASIC, name, -1, -1);

        addField(fieldIndex, field);

        return field;
    }
    
    public void addMapField(String name) {
        addMapFieldInternal(0, name);
    }

    FieldInfo addMapFieldInternal(int fieldIndex, String name) {
        FieldInfo field = new FieldInfo(FIELDTYPE_MAP, name, -1, -1);

        addField(fieldIndex, field);

        return field;
    }
    
    public void addPathField(String name, int minLevels, int maxLevels) {
        addPathFieldInternal(0, name, minLevels, maxLevels);
    }
    
    FieldInfo addPathFieldInternal(int fieldIndex, String name, int minLevels, int maxLevels) {
        FieldInfo field = new FieldInfo(FIELDTYPE_PATH, name, minLevels, maxLevels);

        addField(fieldIndex, field);

        _hasComplexFields = true;
        
        return field;
    }

    /**
       Adds a field to log.

       @param desc descriptionstring with format
       <i>name</i>;<i>minlevel</i>;<i>maxlevel</i>
    */
    public void addPathField(String desc) {
        addPathFieldInternal(0, desc);
    }

    FieldInfo addPathFieldInternal(int fieldIndex, String desc) {
        // Extract parameters from desc
        int ind = desc.indexOf(";");

        // Format is name;min;max. "path;1;3" gives levels 1 to 3. If the second ';' is missing,
        // substring throws and the exception is wrapped in a RuntimeException.
        if (ind < 0) {
            throw new IllegalArgumentException("missing ';' in " + desc);
        }

        String name = desc.substring(0, ind);

        try {
            int ind2 = desc.indexOf(";", ind + 1);
            int minLevels = Integer.parseInt(desc.substring(ind + 1, ind2));
            int maxLevels = Integer.parseInt(desc.substring(ind2 + 1));

            return addPathFieldInternal(fieldIndex, name, minLevels, maxLevels);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void addMultiField(String fieldSpec) {
        addMultiFieldInternal(0, fieldSpec);
    }

    FieldInfo addMultiFieldInternal(int fieldIndex, String fieldSpec) {
        _hasComplexFields = true;

        int nameEnd = fieldSpec.indexOf("[");
        // '[' must follow a non-empty name.
        if (nameEnd <= 0) {
            throw new IllegalArgumentException("Invalid multi-valued field specification: \"" + fieldSpec + "\"");
        }
        String name = fieldSpec.substring(0, nameEnd);

        int bracketEnd = fieldSpec.indexOf("]");
        // "tags[]" or a missing ']' leaves the item count unlimited. "tags[5]" keeps the first
        // five items.
        int maxItems = Integer.MAX_VALUE;
        if (bracketEnd > nameEnd + 1) {
            String maxItemStr = fieldSpec.substring(nameEnd + 1, bracketEnd);
            maxItems = Integer.parseInt(maxItemStr);
        }

        // maxItems is kept in lower, which getCombinationsForMultiValueField and toString read.
        FieldInfo field = new FieldInfo(FIELDTYPE_MULTI, name, maxItems, -1);
        addField(fieldIndex, field);

        return field;
    }

    static class FieldInfo implements Serializable {
        static final long serialVersionUID = 19476730138046089L;

        String type;
        String name;
        String key;
        int lower;
        int upper;
            
        FieldInfo(String type, String name, int lower, int upper)
        {
            this.type = type;
            this.lower = lower;
            this.upper = upper;
                
            // Splits at the last ':' for every field type. "params:lang" gives name "params" and
            // key "lang". Without a ':' after position 0 the key equals the name.
            int ind = name.lastIndexOf(":");
                
            if (ind > 0) {
                this.name = name.substring(0, ind);
                key = name.substring(ind + 1);
            } else {
                this.name = name;
                key = name;
            }
        }

        /**
             Returns a readable description of the field.
        */
        public String toString()
        {
            if (FIELDTYPE_BASIC.equals(type)) {
                return name;
            } else if (FIELDTYPE_MAP.equals(type)) {
                return name + "." + key;
            } else if (FIELDTYPE_PATH.equals(type)) {
                return name + ";" + lower + ";" + upper;
            } else if (FIELDTYPE_MULTI.equals(type)) {
                return name + "[" + lower + "]";
            }
                
            return "FieldInfo UNKNOWN";
        }
    }

    public void addField(String fieldSpec) {
        addField(0, fieldSpec);
    }

    public FieldInfo addField(int fieldIndex, String fieldSpec) {
        FieldInfo field = null;
        
        if (fieldSpec != null) {
            // The checks run in this order, so ':' takes precedence. "a:b;1;2" becomes a map field
            // with key "b;1;2". A separator at position 0 does not count and falls through to the
            // next check.
            if (fieldSpec.indexOf(":") > 0) {
                field = addMapFieldInternal(fieldIndex, fieldSpec);
            } else if (fieldSpec.indexOf(";") > 0) {
                field = addPathFieldInternal(fieldIndex, fieldSpec);
            }  else if (fieldSpec.indexOf("[") > 0) {
                field = addMultiFieldInternal(fieldIndex, fieldSpec);
            } else {
                field = addSimpleFieldInternal(fieldIndex, fieldSpec);
            }
        }

	return field;
    }

    /**
     * Reads the properties described in the class comment.
     */
    protected void configureInternal(AnalyzerConfiguration config) throws IllegalArgumentException
    {
        _noLogOnAllNull = config.getPropertyAsBoolean("nologifnull", false);
        _noLogOnAnyNull = config.getPropertyAsBoolean("nologifanynull", false);
        _countMessages = config.getPropertyAsBoolean("count", false);
        _valueSeparator = config.getProperty("valueseparator", "_");

        int fieldSpecIndex = 0;
        
        while (true) {	  
	    String configPropName = "fields";
	    String configValuePropName = "fieldValue";

	    if (fieldSpecIndex > 0) {
	        configPropName += fieldSpecIndex;
                configValuePropName += fieldSpecIndex;
	    }

	    String fieldList = config.getProperty(configPropName);
            String fieldValueVariable = config.getProperty(configValuePropName);

	    // Only set 0 falls back to the "0"-suffixed names, fields0 and fieldValue0. Later sets use
	    // fields1, fields2, and so on.
	    if (fieldList == null && fieldSpecIndex == 0) {
	        configPropName += fieldSpecIndex;
	        fieldList = config.getProperty(configPropName);
	    }

	    if (fieldValueVariable == null && fieldSpecIndex == 0) {
		configValuePropName += fieldSpecIndex;
		fieldValueVariable = config.getProperty(configValuePropName);
	    }

	    // Added once per lap, including the final lap that finds no fieldsN. This keeps entry n
	    // aligned with set n, and the list can be one longer than _allFields.
	    _logMsgValueFields.add(fieldValueVariable);

	    if (fieldList != null) {
	      
	        String[] fieldDefs = StringUtil.split(fieldList, ',');

		for (int i = 0; i < fieldDefs.length; i++) {
		  
		    if (!containsField(0, fieldDefs[i])) {
		        addField(fieldSpecIndex, fieldDefs[i]);
		    }
		}

	    } else if (fieldSpecIndex == 0) {
	        int i = 0;
	        
		while (true) {
		    String fieldName = config.getProperty("fieldname" + i);

		    if (fieldName == null) {
                        break;
                    }

		    if (!containsField(0, fieldName)) {
		        addField(fieldName);
		    }
		    
		    i++;
                }
	    }

	    // Stops at the first missing fieldsN. With fields and fields2 given but no fields1, only
	    // set 0 is built.
	    if (fieldList == null) {
	        break;
	    }

	    fieldSpecIndex ++;
        }
        
	maximumNofKeys = config.getPropertyAsInt("maximumkeys", -1);

        _keepAccumValue = config.getPropertyAsBoolean("keepaccumversion", false);
        // If keepaccumtime is not set, this replaces the constructor's default with 86400 seconds.
        _keepAccumTime = config.getPropertyAsLong("keepaccumtime", 86400);
    }
    
    public boolean buildKey(StringBuffer key, LogMsg msg)
    {
        // A null name selects set 0.
        return buildKey(key, msg, getFields(null), _valueSeparator, null);
    }

    /**
     * Joins one value per field with valueSeparator. Fields [type, user] with "_" and no user give
     * "view_null" for a "view" message. Returns true when every value was null, and reports in
     * anyNull[0] whether at least one was null.
     */
    static public boolean buildKey(StringBuffer key, LogMsg msg,
                                   Vector fields, String valueSeparator, boolean[] anyNull)
    {
        boolean allNull = true;
        
        if (anyNull != null) {
            anyNull[0] = false;
        }

        for (int i = 0; i < fields.size(); i++) {
            Object value = null;
            Object field = fields.elementAt(i);

            // Plain String entries are read like basic fields.
            if (field instanceof String) {
                // old manner
                String fieldName = (String)field;
                
                if (fieldName.equals("type")) {
                    value = msg.getType();
                } else {
                    try {
                        value = msg.getFieldAsString(fieldName);
                    } catch (NoSuchFieldException e) {}
                }
                
            } else if (field instanceof FieldInfo) {
                FieldInfo info = (FieldInfo)field;
                
                if (info.type.equals(FIELDTYPE_BASIC)) {
                    String fieldName = info.name;

                    if (fieldName.equals("type")) {
                        value = msg.getType();
                    } else {
                        try {
                            value = msg.getFieldAsString(fieldName);
                        } catch (NoSuchFieldException e) {}
                    }
                } else if (info.type.equals(FIELDTYPE_MAP)) {
                    try {
                        Object map = msg.getField(info.name);

                        // A field that is present but is not a Map is an error rather than a null
                        // value.
                        if (!(map instanceof Map)) {
                            throw new ClassCastException("Expected Map, got "
                                                         + map.getClass().getName() + ", '" + map + "' when "
                                                         + " fetching " + info.name);
                        }

                        value = ((Map)map).get(info.key);
                    } catch (NoSuchFieldException e) {}
                }
            }
                
            if (i > 0) {
                key.append(valueSeparator);
            }

            if (value != null) {
                allNull = false;
                
                String valueStr = value.toString();
                
                key.append(valueStr);
            } else {
                /* Missing values are written as "null". */
                if (anyNull != null) {
                    anyNull[0] = true;
                }

                key.append("null");
            }
        }

        return allNull;
    }

    static public Vector getCombinations(LogMsg msg, Object field)
    {
        Vector v = new Vector();

        if (field instanceof String) {
            String fieldName = (String)field;
                
            if (fieldName.equals("type")) {
                v.addElement(msg.getType());
            } else {
                try {
                    v.addElement(msg.getFieldAsString(fieldName));
                } catch (NoSuchFieldException e) {}
            }
        } else if (field instanceof FieldInfo) {
            FieldInfo info = (FieldInfo)field;
                
            if (info.type.equals(FIELDTYPE_BASIC)) {
                String fieldName = info.name;

                if (fieldName.equals("type")) {
                    v.addElement(msg.getType());
                } else {
                    try {
                        v.addElement(msg.getFieldAsString(fieldName));
                    } catch (NoSuchFieldException e) {}
                }
            } else if (info.type.equals(FIELDTYPE_MAP)) {
                try {
                    Object map = msg.getField(info.name);

                    if (!(map instanceof Map)) {
                        throw new ClassCastException("Expected Map, got "
                                                     + map.getClass().getName() + ", '" + map + "' when "
                                                     + " fetching " + info.name);
                    }

                    v.addElement(((Map)map).get(info.key));
                } catch (NoSuchFieldException e) {}
            } else if (info.type.equals(FIELDTYPE_PATH)) {
                try {
                    String pathStr = msg.getFieldAsString(info.name);
                    RequestPath p = new RequestPath(pathStr);

                    // Produces one value per level from lower to upper. It stops early at the
                    // number of path elements or at the first level where p.toString returns null.
                    for (int i = info.lower; i <= info.upper && i <= p.path.length; i++) {
                        String part = p.toString(i);
                        if (part == null) {
                            break;
                        } else {
                            v.addElement(part);
                        }
                    }
                } catch (NoSuchFieldException e) {}
            }
	    else if (info.type.equals(FIELDTYPE_MULTI)) {
		// Replaces v, so an absent or empty list still gets the single null value added below.
		v = getCombinationsForMultiValueField(msg, info);
	    }
        }
        
        // Every field yields at least one value, null if nothing was found. This keeps
        // elementAt(0) valid in message() and keeps the product of combinations from dropping to
        // zero when one field is missing.
        if (v.size() == 0) {
            v.addElement(null);
        }

        return v;
    }

    static Vector getCombinationsForMultiValueField(LogMsg msg, FieldInfo field) {
	Vector combinations = new Vector();
	try {
	  String fieldValue = msg.getFieldAsString(field.name);
	  StringTokenizer tokenizer = new StringTokenizer(fieldValue, ",");
	  
	  // Here lower holds maxItems. StringTokenizer skips empty tokens, so "x,,y,z" with [2] gives
	  // x and y.
	  for (int count = 0; tokenizer.hasMoreTokens() && count < field.lower; count++) {
	      combinations.add(tokenizer.nextToken());
	  }
	} catch (NoSuchFieldException e) {
	}
	return combinations;
    }

    /** Returns, for each of the given fields, the values found in the
     * message.
     *
     * @param msg the actual LogMsg object
     */
    static public Vector[] getAllCombinations(LogMsg msg, Vector fields)
    {
        Vector[] valuesPerField = new Vector[fields.size()];

        for (int i = 0; i < fields.size(); i++) {
            Object field = fields.elementAt(i);

            valuesPerField[i] = getCombinations(msg, field);
        }
            
        return valuesPerField;
    }

    /**
       Logs message in time bins as identified by timeSelection and
       the configured fields.
    */
    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context)
    {
        // Counted once per message, independent of the number of sets and of the null rules.
        if (_countMessages) {
            TimeBinInt bin = (TimeBinInt)
                context.findTimeBin(timeSelection, "count", "com.dorvavia.statistics.TimeBinInt");
            
            bin.add(1);
        }

        for (int fieldIndex = 0; fieldIndex < getNofFields(); fieldIndex ++) {
	  
	  Vector fields = getFields(fieldIndex);
	  String msgValueField = getLogMsgValueField(fieldIndex);

	  message(msg, timeSelection, context, fields, msgValueField);
        }
    }

    void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context, Vector fields, String msgValueField) {

	// One complex field in any set sends every set through the combination path. buildKey reads
	// only basic and map fields, so path and list fields would come out as "null" there.
	if (_hasComplexFields) {
	    Vector[] valuesPerField = getAllCombinations(msg, fields);
            int[] indexes = new int[valuesPerField.length];
            boolean goOn = true;
            int laps = 1000;

            while (goOn) {
                // Build key
                StringBuffer key = new StringBuffer();
                boolean allNull = true;
                boolean anyNull = false;

                for (int i = 0; i < valuesPerField.length; i++) {
                    if (i > 0) {
                        key.append(_valueSeparator);
                    }
                    String value = (String)valuesPerField[i].elementAt(indexes[i]);
                    if (value != null) {
                        key.append(valuesPerField[i].elementAt(indexes[i]));
                        allNull = false;
                    } else {
                        anyNull = true;
                        key.append("null");
                    }
                }

                // Next lap
                int carry = 1;

                // Advances the index tuple like a counter whose first field varies fastest, so it
                // runs before the key is used. The continue branches below still move on to the
                // next combination. With value counts [2,3] the laps visit
                // (0,0),(1,0),(0,1),(1,1),(0,2),(1,2) and stop after six keys.
                for (int i = 0; i < valuesPerField.length; i++) {
                    indexes[i] += carry;
                    carry = 0;

                    if (indexes[i] >= valuesPerField[i].size()) {
                        if (i + 1 < valuesPerField.length) {
                            carry = 1;
                            indexes[i] = 0;
                        } else {
                            // When the last field overflows, the key already built in this lap is
                            // still logged below, so the final combination is not lost.
                            goOn = false;
                        }
                    }
                }

                // Caps the number of keys per message and set. The old value is compared, so laps
                // 1000 down to 0 pass and at most 1001 keys are logged.
                if (laps -- < 0) {
                    break;
                }

                // Operation
                if (testMode) {
                    System.out.println("'" + key + "'");
                    continue;
                } else if ((_noLogOnAllNull && allNull) || (_noLogOnAnyNull && anyNull)) {
                    continue;
                }

                int n = 1;

                // The value is read as a String. A missing field, a non-String value or
                // non-numeric text leaves n at 1. With "250" the key gains 250 and its ".count"
                // key gains 1.
                if (msgValueField != null) {
                    try {
                        String intValue = (String)msg.getField(msgValueField);

                        if (intValue != null) {
                            n = Integer.parseInt(intValue);
                        }
                    } catch (Exception e) {}
                }

                addToIntBin(timeSelection, key.toString(), n, context, msg.getTime(), msgValueField);
            }
	}
	else { // !_hasComplexFields
                StringBuffer key = new StringBuffer("");
                boolean anyNull[] = new boolean[1];
                boolean allNull = buildKey(key, msg, fields, _valueSeparator, anyNull);
                
                // Logs unless a configured null rule matches: all values null under nologifnull,
                // or any value null under nologifanynull.
                if ((!_noLogOnAllNull || !allNull) && (!_noLogOnAnyNull || !anyNull[0])) {
		    int n = 1;

		    if (msgValueField != null) {
                        try {
                            String intValue = (String)msg.getField(msgValueField);

                            if (intValue != null) {
                                n = Integer.parseInt(intValue);
                            }
                        } catch (Exception e) {}
                    }
		    
                    addToIntBin(timeSelection, key.toString(), n, context, msg.getTime(), msgValueField);
                }
            }
    }

    /**
       Logs a message to the count int bin as specified by the
       arguments.
    */
    protected void addToIntBin
    (TimeSelection timeSelection, String key, int n, ServerAnalyzerContext context, long time, String msgValueField)
    {
        TimeBinInt bin = (TimeBinInt)
            context.findTimeBin(timeSelection, key, "com.dorvavia.statistics.TimeBinInt");

        bin.add(n);

	
	// Only with a value field. The key then holds the summed values and ".count" holds the number
	// of messages, so averages can be derived.
	if (msgValueField!=null) {
          // we also want to log count with the Value
	  String countKey = key + ".count";
	  
	  bin = (TimeBinInt)
	    context.findTimeBin
	    (timeSelection, countKey, "com.dorvavia.statistics.TimeBinInt");

	  bin.add(1);
	}


	
        // The ".acc" key is carried across time bin groups by setupNewTimeBinGroup, unlike the
        // plain key, which restarts with each group.
        if (_keepAccumValue) {
            String accKey = key + ".acc";

            bin = (TimeBinInt)
                context.findTimeBin(timeSelection, accKey, "com.dorvavia.statistics.TimeBinInt");

            bin.add(n);

	    // log count with Value
	    if (msgValueField != null) {
                accKey = key + ".acc-count";
                bin = (TimeBinInt)
                    context.findTimeBin(timeSelection, accKey, "com.dorvavia.statistics.TimeBinInt");
            
                bin.add(1);
            }

            // Remember when the key was last updated, in seconds
            String timeKey = key + ".lasttime";
            bin = (TimeBinInt)
                context.findTimeBin(timeSelection, timeKey, "com.dorvavia.statistics.TimeBinInt");
            // Stored as whole seconds and overwritten, not added, so it always holds the time of
            // the latest message. 5000 ms becomes 5.
            bin.set((int)(time / 1000));
        }
    }

    /**
       Creates time bin instances for this object (type is
       TimeBinInt).
    */
    public TimeBin createTimeBin(TimeSelection timeSelection,
                                 Object data, Object key)
    {
        // The base class gets the first chance to create the bin. Every other key falls back to an
        // int counter, which the casts in this class rely on.
        TimeBin bin = super.createTimeBin(timeSelection, data, key);
        
        if (bin != null) {
            return bin;
        }

        return new TimeBinInt();
    }

    /**
       Implements logic to keep accumulated information across next
       time bin group if keepaccumversion was configured.
    */
    public void setupNewTimeBinGroup
    (TimeBinGroup current, TimeBinGroup next, ServerAnalyzerContext context)
    {
        if (!_keepAccumValue) {
            return;
        }

        if (current == null) {
            return;
        }

        // Now process each key ending with .lasttime

        int now = (int)(next.getTimeSelection().getStartTime() / 1000);

        Iterator i = current.getKeySet().iterator();

        while (i.hasNext()) {
            Object key = i.next();
            TimeBin source = current.getTimeBin(key);

            if (source instanceof TimeBinInt) {
                String keyStr = String.valueOf(key);
                int lastUpdateIndex = keyStr.lastIndexOf(".lasttime");

                // Greater than 0 requires a non-empty base name before ".lasttime".
                if (lastUpdateIndex > 0) {
                    int lastTime = ((TimeBinInt)source).get();

                    // Only keys updated within _keepAccumTime seconds of the next group's start
                    // are carried. With now 1000000 and lastTime 900000, the age is 100000 and
                    // exceeds 86400, so the key is dropped.
                    if (now - lastTime <= _keepAccumTime) {
                        // Keep it.
                        String baseName = keyStr.substring(0, lastUpdateIndex);
                        String accName = baseName + ".acc";

                        TimeBinInt accBin =
                            (TimeBinInt)current.getTimeBin(accName);

                        // Copies both ".acc" and ".lasttime" so the age test still works one group
                        // later. ".acc-count" is not copied here.
                        if (accBin != null) {
                            TimeBinInt target = (TimeBinInt)
                                context.findTimeBin(next, accName, accBin);
                            target.set(accBin.get());

                            target = (TimeBinInt)
                                context.findTimeBin(next, keyStr, source);
                            target.set(lastTime);
                        }
                    }
                }
            }
        }
    }

    /** Implements summarization in {@link CommonAnalyzerBase},
     * additionally it removes all keys except the maximumNofKeys
     * with the highest value and their ".count" keys */
    public void summarize(Iterator sourceTimeSelections,
                          TimeBinGroup previousTarget,
                          TimeBinGroup nextTarget,
                          ServerAnalyzerContext context)
    {
	super.summarize(sourceTimeSelections, previousTarget, nextTarget, context);

	// A negative maximumkeys, the default, keeps every key.
	if (maximumNofKeys < 0) {
	    return;
	}
	
	// The array length sets how many top keys sortTimeBinGroup returns, ordered by
	// TimeBinIntComparator.
	TimeBin[] resultBins = new TimeBin[maximumNofKeys];
	Vector keys = new Vector();
	
	KeyedTimeBinComparator comp = new KeyedTimeBinComparator(null, new TimeBinIntComparator(false));
	
	context.sortTimeBinGroup(nextTarget, comp, resultBins, keys, 0);

	HashMap keptKeys = new HashMap();

	for (int i = 0; i < keys.size(); i ++) {
	    Object key = keys.elementAt(i);
	    keptKeys.put(key, key);

	    // A kept key also keeps its ".count" sibling, so sums and message counts stay paired.
	    if (key instanceof String) {
                String siblingKey = key + ".count";
                TimeBin countSibling = nextTarget.getTimeBin(siblingKey);
                if (countSibling != null) {
                    keptKeys.put(siblingKey, siblingKey);
                }
            }
            
	}

	Iterator i = nextTarget.getKeySet().iterator();
	while (i.hasNext()) {
	    Object key = i.next();
	    // Every other key is removed, including "count", ".acc" and ".lasttime" keys that were not
	    // among the top keys.
	    if (keptKeys.get(key) == null) {
		nextTarget.putTimeBin(key, null);
	    }
	}
    }

    protected void summarize(Object key, TimeBin target, TimeBin source) {
        if (_keepAccumValue) {
            String keyStr = key.toString();
            
            // Accumulated totals and last times are running values, so the target takes the source
            // value instead of adding to it. Every other key is added.
            if (keyStr.endsWith(".acc")) {
                ((TimeBinInt)target).set(((TimeBinInt)source).get());
            } else if (keyStr.endsWith(".lasttime")) {
                ((TimeBinInt)target).set(((TimeBinInt)source).get());
            } else {
                super.summarize(key, target, source);
            }
        } else {
            super.summarize(key, target, source);
        }
    }
}
