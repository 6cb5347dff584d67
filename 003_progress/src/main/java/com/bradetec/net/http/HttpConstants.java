package com.bradetec.net.http;

/**
 * Constants of the HTTP direct protocols: the X-JMS-* properties of the
 * JMS/HTTP protocol, configuration names and defaults, SOAP values, and the
 * protocol handlers' debug switch.
 */
public class HttpConstants
{

    /** Version ID. */
    public static final String PROPERTY_VERSION        = "X-JMS-Version";
    /** Any pre-defined action. */
    public static final String PROPERTY_ACTION         = "X-JMS-Action";
    /** User ID. */
    public static final String PROPERTY_USER           = "X-JMS-User";
    /** Password. */
    public static final String PROPERTY_PASSWORD       = "X-JMS-Password";
    /** JMS Message Type. */
    public static final String PROPERTY_MESSAGE_TYPE   = "X-JMS-MessageType";
    /** Correlation ID. */
    public static final String PROPERTY_CORRELATION_ID = "X-JMS-CorrelationID";
    /** Delivery Mode. */
    public static final String PROPERTY_DELIVERY_MODE  = "X-JMS-DeliveryMode";
    /** Destination Queue. */
    public static final String PROPERTY_DESTINATION_Q   = "X-JMS-DestinationQueue";
    /** Destination Topic. */
    public static final String PROPERTY_DESTINATION_T   = "X-JMS-DestinationTopic";
    /** Expiration Time. */
    public static final String PROPERTY_EXPIRATION     = "X-JMS-Expiration";
    /** JMS Message ID. */
    public static final String PROPERTY_MESSAGE_ID     = "X-JMS-MessageID";
    /** Priority. */
    public static final String PROPERTY_PRIORITY       = "X-JMS-Priority";
    /** Redelivered. */
    public static final String PROPERTY_REDELIVERED    = "X-JMS-Redelivered";
    /** Reply-To Queue. */
    public static final String PROPERTY_REPLYTO_Q      = "X-JMS-ReplyToQueue";
    /** Reply-To Topic. */
    public static final String PROPERTY_REPLYTO_T      = "X-JMS-ReplyToTopic";
    /** Timestamp. */
    public static final String PROPERTY_TIMESTAMP      = "X-JMS-Timestamp";
    /** Message Type. */
    public static final String PROPERTY_TYPE           = "X-JMS-Type";
    /** Time To Live. */
    public static final String PROPERTY_TIME_TO_LIVE   = "X-JMS-TimeToLive";
    /** SonicMQ Unique ID. */
    public static final String PROPERTY_UNIQUE_ID      = "X-JMS-SonicMQ_UniqueID";
    /** SonicMQ Reference ID. */
    public static final String PROPERTY_REFERENCE_ID   = "X-JMS-SonicMQ_ReferenceUniqueID";
    /** Send Attempt. */
    public static final String PROPERTY_SEND_ATTEMPT   = "X-JMS-SendAttempt";
    /** Receive Queue. */
    public static final String PROPERTY_RECEIVE_Q      = "X-JMS-ReceiveQueue";
    /** Timeout. */
    public static final String PROPERTY_TIMEOUT        = "X-JMS-Timeout";
    /** JMSX Group ID. */
    public static final String PROPERTY_GROUP_ID       = "X-JMSX-GroupID";
    /** JMSX Group Sequence. */
    public static final String PROPERTY_GROUP_SEQ      = "X-JMSX-GroupSeq";
    /** SonicMQ Notify Undelivered. */
    public static final String PROPERTY_NOTIFY_UNDELIV = "X-JMS-SonicMQ_NotifyUndelivered";
    /** SonicMQ Preserve Undelivered. */
    public static final String PROPERTY_PRESERVE_UNDELIV = "X-JMS-SonicMQ_PreserveUndelivered";
    /** SonicMQ Destination Undelivered. */
    public static final String PROPERTY_DESTINATION_UNDELIV = "X-JMS-SonicMQ_DestinationUndelivered";
    /** SonicMQ Destination Undelivered is Queue. */
    public static final String PROPERTY_DESTINATION_UNDELIV_IS_QUEUE = "X-JMS-SonicMQ_DestinationUndeliveredIsQueue";
    /** Description. */
    public static final String PROPERTY_DESCRIPTION    = "X-JMS-Description";
    /** Confirm. */
    public static final String PROPERTY_CONFIRM        = "X-JMS-Confirm";
    /** Properties. */
    public static final String PROPERTY_PROPERTIES     = "X-JMS-Properties";

