/*
 * Describes the connection-factory properties shown in editor tables as static arrays of rows. The
 * rows are grouped into four arrays: table, general, delivery and connection. Each row is an
 * Object[] holding a label, a Vector of choices or null, a flag, a confirm label or null, two more
 * flags and, except in tableProps, a group heading. Labels are resolved through prAccessor when
 * the class initialises. getTableProps and getGeneralProps place the inherited lookup-name row
 * first, while the delivery and connection arrays are returned as they are.
 */
package com.bradetec.mq.gui.adminobjs;

import java.util.Vector;

public abstract class ConnectionFactoryDescr extends AdministeredObjectDescr
{
	public static final String BROKER_URL_LABEL = prAccessor.getString("Connection URL(s):");
	public static final String FACTORY_TYPE_LABEL = prAccessor.getString("Factory Type:");
	public static final String USERNAME_LABEL = prAccessor.getString("Default User Name:");
	public static final String PASSWORD_LABEL = prAccessor.getString("Default Password:");
	public static final String CONNECT_ID_LABEL = prAccessor.getString("Connect ID:");
	public static final String CONFIRM_PASSWORD_LABEL = prAccessor.getString("Confirm Password:");
	public static final String CLIENT_ID_LABEL = prAccessor.getString("Client ID:");
	public static final String SEQUENTIAL = prAccessor.getString("Sequential:");
	public static final String LOAD_BALANCING = prAccessor.getString("Load Balancing:");
	public static final String BROKER_SELECTORS = prAccessor.getString("Broker-side Selectors:");
	public static final String MONITOR_INTERVAL = prAccessor.getString("Monitor Interval: ?secs?");
	public static final String ENABLE_LOCAL_STORE = prAccessor.getString("Enable Local Store:");
	public static final String LOCAL_STORE_DIR = prAccessor.getString("Local Store Directory:");
	public static final String LOCAL_STORE_SIZE = prAccessor.getString("Local Store Size:");
	public static final String DURABLE_MESSAGE_ORDER = prAccessor.getString("Durable Message Order:");
	public static final String PERSISTENT_DELIVERY = prAccessor.getString("Persistent:");
	public static final String PREFETCH_COUNT = prAccessor.getString("Prefetch Count: ?# of messages?");
	public static final String PREFETCH_THRESHOLD = prAccessor.getString("Prefetch Threshold: ?# of messages?");
	public static final String MAX_DELIVERY_COUNT = prAccessor.getString("Max Delivery Count");
	public static final String PING_INTERVAL = prAccessor.getString("Ping Interval: ?secs?");
	public static final String SOCKET_CONNECT_TIMEOUT = prAccessor.getString("Timeout: ?msecs?");
	public static final String RECONNECT_INTERVAL = prAccessor.getString("Reconnect Interval: ?secs?");
	public static final String RECONNECT_TIMEOUT = prAccessor.getString("Reconnect Timeout: ?secs?");
	public static final String SPI_NAME = prAccessor.getString("Login SPI Classname:");
	public static final String DEFAULT_TXN_BATCH_SIZE = prAccessor.getString("Default Batch Size: ?bytes?");
	public static final String FLOW_TO_DISK = prAccessor.getString("Flow To Disk:");
	public static final String FAULT_TOLERANT = prAccessor.getString("Enable Fault Tolerant:");
	public static final String FAULT_TOLERANT_RECONNECT_TIMEOUT = prAccessor.getString("Fault Tolerant Reconnect Timeout:?secs?");
	public static final String INITIAL_CONNECT_TIMEOUT = prAccessor.getString("Initial Connnect Timeout:?secs?");
	public static final String CLIENT_TRANSACTION_BUFFER_SIZE = prAccessor.getString("Client Transaction Buffer Size: ?bytes?");
	public static final String MINIMIZE_SUBSCRIBER_TRAFFIC = prAccessor.getString("Minimize Subscriber Traffic:");
	public static final String MESSAGE_COMPRESSION_FACTORY = prAccessor.getString("Message Compression Factory:");
	public static final String ENABLE_MESSAGE_COMPRESSION = prAccessor.getString("Enable Message Compression:");
	
