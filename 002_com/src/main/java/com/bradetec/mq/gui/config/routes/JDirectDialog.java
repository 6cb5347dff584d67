/*
 * Configures HTTP direct routes with content reply enabled. The type argument picks the title
 * suffix from CAPTION and decides whether an RM tab for reliable-messaging timeouts is added.
 * initUI adds the Oneway, Content Reply, optional RM and Advanced tabs after the base General tab.
 * initForm first runs the base binding (including the Oneway/Content Reply tab toggling) and then
 * binds this class's fields, the RM panel and the content map.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.config.propsheets.IConfigPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.mq.gui.config.JContentMapPanel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;

public class JDirectDialog extends JDirectBaseDialog
{
	/**
	 * Indexed by m_directType; entries are in the order of DIRECT, SOAP and WEBSERVICE.
	 */
	public static final String CAPTION[] =
	{
		"HTTP Direct Basic",
		"HTTP Direct for SOAP",
	    "WebService Protocol"
	};

	public static final int DIRECT    = 0;
	public static final int SOAP      = 1;
	public static final int WEBSERVICE = 2;

	
	JTextField m_contentuser = new JTextField();   
	JTextField m_contenttimeout = new JTextField();
	JTextField m_contentretries = new JTextField();
	JTextField m_onewaytimeout = new JTextField();
	JTextField m_onewayretries = new JTextField();	
	WSRMPanel  m_wsrmPanel = null;
	
	JContentMapPanel m_contentMap = new JContentMapPanel(DefinitionsPlugin.DIRECT_CONTENT_MAP,
							DefinitionsPlugin.DIRECT_CONTENT_HTTP,DefinitionsPlugin.DIRECT_CONTENT_JMS);

	private int m_directType;

	public JDirectDialog( JMAFrame parent, IAttributeDescription md , int type)
	{
        super( parent, md, true );
        // Set after the base constructor so that validateModelEdit also runs the proxy override
        // panel's validateValues.
        m_hasProxyOverride = true;
        m_directType = type;
	}

    public void initUI() throws Exception
    {
    	// A type outside 0..2 makes the CAPTION lookup throw ArrayIndexOutOfBoundsException before
    	// any tab is built.
    	setDialogTitle( CAPTION[ m_directType] );
        super.initUI();

        // These tab names must match the ones the base content-reply listener looks up with
        // indexOfTab.
        addTabPanel( "Oneway", makeOnewayPanel() );
        addTabPanel( "Content Reply", makeContentReplyPanel() );
        
        if(m_directType == WEBSERVICE)
        {
            // m_wsrmPanel is assigned only here, so for DIRECT and SOAP it stays null and initForm
            // skips its binding.
            addTabPanel( "RM", m_wsrmPanel = new WSRMPanel(null) );
            m_wsrmPanel.initUI(this);
        }
        
        addTabPanel( "Advanced", makeAdvancedPanel() );
		
		// The content map's UI is built here, and its binding happens in initForm against the edit
		// form.
		m_contentMap.initUI();

    }


    public void initForm() throws Exception
    {
        super.initForm();
        initDirectPanelAdapters();
        if(m_wsrmPanel!=null)
            m_wsrmPanel.initForm(this);
		m_contentMap.initForm( getEditForm() );
    }


    /**
     * Tab for the two reliable-messaging settings, both bound as integers through
     * IntToStringConverter. It uses the IConfigPanel methods for title, component and cleanup.
     */
    private class WSRMPanel extends JPartitionPanel implements IConfigPanel
    {
       JTextField m_timeout = new JTextField();   
       JTextField m_expiration = new JTextField();

       public WSRMPanel(String aTitle)
       {
           super(true,"p,r",aTitle);
       }

        public JPanel getPanelComponent()
        {
            return this;
        }

        public String getTitle()
        {
            return "RM";
        }

        public void cleanup() throws Exception
        {
        }

        public void initForm(JConfigDialog aDialog) throws Exception
        {
            JDirectDialog.this.createJTextFieldAdapter(
                DefinitionsPlugin.WSRM_IDLE_TIMEOUT,
                m_timeout,new IntToStringConverter());

            JDirectDialog.this.createJTextFieldAdapter(
                DefinitionsPlugin.WSRM_SEQUENCE_EXPIRATION,
                m_expiration,new IntToStringConverter());
        }
        

        public void initUI(JConfigDialog aDialog) throws Exception
        {
		JPartitionPanel panel = new JPartitionPanel( "Reliable Messaging" );
		
		// The idle timeout is labelled in milli-seconds and the sequence expiration in seconds.
		String sec = aDialog.getResourceUnit("seconds");
		String msec = aDialog.getResourceUnit("milli-seconds");

		panel.addRow( 
			aDialog.getResourceLabel( DefinitionsPlugin.WSRM_IDLE_TIMEOUT),
			m_timeout,
            msec
			);

		panel.addRow( 
			aDialog.getResourceLabel( DefinitionsPlugin.WSRM_SEQUENCE_EXPIRATION),
			m_expiration,
            sec
			);
		add(panel);
		
		}
        
    }


	private void setDialogTitle( String title )
	{
		// Appends the caption to the base title, e.g. base "T" with type SOAP gives "T - HTTP
		// Direct for SOAP".
		setTitle( super.getTitle() + " - " + title );
	}


	private JPanel makeOnewayPanel() 
	{
		JPartitionPanel pPanel = new JPartitionPanel( "Parameters" );
		
		String sec = getResourceUnit(UNIT_SECS);
		
		pPanel.addRow( 
			getResourceLabel( DefinitionsPlugin.ONEWAY_REPLY_TIMEOUT, "definition.oneway.timeout" ),
			m_onewaytimeout,
			sec
			);
		
		pPanel.addRow( 
			getResourceLabel( DefinitionsPlugin.ONEWAY_REPLY_RETRIES, "definition.oneway.retries" ),
			m_onewayretries
			);
		return JPartitionPanel.wrap(pPanel);
	}


	private JPanel makeContentReplyPanel()  throws Exception
	{
		JPartitionPanel p=new JPartitionPanel(true, "p,r", null, 0, 0, 0 );
		 
		p.add( makeContentParameterPanel() );
		
		p.add( m_contentMap );
		
		return p;
	}

	private JPanel makeAdvancedPanel()	throws Exception
    {
        return JPartitionPanel.wrap(m_panelProxyOverrides);
    }

	private JPanel makeContentParameterPanel() throws Exception 
	{
		JPartitionPanel panel = new JPartitionPanel( "Parameters" );
		
		String sec = getResourceUnit(UNIT_SECS);

		// The secure flag and the value source shape the reply-user label. This matches
		// validateModelEdit, which requires a reply user when content reply is on and the broker
		// or cluster is secure.
		boolean bSecure = isBrokerOrClusterSecure();
        String labelText = ResourceManager.getString(getClass(), new Object[]{"config","definition.content.user","label"});
        int source = getAttributeValueSource( DefinitionsPlugin.CONTENT_REPLY_USER );
		
		JLabel lContentUser = getResourceLabel( labelText,bSecure, source );

		lContentUser.setToolTipText( getToolTipText(DefinitionsPlugin.CONTENT_REPLY_USER, source) );

		panel.addRow( 
			lContentUser,
			m_contentuser
			);
		
		panel.addRow( 
			getResourceLabel( DefinitionsPlugin.CONTENT_REPLY_TIMEOUT, "definition.content.timeout" ),
			m_contenttimeout,
			sec
			);
		
		panel.addRow( 
			getResourceLabel( DefinitionsPlugin.CONTENT_REPLY_RETRIES, "definition.content.retries" ),
			m_contentretries
			);
		
		return panel;
	}

	private void initDirectPanelAdapters() 
	{

		createJTextFieldAdapter(DefinitionsPlugin.CONTENT_REPLY_USER,m_contentuser,null);
		createJTextFieldAdapter(DefinitionsPlugin.CONTENT_REPLY_TIMEOUT,m_contenttimeout,new IntToStringConverter() );
		createJTextFieldAdapter(DefinitionsPlugin.CONTENT_REPLY_RETRIES,m_contentretries,new IntToStringConverter() );
		createJTextFieldAdapter(DefinitionsPlugin.ONEWAY_REPLY_TIMEOUT,m_onewaytimeout,new IntToStringConverter() );
		createJTextFieldAdapter(DefinitionsPlugin.ONEWAY_REPLY_RETRIES,m_onewayretries,new IntToStringConverter() );
		// The proxy override panel is set up here during initForm, after initUI has created it.
		m_panelProxyOverrides.initGui();

	}


}
