/*
 * Decides, ignoring case, whether a property name is one of the reserved JMS HTTP protocol headers
 * listed in s_ignored. The upper-cased lookup table is built lazily on first use and then shared
 * by every caller. JmsHttpInRequest.isIgnoredHTTPProperty consults it before its superclass's own
 * check, and JMS property names are tested against the same set.
 */
package com.bradetec.net.http.jms;

import java.util.Hashtable;

/**
 * Common helpers for dealing with properties only needed
 * by the JMS HTTP Protocol.
 */
public class JmsHttpHelper {

    /**
     * Names as written in JmsHttpConstants; case is ignored, since only upper-cased copies go into
     * the lookup table.
     */
    private static final String[] s_ignored = {
               JmsHttpConstants.PROPERTY_VERSION,
               JmsHttpConstants.PROPERTY_ACTION,
               JmsHttpConstants.PROPERTY_USER,
               JmsHttpConstants.PROPERTY_PASSWORD,
               JmsHttpConstants.PROPERTY_MESSAGE_TYPE,
               JmsHttpConstants.PROPERTY_CORRELATION_ID,
               JmsHttpConstants.PROPERTY_DELIVERY_MODE,
               JmsHttpConstants.PROPERTY_DESTINATION_Q,
               JmsHttpConstants.PROPERTY_DESTINATION_T,
               JmsHttpConstants.PROPERTY_EXPIRATION,
               JmsHttpConstants.PROPERTY_MESSAGE_ID,
               JmsHttpConstants.PROPERTY_PRIORITY,
               JmsHttpConstants.PROPERTY_REDELIVERED,
               JmsHttpConstants.PROPERTY_REPLYTO_Q,
               JmsHttpConstants.PROPERTY_REPLYTO_T,
               JmsHttpConstants.PROPERTY_TIMESTAMP,
               JmsHttpConstants.PROPERTY_TYPE,
               JmsHttpConstants.PROPERTY_TIME_TO_LIVE,

               JmsHttpConstants.PROPERTY_UNIQUE_ID,
               JmsHttpConstants.PROPERTY_REFERENCE_ID,
               JmsHttpConstants.PROPERTY_SEND_ATTEMPT,
               JmsHttpConstants.PROPERTY_GROUP_ID,
               JmsHttpConstants.PROPERTY_GROUP_SEQ,
               JmsHttpConstants.PROPERTY_NOTIFY_UNDELIV,
               JmsHttpConstants.PROPERTY_PRESERVE_UNDELIV,
               JmsHttpConstants.PROPERTY_DESTINATION_UNDELIV,
               JmsHttpConstants.PROPERTY_DESTINATION_UNDELIV_IS_QUEUE,
               JmsHttpConstants.PROPERTY_DESCRIPTION,
               JmsHttpConstants.PROPERTY_CONFIRM,
               JmsHttpConstants.PROPERTY_PROPERTIES
    };

    /**
     * Volatile, so a thread that sees it non-null also sees the fully filled table.
     */
    private static volatile Hashtable s_ignoredTable = null;

    /** Lock object. */
    private static Object LOCK_OBJ = new Object();

    /**
     * Check whether HTTP Property is ignored.
     * @param key Key to check.
     * @return true if ignored, false otherwise.
     */
    protected static boolean isIgnoredHTTPProperty(String key) {
        if(s_ignoredTable == null) {
            synchronized (LOCK_OBJ) {
                // Second check inside the lock, so a thread that waited on the lock does not
                // rebuild the table.
                if( s_ignoredTable == null ) {
                    Hashtable table = new Hashtable();
                    for (int i = 0; i < s_ignored.length; i++) {
                        // Stored as both key and value, which lets the value search below act as a
                        // key lookup.
                        String upper = s_ignored[i].toUpperCase();
                        table.put(upper, upper);
                    }
                    // Published only after it is filled, so no reader ever sees a partial table.
                    s_ignoredTable = table;
                }
            }
        }
        // For example, "x-jms-action" becomes "X-JMS-ACTION", which is in the table, so the method
        // returns true.
        return s_ignoredTable.contains(key.toUpperCase());
    }

    /**
     * Check whether JMS Property is ignored.
     * @param key Key to check.
     * @return true if ignored, false otherwise.
     */
    protected static boolean isIgnoredJMSProperty(String key) {

        // JMS property names share the HTTP ignore list.
        return isIgnoredHTTPProperty(key);
    }
}
