/*
 * Rebuilds JMS administered objects (topics, queues, a multi-topic and six kinds of connection
 * factory) from JNDI references handed in by a naming provider. getObjectInstance branches on the
 * class name recorded in a Reference. Destinations take their name from one address, and the
 * multi-topic restores itself from a serialized byte array. For connection factories, each
 * recognised address is copied into a Hashtable as a String, Boolean, Integer or Long, depending
 * on the key. That table goes to one of the make methods, which build the factory from four of its
 * entries, set the client ID if present and pass the whole table to setEnv. Objects that arrive
 * already built and serializable are returned unchanged when their class is one of the supported
 * ones.
 */
package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Implements the JNDI ObjectFactory contract, so the naming layer calls getObjectInstance when a
 * lookup yields a Reference or a stored object; the class holds no instance state, so one instance
 * can serve any number of lookups.
 */
public class AdministeredObjectFactory implements ObjectFactory {

    public static final String VERSION_ID = "versionID";
    public static final String CUR_VERSION = "14.0";
    /**
     * Each key constant read in getObjectInstance serves twice: as the RefAddr type looked up in
     * the Reference and as the key its converted value is stored under in the table handed to
     * setEnv, so changing a string changes which stored references are recognised.
     */
    public static final String BROKER_URL = "brokerURL";
    public static final String USERNAME = "defaultUserName";
    public static final String PASSWORD = "defaultPassword";
    public static final String CONNECT_ID = "connectID";
    public static final String CLIENT_ID = "clientID";
    public static final String BROKER_LIST = "brokerList";
    public static final String RANDOMIZE_BROKERS = "randomizeBrokers";
    public static final String BROKER_RANDOM_FACTORS = "brokerRandomFactors";
    public static final String LOAD_BALANCING = "loadBalancing";
    public static final String CLIENT_DATA = "clientData";
    public static final String PERSISTENT_DELIVERY = "persistentDelivery";
    public static final String MONITOR_INTERVAL = "monitorInterval";
    public static final String LOGIN_SPI_CLASS_NAME = "login_spi_classname";
    public static final String SELECTOR_AT_BROKER = "selectorAtBroker";
    public static final String PING_INTERVAL = "pingInterval";
    /**
     * Defaults sit beside their keys; getObjectInstance stores only what a reference carries and
     * applies none of these defaults itself.
     */
    public static final int PING_INTERVAL_DEFAULT = 60;
    public static final String PRETETCH_COUNT = "prefetchCount";
    public static final String PRETETCH_THRESHOLD = "prefetchThreshold";
    public static final String FAULT_TOLERANT = "faultTolerant";
    public static final String FAULT_TOLERANT_RECONNECT_TIMEOUT = "faultTolerantReconnectTimeout";
    public static final String INITIAL_CONNECT_TIMEOUT = "initialConnectTimeout";
    public static final int INITIAL_CONNECT_TIMEOUT_DEFAULT = - 1;
    public static final String CLIENT_TRANSACTION_BUFFER_SIZE = "clientTransactionBufferSize";
    public static final String DURABLE_SUBSCRIBER_MESSAGE_ORDER = "durableSubscriberMessageOrder";
    /**
     * 50 * 1024 = 51200; the value stored under DEFAULT_TXN_BATCH_SIZE_PROPERTY is parsed as an
     * Integer.
     */
    public static final int DEFAULT_TXN_BATCH_SIZE = 50 * 1024;
    public static final String DEFAULT_TXN_BATCH_SIZE_PROPERTY = "defaultTxnBatchSize";

    public static final String FLOW_TO_DISK_PROPERTY = "FLOW_TO_DISK";
    public static final int DEFAULT_FLOW_TO_DISK = 0;

    public static final String SOCKET_CONNECT_TIMEOUT_PROPERTY = "SOCKET_CONNECT_TIMEOUT";
    /**
     * 10 * 1000 = 10000.
     */
    public static final int DEFAULT_SOCKET_CONNECT_TIMEOUT = 10 * 1000;