	public static final String ASYNCHRONOUS_DELIVERY_MODE = prAccessor.getString("Mode:");
	public static final String DELIVERY_DOUBT_WINDOW = prAccessor.getString("Doubt Window: ?# of messages?");
	public static final String DELIVERY_CLOSE_TIMEOUT = prAccessor.getString("Close Timeout: ?msecs?");
	
	/**
	 * The capacities are only initial sizes; a Vector grows as elements are added, so more entries
	 * than the stated capacity are accepted.
	 */
	static Vector protocols = new Vector(4);
	static Vector factoryTypes = new Vector(2);
	static Vector flowToDiskTypes = new Vector(3);
	static Vector asyncDeliveryMode = new Vector(3);

	/**
	 * This block runs after the Vector fields above are created and before the row arrays below
	 * are built, so the arrays hold references to filled vectors; declaring the arrays above the
	 * Vector fields would leave null in their choice slots.
	 */
	static
	{
		protocols.addElement("TCP");
		protocols.addElement("SSL");
		protocols.addElement("HTTP");
		protocols.addElement("HTTPS");

		factoryTypes.addElement("ConnectionFactory");
		factoryTypes.addElement("TopicConnectionFactory");
		factoryTypes.addElement("QueueConnectionFactory");
		factoryTypes.addElement("XAConnectionFactory");
		factoryTypes.addElement("XATopicConnectionFactory");
		factoryTypes.addElement("XAQueueConnectionFactory");
		
		flowToDiskTypes.addElement("USE_BROKER_SETTING");
		flowToDiskTypes.addElement("ON");
		flowToDiskTypes.addElement("OFF");
		
		asyncDeliveryMode.addElement("DEFAULT");
		asyncDeliveryMode.addElement("ENABLED");
		asyncDeliveryMode.addElement("DISABLED");
	}

	/**
	 * Rows here have six entries and no group heading, unlike the seven-entry rows in the other
	 * arrays.
	 */
	static final Object[][] tableProps = {
		{ FACTORY_TYPE_LABEL, factoryTypes, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE },
		{ BROKER_URL_LABEL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE },
			
	};
	
