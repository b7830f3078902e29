/*
 * Marks which X-JMS header properties are ignored, matching names regardless of case against one
 * fixed list. The list is copied into an upper-cased lookup table on the first check, and the JMS
 * check reuses the HTTP check, so both share that list and table.
 */
package com.bradetec.net.http.jms;

import java.util.Hashtable;

/**
 * Common properties for JMS over HTTP.
 * 
 */
public class JmsHttpHelper
{
    //First list all the ignored HTTP/JMS message properties here
    private static final String[] s_ignored = {
	    "X-JMS-Version",
		"X-JMS-Action",
		"X-JMS-User",
		"X-JMS-Password",
		"X-JMS-MessageType",
		
		"X-JMS-CorrelationID",
		"X-JMS-DeliveryMode",
		
		"X-JMS-DestinationQueue",
		"X-JMS-DestinationTopic",
		"X-JMS-Expiration",
		"X-JMS-MessageID",
		"X-JMS-Priority",
		"X-JMS-Redelivered",
		"X-JMS-ReplyToQueue",
		"X-JMS-ReplyToTopic",
		"X-JMS-Timestamp",
		"X-JMS-Type",
		
		"X-JMS-TimeToLive",
		"X-JMS-SonicMQ_UniqueID",
		"X-JMS-SonicMQ_ReferenceUniqueID",
		"X-JMS-SendAttempt",
		"X-JMSX-GroupID",
		"X-JMSX-GroupSeq",
		"X-JMS-SonicMQ_NotifyUndelivered",
		"X-JMS-SonicMQ_PreserveUndelivered",
		"X-JMS-SonicMQ_DestinationUndelivered",
		"X-JMS-SonicMQ_DestinationUndeliveredIsQueue",
		"X-JMS-Description",
		"X-JMS-Confirm",
		"X-JMS-Properties"
	};	
    
    /**
     * Stays null until the first lookup fills it; each entry maps an upper-cased name to itself.
     */
    private static Hashtable s_ignoredTable = null;
    
    protected static boolean isIgnoredHTTPProperty(String key)
    {
        String upperKey;
        
        //quick check for HTTP ignored list
        if (null == s_ignoredTable)
        {
            s_ignoredTable = new Hashtable();
            for (int i=0; i<s_ignored.length; ++i)
            {
                // watch out for case here
                upperKey = s_ignored[i].toUpperCase();
                s_ignoredTable.put(upperKey, upperKey);
            }
        }
        
		// Searches the table's values, which equal its keys, so "x-jms-action" matches
		// "X-JMS-Action"; a null key throws NullPointerException.
		return s_ignoredTable.contains(key.toUpperCase());
    }    
    
    /**
     * Gives the same answer as the HTTP check for any key.
     */
    protected static boolean isIgnoredJMSProperty  (String key)
    {
        //quick check for JMS ignored list
        return isIgnoredHTTPProperty(key);
    }

}
