package com.bradetec.mq.gui.adminobjs;

import com.bradetec.ma.gui.util.JPartitionPanel;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import progress.message.broker.Config;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.jclient.xa.XAConnectionFactory;

/**
 * This class represents the panel that contains the various fields
 * for input - the labels on the left, the fields on the right, optional
 * hints to the right of the fields. Rows that are assigned a section
 * identifier are grouped together in one sub panel, while all others
 * are added directly to the panel. The rows can be given varying
 * amounts of indentation.
 */

public class CFPanel extends JPartitionPanel {

    /**
     * The number of rows added, counting confirm rows; it can exceed the number of input rows.
     */
    private int					expandedNumFields;
	/**
	 * Each value is an Object[3]: [0] a Short field type, [1] the input component, [2] its JLabel.
	 * The key is the raw label from the row data.
	 */
	protected Hashtable			valueFields; // Hashtable of Arrays containing the field information. Array contains:
											// Short type, JComponent Value field, JLabel Key field

	private JPanel 				labelsAndValues;
	private JPanel				padPanel;
		
	// The different types of fields available.
	private static final short	TEXT_TYPE 		=  1;
	private static final short	PASSWORD_TYPE 	=  2;
	private static final short	COMBO_TYPE 		=  3;
	private static final short	BOOLEAN_TYPE	=  4;
	
	static final Hashtable m_tcfAccessorTable = new Hashtable();
	static final Hashtable m_qcfAccessorTable = new Hashtable();
	static final Hashtable m_cfAccessorTable = new Hashtable();
	static final Hashtable m_xaAccessorTable = new Hashtable();
	
	static Class topicFactory;
	static Class queueFactory;
	static Class connectionFactory;
	static Class xaconnectionFactory;
	