    /** The JMS HTTP Protocol Version Stamp. */
    public static final String JMS_HTTP_VERSION = "jmshttp/1.0";

    /** Action: Push Message. */
    public static final String ACTION_SEND_MSG = "push-msg";

    /** Action: Confirm Push. */
    public static final String ACTION_CONFIRM_SEND = "confirm-push";

    /** Action: Pull Message. */
    public static final String ACTION_POLL_MSG = "pull-msg";


    /** Action: Receive Push Message. */
    public static final String ACTION_RECEIVE_MSG = "push-msg";

    /** Action: Receive Confirm Push. */
    public static final String ACTION_CONFIRM_RECEIVE = "confirm-push";


    /** Required Prefix for JMS URLs. */
    public static final String JMS_URL_PREFIX = "[jms]";

    /** Configuration Protocol Name. */
    public static final String JMS_CONFIG_PROTOCOL  = "JMS";
    /** Duplicate Detection Application Id. */
    public static final String JMS_DUPDETECT_APPID      = "http";

    /** Name of the platform user property. */
    public static final String CONFIG_USER           = "User";
    /** Name of the Duplicate Detect flag. */
    public static final String CONFIG_DUP_DETECT     = "DuplicateDetect";
    /** Name of the Request Confirm flag. */
    public static final String CONFIG_REQ_CONFIRM    = "RequestConfirm";
    /** Name of the Force Certificate flag. */
    public static final String CONFIG_FORCE_CERTIFICATE = "FORCE_CERTIFICATE";


    /** Name of whether Basic Authentication is in use. */
    public static final String CONFIG_BASIC_AUTHENTICATION = "HTTP_BASIC";
    /** Default Basic Authentication setting. */
    public static final boolean BASIC_AUTHENTICATION_DEFAULT = false;

    /** Name of whether User is pre-configured. */
    public static final String CONFIG_USER_PRECONFIGURED = "CONFIG_USER";
    /** Default User Authentication setting. */
    public static final boolean USER_PRECONFIGURED_DEFAULT = true;

    /** Name of whether Certificate Authentication is in use. */
    public static final String CONFIG_CERTIFICATE_AUTHENTICATION =
        "SSL_CERTIFICATE";
    /** Default Certificate Authentication setting. */
    public static final boolean CERTIFICATE_AUTHENTICATION_DEFAULT =
        false;

    /** Name of whether HTTP Header Authentication is in use. */
    public static final String CONFIG_HEADER_AUTHENTICATION =
        "HTTP_HEADER";
    /** Default HTTP Header Authentication setting. */
    public static final boolean HEADER_AUTHENTICATION_DEFAULT =
        false;

    /** Default and minimum receive timeout. */
    public static final int DEFAULT_RECEIVE_TIMEOUT_MS = 1000;

    /** HTTP status code of a SOAP fault. */
    public static final int SOAP_FAULT_CODE = 500;
    /** SOAP action header. */
    public static final String SOAP_ACTION = "SOAPAction";
    public static final String SOAP_VERSION_11 = "SOAP 1.1";
    public static final String SOAP_VERSION_12 = "SOAP 1.2";
    public static final String SOAP_FAULT_CODE_SERVER = "Server";
    public static final String SOAP_FAULT_CODE_EXCEPTION = "Server.Exception";
    public static final String SOAP_NULL_RESPONSE_NAME = "nullResponse";

    /**
     * Debug tracing of the HTTP protocol handlers; set from the HTTP configuration.
     */
    public static boolean DEBUG = false;

    /** Level 0: always printed when tracing; higher levels are more detailed. */
    public static int DEBUG_LEVEL = 0;

    /**
     * Prints the message when tracing is on and the level is within the configured one.
     */
    public static void DEBUG(String message, int level)
    {
        if (DEBUG && level <= DEBUG_LEVEL)
        {
            System.out.println("[HTTP] " + message);
        }
    }

    /**
     * Prints the exception (and its stack) when tracing is on and the level is within the configured one.
     */
    public static void DEBUG(Throwable thrown, int level)
    {
        if (DEBUG && level <= DEBUG_LEVEL)
        {
            System.out.println("[HTTP] " + thrown);
            thrown.printStackTrace(System.out);
        }
    }
}
