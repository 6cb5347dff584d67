/*
 * Builds a Swing dialog for web-service security settings, with a layout and bindings chosen by
 * the isWSRouteType flag passed to the constructor. In route mode, initUI binds username and X.509
 * token fields plus a read-only destination certificate issuer and serial number to
 * DefinitionsPlugin paths, and initForm shows those panels. In the other mode, initUI first makes
 * sure the keystore, truststore and credentials attribute maps exist in the bean data, then binds
 * store type, location and password widgets and token fields to paths nested under those maps.
 * Inner actions fill the location fields from a local or directory file chooser, and fill the
 * certificate fields from stores supplied through setStores.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.file.JSonicFileChooser;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mq.gui.config.routes.DefinitionsPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBeanFile;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.util.SonicFSFile;
import com.bradetec.security.ssl.CertUtil;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.cert.X509Certificate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelobjects.framework.EditRule;
import modelobjects.framework.MultipleAspectDependentEditRule;
import modelobjects.framework.model.ModelAspectId;

public class WSSecurityDialog extends JConfigDialog {

    /**
     * Value that ClearAction writes into both destination certificate fields.
     */
    private String DEFAULT_VAL = "";
    
	/**
	 * Roots of the three attribute maps that createOptionalSet guarantees; every path below is one
	 * of these roots with a leaf name appended.
	 */
	public static final IConfigPath	BROKER_KEYSTORE = ConfigFactory.createConfigPath("BROKER_KEYSTORE");
	public static final IConfigPath	BROKER_TRUSTSTORE = ConfigFactory.createConfigPath("BROKER_TRUSTSTORE");
	public static final IConfigPath	BROKER_CREDENTIALS = ConfigFactory.createConfigPath("BROKER_CREDENTIALS");

	/**
	 * Truststore and keystore paths use the same three leaf names, so only the root
	 * (BROKER_TRUSTSTORE or BROKER_KEYSTORE) tells them apart.
	 */
	public static final IConfigPath TRUSTSTORE_TYPE = ConfigFactory.createConfigPath(BROKER_TRUSTSTORE).append("KEYSTORE_FORMAT");
	public static final IConfigPath TRUSTSTORE_LOCATION = ConfigFactory.createConfigPath(BROKER_TRUSTSTORE).append("KEYSTORE_LOCATION");
	public static final IConfigPath TRUSTSTORE_PASSWORD = ConfigFactory.createConfigPath(BROKER_TRUSTSTORE).append("KEYSTORE_PASSWORD");

	public static final IConfigPath KEYSTORE_TYPE = ConfigFactory.createConfigPath(BROKER_KEYSTORE).append("KEYSTORE_FORMAT");
	public static final IConfigPath KEYSTORE_LOCATION = ConfigFactory.createConfigPath(BROKER_KEYSTORE).append("KEYSTORE_LOCATION");
	public static final IConfigPath KEYSTORE_PASSWORD = ConfigFactory.createConfigPath(BROKER_KEYSTORE).append("KEYSTORE_PASSWORD");

	/**
	 * Username and X.509 token settings both live under the single BROKER_CREDENTIALS map.
	 */
	public static final IConfigPath USERNAMETOKEN_USERNAME = ConfigFactory.createConfigPath(BROKER_CREDENTIALS).append("USERNAMETOKEN_USERNAME");
	public static final IConfigPath USERNAMETOKEN_PASSWORD = ConfigFactory.createConfigPath(BROKER_CREDENTIALS).append("USERNAMETOKEN_PASSWORD");

	public static final IConfigPath X509TOKEN_ALIAS = ConfigFactory.createConfigPath(BROKER_CREDENTIALS).append("X509TOKEN_ALIAS");
	public static final IConfigPath X509TOKEN_PASSWORD = ConfigFactory.createConfigPath(BROKER_CREDENTIALS).append("X509TOKEN_PASSWORD");
	
	/**
	 * Resource keys passed with a config path to getResourceLabel to build row labels;
	 * RES_PASSWORD is reused for every password row in both layouts.
	 */
	public static final String		RES_LOCATION = "ws.location";
	public static final String		RES_PASSWORD = "ws.password";
	public static final String		RES_TYPE = "ws.type";
	public static final String		RES_ALIAS = "ws.alias";
	public static final String		RES_USERNAME = "ws.username";
	public static final String		RES_ISSUER = "ws.issuer";
	public static final String		RES_SERIAL_NUMBER = "ws.serial_number";

	/**
	 * These two buttons are placed only in the route layout, next to the destination certificate
	 * fields they fill and reset.
	 */
	private JButton m_browseCertificates =  new JButton(new BrowseCertificatesAction("wss.certificate"));
    private JButton m_clear =  new JButton(new ClearAction("wss.certificate_clear"));
    
	/**
	 * The token widgets further down are bound in both modes, but to different config paths in
	 * each; the store widgets are bound and shown only outside route mode.
	 */
	public JComboBox		m_truststoreType = new JComboBox();
	public JTextField		m_truststoreLocation = new JTextField();
	public JPasswordField	m_truststorePassword = new JPasswordField();

	public JComboBox		m_keystoreType = new JComboBox();
	public JTextField		m_keystoreLocation = new JTextField();
	public JPasswordField	m_keystorePassword = new JPasswordField();

	public JTextField		m_userName = new JTextField();
	public JPasswordField	m_userPassword = new JPasswordField();

	public JTextField		m_x509Alias = new JTextField();
	public JPasswordField	m_x509Password = new JPasswordField();
	
	/**
	 * Hold the certificate issuer DN and serial number; in route mode they are bound with
	 * EditRule.NEVER, so they change only through BrowseCertificatesAction and ClearAction.
	 */
	public JTextField		m_dnUser =  new JTextField();
	public JTextField		m_dnNumber = new JTextField();
	
	/**
	 * Set once by the constructors and read by initUI, initForm and setStores to pick the mode.
	 */
	protected boolean      m_isWSRouteType = false; 
	
	/**
	 * Stores offered by the certificate chooser; this stays null unless setStores is called in
	 * route mode.
	 */
	protected Object[] m_stores = null;

	/**
	 * Both constructors pass the "ws.params" resource key and differ only in the owner passed to
	 * the superclass.
	 */
	public WSSecurityDialog(JMAFrame mgmtConsole, IAttributeDescription parent, boolean isWSRouteType) 
	{
		super(mgmtConsole, "ws.params", parent);
		m_isWSRouteType = isWSRouteType;
	}

    public WSSecurityDialog(JConfigDialog parent, IAttributeDescription attrDescr, boolean isWSRouteType) 
    {
    	super(parent, "ws.params", attrDescr);
    	m_isWSRouteType = isWSRouteType;
    }

	/**
	 * Sets up the UI for use by the panels in this dialog.
	 * @throws java.lang.Exception
	 */
	protected void initUI() throws Exception 
	{
		// Route mode binds only the token and certificate fields, to DefinitionsPlugin paths; the
		// store combos receive no model and no adapter here.
		if (m_isWSRouteType == true) {
            createJTextFieldAdapter(DefinitionsPlugin.USERNAMETOKEN_USERNAME, m_userName, null);
            createJTextFieldAdapter(DefinitionsPlugin.USERNAMETOKEN_PASSWORD, m_userPassword, null);
            createJTextFieldAdapter(DefinitionsPlugin.X509TOKEN_ALIAS, m_x509Alias, null);
            createJTextFieldAdapter(DefinitionsPlugin.X509TOKEN_PASSWORD, m_x509Password, null);
            // The adapter returned by createJTextFieldAdapter is made non-editable, so the user
            // cannot type in the issuer and serial fields directly.
            createJTextFieldAdapter(DefinitionsPlugin.DESTINATION_CERTIFICATE_ISSUER_NAME, m_dnUser, null).setEditRule(EditRule.NEVER);
            createJTextFieldAdapter(DefinitionsPlugin.DESTINATION_CERTIFICATE_ISSUER_NUMBER, m_dnNumber, null).setEditRule(EditRule.NEVER);
		}
		else {
            // Each combo is filled with the allowed values of its own attribute before the adapter
            // that binds it is created.
            m_truststoreType.setModel(new DefaultComboBoxModel(getStringEnumeration(TRUSTSTORE_TYPE)));
            m_keystoreType.setModel(new DefaultComboBoxModel(getStringEnumeration(KEYSTORE_TYPE)));
    
    		// Runs before any adapter is created, so the three parent maps exist in the bean data
    		// when adapters for the nested store and credential paths are bound.
    		createOptionalSet();
    		new MultipleAspectDependentEditRule(this.getMediator(), 
                new ModelAspectId[] {
                    ModelAspectId.forName(KEYSTORE_LOCATION.toString())},
                new Object[] {null});
    
    		createJComboBoxAdapter(TRUSTSTORE_TYPE, m_truststoreType, null);
    		createJTextFieldAdapter(TRUSTSTORE_LOCATION, m_truststoreLocation, null);
    		createJTextFieldAdapter(TRUSTSTORE_PASSWORD, m_truststorePassword, null);
    
    		createJComboBoxAdapter(KEYSTORE_TYPE, m_keystoreType, null);
    		createJTextFieldAdapter(KEYSTORE_LOCATION, m_keystoreLocation, null);
    		createJTextFieldAdapter(KEYSTORE_PASSWORD, m_keystorePassword, null);
    	
    		createJTextFieldAdapter(USERNAMETOKEN_USERNAME, m_userName, null);
    		createJTextFieldAdapter(USERNAMETOKEN_PASSWORD, m_userPassword, null);
    		
    		createJTextFieldAdapter(X509TOKEN_ALIAS, m_x509Alias, null);
    		createJTextFieldAdapter(X509TOKEN_PASSWORD, m_x509Password, null);
		}
	}

	/**
	 * Initialize the form for this config dialog.
	 * @throws java.lang.Exception
	 */
	protected void initForm() throws Exception 
	{
		// The same flag that picked the bindings in initUI picks the layout here, so widgets and
		// bound paths stay matched.
		getContentPane().add((m_isWSRouteType == true) ? makeWSRoutePanels() : makeWSPanels());
	}

	private JPanel makeWSPanels() {

		// Four-entry layout spec, one per partition added at the end of the method.
		JPartitionPanel mainPanel = new JPartitionPanel(true, "p,p,p,p", null, 0, 0, 0);
		JPartitionPanel truststore   = new JPartitionPanel("Truststore");
		JPartitionPanel keystore     = new JPartitionPanel("Keystore");
		JPartitionPanel userNameToken   = new JPartitionPanel("User Name Token");
		JPartitionPanel x509Token       = new JPartitionPanel("X.509.v3 Token");
		// Each browse button opens a StoreLocationAction popup; the boolean sends the chosen path
		// to the keystore field (true) or the truststore field (false).
		JBrowseButton keystoreUrl =  new JBrowseButton(new StoreLocationAction(true));
		JBrowseButton truststoreUrl =  new JBrowseButton(new StoreLocationAction( false));

		truststore.addRow(getResourceLabel(TRUSTSTORE_TYPE, RES_TYPE), m_truststoreType);
		// The location row holds the text field followed by its browse button, in one shared row.
		truststore.addRow(getResourceLabel(TRUSTSTORE_LOCATION, RES_LOCATION), new JComponent[]{m_truststoreLocation, truststoreUrl});
		truststore.addRow(getResourceLabel(TRUSTSTORE_PASSWORD, RES_PASSWORD), m_truststorePassword);
		
		keystore.addRow(getResourceLabel(KEYSTORE_TYPE, RES_TYPE), m_keystoreType);
		keystore.addRow(getResourceLabel(KEYSTORE_LOCATION, RES_LOCATION), new JComponent[]{m_keystoreLocation, keystoreUrl});
		keystore.addRow(getResourceLabel(KEYSTORE_PASSWORD, RES_PASSWORD), m_keystorePassword);

		userNameToken.addRow(getResourceLabel(USERNAMETOKEN_USERNAME, RES_USERNAME), m_userName);
		userNameToken.addRow(getResourceLabel(USERNAMETOKEN_PASSWORD, RES_PASSWORD), m_userPassword);
		
		x509Token.addRow(getResourceLabel(X509TOKEN_ALIAS, RES_ALIAS), m_x509Alias);
		x509Token.addRow(getResourceLabel(X509TOKEN_PASSWORD, RES_PASSWORD), m_x509Password);
		
		// Partitions are added keystore first, then truststore, which differs from the order they
		// are filled above.
		mainPanel.add(keystore);
		mainPanel.add(truststore);
		mainPanel.add(userNameToken);
		mainPanel.add(x509Token);
		return mainPanel;
		
	}
	
	/**
	 * Builds the route layout: three partitions, with labels taken from the same DefinitionsPlugin
	 * paths that initUI bound in this mode.
	 */
	private JPanel makeWSRoutePanels() {
		JPartitionPanel topPanel = new JPartitionPanel(true, "p,p,p", null, 0, 0, 0);
		JPartitionPanel userNameToken   = new JPartitionPanel("Username Token");
		JPartitionPanel x509Token       = new JPartitionPanel("X.509.v3 Token");
		JPartitionPanel destCertificate = new JPartitionPanel(true, "Destination Certificate");

		userNameToken.addRow(getResourceLabel(DefinitionsPlugin.USERNAMETOKEN_USERNAME, RES_USERNAME), m_userName);
		userNameToken.addRow(getResourceLabel(DefinitionsPlugin.USERNAMETOKEN_PASSWORD, RES_PASSWORD), m_userPassword);

		x509Token.addRow(getResourceLabel(DefinitionsPlugin.X509TOKEN_ALIAS, RES_ALIAS), m_x509Alias);
		x509Token.addRow(getResourceLabel(DefinitionsPlugin.X509TOKEN_PASSWORD, RES_PASSWORD), m_x509Password);
		
		// Issuer and serial rows go in their own partition, and the buttons go in a second
		// partition under it inside destCertificate.
		JPartitionPanel datPanel = new JPartitionPanel();
		datPanel.addRow(getResourceLabel(DefinitionsPlugin.DESTINATION_CERTIFICATE_ISSUER_NAME, RES_ISSUER), m_dnUser);
		datPanel.addRow(getResourceLabel(DefinitionsPlugin.DESTINATION_CERTIFICATE_ISSUER_NUMBER, RES_SERIAL_NUMBER), m_dnNumber);

		JPartitionPanel datButtonPanel = new JPartitionPanel();
		JPanel tempDatPanel = new JPanel();
		// An empty JPanel takes the first slot of the merged row, ahead of the browse and clear
		// buttons.
		JComponent[] cmp = {tempDatPanel, m_browseCertificates, m_clear};
		JPartitionPanel tempPanel = JPartitionPanel.merge("r,p,p", false, 0, 0, 0, cmp);

		// The button row is added with a null label, so it has no caption.
		datButtonPanel.addRow((String) null, tempPanel);
		destCertificate.add(datPanel);
		destCertificate.add(datButtonPanel);

		topPanel.add(userNameToken);
		topPanel.add(x509Token);
		topPanel.add(destCertificate);
		return topPanel;
		
	}
		
	/**
	 * Ensures that the optional attributes are contained within an attributemap.  The
	 * optional attributes will not be created unless there's already an initial attribute
	 * map containing them.
	 * @throws Exception
	 */
	private void createOptionalSet() throws Exception 
	{
		// Make sure there's a keystore and truststore
		
		IAttributeMap brokerKeystore = (IAttributeMap)((ConfigBeanModel)getModel()).getData().getAttribute(BROKER_KEYSTORE);
		// Each of the three maps is created and stored only when getAttribute returns null, so a
		// map that is already there, with its values, is left as it is.
		if (brokerKeystore == null) {
		    brokerKeystore = ((ConfigBeanModel)getModel()).getData().createAttributeMap("BROKER_KEYSTORE");
		    ((ConfigBeanModel)getModel()).getData().setAttribute(BROKER_KEYSTORE, brokerKeystore);
		}
		
		IAttributeMap brokerTruststore = (IAttributeMap)((ConfigBeanModel)getModel()).getData().getAttribute(BROKER_TRUSTSTORE);
		if (brokerTruststore == null) {
			brokerTruststore = ((ConfigBeanModel)getModel()).getData().createAttributeMap("BROKER_TRUSTSTORE");
			((ConfigBeanModel)getModel()).getData().setAttribute(BROKER_TRUSTSTORE, brokerTruststore);
		}

    	// Make sure there's credentials
		
		IAttributeMap brokerCredentials = (IAttributeMap)((ConfigBeanModel)getModel()).getData().getAttribute(BROKER_CREDENTIALS);
		if (brokerCredentials == null) {
			brokerCredentials = ((ConfigBeanModel)getModel()).getData().createAttributeMap("BROKER_CREDENTIALS");
			((ConfigBeanModel)getModel()).getData().setAttribute(BROKER_CREDENTIALS, brokerCredentials);
		}    	
	}
   
	/**
	 * Calls outside route mode are ignored, which leaves m_stores null in that mode.
	 */
	public void setStores(Object[] stores) {
		if (m_isWSRouteType == true) {
			m_stores = stores;
		}
	}

    /**
     * Returns <code>true</code> if the only store is a 
     * "null" store, ie. a store whose value is <i>null</i>.
     */
    private boolean isStoreDataEmpty() {
    	// A store array that was never set counts as not empty, so the chooser is still opened,
    	// with null stores.
    	if (m_stores == null) {
    		return false;
    	}
    	// Only an array of exactly one null element counts as empty: {null} gives true, while {}
    	// or {s1} give false.
    	if (m_stores.length == 1 && m_stores[0] == null) { 
			return true;
		}
    	return false;
    }
    
    class ClearAction extends BasicGuiAction 
    {
        public ClearAction(String sCmd) 
        {
            super(sCmd);
        }

        public void actionPerformed(ActionEvent ev) 
        {
            // Resets both certificate fields without touching the bound token fields.
            m_dnUser.setText(DEFAULT_VAL);
            m_dnNumber.setText(DEFAULT_VAL);
        }
    }

    /**
     * Handles the "Browse ..." button to choose from a directory of 
     * available CertificateStore(s) and select a certificates for 
     * Destination used in WS sections
     */
    class BrowseCertificatesAction extends BasicGuiAction 
    {
        public BrowseCertificatesAction(String sCmd) 
        {
            super(sCmd);
        }

        public void actionPerformed(ActionEvent arg0) 
        {
			// The check and the chooser run later on the event queue rather than directly inside
			// the button handler.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		            // With no usable store, a message is shown and the method returns before any
		            // chooser is created.
		            if (isStoreDataEmpty() ) {
		            	String explanation = "Unable to create a list of CertificateStore(s) to choose certificates from.\n At least one CertificateStore should exists in Domain";
		            	// Walks two parents up from this dialog's plugin; the message text changes
		            	// only when that plugin is a BrokerPlugin.
		            	IPlugin plugin = (IPlugin) ((AbstractGUIPlugin) getPlugin()).getParent().getParent();
		                if ((plugin != null) && (plugin instanceof BrokerPlugin)) {
		                    explanation = "To load certificates broker must specify a CertificateStore.";
						}
		                MgmtConsole.getMgmtConsole().notifyMessage(3, explanation, true);
						return;
		            }

					// The chooser receives this dialog as its owner and the current stores; its
					// close command and chosen location are read right after setVisible returns.
					CertificatesChooserDialog dlg = new CertificatesChooserDialog(WSSecurityDialog.this, "wss_certificates_chooser", m_stores);
					dlg.setVisible(true);
					// The fields are filled only when the close command is 0; any other close
					// leaves them unchanged.
					if (dlg.getCloseCommand() == 0)
						setDestinationsFields(dlg.m_location);
				}
			});
        }
        
        /**
         * Loads the config element at the chosen location as an IConfigBeanFile, parses its
         * contents as an X.509 certificate, and copies out the issuer name and serial number.
         */
        private void setDestinationsFields(String location) {
            try {
            	IConfigBeanFile certificate = (IConfigBeanFile)getPluginContext().getConnectionInfo().getConfigServer().loadConfigElement(location);
            	X509Certificate x509 = CertUtil.loadX509Certificate(certificate.getContents());
            	m_dnUser.setText(x509.getIssuerDN().getName());
            	// The serial is a BigInteger, so toString writes it in decimal digits.
            	m_dnNumber.setText((x509.getSerialNumber()).toString());
            } catch (Exception ex) {
            	// Any failure while loading or parsing returns quietly; a failure before the first
            	// setText leaves both fields as they were.
            	return; 
            }
        }
    }

	class BrowseSonicFSAction
    extends BasicGuiAction 
	{
		/**
		 * Chooses which location field the selected file's URL is written to.
		 */
		boolean isKeystore = false;
		public BrowseSonicFSAction(boolean isKeystore) {
			super("broker.ws.location_sonicfs");
			this.isKeystore = isKeystore;
		}
		
		public void actionPerformed(ActionEvent e) 
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() 
				{
					// get the directory service
					IDirectoryFileSystemService directoryService = 
						getPlugin().getPluginContext().getConnectionInfo().getDirectoryService();
		
					// The chooser browses the directory file system taken from the plugin's
					// connection info, not the local disk.
					JSonicFileChooser fileChooser = new JSonicFileChooser(directoryService, "dummy");
					fileChooser.setDialogTitle(new StringBuffer().append("Specify ").append(isKeystore ? "Keystore" : "Truststore").append(" location").toString());
					
					// A non-empty current location is used as the starting directory, so reopening
					// the chooser starts near the previous choice.
					String fileURL = (isKeystore ? m_keystoreLocation.getText() : m_truststoreLocation.getText());
					
					if ((fileURL != null) && (fileURL.length() > 0)) 
					{
						fileChooser.setCurrentDirectory(fileURL);
					}

					// Only an approved selection with a non-null file changes a location field;
					// cancelling leaves both fields untouched.
					int returnVal = fileChooser.showOpenDialog(WSSecurityDialog.this);
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
							
						// The selected file is cast to SonicFSFile, and its toURL string, not a
						// local path, becomes the location.
						SonicFSFile sonicFile = (SonicFSFile)fileChooser.getSelectedFile();
						if (sonicFile != null)
						{
							try
							{
								String temp = sonicFile.toURL();
								if (isKeystore)
									m_keystoreLocation.setText(temp);
								else
									m_truststoreLocation.setText(temp);									
								
							}
							catch(Throwable ex)
							{
			                    // Any Throwable from building the URL or setting the text is
			                    // reported through the management console instead of being
			                    // rethrown.
			                    MgmtConsole.getMgmtConsole().notifyMessage(
			                    		4,
			                            "Unable to set store location.",
			                            ex,
			                            true);	
							}
						}
					}
				}
			});
		}
	}

	class BrowseAction
	extends BasicGuiAction 
	{
		boolean isKeystore = false;
		
		public BrowseAction(boolean isKeystore) {
			super("broker.ws.location_local");
			this.isKeystore = isKeystore;
		}
		
        public void actionPerformed(ActionEvent e) 
        {
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run()
        		{
		            // Local-disk counterpart of BrowseSonicFSAction, with the same field choice
		            // and error handling.
		            JFileChooser fileChooser = new JFileChooser();
		            fileChooser.setCurrentDirectory(new File("c:\\"));
		            fileChooser.setDialogTitle(new StringBuffer().append("Specify ").append(isKeystore ? "Keystore" : "Truststore").append(" location").toString());
		            int returnVal = fileChooser.showOpenDialog(WSSecurityDialog.this);
		            if (returnVal == JFileChooser.APPROVE_OPTION)
		            {
		            	File file = fileChooser.getSelectedFile();
		            	if (file != null) 
		            	{
		            		try 
		            		{
			            		// The absolute local path, not a URL, is written into the location
			            		// field.
			            		String temp = file.getAbsolutePath();
			            		if (isKeystore)
			            			m_keystoreLocation.setText(temp);
			                    else
			                    	m_truststoreLocation.setText(temp);		
		            		}
		            		catch(Throwable ex)
		            		{
			                    MgmtConsole.getMgmtConsole().notifyMessage(
			                    		4,
			                            "Unable to set store location.",
			                            ex,
			                            true);	
		            		}
		            	}
		            }
        		}
        	});
        }
    }

	/**
	 * Action behind each browse button; it offers a choice between a local file and a directory
	 * file system file for the same store.
	 */
	class StoreLocationAction
	extends BasicGuiAction 
	{
		private boolean isKeystore;
		
		public StoreLocationAction(boolean isKeystore)
		{
			super("broker.acceptor.default.choose");
			this.isKeystore = isKeystore;
		}
		
		public void actionPerformed(ActionEvent e) 
		{
			JPopupMenu menu;
			
			try
			{
				// A new popup is built on every click, with both entries carrying this action's
				// keystore flag.
				menu = new JPopupMenu("-");
		
				menu.add(new JBasicMenuItem(new BrowseAction(isKeystore)));
				menu.add(new JBasicMenuItem(new BrowseSonicFSAction(isKeystore)));
		  
				if (menu.getComponentCount() > 0) 
				{
					// The event source is cast to JButton, so this action has to be fired from a
					// button; the popup is placed at the origin that Helper computes for that
					// button.
					JButton menuSource = (JButton) e.getSource();			
					Point point = Helper.getPopupMenuOrigin(menuSource, menu);
					menu.show(menuSource, point.x, point.y);
				}
			} 
			catch (Exception ex)
			{
                // Failures while building or showing the popup are reported with the same message
                // as the browse actions.
                MgmtConsole.getMgmtConsole().notifyMessage(
                		4,
                        "Unable to set store location.",
                        ex,
                        true);	
			}
		}
	}	
}