	static {
		try {
			topicFactory 		= Class.forName("progress.message.jclient.TopicConnectionFactory");
			queueFactory 		= Class.forName("progress.message.jclient.QueueConnectionFactory");
			connectionFactory 	= Class.forName("progress.message.jclient.ConnectionFactory");
			xaconnectionFactory = Class.forName("progress.message.jclient.xa.XAConnectionFactory");
			 
			
			// tcf's
			m_tcfAccessorTable.put(ConnectionFactoryDescr.BROKER_SELECTORS, 						topicFactory.getMethod ("getSelectorAtBroker", 							new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.BROKER_URL_LABEL, 						topicFactory.getMethod ("getUrlsOrUrl", 								new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.CLIENT_ID_LABEL, 						topicFactory.getMethod ("getClientID", 									new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.CONNECT_ID_LABEL, 						topicFactory.getMethod ("getConnectID", 								new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.LOAD_BALANCING, 							topicFactory.getMethod ("getLoadBalancingBoolean", 						new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.MONITOR_INTERVAL, 						topicFactory.getMethod ("getMonitorInterval", 							new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.SEQUENTIAL, 								topicFactory.getMethod ("getSequentialBoolean", 							new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.USERNAME_LABEL, 							topicFactory.getMethod ("getDefaultUser", 								new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.ENABLE_LOCAL_STORE, 						topicFactory.getMethod ("isEnableLocalStoreBoolean", 					new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.LOCAL_STORE_DIR, 						topicFactory.getMethod ("getLocalStoreDirectory", 						new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.LOCAL_STORE_SIZE, 						topicFactory.getMethod ("getLocalStoreSizeLong", 						new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, 					topicFactory.getMethod ("getDurableMessageOrder", 						new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.PERSISTENT_DELIVERY, 					topicFactory.getMethod ("getPersistentDeliveryBoolean", 					new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.PING_INTERVAL, 							topicFactory.getMethod ("getPingIntervalLong", 							new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.RECONNECT_INTERVAL, 						topicFactory.getMethod ("getReconnectIntervalInteger", 					new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.RECONNECT_TIMEOUT, 						topicFactory.getMethod ("getReconnectTimeoutInteger", 					new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.SPI_NAME,								topicFactory.getMethod ("getLoginSPI", 									new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.DEFAULT_TXN_BATCH_SIZE, 					topicFactory.getMethod ("getDefaultTxnBatchSizeInteger", 				new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.FLOW_TO_DISK,							topicFactory.getMethod ("getFlowToDisk", 								new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.FAULT_TOLERANT,							topicFactory.getMethod ("getFaultTolerant", 								new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT,		topicFactory.getMethod ("getFaultTolerantReconnectTimeout", 				new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT,					topicFactory.getMethod ("getInitialConnectTimeout", 						new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE,			topicFactory.getMethod ("getClientTransactionBufferSize", 				new Class[0]));
			m_tcfAccessorTable.put(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT,					connectionFactory.getMethod ("getSocketConnectTimeout", 						new Class[0]));
		    m_tcfAccessorTable.put(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE,				topicFactory.getMethod ("getAsynchronousDeliveryMode", 					new Class[0]));
		    m_tcfAccessorTable.put(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT,					topicFactory.getMethod ("getDeliveryCloseTimeout", 						new Class[0]));
		    m_tcfAccessorTable.put(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW,					topicFactory.getMethod ("getDeliveryDoubtWindow", 						new Class[0]));
		    
		    // qcfs
			m_qcfAccessorTable.put(ConnectionFactoryDescr.BROKER_URL_LABEL, 						queueFactory.getMethod ("getUrlsOrUrl", 									new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.CLIENT_ID_LABEL, 						queueFactory.getMethod ("getClientID", 									new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.CONNECT_ID_LABEL, 						queueFactory.getMethod ("getConnectID", 									new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.LOAD_BALANCING, 							queueFactory.getMethod ("getLoadBalancingBoolean", 						new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.MONITOR_INTERVAL, 						queueFactory.getMethod ("getMonitorInterval", 							new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.SEQUENTIAL, 								queueFactory.getMethod ("getSequentialBoolean", 							new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.USERNAME_LABEL, 							queueFactory.getMethod ("getDefaultUser", 								new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.PREFETCH_COUNT, 							queueFactory.getMethod ("getPrefetchCountInteger", 						new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.PREFETCH_THRESHOLD, 						queueFactory.getMethod ("getPrefetchThresholdInteger", 					new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, 						queueFactory.getMethod ("getMaxDeliveryCount", 							new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.ENABLE_LOCAL_STORE, 						queueFactory.getMethod ("isEnableLocalStoreBoolean", 					new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.LOCAL_STORE_DIR, 							queueFactory.getMethod ("getLocalStoreDirectory", 						new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.LOCAL_STORE_SIZE, 						queueFactory.getMethod ("getLocalStoreSizeLong", 						new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.PING_INTERVAL, 							queueFactory.getMethod ("getPingIntervalLong", 							new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.PERSISTENT_DELIVERY, 						queueFactory.getMethod ("getPersistentDeliveryBoolean", 					new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.RECONNECT_INTERVAL, 						queueFactory.getMethod ("getReconnectIntervalInteger", 					new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.RECONNECT_TIMEOUT, 						queueFactory.getMethod ("getReconnectTimeoutInteger", 					new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.SPI_NAME,	 								queueFactory.getMethod ("getLoginSPI", 									new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.DEFAULT_TXN_BATCH_SIZE, 					queueFactory.getMethod ("getDefaultTxnBatchSizeInteger", 				new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.FAULT_TOLERANT,							topicFactory.getMethod ("getFaultTolerant", 								new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT,		topicFactory.getMethod ("getFaultTolerantReconnectTimeout", 				new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT,					topicFactory.getMethod ("getInitialConnectTimeout", 						new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE,			topicFactory.getMethod ("getClientTransactionBufferSize", 				new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT,					connectionFactory.getMethod ("getSocketConnectTimeout", 						new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE,				queueFactory.getMethod ("getAsynchronousDeliveryMode", 					new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT,					queueFactory.getMethod ("getDeliveryCloseTimeout", 						new Class[0]));
			m_qcfAccessorTable.put(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW,					queueFactory.getMethod ("getDeliveryDoubtWindow", 						new Class[0]));
		    
			// cf's
			m_cfAccessorTable.put(ConnectionFactoryDescr.BROKER_SELECTORS, 							connectionFactory.getMethod ("getSelectorAtBroker", 						new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.BROKER_URL_LABEL, 							connectionFactory.getMethod ("getUrlsOrUrl", 							new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.CLIENT_ID_LABEL, 							connectionFactory.getMethod ("getClientID", 								new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.CONNECT_ID_LABEL, 							connectionFactory.getMethod ("getConnectID", 							new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.LOAD_BALANCING, 							connectionFactory.getMethod ("getLoadBalancingBoolean", 					new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.MONITOR_INTERVAL, 							connectionFactory.getMethod ("getMonitorInterval", 						new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.SEQUENTIAL, 								connectionFactory.getMethod ("getSequentialBoolean", 					new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.USERNAME_LABEL, 							connectionFactory.getMethod ("getDefaultUser", 							new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.ENABLE_LOCAL_STORE, 						connectionFactory.getMethod ("isEnableLocalStoreBoolean", 				new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.LOCAL_STORE_DIR, 							connectionFactory.getMethod ("getLocalStoreDirectory", 					new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.LOCAL_STORE_SIZE, 							connectionFactory.getMethod ("getLocalStoreSizeLong", 					new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, 					connectionFactory.getMethod ("getDurableMessageOrder", 					new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.PERSISTENT_DELIVERY, 						connectionFactory.getMethod ("getPersistentDeliveryBoolean", 			new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.PING_INTERVAL, 							connectionFactory.getMethod ("getPingIntervalLong", 						new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.RECONNECT_INTERVAL, 						connectionFactory.getMethod ("getReconnectIntervalInteger", 				new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.RECONNECT_TIMEOUT, 						connectionFactory.getMethod ("getReconnectTimeoutInteger", 				new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.SPI_NAME, 									connectionFactory.getMethod ("getLoginSPI",								 	new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.PREFETCH_COUNT, 							connectionFactory.getMethod ("getPrefetchCountInteger", 					new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.PREFETCH_THRESHOLD, 						connectionFactory.getMethod ("getPrefetchThresholdInteger", 				new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, 						connectionFactory.getMethod ("getMaxDeliveryCount", 						new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.DEFAULT_TXN_BATCH_SIZE, 					connectionFactory.getMethod ("getDefaultTxnBatchSizeInteger", 			new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.FLOW_TO_DISK,								connectionFactory.getMethod ("getFlowToDisk", 							new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.FAULT_TOLERANT,							topicFactory.getMethod ("getFaultTolerant", 								new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT,			topicFactory.getMethod ("getFaultTolerantReconnectTimeout", 				new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT,					topicFactory.getMethod ("getInitialConnectTimeout", 						new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE,			topicFactory.getMethod ("getClientTransactionBufferSize", 				new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT,					connectionFactory.getMethod ("getSocketConnectTimeout", 						new Class[0]));
			m_cfAccessorTable.put(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE,				connectionFactory.getMethod ("getAsynchronousDeliveryMode", 				new Class[0]));
		    m_cfAccessorTable.put(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT,					connectionFactory.getMethod ("getDeliveryCloseTimeout", 					new Class[0]));
		    m_cfAccessorTable.put(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW,						connectionFactory.getMethod ("getDeliveryDoubtWindow", 					new Class[0]));
		    		    
			// xa
			m_xaAccessorTable.put(ConnectionFactoryDescr.BROKER_SELECTORS, 							xaconnectionFactory.getMethod ("getSelectorAtBroker", 					new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.BROKER_URL_LABEL, 							xaconnectionFactory.getMethod ("getUrlsOrUrl", 							new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.CLIENT_ID_LABEL, 							xaconnectionFactory.getMethod ("getClientID", 							new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.CONNECT_ID_LABEL, 							xaconnectionFactory.getMethod ("getConnectID", 							new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.LOAD_BALANCING, 							xaconnectionFactory.getMethod ("getLoadBalancingBoolean", 				new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.MONITOR_INTERVAL, 							xaconnectionFactory.getMethod ("getMonitorInterval", 					new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.SEQUENTIAL, 								xaconnectionFactory.getMethod ("getSequentialBoolean", 					new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.USERNAME_LABEL, 							xaconnectionFactory.getMethod ("getDefaultUser", 						new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.ENABLE_LOCAL_STORE, 						xaconnectionFactory.getMethod ("isEnableLocalStoreBoolean", 				new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.LOCAL_STORE_DIR, 							xaconnectionFactory.getMethod ("getLocalStoreDirectory", 				new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.LOCAL_STORE_SIZE, 							xaconnectionFactory.getMethod ("getLocalStoreSizeLong", 					new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, 					xaconnectionFactory.getMethod ("getDurableMessageOrder", 				new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.PERSISTENT_DELIVERY, 						xaconnectionFactory.getMethod ("getPersistentDeliveryBoolean", 			new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.PING_INTERVAL, 							xaconnectionFactory.getMethod ("getPingIntervalLong", 					new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.RECONNECT_INTERVAL, 						xaconnectionFactory.getMethod ("getReconnectIntervalInteger", 			new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.RECONNECT_TIMEOUT, 						xaconnectionFactory.getMethod ("getReconnectTimeoutInteger", 				new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.SPI_NAME, 									xaconnectionFactory.getMethod ("getLoginSPI",								 	new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.PREFETCH_COUNT, 							xaconnectionFactory.getMethod ("getPrefetchCountInteger", 				new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.PREFETCH_THRESHOLD, 						xaconnectionFactory.getMethod ("getPrefetchThresholdInteger", 			new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, 						xaconnectionFactory.getMethod ("getMaxDeliveryCount", 					new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.DEFAULT_TXN_BATCH_SIZE, 					xaconnectionFactory.getMethod ("getDefaultTxnBatchSizeInteger", 			new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.FLOW_TO_DISK,								xaconnectionFactory.getMethod ("getFlowToDisk", 							new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.FAULT_TOLERANT,								topicFactory.getMethod ("getFaultTolerant", 							new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT,				topicFactory.getMethod ("getFaultTolerantReconnectTimeout", 			new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT,						topicFactory.getMethod ("getInitialConnectTimeout", 					new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE,				topicFactory.getMethod ("getClientTransactionBufferSize", 			new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT,						connectionFactory.getMethod ("getSocketConnectTimeout", 					new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE,					connectionFactory.getMethod ("getAsynchronousDeliveryMode", 			new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT,						connectionFactory.getMethod ("getDeliveryCloseTimeout", 				new Class[0]));
			m_xaAccessorTable.put(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW,							connectionFactory.getMethod ("getDeliveryDoubtWindow", 					new Class[0]));
			
		}
		catch (ClassNotFoundException cnfe) {
			
		}
		catch (NoSuchMethodException nsme) {
			
		}
		
	}



	/**
	 * Creates a new CFPanel containing the fields based on the input.
	 * Each row of data gets one field; rows that have a confirm label
	 * (e.g. a password that must be typed twice) get a second password
	 * field in an additional display row.
	 * <p>
	 * Rows sharing a group identifier are placed together in one sub panel,
	 * and the whole display can be indented.
	 * <p>
	 * 
	 * @param rawdata			The fields to display information in for each row.
	 * @param depth				How indented the panel should show it's components by.
	 */
	CFPanel(Object rawdata[][], short depth, KeyListener keyListen, MouseListener mouseListen) {
	    // The outer panel gets a single layout column; the nested cfPanel carries any indentation.
	    super(true, "p", null);

	    // Builds one layout column spec per indent level. For example, depth 3 gives "p,p,p". A
	    // depth of 0 or less leaves it empty, and the plain constructor is used.
	    String outerIndent = "";
	    if (depth > 0) {
	    	for (short i = 0; i < depth; i++) {
	    		if (i == 0) {
	    			outerIndent = "p";
	    		}
	    		else {
	    			outerIndent = outerIndent + ",p";
	    		}
	    	}
	    }
		
		// *******************************************************************
	    JPartitionPanel cfPanel;
	    if (outerIndent.length() == 0) {
	    	cfPanel = new JPartitionPanel();
	    } else {
	    	cfPanel = new JPartitionPanel(true, outerIndent, null);
		}
		
		// *******************************************************************
		
	    int numFields = rawdata.length;
		expandedNumFields = 0;

		valueFields = new Hashtable(numFields);

		// Rows go straight to cfPanel until a row names a group.
		JPartitionPanel currentGroup = cfPanel;
		JLabel currentLabel = null;
	    
		String currentGroupName = null;
		
		// row layout: 0 key/label, 1 combo values, 2 password flag, 3 confirm label,
		// 4 enabled flag, 5 boolean flag, 6 group name
		for(int index = 0; index < numFields; index++)
	    {
		    Object currentField = null;
		    short currentFieldType = 1;	// default is textfield
		    String currentLabelString = (String)rawdata[index][0];
		    // Column 6 is cast directly, so every row needs at least 7 entries. Column 0 must be a
		    // non-null String.
		    String groupName = (String)rawdata[index][6];
		    		    	    
			// *******************************************************************
			// the current row should always be added to the current group unless 
			// 1) it is not apart of a group set
			// 2) the current row has a different group than the last row
			//
			if (groupName != null) {
				// if the group for the current row is not the same as the
				// current group name, then we need to move ahead to the new group
				if (!groupName.equals(currentGroupName) ) {
					// close off the previous group, if there is one
					if ( currentGroupName != null ) {
						// A finished group is added to the outer panel only when the next group
						// starts, so groups appear in row order.
						cfPanel.add(currentGroup);
					}
					// remember the new group so that following rows
					// with the same group name are added to it
					currentGroupName = groupName;
					// The group name is passed as the sub panel's title argument.
					currentGroup = new JPartitionPanel(groupName);
				}
				else {
					// otherwise this row belongs to the same group as the previous
					// row so let us continue
				}
			}
			else {
				// since we have run into a null group name, let's close off the 
				// the last group
				if ( currentGroupName != null) {
					cfPanel.add(currentGroup);
					currentGroupName = null;
				}
				// since we can't have a null group add the row directly 
				//  to the panel
				currentGroup = cfPanel;
			}
			// *******************************************************************
		    
		    
		    // Is there a hint provided along with this field?
		    String currentHintKey = "";
		    // The label may carry a hint key after '?'. The last character of the string is
		    // dropped as a closing delimiter. For example, "Port?port.hint)" gives the label
		    // "Port" and the hint "port.hint". Without a '?', the hint stays empty.
		    if (currentLabelString.indexOf("?") > -1) {
		    	currentHintKey = currentLabelString.substring(currentLabelString.indexOf("?") + 1, currentLabelString.length() - 1);
		    	currentLabelString = currentLabelString.substring(0, currentLabelString.indexOf("?"));
		    	
		    	currentLabel = new JLabel(currentLabelString);
		    }
		    
	       	// Need to be able to differentiate between displaying boolean values or not.
	       	
	       	
		    // *******************************************************************
	       	if ((Vector)rawdata[index][1] != null) {
				// field is a combo box (this is the 3rd possible type)
				currentFieldType = COMBO_TYPE;
				currentField = new JComboBox((Vector)rawdata[index][1]);
				
				// set the field to enabled / disabled based on raw data
				if ((Boolean)rawdata[index][4] == Boolean.FALSE) {
					((JComboBox)currentField).setEnabled(false);
				}
			}
		    else if ((Boolean)rawdata[index][2] == Boolean.TRUE) {
				// field is a password
				currentFieldType = PASSWORD_TYPE;
				currentField = new JPasswordField("", 20);
				
				// set the field to enabled / disabled based on raw data
				if ((Boolean)rawdata[index][4] == Boolean.FALSE) {
					((JPasswordField)currentField).setEditable(false);
				}
			}
		    // *******************************************************************

	       	
		    // *******************************************************************
		    // Fields such as enable local store are backed by a connection factory
		    // method that returns a boolean, so they are shown as a check box
		    // instead of a text field.
		    //
		    // the boolean flag of the row determines if this is a check box
		    // or a text box
		    //
		    else if ((Boolean)rawdata[index][5] == Boolean.TRUE) {
				// field is a check box
				currentFieldType = BOOLEAN_TYPE;
				currentField = new JCheckBox();
				
				// set the field to enabled / disabled based on raw data
				if ((Boolean)rawdata[index][4] == Boolean.FALSE) {
					((JCheckBox)currentField).setEnabled(false);
				}
			}
		else {
				// field is a text field
				currentField = new JTextField("", 14);

				// set the field to enabled / disabled based on raw data
				if ((Boolean)rawdata[index][4] == Boolean.FALSE) {
					((JTextField)currentField).setEditable(false);
				}
			}
			// *******************************************************************
			
	       	
			currentLabel = new JLabel(currentLabelString);
			
				((JComponent)currentField).addKeyListener(keyListen);
				
				// Check boxes also get the mouse listener, since clicking one changes its value
				// without a key press.
				if (currentField instanceof JCheckBox) {
					((JComponent)currentField).addMouseListener(mouseListen);
				}
									
			currentGroup.addRow(currentLabel, (JComponent)currentField, currentHintKey);

			// Every field starts disabled. enableAllFields or setEnabled must be called before the
			// user can edit.
			currentLabel.setEnabled(false);
			((JComponent)currentField).setEnabled(false);

			Object inserter[] = {new Short(currentFieldType), currentField, currentLabel};
			// The table is keyed by the raw column 0 string, including any "?hint" suffix. Callers
			// must use that same key. A duplicate key replaces the earlier entry, but both rows
			// stay visible.
			valueFields.put(rawdata[index][0], inserter);
					
			// This counts visible rows, including confirm rows. It is used only to size the table
			// returned by getValues.
			expandedNumFields++;
			
			// Check to see if a confirm field is necessary, which is signified by a non-null
			// confirm label in the row.
			if(rawdata[index][3] != null) {
				// The confirm field is always a password field, whatever the primary field's type.
				// It is stored under the raw confirm label, column 3.
				currentField = new JPasswordField("", 20);
				currentLabelString = (String)rawdata[index][3];
			    
				// Is there a hint provided along with this confirm field?
				// Without one, the hint of the primary field is reused.
			    if (currentLabelString.indexOf("?") > -1) {
			    	currentHintKey = currentLabelString.substring(currentLabelString.indexOf("?") + 1, currentLabelString.length() - 1);
			    	currentLabelString = currentLabelString.substring(0, currentLabelString.indexOf("?"));
			    }

				
				currentLabel = new JLabel(currentLabelString);
				currentGroup.addRow(currentLabel, (JComponent)currentField, currentHintKey);
				
				currentLabel.setEnabled(false);
				((JComponent)currentField).setEnabled(false);
				
				// The confirm entry shares the field list with the primary one, so clear, enable
				// and getValues treat it the same way.
				Object inserter2[] = {new Short(PASSWORD_TYPE), currentField, currentLabel};
				valueFields.put(rawdata[index][3], inserter2);
								
				expandedNumFields++;
			}

	    }	// for-loop

				
		// *******************************************************************
		// one last check to see that we have added the group to the panel
		if (currentGroup != cfPanel) {
			cfPanel.add(currentGroup);
		}
		// *******************************************************************
		this.add(cfPanel);
    }


	// **********************************************************************************************************

	public JComponent getComponent(Object key) {
		// Throws NullPointerException for a key that was never registered.
		return (JComponent)((Object[])valueFields.get(key))[1];
	}

	public JLabel getLabel(String key) {
		return (JLabel)((Object[])valueFields.get(key))[2];
	}



	/**
	 * Returns the current value of the specified field. The key must be a key that is 
	 * a part of the valueFields Hashtable. The current value is then returned from the
	 * appropriate field type (i.e. call the specific method that returns the type of
	 * the field).
	 * 
	 * @param key				The Field to return the value from.
	 * @return					THe current value in the specified field.
	 */
	public Object getValue(Object key) {
		// The key must have been registered in the constructor; an unknown key throws
		// NullPointerException. Passwords are returned as a new String built from the char array.
		Object inTuple[] = (Object[])valueFields.get(key);
		
		switch(((Short)inTuple[0]).shortValue()) {
		case TEXT_TYPE:
			return ((JTextField)inTuple[1]).getText();
		case PASSWORD_TYPE:
			return new String(((JPasswordField)inTuple[1]).getPassword());
		case COMBO_TYPE:
			return ((JComboBox)inTuple[1]).getSelectedItem();
		case BOOLEAN_TYPE:
			return new Boolean(((JCheckBox)inTuple[1]).isSelected());
			
		default:
			return null;
		}
	}
	
	
	/**
	 * Sets the value of the specified field. The key must be a key that is 
	 * a part of the valueFields Hashtable. The value is then set with
	 * the method appropriate for the field type.
	 * 
	 * @param key				The Field to set the value of.
	 * @param value				The value to set.
	 */
	public void setProperty(Object key, Object value) {
		// The value must be non-null. Text, password and combo fields use its toString form, and
		// check boxes require a Boolean. A combo only changes selection if an equal item exists in
		// its list.
		Object inTuple[] = (Object[])valueFields.get(key);

		// determine the tuple's short value and set the objects value
		switch(((Short)inTuple[0]).shortValue()) {
		// text
		case TEXT_TYPE:
			((JTextField)inTuple[1]).setText(value.toString());
			break;
		// password
		case PASSWORD_TYPE:
			((JPasswordField)inTuple[1]).setText(value.toString());
			break;
		// combo box
		case COMBO_TYPE:
			((JComboBox)inTuple[1]).setSelectedItem(value.toString());
			break;
		// Boolean 
		case BOOLEAN_TYPE:
			((JCheckBox)inTuple[1]).setSelected(((Boolean)value).booleanValue());
		default:
			break;
		}
	}


	
	
	// **********************************************************************************************************
	
	/**
	  Returns the fields of the setting as a Hashtable of values. The keys of the 
	  hashtable are the labels that were used to create the
	  gui fields, and the values are what the user selected or
	  typed into the fields.
	
	  @return the fields of the setting
	 */
	public Hashtable getValues() {
		// Keys are the raw row labels, both primary and confirm, and values come from getValue.
		// The iteration order of the Hashtable is unspecified.
		Hashtable returnValue = new Hashtable(expandedNumFields );
		Enumeration keys = valueFields.keys();

		Object inKey;
		while(keys.hasMoreElements()) {
			inKey = keys.nextElement();

			returnValue.put(inKey, getValue(inKey));
		}
		
		return returnValue;
	}
	
	
	/**
	 * Clears all fields. The defaulting of each specific input field type
	 * is performed by the appropriate case.
	 */
	public void clearAllFields() {
		// Resets every field to its blank state. Combos go back to their first item, which is null
		// for an empty list.
		Enumeration e = valueFields.elements();
		Object inObject[];
		
		while(e.hasMoreElements()) {
			inObject = (Object[])e.nextElement();
			switch(((Short)inObject[0]).shortValue()) {
			// text
			case TEXT_TYPE:
				((JTextField)inObject[1]).setText("");
				break;
				
			// password
			case PASSWORD_TYPE:
				((JPasswordField)inObject[1]).setText("");
				break;
							
			// combo box
			case COMBO_TYPE:
				((JComboBox)inObject[1]).setSelectedItem(((JComboBox)inObject[1]).getItemAt(0));
				break;
				
			case BOOLEAN_TYPE:
				((JCheckBox)inObject[1]).setSelected(false);
		 	}	
		}
	}
	
	
	/**
	 * Enables ALL Jcomponent fields (text fields [passwords and clear-text], combo
	 * boxes, and check boxes) and the JLabels of the panel.
	 */
	public void enableAllFields() {
		// Labels and fields are both toggled, so they keep the same enabled state.
		Enumeration e = valueFields.elements();
		Object inObject[];
		
		while(e.hasMoreElements()) {
			inObject = (Object[])e.nextElement();
			
			((JComponent)inObject[1]).setEnabled(true);
			((JComponent)inObject[2]).setEnabled(true);
		}
	}
	
	
	/**
	 * Disables ALL fields (text fields [passwords and clear-text], combo
	 * boxes, and check boxes) and the JLabels of the panel.
	 */
	public void disableAllFields() {
		Enumeration e = valueFields.elements();
		Object inObject[];
		
		while(e.hasMoreElements()) {
			inObject = (Object[])e.nextElement();
			
			((JComponent)inObject[1]).setEnabled(false);
			((JComponent)inObject[2]).setEnabled(false);
		}
	}
	
	
	/**
	 * Clears and populates all fields in the panel with the information in the PropTable
	 * at the specified row. 
	 * <p>
	 * Fields for which the table has no value (null) stay cleared.
	 * 
	 * @param oldTable				The table to retrieve the data from.
	 * @param row					The row to retrieve information from specifically.
	 */
	public void populatePanel(PropTable oldTable, int row)  {
		// Must clear the panel first so we know there is no old data
		this.clearAllFields();
		
		Enumeration keys = valueFields.keys();
		Object inObject = null;
		
		while(keys.hasMoreElements()) {
			inObject = keys.nextElement();
			
			// Only set the field when the table has data for it
			Object getValue = oldTable.getValue(inObject, row);
			// A null value would make setProperty throw, so it is skipped.
			if(getValue != null) {
				setProperty(inObject, getValue);	
			}
		}		
	}

	// **********************************************************************************************************
	
	public void setEnabled(Object key, boolean enabled) {
		// The key must be a String registered in the constructor, since the label lookup casts it.
		getComponent(key).setEnabled(enabled);
		getLabel((String)key).setEnabled(enabled);
	}
	
	public void grabFocus(Object key) {
		getComponent(key).grabFocus();
	}

	
	/**
	 * Topic is tested before queue and XA, and anything unmatched falls back to the base table.
	 * Returns null when the key has no accessor for that factory kind.
	 */
	protected static java.lang.reflect.Method getMethod(Object key, ConnectionFactory cf) {
				
		if (((Object) cf) instanceof TopicConnectionFactory 	) {
			return (Method)m_tcfAccessorTable.get(key);
		}
		else if (((Object) cf) instanceof QueueConnectionFactory ) {
			return (Method)m_qcfAccessorTable.get(key);
		}
		else if (((Object) cf) instanceof XAConnectionFactory) {
			return (Method)m_xaAccessorTable.get(key);
		}
		// else base cf
		else {
			return (Method)m_cfAccessorTable.get(key);
		}
	}
	

	/**
	 * Method used to populate the panel with the connection factory of a single
	 * row of the table. The factory's accessor for each field key is invoked to
	 * retrieve the value shown in the panel. Should the factory not have a value
	 * for a field, the field remains empty.
	 */
	// **********************************************************************************************************

	public void populatePanel(ConnectionFactoryTable cfTable, int row) {
		// Must clear the panel first so we know there is no old data
		this.clearAllFields();	
		Enumeration keys = valueFields.keys();
		Object key = null;
		
		while(keys.hasMoreElements()) {
			key = keys.nextElement();
			
			// The factory is fetched again for every key. Each key's value comes from the same
			// row's factory.
			ConnectionFactory cf = (ConnectionFactory) cfTable.getValue(row);
			Object getValue = null;
			
			try {
				// The order of these tests decides which accessor table is used. A factory
				// matching an earlier test never reaches a later one. Keys absent from the chosen
				// table give a null Method, and invoking it throws; that is caught below.
				if (((Object) cf) instanceof TopicConnectionFactory ) {
					Method thisMethod = (Method)m_tcfAccessorTable.get(key);
					getValue = (Object)thisMethod.invoke(cf, new Object[0]);
				}
				else if (((Object) cf) instanceof QueueConnectionFactory ) {
					Method thisMethod = (Method)m_qcfAccessorTable.get(key);
					getValue = (Object)thisMethod.invoke(cf, new Object[0]);
					
				}
				else if (cf instanceof ConnectionFactory ) {
					Method thisMethod = (Method)m_cfAccessorTable.get(key);
					getValue = (Object)thisMethod.invoke(cf, new Object[0]);
				}
				else if (((Object) cf) instanceof XAConnectionFactory) {
					Method thisMethod = (Method)m_xaAccessorTable.get(key);
					getValue = (Object)thisMethod.invoke(cf, new Object[0]);
				}
				// flow to disk only returns an int so it needs to be converted
				if (key.equals(ConnectionFactoryDescr.FLOW_TO_DISK)) {
					getValue = convertFlowToDisk(((Integer) getValue).intValue());
				}
				else if (key.equals(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE)) {
					getValue = convertAsyncDelivgeryMode(((Integer) getValue).intValue());
				}
			}
			catch (Exception e) {
				// we want to update factory type and lookup name
				if (key.equals(ConnectionFactoryDescr.FACTORY_TYPE_LABEL)) {
					// Keeps only the text after the last dot of the class description. For
					// example, "class progress.message.jclient.TopicConnectionFactory" becomes
					// "TopicConnectionFactory".
					getValue = cf.getClass().toString().substring(cf.getClass().toString().lastIndexOf(".") + 1);
				}
				else if (key.equals(ConnectionFactoryDescr.LOOKUP_NAME_LABEL)) {
					getValue = cfTable.getKey(row);
				}
				// if we don't have a value for flow to disk
				else if (key.equals(ConnectionFactoryDescr.FLOW_TO_DISK)) {
					getValue = convertFlowToDisk(Config.FLOW_TO_DISK_USE_BROKER_SETTING);
				}
			}
			if (getValue != null) {
				setProperty(key, getValue);	
			}
		}		
	}
	
	/**
	 * Looks the code up by index. A code outside the list's range throws, and inside populatePanel
	 * that is swallowed by the catch.
	 */
	protected String convertFlowToDisk(int original) {
		return (String)ConnectionFactoryDescr.flowToDiskTypes.get(original);
	}

	/**
	 * Same index lookup as convertFlowToDisk, using the asynchronous delivery mode list.
	 */
	protected String convertAsyncDelivgeryMode(int original) {
		return (String)ConnectionFactoryDescr.asyncDeliveryMode.get(original);
	}
	
}
