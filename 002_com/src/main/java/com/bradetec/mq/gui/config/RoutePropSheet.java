/*
 * Lays out and binds the route settings property dialog for a broker configuration. initUI builds
 * three tabs from small titled JPartitionPanel groups: General, Tuning, and Advanced, which holds
 * the connection, indoubt and retry groups. initForm ties every text field and the checkbox to its
 * BrokerPlugin attribute through a converter, so the inherited dialog can move values between the
 * widgets and the configuration. The widgets are created when the fields are declared, so the
 * layout and binding methods share the same instances whatever order they run in.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;

public class RoutePropSheet extends JConfigTabbedDialog
{
	// General
	JTextField m_routingTimeout         = new JTextField();
	JCheckBox  m_enableGSForwarding     = new JCheckBox();
	JTextField m_GSexpiration           = new JTextField();	
	// Connection 
	JTextField m_name                   = new JTextField();
	JTextField m_idleTimeout            = new JTextField();
	// Indoubt
	JTextField m_indoubtTimeout         = new JTextField();
	JTextField m_indoubtReconnect       = new JTextField();
	// Retry
	JTextField m_attemptInterval        = new JTextField();
	JTextField m_retryInterval          = new JTextField();
	JTextField m_retryCount             = new JTextField();	

	// Tuning
	private JTextField    m_httpDispatchThreads              	= new JTextField();
	private JTextField    m_httpRequests                     	= new JTextField();
	private JTextField    m_routingThreads                     	= new JTextField();
	
	/**
	 * The key "broker.routes" and the attribute description go straight to the base dialog; the
	 * widgets need no setup here because the field initializers have already created them.
	 */
	public
	RoutePropSheet( JMAFrame parent, IAttributeDescription descr)
	{
		super( parent, "broker.routes", descr);
		
	}

	public void
	initUI( ) throws Exception
	{		
		// Tabs are added in this order, so General comes first, then the thread settings, then the
		// connection, indoubt and retry groups collected by makeAdvancedPanel.
		addTabPanel("General", makeGeneralPanel());
		addTabPanel("Tuning", makeThreadsPanel());
		addTabPanel("Advanced", makeAdvancedPanel());
	}

	public void
	initForm( ) throws Exception
	{
		// Each of the thirteen widgets laid out in initUI is bound here exactly once.
		// m_routingThreads appears on the Tuning tab but is bound in initHTTPDirectAdapters
		// together with the HTTP fields that share that tab.
		initGenericPanelAdapters();
		initConnectionPanelAdapters();
		initIndoubtPanelAdapters();
		initRetryPanelAdapters();
		initHTTPDirectAdapters();
	}

	private JPanel
	makeGeneralPanel( )
	{
		JPartitionPanel	panel = new JPartitionPanel("Routing Information");
		
		// Unit strings are looked up once and reused across rows; the checkbox row takes no unit
		// argument.
		String seconds = getResourceUnit("seconds");
		String hours   = getResourceUnit("hours");
		
		panel.addRow( getResourceLabel(BrokerPlugin.ROUTE_ROUTING_TIMEOUT), m_routingTimeout, seconds);
		panel.addRow( getResourceLabel(BrokerPlugin.ENABLE_GLOBAL_SUBSCRIPTIONS_FORWARDING), m_enableGSForwarding );
		panel.addRow( getResourceLabel(BrokerPlugin.GLOBAL_SUBSCRIPTION_EXPIRATION), m_GSexpiration, hours );
		
		// Only the General group goes through JPartitionPanel.wrap; the Tuning and Advanced
		// containers are returned as built.
		return JPartitionPanel.wrap(panel);
	}

	private JPanel
	makeThreadsPanel( )
	{
		JPartitionPanel	wholePanel = new JPartitionPanel(true,"p,p", null, 0, 0, 0);
		
		// The routing threads row is added before the HTTP direct group, so it appears above it.
		wholePanel.add(makeRoutingThreadsPanel());
		wholePanel.add(makeHttpDirectPanel());
		
		return wholePanel;
	}

	private JPanel
	makeAdvancedPanel( )
	{
		JPartitionPanel	panel = new JPartitionPanel(true,"p,p,p", null, 0, 0, 0);
		
		panel.add( makeConnectionPanel() );
		panel.add( makeIndoubtPanel() );
		panel.add( makeRetryPanel() );
		
		return panel;
	}

	private JPanel
	makeConnectionPanel( )
	{
		JPartitionPanel panel = new JPartitionPanel("Connection");
		
		String seconds = getResourceUnit("seconds");

		panel.addRow( getResourceLabel(BrokerPlugin.ROUTE_NODE_NAME),      m_name );
		panel.addRow( getResourceLabel(BrokerPlugin.ROUTE_IDLE_TIMEOUT),   m_idleTimeout, seconds );
		
		return panel;
	}

	private JPanel
	makeIndoubtPanel( )
	{
		JPartitionPanel	panel = new JPartitionPanel("Indoubt");

		String seconds = getResourceUnit("seconds");
		
		panel.addRow( getResourceLabel(BrokerPlugin.ROUTE_INDOUBT_TIMEOUT),   m_indoubtTimeout, seconds );
		panel.addRow( getResourceLabel(BrokerPlugin.ROUTE_INDOUBT_RECONNECT_INTERVAL),                    m_indoubtReconnect, seconds );

		return panel;
	}

	private JPanel
	makeRetryPanel( )
	{
		JPartitionPanel	panel = new JPartitionPanel("Retry");

		String seconds = getResourceUnit("seconds");
		
		panel.addRow( getResourceLabel(BrokerPlugin.ROUTE_ATTEMPT_INTERVAL), m_attemptInterval, seconds );
		panel.addRow( getResourceLabel(BrokerPlugin.ROUTE_CONNECT_RETRY_INTERVAL),  m_retryInterval, seconds );
		panel.addRow( getResourceLabel(BrokerPlugin.ROUTE_CONNECT_RETRY_COUNT),                   m_retryCount );

		return panel;
	}

	
	/**
	 	Http Direct	group
	 */
	private JPanel
	makeHttpDirectPanel()
	{
		final JPartitionPanel panel          = new JPartitionPanel( true, "p,p", "HTTP Direct Dispatch Threads", 5, 1, 4 );

		// Two inner panels form the group: the dispatch-thread row and the reserved-thread row,
		// added in that order.
		JPartitionPanel httpDispatchThreads = new JPartitionPanel( false, "p,r", null, 5, 1, 4 );		
		httpDispatchThreads.addRow( getResourceLabel(BrokerPlugin.HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS), m_httpDispatchThreads );
		
		JPartitionPanel httpReservedForGroupedRequests = new JPartitionPanel( false, "p,p,r", null, 5, 1, 4 );
		JLabel label = getResourceLabel(BrokerPlugin.HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS);		
		// The blank-text label fills the first cell of the three-column row, so the
		// reserved-threads label starts further right than the dispatch label above it.
		httpReservedForGroupedRequests.addRow(new JComponent[]{new JLabel("         "), label, m_httpRequests });
		
		panel.add( httpDispatchThreads );
		panel.add( httpReservedForGroupedRequests );
		
		return panel;
	}

	private JPanel
	makeRoutingThreadsPanel()
	{
		// The empty string gives this group no visible title, unlike the titled groups on the
		// other tabs.
		final JPartitionPanel panel = new JPartitionPanel( false, "p,r", "" );		
		panel.addRow( getResourceLabel(BrokerPlugin.ROUTING_THREADS), m_routingThreads );		
		return panel;
	}
	
	private void
	initGenericPanelAdapters( )
	{
		// Each converter turns field text into its attribute's number type. The routing timeout
		// and subscription expiration use Long; the checkbox is bound with a null converter.
		createJTextFieldAdapter(	BrokerPlugin.ROUTE_ROUTING_TIMEOUT,       m_routingTimeout, new LongToStringConverter() );
		createJCheckBoxAdapter(		BrokerPlugin.ENABLE_GLOBAL_SUBSCRIPTIONS_FORWARDING,  m_enableGSForwarding, null );
		createJTextFieldAdapter(	BrokerPlugin.GLOBAL_SUBSCRIPTION_EXPIRATION, m_GSexpiration, new LongToStringConverter() );
	}

	private void
	initConnectionPanelAdapters( )
	{
		// The node name is bound through ValidNameFromTextFieldConverter with the argument 9,
		// while the idle timeout is read as an int.
		createJTextFieldAdapter(BrokerPlugin.ROUTE_NODE_NAME,       m_name, new ValidNameFromTextFieldConverter( 9 ) );
		createJTextFieldAdapter(BrokerPlugin.ROUTE_IDLE_TIMEOUT,    m_idleTimeout, new IntToStringConverter() );
	}

	private void
	initIndoubtPanelAdapters( )
	{
		createJTextFieldAdapter(BrokerPlugin.ROUTE_INDOUBT_TIMEOUT,    m_indoubtTimeout, new LongToStringConverter() );
		createJTextFieldAdapter(BrokerPlugin.ROUTE_INDOUBT_RECONNECT_INTERVAL,    m_indoubtReconnect, new LongToStringConverter() );
	}

	private void
	initRetryPanelAdapters( )
	{
		// The two retry intervals are Long values, but the retry count is an int.
		createJTextFieldAdapter(	BrokerPlugin.ROUTE_ATTEMPT_INTERVAL,  m_attemptInterval,  new LongToStringConverter() );
		createJTextFieldAdapter(	BrokerPlugin.ROUTE_CONNECT_RETRY_INTERVAL,    m_retryInterval,    new LongToStringConverter() );
		createJTextFieldAdapter(	BrokerPlugin.ROUTE_CONNECT_RETRY_COUNT,                       m_retryCount,       new IntToStringConverter() );
	}
	
	private void
	initHTTPDirectAdapters()
	{
		// Both HTTP direct values are bound as ints. This matches RoutingParamsValidator, which
		// casts the same attributes to Integer before comparing them.
		createJTextFieldAdapter(BrokerPlugin.HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS,   m_httpDispatchThreads,  new IntToStringConverter() );
		createJTextFieldAdapter(BrokerPlugin.HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS,   m_httpRequests, new IntToStringConverter() );
		
		createJTextFieldAdapter(BrokerPlugin.ROUTING_THREADS,   m_routingThreads,  new IntToStringConverter() );
	}
}
