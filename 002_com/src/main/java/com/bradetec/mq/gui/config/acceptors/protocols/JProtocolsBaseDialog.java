package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.EmptyPropagator;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.JContentMapPanel;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is an abstract base class for protocol dialogs
 * 
 */
public abstract class JProtocolsBaseDialog extends JConfigTabbedDialog 
{
    private static final String RES_TYPE = "direct.type";
    private static final String RES_NAME = "direct.name";
    
    // resource prefix
    protected static final String RES_URL_EDIT = "broker.acceptors.protocol.url.edit";
    /**
     * Resource keys used by subclasses that build URL panels.
     */
    protected static final String RES_URL_ADD = "broker.acceptors.protocol.url.add";
    protected static final String RES_URL_REMOVE = "broker.acceptors.protocol.url.remove";

    //
    // a boolean which tells whether the ssl feature is enabled
    //
    boolean m_sslEnabled = false;

    //
    // text fields
    //
    JTextField m_name;
    JTextField m_type;
    
	//
	// here is the content map panel
	//
	JContentMapPanel m_contentMap = new JContentMapPanel(AcceptorsPlugin.DIRECT_CONTENT_MAP, 
	    AcceptorsPlugin.DIRECT_CONTENT_HTTP, AcceptorsPlugin.DIRECT_CONTENT_JMS, null);
    
    /**
     * Constructor for JProtocolsBaseDialog.
     */
    public JProtocolsBaseDialog(JConfigDialog parent, String resourceId, IAttributeDescription modelMetaData) 
    {
        // Propagation is switched off so edits stay local to this dialog.
        super(parent, resourceId, modelMetaData);
        
    	setPropagator(EmptyPropagator.getInstance());
    }

    public void initUI() throws Exception
    {
        // initUI must run before initForm because the text fields are created in makeCommonPanel.
        addTabPanel("General", makeGeneralPanel());
        
        addTabPanel("Content Map", m_contentMap);
        
        m_contentMap.initUI();
    }

    public void initForm() throws Exception
    {
    	// create the JTextFieldAdapters for direct protocol name and type
    	createJTextFieldAdapter(AcceptorsPlugin.DIRECT_NAME, 
    		m_name, null);
    	
    	createJTextFieldAdapter(AcceptorsPlugin.DIRECT_TYPE, 
    		m_type, null);

    	m_contentMap.initForm(getEditForm());
    }
    
    private JPanel makeGeneralPanel()
    {
        JPartitionPanel panel = new JPartitionPanel(true, "p,r", null, 0, 0, 0);

        panel.add(makeCommonPanel());
        
        // makeUrlPanel is called twice, so overrides should return a new panel each time without
        // side effects.
        if (makeUrlPanel() != null)
	        panel.add(makeUrlPanel());
        
        return panel;
    }
    
    /*
     * This method should be overriden if a specific URL panel has to be created.
     */
    protected JPanel makeUrlPanel()
    {
        return null;
    }
    
    private JPanel makeCommonPanel()
    {
        // name	and type of the protocol
        m_name = new JTextField();
        m_type = new JTextField();

        JPartitionPanel panel = new JPartitionPanel("Parameters");
        
        panel.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_NAME, RES_NAME),
                m_name);

        panel.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_TYPE, RES_TYPE),
                m_type);

        return panel;
    }
    
    /**
     * False unless a subclass constructor sets m_sslEnabled.
     */
    public boolean isSSLEnabled()
    {
        return m_sslEnabled;
    }
}
