/*
 * Builds URL_REQUEST LogMsgBase messages in two ways: from positional message strings with an
 * explicit time, or from content request details, which can be taken from an HttpServletRequest.
 */
package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsgBase;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/** Factory for creating LogMsgs. This is intended for simplifying the 
 * usage of the analyzed version of LogMsg
 */
public class LogMsgFactory {
	protected final static String CLASS = LogMsgFactory.class.getName();
	protected static Logger logger = 
		Logger.getLogger(LogMsgFactory.CLASS);

	/**
	 * Positional names for the entries of the message array: index 0 maps to unknown1, index 6 to
	 * query and index 9 to referrer.
	 */
	protected final static String[] URLREQUESTFIELDNAME = {
		"unknown1", "baseurl", "d", "v", "a", "unknown2",
		"query", "agent", "ip", "referrer"};

    public static LogMsgBase createUrlRequestMessage(
		long time, String user, String application, 
		String site, String server, int newUserFlag,
		String[] message) {

        LogMsgBase msg = new LogMsgBase(time, "URL_REQUEST");
        msg.setFieldInternal("userid", user);
        msg.setFieldInternal("appl", application);
        msg.setFieldInternal("site", site);
        msg.setFieldInternal("server", server);
        msg.setFieldInternal("flag", String.valueOf(newUserFlag));
        // Copies only as many entries as both arrays hold, so a 12-entry array sets ten fields and
        // a 3-entry array sets unknown1, baseurl and d.
        int i = 0;
        while (i < message.length && i < URLREQUESTFIELDNAME.length) {
            msg.setFieldInternal(URLREQUESTFIELDNAME[i], message[i]);
			i++;
		}
        return msg;
    }
    
    /** create a URL_REQUEST message from HTTP request details */
    public static LogMsgBase createContentRequestMessage(
        String department, String article, String user, int flag,
        HttpServletRequest request) {

        String requestUrl;
        
        // Inside a RequestDispatcher include this attribute holds the included servlet's path;
        // otherwise it is null and the request's own servlet path is used.
        requestUrl = (String) request.getAttribute(
            "javax.servlet.include.servlet_path");

        if (requestUrl == null) {
            requestUrl = request.getServletPath();
        }

        return createContentRequestMessage(
            department,
            article,
            user,
            flag, 
            request.getHeader("Referer"),
            request.getHeader("User-Agent"),
            request.getRemoteAddr(),
            requestUrl,
            request.getQueryString());
    }
         
    /** create a URL_REQUEST message */
    public static LogMsgBase createContentRequestMessage(
        String department, String article, String user, int flag,
        String referrer, String agent, String ip, String url, String query) {

        // Uses the constructor without a time, unlike createUrlRequestMessage, and stores the flag
        // as an Integer where that method stores a String.
        LogMsgBase msg = new LogMsgBase("URL_REQUEST");
        msg.setFieldInternal("d", department);
        msg.setFieldInternal("a", article);
        msg.setFieldInternal("userid", user);
        msg.setFieldInternal("flag", new Integer(flag));
        msg.setFieldInternal("referrer", referrer);
        msg.setFieldInternal("agent", agent);
        msg.setFieldInternal("ip", ip);
        msg.setFieldInternal("baseurl", url);
        msg.setFieldInternal("query", query);

        return msg;
    }
}
