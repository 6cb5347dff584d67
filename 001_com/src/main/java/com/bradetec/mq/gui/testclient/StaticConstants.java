/*
 * Process-wide settings fixed once when the class loads, taken from system properties, the default
 * locale and a shared collator. Sorter relies on COLLATOR for its ordering.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.Dimension;
import java.text.Collator;
import java.util.Locale;

public class StaticConstants 
{
    /**
     * True only when java.version starts with "1.1".
     */
    static final boolean use11Workarounds = System.getProperty("java.version").startsWith("1.1");

    static final Dimension MIN_UI_DIMENSIONS = new Dimension(250,250);

    /**
     * Mnemonics are enabled only when the default locale's language is "en".
     */
    static final boolean showMnemonics = Locale.getDefault().getLanguage().equals("en");

    /**
     * Only the exact text "true" turns this on; anything else, or no property, leaves it off.
     */
    static final boolean showStackTrace = System.getProperty("admin.stackTrace", "false").equals("true");

    /**
     * A non-numeric admin.maxMsgs value throws NumberFormatException during class initialization,
     * which makes the class unusable.
     */
    static final int MAX_MSGS = Integer.parseInt(System.getProperty("admin.maxMsgs", "50"));

    /**
     * At most this many body bytes of a bytes or stream message are shown.
     */
    static final int MAX_MSG_BYTES = 1024;

    static final String ALERT = " " + prAccessor.getString("Alert");

    /**
     * Collator for the default locale at load time; later locale changes do not affect it.
     */
    static final Collator COLLATOR = Collator.getInstance();

    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    static final int MAX_USER_LEN = 64;
    static final int MAX_GROUP_LEN = 64;
    static final int MAX_BROKER_LEN = 15;
    static final int MAX_CLUSTER_LEN = 64;
    static final int MAX_TOPIC_LEN = 256;
    static final int MAX_QUEUE_LEN = 256;
    static final int MAX_ROUTING_LEN = 256;
}
