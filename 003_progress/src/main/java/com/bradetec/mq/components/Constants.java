/*
 * Holds the string keys shared across the broker components package: configuration attribute and
 * element names, acceptor and protocol names, direct protocol settings, security ACL and QoP
 * names, route and fault tolerance names, queue types, tree and resource names, and external
 * authentication SPI names. Every member is a static final constant, so the compiler copies its
 * value into each class that reads it, and changing a value means recompiling those classes as
 * well. Most values spell their own field name, but several do not, so callers should use the
 * field rather than a literal.
 */
package com.bradetec.mq.components;

/**
 * Declared abstract and holding only static fields, so it cannot be instantiated directly and is
 * used only by naming the class.
 */
public abstract class Constants
{

    // Shared defines and attributes
    private static final String FTPEER = "FTPEER_";
    /**
     * Built by joining the private prefix with a suffix, which gives FTPEER_RECOVERY_LOG_PATH. The
     * joined value is still a compile-time constant, and changing the prefix changes both keys at
     * once.
     */
    public static final String FTPEER_RECOVERY_LOG_PATH_ATTR = FTPEER + "RECOVERY_LOG_PATH";
    public static final String FTPEER_MQSTORE_DB_CONNECT     = FTPEER + "MQSTORE_DB_CONNECT";

    /** Non attribute defines.
      */
    public static final String DS_CONFIGURED = "DS_CONFIGURED";
    public static final String DS_DEBUG	     = "DS_DEBUG";
    public static final String DEBUG         = "DEBUG";

    /** Global Config attributes 
     */
    static final String AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF_ATTR   = "AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF";
    /**
     * This field and the one above have no public modifier, so only classes in
     * com.bradetec.mq.components can read them.
     */
    static final String AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF_ATTR    = "AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF";    
    /**
     * The key string ends in _REF, although the field name stops at ELEM; the same holds for the
     * next field.
     */
    public static final String BROKER_UNIQUE_CONFIG_ELEM                = "BROKER_UNIQUE_CONFIG_ELEMENT_REF";
    public static final String BROKER_SHARED_CONFIG_ELEM                = "BROKER_SHARED_CONFIG_ELEMENT_REF";
    public static final String ROUTES_ATTRIBUTE_SET                     = "ROUTES";
    public static final String GROUP_MEMBERS_ATTRIBUTE_SET              = "GROUP_MEMBERS";

    /** Aceptors Config attributes 
      */
    public static final String PRIMARY_ACCEPTOR_NAME      = "PRIMARY_ACCEPTOR_NAME";
    public static final String INTERBROKER_ACCEPTOR_NAME  = "INTERBROKER_ACCEPTOR_NAME";

    public static final String ACCEPTOR_HOLDER          = "ACCEPTOR_HOLDER";
    /**
     * Written out in full rather than built from the FTPEER prefix, so changing that prefix would
     * not change this value.
     */
    public static final String FTPEER_ACCEPTOR_HOLDER          = "FTPEER_ACCEPTOR_HOLDER";

    
	public static final String REPLCONNS_TABLE          = "REPLCONNS_TABLE";    

    /** protocol strings
      */
    public static final String PROTOCOL      = "PROTOCOL";
    public static final String TUNNELING     = "TUNNELING";
    public static final String HTTP          = "HTTP";
    public static final String HTTPS         = "HTTPS";
    public static final String TCPS          = "TCPS";
    public static final String DIRECT        = "DIRECT";
    public static final String SSL           = "SSL";
    public static final String TCP           = "TCP";
    public static final String MQTT          = "MQTT";
    public static final String MQTTS         = "MQTTS";
    /** acceptor attributes */
    public static final String ACCEPTOR_NAME            = "ACCEPTOR_NAME";
    public static final String ACCEPTOR_URL             = "ACCEPTOR_URL";
    public static final String ACCEPTOR_EXTERNAL_URL    = "ACCEPTOR_EXTERNAL_URL";
    public static final String ACCEPTOR_TYPE            = "ACCEPTOR_TYPE"; 

	/** interbroker and replication constants
	 */
	public static final String ENABLE_INTERBROKER = "ENABLE_INTERBROKER";
	/**
	 * Unlike every other member, this is an int rather than a String.
	 */
	public static final int CLUSTER_RECONNECT_INTERVAL = 10;
	/** peer info related strings
	 */
	public static final String PEER_INFO_HASHTABLE    = "PEER_INFO_HASHTABLE";

    public static final String HTTP_DIRECT_INBOUND_HOLDER    = "HTTP_DIRECT_INBOUND_HOLDER";
    public static final String SOAP_TYPE                     = "SOAP_TYPE";