    public static final String SPLIT_MULTITOPIC_DELIVERY_PROPERTY = "MULTI_TOPIC_SPLIT_DELIVERY";
    public static final boolean SPLIT_MULTITOPIC_DELIVERY_DEFAULT = false;

    public  static final String QOP_CACHE_SIZE_PROPERTY = "QOP_CACHE_SIZE";
    public static final int QOP_CACHE_SIZE_DEFAULT = 128;

    public static final String MAX_DELIVERY_COUNT_PROPERTY = "MAX_DELIVERY_COUNT";
    public static final int MAX_DELIVERY_COUNT_DEFAULT = 0;

    public final static String MAX_IO_SEND_BUFFER_SIZE_PROPERTY = "MAX_IO_SEND_BUFFER_SIZE";
    public final static String MAX_IO_RCV_BUFFER_SIZE_PROPERTY = "MAX_IO_RCV_BUFFER_SIZE";
    public final static String MIN_IO_SEND_BUFFER_SIZE_PROPERTY = "MIN_IO_SEND_BUFFER_SIZE";
    public final static String MIN_IO_RCV_BUFFER_SIZE_PROPERTY = "MIN_IO_RCV_BUFFER_SIZE";
    public final static String INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY = "INITIAL_IO_SEND_BUFFER_SIZE";
    public final static String INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY = "INITIAL_IO_RCV_BUFFER_SIZE";

    public final static String ASYNCHRONOUS_DELIVERY_MODE_PROPERTY = "ASYNCHRONOUS_DELIVERY_MODE";
    public final static String DELIVERY_CLOSE_TIMEOUT_PROPERTY = "DELIVERY_CLOSE_TIMEOUT";
    public final static String DELIVERY_DOUBT_WINDOW_PROPERTY = "DELIVERY_DOUBT_WINDOW";
    public final static String RETHROW_CC_RUNTIME_EXCEPTIONS_PROPERTY = "RETHROW_CC_RUNTIME_EXCEPTIONS";
    public final static boolean RETHROW_CC_RUNTIME_EXCEPTIONS_DEFAULT = false;
    public static final String RESOLVED_BROKER_LIST = "RESOLVED_BROKER_LIST";

    /**
     * Initial capacity for the property Hashtable built per factory lookup; it only sizes the
     * table and does not limit how many keys are stored.
     */
    private static final int NUM_PROPERTIES = 42;
    /**
     * The XA factory classes are named by string and loaded reflectively in the make methods, so
     * this class needs no compile-time reference to them; the same strings are matched against
     * Reference class names and, in the Serializable branch, against runtime class names.
     */
    private static final String XATOPICCONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XATopicConnectionFactory";
    private static final String XAQUEUECONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XAQueueConnectionFactory";
    private static final String XACONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XAConnectionFactory";

