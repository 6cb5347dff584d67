package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the Access Control pannel used with direct protocols.
 * 
 */
public class JAccessControlPanel extends JPartitionPanel
implements ChangeListener
{
    public static final String TITLE = "Access Control";
    public static final String AUTHENTICATED = "AUTHENTICATED";
    
    //
    // a pointer to the parent JConfigDialog, which keeps a lot of useful information
    // such as few "static" resource strings or helper methods 
    //
    private JConfigDialog m_configParent = null;
    
    //
    // a boolean which tells whether the ssl feature is enabled
    //
    private boolean m_sslEnabled = false;
    
    //
    // a boolean which indicates whether this panel is used for JMS
    //
    private boolean m_isJMS = false;
    
    //
    // here are all check boxes on this panel
    //
    private JCheckBox m_httpHeader = new JCheckBox();
    /**
     * Only m_sslCert is public, since callers outside this panel toggle it.
     */
    private JCheckBox m_httpBasic = new JCheckBox();
    public JCheckBox m_sslCert = new JCheckBox();
    private JCheckBox m_configUser = new JCheckBox();
    
    public JAccessControlPanel(JConfigDialog configParent, boolean sslEnabled) 
    {
        super(false, "");
        
        // set parent and ssl enabled
        m_configParent = configParent;
        m_sslEnabled = sslEnabled;
    }

    public void setJMS(boolean isJMS)
    {
    	m_isJMS = isJMS;
    }
    
	/**
	 * Runs after construction, so the SSL flag given there is already set.
	 */
	public void maInitialize()
	{
		// disable to avoid from using it if the SSL is disabled on the broker
	    m_sslCert.setEnabled(m_sslEnabled);
	}
    public void initUI() throws Exception
    {
        // The HTTP header option only exists for JMS; setJMS must be called before initUI and
        // initForm or the row and its adapter are never created.
        if (m_isJMS)
        {
        	addRow(m_configParent.getResourceLabel(AcceptorsPlugin.DIRECT_AUTH_HTTP_HEADER, 
            	"broker.acceptors.protocol.url.auth.http_header"), m_httpHeader);
        }
    	
    	addRow(m_configParent.getResourceLabel(AcceptorsPlugin.DIRECT_AUTH_HTTP_BASIC, 
        "broker.acceptors.protocol.url.auth.http_basic"), m_httpBasic);
        
        addRow(m_configParent.getResourceLabel(AcceptorsPlugin.DIRECT_AUTH_CONFIG_USER, 
        "broker.acceptors.protocol.url.auth.user_configured"), m_configUser);
        
        addRow(m_configParent.getResourceLabel(AcceptorsPlugin.DIRECT_AUTH_SSL_CERT, 
        "broker.acceptors.protocol.url.auth.ssl_certification"), m_sslCert);        
    }

    public void initForm() throws Exception
  	{
        if (m_isJMS)
        {
	    	// init the check box adapters
	    	m_configParent.createJCheckBoxAdapter(
	    			AcceptorsPlugin.DIRECT_AUTH_HTTP_HEADER, 
	    		m_httpHeader,
	    		null);
        }
    	
    	// Adapters must match rows added in initUI, keeping the JMS condition in step.
    	m_configParent.createJCheckBoxAdapter(
    			AcceptorsPlugin.DIRECT_AUTH_HTTP_BASIC, 
    		m_httpBasic,
    		null);

    	m_configParent.createJCheckBoxAdapter(
    			AcceptorsPlugin.DIRECT_AUTH_SSL_CERT, 
    		m_sslCert,
    		null);
    	
    	m_configParent.createJCheckBoxAdapter(
    			AcceptorsPlugin.DIRECT_AUTH_CONFIG_USER, 
    		m_configUser,
    		null);    	
    }

    /**
     * Called on tab changes of the parent dialog; forces the SSL certificate
     * option on when the Access Control tab is shown and the user is authenticated.
     */
    public void stateChanged(ChangeEvent e)
    {
    	//This is listening to state changes in the parent
    	JURLDirectBaseDialog parent = (JURLDirectBaseDialog)m_configParent;
    	// Assumes m_configParent is a JURLDirectBaseDialog; any other parent throws
    	// ClassCastException.
    	int selectedIndex = parent.getTabbedPane().getSelectedIndex();
    	String text = parent.getTabbedPane().getTitleAt(selectedIndex);
    	// With no tab selected the index is -1 and getTitleAt throws.
    	if (
    		(text.equals(JAccessControlPanel.TITLE)) //Check to see if we are in the correct tab 
    		&& (parent.isUserAuthenticated()) //See if we changed to AUTHENTICATED
    	  )
    		if ( !m_sslCert.isSelected() )
    			m_sslCert.setSelected(true); //Force SSL cert to be on.
    }
}