    // DirectProtocol strings
    public static final String MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY =  "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY";
    public static final String MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY =  "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY";
    public static final String MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND =  "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND";
    public static final String MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE =  "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE";

    public static final String MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY =  "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY";
    public static final String MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY =  "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY";
    public static final String MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE =  "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE";

    /**
     * REPLY, CONTENT_REPLY, ONEWAY, RECEIVE and SEND hold mixed-case values such as Reply.
     * String.equals is case-sensitive, so a test against the upper-case word REPLY would not
     * match.
     */
    public final static String REPLY = "Reply";
    public final static String CONTENT_REPLY = "ContentReply";
    public final static String ONEWAY = "Oneway";
    public final static String RECEIVE = "Receive";
    public final static String SEND = "Send";
    public final static String SOAP = "SOAP";
    public final static String JMS = "JMS";
    public final static String WS = "WS";
    public final static String USER = "USER";
    public final static String PASSWORD = "PASSWORD";

    public final static String DELIVERY_MODE = "DELIVERY_MODE";
    public final static String DUPLICATE_DETECT = "DUPLICATE_DETECT";
    public final static String FORCE_CERTIFICATE =  "FORCE_CERTIFICATE";
    public final static String DIRECT_OUTBOUND_HANDLER =  "DIRECT_OUTBOUND_HANDLER";
    public final static String SOAP_OUTBOUND_HANDLER =  "SOAP_OUTBOUND_HANDLER";
    public final static String JMS_OUTBOUND_HANDLER =  "JMS_OUTBOUND_HANDLER";
    public final static String DIRECT_OUTBOUND_ENTRIES =  "DIRECT_OUTBOUND_ENTRIES";
    public final static String SOAP_OUTBOUND_ENTRIES =  "SOAP_OUTBOUND_ENTRIES";
    public final static String JMS_OUTBOUND_ENTRIES =  "JMS_OUTBOUND_ENTRIES";
    /**
     * The field name ends in _ATTR but the value is CONTENT_REPLY. This differs from CONTENT_REPLY
     * above, whose value is ContentReply.
     */
    public static final String CONTENT_REPLY_ATTR = "CONTENT_REPLY";
    public static final String CONTENT_REPLY_USER_NAME = "CONTENT_REPLY_USER_NAME";
    public static final String REPLY_RETRY_COUNT = "REPLY_RETRY_COUNT";
    public static final String ESSL_PRIVATE_KEY_PASSWORD = "ESSL_PRIVATE_KEY_PASSWORD";
    public static final String SSL_PRIVATE_KEY_FORM = "SSL_PRIVATE_KEY_FORM";

    public static final String SECURITY_CACHE = "SECURITY_CACHE";
    /**
     * These directory names start with an underscore and use mixed case. Users and groups share
     * the _MF prefix, while ACLs and QoPs use _MQ.
     */
    public static final String MF_USERS_DIR = "_MFUsers";
    public static final String MF_GROUPS_DIR = "_MFGroups";
    public static final String MF_ACLS_DIR = "_MQACLs";
    public static final String MF_QOPS_DIR = "_MQQoPs";
    public static final String PUBLISH_ACL = "PUBLISH_ACL";
    public static final String SUBSCRIBE_ACL = "SUBSCRIBE_ACL";
    public static final String GUARANTEED_ACL = "GUARANTEED_ACL";
    public static final String SEND_ACL = "SEND_ACL";
    public static final String RECEIVE_ACL = "RECEIVE_ACL";
    public static final String ROUTING_USER_ACL = "ROUTING_USER_ACL";
    public static final String BROWSE_ACL = "BROWSE_ACL";
    /**
     * Permission values are the bare words GRANT, DENY and INHERIT, without the _PERMISSION suffix
     * of their field names.
     */
    public static final String GRANT_PERMISSION = "GRANT";
    public static final String DENY_PERMISSION = "DENY";
    public static final String INHERIT_PERMISSION = "INHERIT";
    /**
     * DEFAULT_QOP spells its own name, while the three fields after it hold bare level words
     * without the _QOP suffix.
     */
    public static final String DEFAULT_QOP = "DEFAULT_QOP";
    public static final String NONE_QOP = "NONE";
    public static final String INTEGRITY_QOP = "INTEGRITY";
    public static final String PRIVACY_QOP = "PRIVACY";
    public static final String PTP_REDELIVERED_ON_BROKER_RESTART_ATTR = "PTP_REDELIVERED_ON_BROKER_RESTART";
    public static final String TXN_PARALLEL_PUBLISH = "TXN_PARALLEL_PUBLISH";

    public static final String LICENSE_MANAGER = "LICENSE_MANAGER";

