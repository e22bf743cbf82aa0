/*
 * Parses one line of the old server text log into a LogMsgBase. The semicolon-separated header
 * sets id, time, userid, appl, site, server, flag, type and msg. For URL_REQUEST and JspTimer
 * types the msg field is then split on '#' into named fields. The constructor keeps the raw line
 * and parses it at once.
 */
package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsgBase;

public class LogMsgOldServerText
    extends LogMsgBase
{
    static final long serialVersionUID = -378335240403797856L;
    
    /**
     * Indexes into FIELDNAME; of these only MSG is read here.
     */
    protected static final int ID = 0;
    protected static final int TIME = 1;
    protected static final int USERID = 2;
    protected static final int APPL = 3;
    protected static final int SITE = 4;
    protected static final int SERVER = 5;
    protected static final int FLAG = 6;
    protected static final int TYPE = 7;
    protected static final int MSG = 8;
    protected final static String[] FIELDNAME = {
        "id", "time", "userid", "appl", "site", "server", "flag", "type", "msg"};
    protected static final String[] FIELDTICK = {
        "", "", "true", "true", "true", "true", "", "true", "true"};
    
/*
  URL_REQUEST format:
  
  id:time;userid;appl;site;server;flag;type;msg
  msg content for type = URL_REQUEST:
  unknown1#baseurl#d#v#a#unknown2#query#agent#ip#referrer
*/

    protected static final int UNKNOWN1 = 0;
    protected static final int BASEURL = 1;
    protected static final int D = 2;
    protected static final int V = 3;
    protected static final int A = 4;
    protected static final int UNKNOWN2 = 5;
    protected static final int QUERY = 6;
    protected static final int AGENT = 7;
    protected static final int IP = 8;
    protected final static String[] URLREQUESTFIELDNAME = {
        "unknown1", "baseurl", "d", "v", "a", "unknown2",
        "query", "agent", "ip", "referrer"};
    protected static final String[] URLREQUESTFIELDTICK = {
        "true", "true", "", "", "", "true", "true", "true", "true", "true"};

/* JSPTimer format:

  id:time;userid;appl;site;server;flag;type;msg
  msg is on the same format as URL_REQUEST above:

  basepath#subpath#duration

*/

    protected final static String[] JSPTIMERFIELDNAME = {
        "basepath", "subpath", "duration"};
    protected static final String[] JSPTIMERFIELDTICK = {
        "true", "true", ""};

    /**
     * Counter shared across all instances; each parsed JspTimer message takes the next value as
     * its requestid.
     */
    private static int unique = 0;

    public String msg;
            
    
    /**
     * Any exception from parsing propagates out of the constructor;
     * FileOldServerLogMsgProvider.getMsg turns that into a null message.
     */
    public LogMsgOldServerText(String msg)
        throws Exception
    {
        super(0, "unknown");
        this.msg = msg;
        parseLine(msg);
    }
    
    protected void parseLine(String line)
        throws Exception
    {
        int a, b;
        int i;

        i = 0;
        a = line.indexOf(":");
        b = line.indexOf(";");
        // The id is optional, and a ':' after the first ';' belongs to a later field. Afterwards
        // a points at the start of the time field.
        if (a > 0 && (b < 0 || a < b)) // parse optional id
            setFieldInternal(FIELDNAME[i], line.substring(0, a));
        else if (a != 0)
            a = -1;
        // Example: for "7:123;u" a is 1, so time starts at index 2; with no id a becomes -1, so
        // parsing starts at 0.
        a++;
        i++; // id

        while (a < line.length() && i < FIELDNAME.length) {
            b = line.indexOf(";", a);
            if (b < 0)
                b = line.length();
            // The last field, msg, takes the rest of the line, semicolons included.
            if (i+1 == FIELDNAME.length)
                b = line.length();
        
            // An empty field such as the gap in ";;" sets nothing and leaves the field absent; i
            // still advances, so later fields keep their positions.
            if (b > a) {
                if (FIELDNAME[i].equals("time")) {
                    try {
                        // A non-numeric time leaves the time set by the constructor, 0.
                        setTime(Long.parseLong(line.substring(a, b)));
                    } catch (NumberFormatException nfe) {
                        // can't parse time - ignore
                    }
                } else if (FIELDNAME[i].equals("type")) {
                    setType(line.substring(a, b));
                } else {
                    setFieldInternal(FIELDNAME[i], line.substring(a, b));
                }
            }
            // Moves past the separator; for "123;u" the time spans 0 to 3 and the next field
            // starts at 4.
            a = b + 1;
            i++;
        }
        parseMsg(); // check if there are any simple messages that needs to be parsed
    }

    protected void parseMsg() {
        String type = getType();
        if (type == null)
            return;
        if (type.equals("URL_REQUEST")) 
            parseUrlRequest();
        if (type.equals("com.dorvavia.user.server.jsp.JspTimer")) 
            parseJspTimer();
    }

    protected void parseUrlRequest() {
        String msg = (String)getFieldOrNull(FIELDNAME[MSG]);
        if (msg == null) 
            return;
        
        int a, b, i;
        i = 0;
        a = 0;
        // Example: "#/x#" sets no unknown1 because its field is empty, sets baseurl to "/x", and
        // then ends because a reaches the length.
        while (a < msg.length() && i < URLREQUESTFIELDNAME.length) {
            b = msg.indexOf("#", a);
            if (b < 0)
                b = msg.length();
            if (b > a)
                setFieldInternal(URLREQUESTFIELDNAME[i], msg.substring(a, b));
            a = b + 1;
            i++;
        }
    }

    protected void parseJspTimer () {
        String msg = (String)getFieldOrNull(FIELDNAME[MSG]);
        if (msg == null) 
            return;
        
        int a, b, i;
        i = 0;
        a = 0;
        while (a < msg.length() && i < JSPTIMERFIELDNAME.length) {
            b = msg.indexOf("#", a);
            if (b < 0)
                b = msg.length();
            if (b > a)
                setFieldInternal(JSPTIMERFIELDNAME[i], msg.substring(a, b));
            a = b + 1;
            i++;
        }

        // a sequential request id, with the paths as identifiers
        setFieldInternal("requestid", String.valueOf(unique++));
        // Copies the two paths into id1 and id2, alongside the sequential requestid.
        setFieldInternal("id1", getFieldOrNull("basepath"));
        setFieldInternal("id2", getFieldOrNull("subpath"));
    }

}