	/**
	 * Index 4 is TRUE in every row of these arrays, and index 5 is TRUE only for rows such as
	 * LOAD_BALANCING and SEQUENTIAL.
	 */
	static final Object[][] generalProps = {
		{ FACTORY_TYPE_LABEL, factoryTypes, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Administration" }, 
		{ BROKER_URL_LABEL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Basic Connection Parameters" },
		{ USERNAME_LABEL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Basic Connection Parameters" }, 
		{ PASSWORD_LABEL, null, Boolean.TRUE, CONFIRM_PASSWORD_LABEL, Boolean.TRUE, Boolean.FALSE, "Basic Connection Parameters" },
		{ CONNECT_ID_LABEL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Basic Connection Parameters" },
		{ CLIENT_ID_LABEL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Basic Connection Parameters" },
		{ LOAD_BALANCING, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.TRUE, "Basic Connection Parameters" },
		{ SEQUENTIAL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.TRUE, "Basic Connection Parameters" },
		{ PING_INTERVAL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Basic Connection Parameters" }
	};
    
	/**
	 * Rows sharing a group heading are listed together, e.g. PREFETCH_COUNT, PREFETCH_THRESHOLD
	 * and MAX_DELIVERY_COUNT all under "Point-to-Point".
	 */
	static final Object[][] deliveryProps = {
		{ DURABLE_MESSAGE_ORDER, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.TRUE, "Publish/Subscribe" },
		{ BROKER_SELECTORS, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.TRUE, "Publish/Subscribe" },
		{ FLOW_TO_DISK, flowToDiskTypes, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Publish/Subscribe" },
		{ PREFETCH_COUNT, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE , "Point-to-Point" },
		{ PREFETCH_THRESHOLD, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Point-to-Point" },
		{ MAX_DELIVERY_COUNT, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Point-to-Point" },
		{ PERSISTENT_DELIVERY, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.TRUE, "Default Delivery Mode" },
		{ ASYNCHRONOUS_DELIVERY_MODE, asyncDeliveryMode, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Asynchronous Delivery" },
		{ DELIVERY_DOUBT_WINDOW, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Asynchronous Delivery" },
		{ DELIVERY_CLOSE_TIMEOUT, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Asynchronous Delivery" },
        { DEFAULT_TXN_BATCH_SIZE, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Message Batching" }
	};
  
	/**
	 * FLOW_TO_DISK in deliveryProps and FACTORY_TYPE_LABEL in the general and table arrays take
	 * choices from a Vector, while every row here has null in that slot.
	 */
	static final Object[][] connectionProps = {
		{ ENABLE_LOCAL_STORE, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.TRUE, "Client Persistence" },
		{ LOCAL_STORE_DIR, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Client Persistence" },
		{ LOCAL_STORE_SIZE, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Client Persistence" },
		{ RECONNECT_INTERVAL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE,
		"Client Persistence" },
		{ RECONNECT_TIMEOUT, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE,
		"Client Persistence" },
		{ SPI_NAME, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Security" },
		{ MONITOR_INTERVAL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE,
		"Flow Control" },
		{ FAULT_TOLERANT, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.TRUE, "Fault Tolerant" },
		{ FAULT_TOLERANT_RECONNECT_TIMEOUT, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Fault Tolerant" },
		{ INITIAL_CONNECT_TIMEOUT, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Fault Tolerant" },
		{ CLIENT_TRANSACTION_BUFFER_SIZE, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Fault Tolerant" },
		{ SOCKET_CONNECT_TIMEOUT, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Socket Connection" }
	};
  
	/**
	 * A new outer array is built each call, but its rows are the same row arrays as in the static
	 * tables, so editing a returned row changes them for later callers. With the single
	 * lookup-name row and two table rows, the result has 3 rows, lookup name first.
	 */
	public static Object[][] getTableProps()
	{
		Object[][] staticField = AdministeredObjectDescr.getPropList();
		Object[][] finalField = new Object[staticField.length+tableProps.length][];
		
		for(int i=0;i<staticField.length;i++)
			finalField[i] = staticField[i];
			
		for(int i=0;i<tableProps.length;i++)
			finalField[i+staticField.length] = tableProps[i];
			
		return finalField;
	}

	/**
	 * Same merge as getTableProps: 1 inherited row plus 9 general rows gives 10, lookup name at
	 * index 0.
	 */
	public static Object[][] getGeneralProps()
	{
		Object[][] staticField = AdministeredObjectDescr.getPropList();
		Object[][] finalField = new Object[staticField.length+generalProps.length][];
		
		for(int i=0;i<staticField.length;i++)
			finalField[i] = staticField[i];
			
		for(int i=0;i<generalProps.length;i++)
			finalField[i+staticField.length] = generalProps[i];
			
		return finalField;
	}

	/**
	 * Returns the static array itself, so a caller that changes it changes it for every later
	 * caller.
	 */
	public static Object[][] getConnectionProps()
	{
		return connectionProps;
	}
	
	public static Object[][] getDeliveryProps()
	{
		return deliveryProps;
	}
	
	/**
	 * These panel counts are fixed numbers and are not derived from the lengths of the row arrays.
	 */
	public static short getGeneralPanelCount()
	{
		return 2; 
	}

	public static short getMessagingPanelCount()
	{
		return 5; 
	}

	public static short getAdvancedPanelCount()
	{
		return 5; 
	}
}