    /* route and fault tolerance constants */
    public static final String ROUTES_VECTOR = "ROUTES_VECTOR";
    public static final String MQ_ROUTE_SONIC = "MQ_ROUTE_SONIC";
    public static final String MQ_ROUTE_DIRECT = "MQ_ROUTE_DIRECT";
    public static final String MQ_ROUTE_DIRECT_SOAP = "MQ_ROUTE_DIRECT_SOAP";
    public static final String MQ_ROUTE_DIRECT_WS = "MQ_ROUTE_DIRECT_WS";
    public static final String MQ_ROUTE_DIRECT_JMS = "MQ_ROUTE_DIRECT_JMS";
    public static final String START_ACTIVE = "START_ACTIVE";

	public static final String ASYNCHRONOUS_REPLICATION = "ASYNCHRONOUS_REPLICATION";
	
	public static final String STANDALONE = "STANDALONE";
    public static final String BACKUP = "BACKUP";
    public static final String PRIMARY = "PRIMARY";
    public static final String FAILOVER_BROKER_URL = "FAILOVER_BROKER_URL";
    public static final String FAULT_TOLERANCE = "FAULT_TOLERANCE";
    public static final String LOAD_BALANCER = "LOAD_BALANCER";

    // Queue related constants
    public static final String QUEUES_HASHTABLE = "QUEUES_HASHTABLE";
    /**
     * Queue type values differ in case: AdministrativelyCreated is mixed case, while TEMPORARY and
     * SYSTEM are upper case, so a match on the value must use the exact case.
     */
    public static final String ADMINISTRATIVELY_CREATED_QUEUE_TYPE =
      "AdministrativelyCreated";
    public static final String TEMPORARY_QUEUE_TYPE =
      "TEMPORARY";
    public static final String SYSTEM_QUEUE_TYPE =
      "SYSTEM";

    // Simple Tree related strings
    public static final String USER_NAME 	= "USER_NAME";
    public static final String GROUP		= "GROUP";
    public static final String GROUP_NAME	= "GROUP_NAME";
    public static final String MEMBER_NAME	= "MEMBER_NAME";
    public static final String MEMBER_TYPE	= "MEMBER_TYPE";

    // Resource types for group specification
    public static final String RESOURCE_TYPE_QUEUE = "queue";
    public static final String RESOURCE_TYPE_TOPIC = "topic";
    public static final String RESOURCE_TYPE_NODE = "node";
    public static final String RESOURCE_TYPE_URL = "URL";

    public static final String GLOBAL_SUBSCRIPTIONS_VECTOR = "GLOBAL_SUBSCRIPTIONS_VECTOR";
		
    /** cipher suite */
    public static final String CIPHER_SUITE_INFO_ATT = "CIPHER_SUITE_INFO";
    public static final String USE_SONIC_SUITE_KEY = "USE_SONIC_SUITE";
    public static final String CIPHER_KEY = "CIPHER";
    public static final String DIGEST_KEY = "DIGEST";

    /**
     * From here to the end, all fields are package-private and can be read only within
     * com.bradetec.mq.components.
     */
    static final String DOMAIN_DESCRIPTOR       = "_MFDomainDescriptor";
    static final String POLICY_DESCRIPTOR       = "_MQPolicyDescriptor";
    static final String EXTERNAL                = "external";
    /**
     * EXTERNAL_ATTR holds the upper-case EXTERNAL, which is a different string from the lower-case
     * value of EXTERNAL above.
     */
    static final String EXTERNAL_ATTR			= "EXTERNAL";
    static final String GROUP_MAP_ATTR			= "GROUP_MAP";
    static final String AUTH_SPI_CONNECTION_PARAMETERS_ATTR = "AUTH_SPI_CONNECTION_PARAMETERS";
    static final String AUTH_SPI_ATTR = "AUTH_SPI";
    static final String DOMAIN_NAME_ATTR = "DOMAIN_NAME";
    // external domain auth SPI config names
    static final String AUTH_SPI_SOURCE_TYPE_ATT = "AUTH_SPI_NAME";
    static final String EXTERNAL_DOMAIN_AUTH_SPI_CONFIG = "ExternalDomainAuthSpiConfig";
    /**
     * These two keys drop the SPI_ prefix and _ATT suffix of their field names and hold CLASS_NAME
     * and CLASSPATH; AUTH_SPI_SOURCE_TYPE_ATT likewise holds AUTH_SPI_NAME.
     */
    static final String SPI_CLASS_NAME_ATT = "CLASS_NAME";
    static final String SPI_CLASSPATH_ATT = "CLASSPATH";

    

}

// End of class Constants