    /**
     * Returns a new destination or factory for a matching Reference, the object itself for a
     * supported Serializable, and null otherwise; parse failures such as NumberFormatException and
     * class-loading or reflection failures propagate as the declared Exception. objName, nameCtx
     * and env are not consulted.
     */
    public Object getObjectInstance(Object obj, Name objName,
				    Context nameCtx, Hashtable env)
	throws Exception
    {
	// A Reference is dispatched on the class name it recorded, not on its own runtime type; one
	// naming none of the supported classes falls out of this block.
	if (obj instanceof Reference) {
	    Reference ref = (Reference)obj;
	    String classname = ref.getClassName();
	    if (classname.equals(Topic.class.getName()) || classname.equals(Queue.class.getName())) {
		// The destination name is read from the name address, falling back to destName; one of the
		// two must be present, as getContent is called on the result without a further check.
		RefAddr nameAddr = ref.get("name");
		if (nameAddr == null)
		    nameAddr = ref.get("destName");
		// For example, a Reference recording the Topic class name with a name address holding
		// orders yields new Topic("orders").
		String name = (String)nameAddr.getContent();

		if (classname.equals(Topic.class.getName()))
		    return new Topic(name);
		else
		    return new Queue(name);
	    }
	    else if (classname.equals(progress.message.jimpl.MultiTopic.class.getName())) {
		// The subject address must hold a byte array written by Java serialization; it is wrapped
		// in an ObjectInputStream so the multi-topic can restore its own state from it.
		byte[] bytes = (byte[])ref.get("subject").getContent();
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		// initFromStream is reached through the jimpl MultiTopic type, so the object returned by
		// DestinationFactory must be of that class for the cast to succeed.
		MultiTopic mt = DestinationFactory.createMultiTopic();
		((progress.message.jimpl.MultiTopic)mt).initFromStream
		    (new ObjectInputStream(bais));
		return mt;
	    }
	    else if (classname.equals(TopicConnectionFactory.class.getName()) ||
		     classname.equals(QueueConnectionFactory.class.getName()) ||
		     classname.equals(ConnectionFactory.class.getName()) ||
                     classname.equals(XAQUEUECONNECTIONFACTORY_CLASSNAME) ||
                     classname.equals(XATOPICCONNECTIONFACTORY_CLASSNAME) ||
                     classname.equals(XACONNECTIONFACTORY_CLASSNAME)) { 

                // One table collects every property found for any of the six factory kinds; a key
                // appears only if its address exists and its content is non-null, because
                // Hashtable rejects null values with NullPointerException.
                Hashtable factoryProps = new Hashtable(NUM_PROPERTIES);
		// BROKER_URL:
		String value = (String)ref.get(BROKER_URL).getContent();
		if (value != null)
		    factoryProps.put(BROKER_URL, value);
		// CONNECT_ID:
		RefAddr addr;
		// connectID is optional; its value goes through populateClientId, so a stored
		// two-character string of double quotes becomes an empty string.
		if ((addr = ref.get(CONNECT_ID)) != null) {
		    value = (String)addr.getContent();
		    if (value != null) {
                        populateClientId(value, factoryProps, CONNECT_ID);
                    }
		}

		// USERNAME:
		value = (String)ref.get(USERNAME).getContent();
		if (value != null)
		    factoryProps.put(USERNAME, value);
		// PASSWORD:
		value = (String)ref.get(PASSWORD).getContent();
		if (value != null)
		    factoryProps.put(PASSWORD, value);
                // BROKER_LIST:
                if ((addr = ref.get(BROKER_LIST)) != null) {
                    // String-valued keys are copied unchanged through populateStringValue, which
                    // skips null content.
                    value = populateStringValue(addr, factoryProps, BROKER_LIST);
                }
                // RANDOMIZE_BROKERS:
                if ((addr = ref.get(RANDOMIZE_BROKERS)) != null) {
                    value = populateStringValue(addr, factoryProps, RANDOMIZE_BROKERS);
                }
                // BROKER_RANDOM_FACTORS:
                if ((addr = ref.get(BROKER_RANDOM_FACTORS)) != null) {
                    value = populateStringValue(addr, factoryProps, BROKER_RANDOM_FACTORS);
                }
                // LOAD_BALANCING:
                if ((addr = ref.get(LOAD_BALANCING)) != null) {
                    value = populateStringValue(addr, factoryProps, LOAD_BALANCING);
                }
                // CLIENT_DATA:
                if ((addr = ref.get(CLIENT_DATA)) != null) {
                    value = populateStringValue(addr, factoryProps, CLIENT_DATA);
                }
                // PERSISTENT_DELIVERY:
                if ((addr = ref.get(PERSISTENT_DELIVERY)) != null) {
                    value = populateStringValue(addr, factoryProps, PERSISTENT_DELIVERY);
                }
                // SELECTOR_AT_BROKER:
                if ((addr = ref.get(SELECTOR_AT_BROKER)) != null) {
                    // selectorAtBroker is stored as a Boolean; new Boolean(String) yields true
                    // only for true in any letter case, so yes or 1 become false.
                    value = populateBooleanValueAndGet(addr, factoryProps, SELECTOR_AT_BROKER);
                }
                // LOGIN_SPI_CLASS_NAME:
                if ((addr = ref.get(LOGIN_SPI_CLASS_NAME)) != null) {
                    value = populateStringValue(addr, factoryProps, LOGIN_SPI_CLASS_NAME);
                }
                // ENABLE_LOCAL_STORE:
                if ((addr = ref.get("EnableLocalStore")) != null) {
                    // Several keys are written as literals rather than constants, and they must
                    // match, including case, the address types the Reference was stored with.
                    // Boolean.valueOf maps anything other than true, ignoring case, to false.
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("EnableLocalStore", Boolean.valueOf(value));
                }
                // LOCAL_STORE_DIRECTORY:
                if ((addr = ref.get("LocalStoreDirectory")) != null) {
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("LocalStoreDirectory", value);
                }
                // LOCAL_STORE_SIZE:
                if ((addr = ref.get("LocalStoreSize")) != null) {
                    value = (String)addr.getContent();
                    // Long.valueOf throws NumberFormatException for non-numeric content such as
                    // 10MB, which aborts the whole lookup rather than skipping the key.
                    if (value != null)
                        factoryProps.put("LocalStoreSize", Long.valueOf(value));
                }
                // RECONNECT_TIMEOUT:
                if ((addr = ref.get("ReconnectTimeout")) != null) {
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("ReconnectTimeout", Integer.valueOf(value));
                }
                // RECONNECT_INTERVAL:
                if ((addr = ref.get("ReconnectInterval")) != null) {
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("ReconnectInterval", Integer.valueOf(value));
                }
                // PING_INTERVAL:
                if ((addr = ref.get(PING_INTERVAL)) != null) {
                    // pingInterval is kept as a String even though PING_INTERVAL_DEFAULT is an
                    // int, so whatever reads the table has to parse it; the prefetch keys below
                    // are handled the same way.
                    value = populateStringValue(addr, factoryProps, PING_INTERVAL);
                }
                // PRETETCH_COUNT:
                if ((addr = ref.get(PRETETCH_COUNT)) != null) {
                    value = populateStringValue(addr, factoryProps, PRETETCH_COUNT);
                }
                // PRETETCH_THRESHOLD:
                if ((addr = ref.get(PRETETCH_THRESHOLD)) != null) {
                    value = populateStringValue(addr, factoryProps, PRETETCH_THRESHOLD);
                }
                // FAULT_TOLERANT:
                if ((addr = ref.get(FAULT_TOLERANT)) != null) {
                    // Only this Boolean is trimmed first: a stored value of " true" with a leading
                    // space becomes true here, while the same value for selectorAtBroker would
                    // become false.
                    value = (String)addr.getContent();
                    if(value != null)
                        factoryProps.put(FAULT_TOLERANT, new Boolean(value.trim()));
                }
                // FAULT_TOLERANT_RECONNECT_TIMEOUT:
                if ((addr = ref.get(FAULT_TOLERANT_RECONNECT_TIMEOUT)) != null) {
                    value = (String)addr.getContent();
                    if(value != null)
                        factoryProps.put(FAULT_TOLERANT_RECONNECT_TIMEOUT, new Integer(value));
                }
                // INITIAL_CONNECT_TIMEOUT:
                if ((addr = ref.get(INITIAL_CONNECT_TIMEOUT)) != null) {
                    value = (String)addr.getContent();
                    if(value != null)
                        factoryProps.put(INITIAL_CONNECT_TIMEOUT, new Integer(value));
                }
                // CLIENT_TRANSACTION_BUFFER_SIZE:
                if ((addr = ref.get(CLIENT_TRANSACTION_BUFFER_SIZE)) != null) {
                    // clientTransactionBufferSize is stored as a Long via populateLongValueAndGet,
                    // so consumers of the table must read it as Long, not Integer.
                    value = populateLongValueAndGet(addr, factoryProps, CLIENT_TRANSACTION_BUFFER_SIZE);
                }
                // DURABLE_SUBSCRIBER_MESSAGE_ORDER:
                if ((addr = ref.get(DURABLE_SUBSCRIBER_MESSAGE_ORDER)) != null) {
                    value = populateBooleanValueAndGet(addr, factoryProps, DURABLE_SUBSCRIBER_MESSAGE_ORDER);
                }
                // MONITOR_INTERVAL:
                if ((addr = ref.get(MONITOR_INTERVAL)) != null) {
                    value = populateStringValue(addr, factoryProps, MONITOR_INTERVAL);
                }
                // DEFAULT_TXN_BATCH_SIZE:
                if ((addr = ref.get(DEFAULT_TXN_BATCH_SIZE_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        // The batch size is parsed as an Integer, so a stored 51200 becomes
                        // Integer 51200 while 51200.0 throws NumberFormatException.
                        factoryProps.put(DEFAULT_TXN_BATCH_SIZE_PROPERTY, new Integer(value));
                    }
                }
                // FLOW_TO_DISK_PROPERTY
                if ((addr = ref.get(FLOW_TO_DISK_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(FLOW_TO_DISK_PROPERTY, new Integer(value));
                    }
                }
                // SOCKET_CONNECT_TIMEOUT:
                if ((addr = ref.get(SOCKET_CONNECT_TIMEOUT_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(SOCKET_CONNECT_TIMEOUT_PROPERTY, new Integer(value));
                    }
                }
                // SPLIT_MULTITOPIC_DELIVERY:
                if ((addr = ref.get(SPLIT_MULTITOPIC_DELIVERY_PROPERTY)) != null) {
                    value = populateBooleanValueAndGet(addr, factoryProps, SPLIT_MULTITOPIC_DELIVERY_PROPERTY);
                }
                // QOP_CACHE_SIZE:
                if ((addr = ref.get(QOP_CACHE_SIZE_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(QOP_CACHE_SIZE_PROPERTY, new Integer(value));
                    }
                }
                // LOCAL_STORE_WAIT_TIME:
                if ((addr = ref.get("LocalStoreWaitTime")) != null) {
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("LocalStoreWaitTime", Integer.valueOf(value));
                }  
                // MAX_DELIVERY_COUNT_PROPERTY:
                if ((addr = ref.get(MAX_DELIVERY_COUNT_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(MAX_DELIVERY_COUNT_PROPERTY, new Integer(value));
                    }
                }
                // MAX_IO_SEND_BUFFER_SIZE_PROPERTY
                if ((addr = ref.get(MAX_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
                    // Each of the six I/O buffer size keys is parsed independently as an Integer;
                    // no ordering between the minimum, initial and maximum values is checked here.
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(MAX_IO_SEND_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                // MIN_IO_SEND_BUFFER_SIZE_PROPERTY
                if ((addr = ref.get(MIN_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(MIN_IO_SEND_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                // INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY
                if ((addr = ref.get(INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                // MAX_IO_RCV_BUFFER_SIZE_PROPERTY
                if ((addr = ref.get(MAX_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(MAX_IO_RCV_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                // MIN_IO_RCV_BUFFER_SIZE_PROPERTY
                if ((addr = ref.get(MIN_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(MIN_IO_RCV_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                // INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY
                if ((addr = ref.get(INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                // ASYNCHRONOUS_DELIVERY_MODE_PROPERTY
                if ((addr = ref.get(ASYNCHRONOUS_DELIVERY_MODE_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(ASYNCHRONOUS_DELIVERY_MODE_PROPERTY, new Integer(value));
                    }
                }
                // DELIVERY_CLOSE_TIMEOUT_PROPERTY:
                if ((addr = ref.get(DELIVERY_CLOSE_TIMEOUT_PROPERTY)) != null) {
                    // Stored as a Long, like clientTransactionBufferSize and LocalStoreSize; every
                    // other key in this method that is converted to a number becomes an Integer.
                    value = populateLongValueAndGet(addr, factoryProps, DELIVERY_CLOSE_TIMEOUT_PROPERTY);
                }
                // DELIVERY_DOUBT_WINDOW_PROPERTY
                if ((addr = ref.get(DELIVERY_DOUBT_WINDOW_PROPERTY)) != null) {
                    value = (String)addr.getContent();
                    if (value != null) {
                        factoryProps.put(DELIVERY_DOUBT_WINDOW_PROPERTY, new Integer(value));
                    }
                }
                // RETHROW_CC_RUNTIME_EXCEPTIONS_PROPERTY:
                if ((addr = ref.get(RETHROW_CC_RUNTIME_EXCEPTIONS_PROPERTY)) != null) {
                    value = populateBooleanValueAndGet(addr, factoryProps, RETHROW_CC_RUNTIME_EXCEPTIONS_PROPERTY);
                }
                // LG_ENABLED:
                if ((addr = ref.get("LG_ENABLED")) != null) {
                    // LG_ENABLED, ENABLE_COMPRESSION and MINIMIZE_SUBSCRIBER_TRAFFIC use
                    // Boolean.valueOf, which, like new Boolean, does not trim the string.
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("LG_ENABLED", Boolean.valueOf(value));
                }
                // LG_DOWN_STREAM_NODE_TYPE:
                if ((addr = ref.get("LG_DOWN_STREAM_NODE_TYPE")) != null) {
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("LG_DOWN_STREAM_NODE_TYPE", Integer.valueOf(value));
                }  
                // ENABLE_COMPRESSION:
                if ((addr = ref.get("ENABLE_COMPRESSION")) != null) {
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("ENABLE_COMPRESSION", Boolean.valueOf(value));
                }  
                // COMPRESSION_FACTORY:
                if ((addr = ref.get("COMPRESSION_FACTORY")) != null) {
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("COMPRESSION_FACTORY", value);
                }  
                // MINIMIZE_SUBSCRIBER_TRAFFIC:
                if ((addr = ref.get("MINIMIZE_SUBSCRIBER_TRAFFIC")) != null) {
                    value = (String)addr.getContent();
                    if (value != null)
                        factoryProps.put("MINIMIZE_SUBSCRIBER_TRAFFIC", Boolean.valueOf(value));
                }
                // SEND_TIMEOUT:
                if ((addr = ref.get("SEND_TIMEOUT")) != null) {
                    value = (String)addr.getContent();
                    if(value != null)
                        factoryProps.put("SEND_TIMEOUT", new Integer(value));
                }
                // RESOLVED_BROKER_LIST:
                if ((addr = ref.get(RESOLVED_BROKER_LIST)) != null) {
                    value = populateStringValue(addr, factoryProps, RESOLVED_BROKER_LIST);
                }
		// CLIENT_ID:
		if ((addr = ref.get(CLIENT_ID)) != null) {
		    value = (String)addr.getContent();
		    if (value != null) {
                        populateClientId(value, factoryProps, CLIENT_ID);
                    }
                }

		// The class name has already chosen this branch, so exactly one of these six cases matches
		// and the method returns here; the Serializable check below is reached only for other
		// References or non-Reference objects.
		if (classname.equals(TopicConnectionFactory.class.getName()))
                    return makeTCF(factoryProps);
                else if (classname.equals(QueueConnectionFactory.class.getName()))
                    return makeQCF(factoryProps);
                else if (classname.equals(ConnectionFactory.class.getName()))
                    return makeCF(factoryProps);
                else if (classname.equals(XATOPICCONNECTIONFACTORY_CLASSNAME)) {
                        return makeXATCF(factoryProps);
                } else if (classname.equals(XAQUEUECONNECTIONFACTORY_CLASSNAME)) {
                        return makeXAQCF(factoryProps);
                }
                else if (classname.equals(XACONNECTIONFACTORY_CLASSNAME)) {
                        return makeXACF(factoryProps);
                }
            }
	}

	// Special treatment for administered objects that are Serializable.
	if (obj instanceof Serializable) {
	    String classname = obj.getClass().getName();
	    // Already-built objects are accepted only when their exact runtime class is one of the
	    // nine listed; a subclass of Topic, for instance, has another class name and is rejected
	    // with ClassCastException.
	    if (classname.equals(Topic.class.getName()) ||
		classname.equals(Queue.class.getName()) ||
		classname.equals(progress.message.jimpl.MultiTopic.class.getName()) ||
		classname.equals(TopicConnectionFactory.class.getName()) ||
		classname.equals(QueueConnectionFactory.class.getName()) ||
		classname.equals(ConnectionFactory.class.getName()) ||
                classname.equals(XATOPICCONNECTIONFACTORY_CLASSNAME) ||
                classname.equals(XAQUEUECONNECTIONFACTORY_CLASSNAME) ||
                classname.equals(XACONNECTIONFACTORY_CLASSNAME)) 
		return obj;
	    else
		throw new ClassCastException(classname);
	}

	// Null tells the naming layer that this factory cannot build the object, so other factories
	// may be tried; only input that is neither a Reference nor Serializable ends here.
	return null;
    }

    /**
     * Copies one address's String content under propertyName and returns it; null content leaves
     * the table unchanged and is returned as null.
     */
    private String populateStringValue(RefAddr addr, Hashtable factoryProps, String propertyName) {
        String value;
        value = (String)addr.getContent();
        if (value != null)
            factoryProps.put(propertyName, value);
        return value;
    }

    /**
     * Like populateStringValue but stores new Boolean(content) without trimming, so only true in
     * any case gives true; it returns the raw string, not the Boolean.
     */
    private String populateBooleanValueAndGet(RefAddr addr, Hashtable factoryProps, String propertyName) {
        String value;
        value = (String)addr.getContent();
        if (value != null)
            factoryProps.put(propertyName, new Boolean(value));
        return value;
    }

    /**
     * Stores the content parsed as a Long; non-numeric content throws NumberFormatException before
     * anything is put, so the table is left as it was.
     */
    private String populateLongValueAndGet(RefAddr addr, Hashtable factoryProps, String propertyName) {
        String value = (String)addr.getContent();
        if (value != null)
            factoryProps.put(propertyName, new Long(value));
        return value;
    }

    /**
     * The parameter named CLIENT_ID shadows the constant and is the key actually written, which is
     * CONNECT_ID or CLIENT_ID depending on the caller. value must be non-null, as both callers
     * check. Content equal to the two-character string of two double quotes is stored as an empty
     * string; any other value, including blanks, is stored as given.
     */
    private void populateClientId(String value, Hashtable factoryProps, String CLIENT_ID) {
        if (value.compareTo("\"\"") == 0)
            factoryProps.put(CLIENT_ID, "");
        else
            factoryProps.put(CLIENT_ID, value);
    }

    /**
     * Builds a TopicConnectionFactory from the four constructor entries, any of which may be null
     * if the reference lacked content; the client ID is set only when present, then setEnv
     * receives the full table, including the four entries already passed to the constructor.
     */
    private TopicConnectionFactory makeTCF(Hashtable factoryProps) throws Exception {
        TopicConnectionFactory factory = 
                    new TopicConnectionFactory((String)factoryProps.get(BROKER_URL),
                                               (String)factoryProps.get(CONNECT_ID),
                                               (String)factoryProps.get(USERNAME),
                                               (String)factoryProps.get(PASSWORD));
        String client_id;
        if ((client_id = (String)factoryProps.get(CLIENT_ID)) != null)
            factory.setClientID(client_id);
        // setEnv runs after setClientID and receives the same table object built in
        // getObjectInstance; no copy is made here.
        factory.setEnv(factoryProps);
        return factory;
    }

    /**
     * Same steps as makeTCF, for a QueueConnectionFactory.
     */
    private QueueConnectionFactory makeQCF(Hashtable factoryProps) throws Exception {
        QueueConnectionFactory factory = 
                    new QueueConnectionFactory((String)factoryProps.get(BROKER_URL),
                                               (String)factoryProps.get(CONNECT_ID),
                                               (String)factoryProps.get(USERNAME),
                                               (String)factoryProps.get(PASSWORD));
        String client_id;
        if ((client_id = (String)factoryProps.get(CLIENT_ID)) != null)
            factory.setClientID(client_id);
        factory.setEnv(factoryProps);
        return factory;
    }

    /**
     * Same steps as makeTCF, for the generic ConnectionFactory; the XA builders below also treat
     * their results as this type.
     */
    private ConnectionFactory makeCF(Hashtable factoryProps) throws Exception {
        ConnectionFactory factory = 
                    new ConnectionFactory((String)factoryProps.get(BROKER_URL),
                                         (String)factoryProps.get(CONNECT_ID),
                                         (String)factoryProps.get(USERNAME),
                                         (String)factoryProps.get(PASSWORD));
        String client_id;
        if ((client_id = (String)factoryProps.get(CLIENT_ID)) != null)
            factory.setClientID(client_id);
        factory.setEnv(factoryProps);
        return factory;
    }

    /**
     * The XA topic factory class is loaded by name at call time; ClassNotFoundException or
     * NoSuchMethodException propagates if the class or a public constructor taking four Strings is
     * absent.
     */
    private Object makeXATCF(Hashtable factoryProps) throws Exception {
        Class XATopicConnectionFactoryClass =     Class.forName(XATOPICCONNECTIONFACTORY_CLASSNAME);
        java.lang.reflect.Constructor XATopicConnectionFactoryClassConstructor =   XATopicConnectionFactoryClass.getConstructor(
        new Class[]{String.class, String.class, String.class, String.class});
        // Arguments follow the same order as the direct constructors (broker URL, connect ID, user
        // name, password); InvocationTargetException wraps any exception the constructor throws,
        // and the result must be a ConnectionFactory for the cast to succeed.
        ConnectionFactory  factory = (ConnectionFactory)
                    XATopicConnectionFactoryClassConstructor.newInstance(
                    new Object[]{
                    (String) factoryProps.get(BROKER_URL),
                    (String) factoryProps.get(CONNECT_ID),
                    (String) factoryProps.get(USERNAME),
                    (String) factoryProps.get(PASSWORD)});
        String client_id;
        // The client ID and environment are applied through the ConnectionFactory type, so these
        // calls resolve the same way as for the non-XA factories.
        if ((client_id = (String) factoryProps.get(CLIENT_ID)) != null) {
            factory.setClientID(client_id);		
        }
        factory.setEnv(factoryProps);
        return factory;
    }

    /**
     * Mirrors makeXATCF for the XA queue factory class, with the same constructor signature and
     * argument order.
     */
    private Object makeXAQCF(Hashtable factoryProps) throws Exception {
        Class XAQueueConnectionFactoryClass = Class.forName(XAQUEUECONNECTIONFACTORY_CLASSNAME);
        java.lang.reflect.Constructor XAQueueConnectionFactoryClassConstructor =   XAQueueConnectionFactoryClass.getConstructor(new Class[]{String.class, String.class, String.class, String.class});
        ConnectionFactory  factory = (ConnectionFactory) 
                    XAQueueConnectionFactoryClassConstructor.newInstance(
                    new Object[]{     (String) factoryProps.get(BROKER_URL),
                                      (String) factoryProps.get(CONNECT_ID),
                                      (String) factoryProps.get(USERNAME),
                                      (String) factoryProps.get(PASSWORD)});
        String client_id;
        if ((client_id = (String) factoryProps.get(CLIENT_ID)) != null) {
            factory.setClientID(client_id);		
        }
        factory.setEnv(factoryProps);
        return factory;
    }

    /**
     * Mirrors makeXATCF for the generic XA factory class; the return type is Object, so no XA type
     * is needed at compile time.
     */
    private Object makeXACF(Hashtable factoryProps) throws Exception {
        Class XAConnectionFactoryClass = Class.forName(XACONNECTIONFACTORY_CLASSNAME);
        java.lang.reflect.Constructor XAConnectionFactoryClassConstructor =
        XAConnectionFactoryClass.getConstructor(new Class[]{String.class, String.class, String.class, String.class});
        ConnectionFactory factory = (ConnectionFactory) XAConnectionFactoryClassConstructor.newInstance(
        new Object[]{
        (String) factoryProps.get(BROKER_URL),
        (String) factoryProps.get(CONNECT_ID),
        (String) factoryProps.get(USERNAME),
        (String) factoryProps.get(PASSWORD)});
        String client_id;
        if ((client_id = (String) factoryProps.get(CLIENT_ID)) != null) {
            factory.setClientID(client_id);		
        }
        factory.setEnv(factoryProps);
        return factory;
    }


}
