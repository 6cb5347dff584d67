/*
 * Builds the configuration dialog shared by the direct route variants. Its "General" tab holds a
 * Parameters section (name, URL, an optional routing acceptor, group-by-URL, an optional
 * content-reply checkbox and a WS security button), an Authentication section and a Connection
 * Options section. initUI must run before initForm: initUI creates the proxy override panel and,
 * through makeGeneralPanel, the content-reply checkbox, and initForm then binds these and the
 * other fields to model aspects through adapters tied to the edit mediator. The nested validator
 * checks on creation that the name is unique. On edit it requires a reply user in secure setups
 * and validates the proxy overrides.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.DomainComboBoxAdapter;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPasswordButtonViewAspectAdapter;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mq.gui.config.WSParametersValidator;
import com.bradetec.mq.gui.config.WSSecurityDialog;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigType;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JTextFieldAdapter;

public class JDirectBaseDialog extends JAbstractDefinitionDialog
{
	/**
	 * Resource key passed to getResourceUnit to get the unit label shown after the retry interval
	 * and the timeout fields.
	 */
	public static final String UNIT_SECS = "seconds";

	JTextField m_routeName = new JTextField();   
	JTextField m_user = new JTextField();
	JButton	m_password = new JButton("Set Password...");
	JTextField m_URL = new JTextField();   
	JTextField m_routeAcceptor = new JTextField();
	/**
	 * Created only in makeGeneralPanel and only when m_hasContentReply is true, so it stays null
	 * otherwise; initForm touches it only under the same flag.
	 */
	JCheckBox m_contentreply;
	JCheckBox m_orderedAcrossDestination = new JCheckBox();
	
	/**
	 * Created in initUI; subclasses place it on their Advanced tab, call initGui from their
	 * initForm and rely on validateValues in the validator.
	 */
	JBrokerProxyOverridePanel m_panelProxyOverrides = null;
	JTextField m_retryinterval = new JTextField();
    /**
     * The button is added to the form only for the WS route type, although it is always
     * constructed.
     */
    private JButton m_wsSecurity = new JButton( new SetWSSecurityAction("broker.ws") );
	
	boolean m_hasContentReply;
	/**
	 * Subclasses set this to true in their constructors; it decides whether validateModelEdit
	 * calls the proxy panel's validateValues.
	 */
	boolean m_hasProxyOverride = false;
	boolean m_isWSType;
	// password visibility aspect adapter, used as the source when notifying the mediator of changes
	ViewAspectAdapter vaa_sec = null;
	
	class SetWSSecurityAction extends BasicGuiAction
	{
		public SetWSSecurityAction(String actionName)
		{
			super(actionName);
		}

		public void actionPerformed(ActionEvent ae)
		{
			try
			{
				JDirectBaseDialog dialog = JDirectBaseDialog.this;
				ConfigBeanModel model = (ConfigBeanModel)dialog.getModel();
                // Called before getCertificateStores is read and handed to the sub-dialog below.
                dialog.getCertificatesInCertificateStore();

				IAttributeMap wsParam = (IAttributeMap)model.getData().getAttribute( DefinitionsPlugin.WSS_PARAMETERS );
				IAttributeDescription wsParamDesc = getModelMetaData().getAttributeDescription( DefinitionsPlugin.WSS_PARAMETERS );
				WSSecurityDialog d = new WSSecurityDialog( (JMAFrame)JDirectBaseDialog.this.getParent(),
						wsParamDesc,
						true
						);
				d.setStores(getCertificateStores());     
				// The sub-dialog edits a separate ConfigBeanModel wrapping the current WSS
				// parameters map; the route's own data is only written when the user confirms.
				d.editInstance(getPlugin(), new ConfigBeanModel(wsParam, wsParamDesc, null), false);
				d.setValidator( new WSParametersValidator(true) );
				d.setVisible(true);
				// Only close command 0 copies the edited map back into the route's data; any other
				// close value leaves the data untouched.
				if (d.getCloseCommand() == 0)
				{
					IAttributeMap ret =  (IAttributeMap)(((ConfigBeanModel)d.getModel()).getData());
					((ConfigBeanModel)JDirectBaseDialog.this.getModel()).getData().
							setAttribute(DefinitionsPlugin.WSS_PARAMETERS, ret);
					// The map was written into the model directly rather than through an adapter,
					// so the mediator is told of the change explicitly. The password adapter
					// serves as the event source, which means initForm must already have set
					// vaa_sec.
					getEditForm().getModelEditMediator().stateChanged( new ChangeEvent(vaa_sec) );
				}
				d.dispose();
			}
			catch( Exception e )
			{
				// Any failure, including a failed cast of the attribute to IAttributeMap, goes to
				// the console's notifyMessage instead of leaving the event handler.
				MgmtConsole.getMgmtConsole().notifyMessage(4, e.getMessage(), e, true);
			}
		}
		
	}
	/**
	 * md must be an IConfigType or the cast throws. Only the type name "MQ_ROUTE_DIRECT_WS" turns
	 * on the routing acceptor field and the WS security button. isContentReply decides whether the
	 * content-reply checkbox and the tab toggling exist.
	 */
	public JDirectBaseDialog(JMAFrame parent, IAttributeDescription md, boolean isContentReply)
	{
		super(parent,"broker.definitions", md );
		m_hasContentReply = isContentReply;
		m_isWSType = (((IConfigType)md).getName()).equals("MQ_ROUTE_DIRECT_WS");
		setValidator( new LocalConfigBeanValidator() );
	}

	public void initUI() throws Exception
	{
		m_panelProxyOverrides = new JBrokerProxyOverridePanel(this);
		addTabPanel("General", makeGeneralPanel());
	}


	/**
	 * Calls initGenericPanelAdapters first, which also assigns vaa_sec, used later by the WS
	 * security action.
	 */
	public void initForm() throws Exception
	{
		initGenericPanelAdapters();
		createJTextFieldAdapter(DefinitionsPlugin.RETRY_INTERVAL, m_retryinterval, new IntToStringConverter() );	
		if( m_hasContentReply )
		{
	        // Requires that tabs named "Oneway" and "Content Reply" were added before initForm
	        // runs. indexOfTab returns -1 for an absent tab, and setEnabledAt rejects that index
	        // with an exception.
	        ChangeListener cl = new ChangeListener(){
	            public void stateChanged(ChangeEvent ce)
	            {
	                JTabbedPane tabbedPane = getTabbedPane();

	                int pane1 = tabbedPane.indexOfTab("Oneway"); 
	                int pane2 = tabbedPane.indexOfTab("Content Reply"); 


	                tabbedPane.setEnabledAt(pane1, !m_contentreply.isSelected()); // disable Oneway panel
	                tabbedPane.setEnabledAt(pane2, m_contentreply.isSelected());        // enable Content Reply panel
	            }
	        };
	        
			createJCheckBoxAdapter( DefinitionsPlugin.CONTENT_REPLY, m_contentreply, null ).addChangeListener( cl );
	        // Run once by hand so the tab states match the loaded checkbox value. The event
	        // argument is never read, so passing null is fine.
	        cl.stateChanged(null); 
        }
 	
	}


	private JPanel makeGeneralPanel()  throws Exception
	{
		if ( m_hasContentReply) 
			m_contentreply = new JCheckBox();
							
		JPartitionPanel p = new JPartitionPanel(true,
										"p,p,p,r",
										null );
		
		JPartitionPanel gp = new JPartitionPanel( "Parameters");

		gp.addRow( 
				getResourceLabel( DefinitionsPlugin.NODE_NAME,                  "definition.nodename" ),
				m_routeName
				);
		
		gp.addRow( 
			getResourceLabel( DefinitionsPlugin.URL,                "definition.url" ),
			m_URL
			);
		
		// Kept in step with initGenericPanelAdapters, which binds m_routeAcceptor only for the
		// same WS type.
		if (m_isWSType)
		{
			gp.addRow( 
				getResourceLabel( DefinitionsPlugin.ROUTING_ACCEPTOR,				"definition.routing_acceptor" ),
				m_routeAcceptor
				);
		}

		gp.addRow( 
				getResourceLabel( DefinitionsPlugin.GROUP_BY_URL,				"definition.groupbyurl" ),
				m_orderedAcrossDestination
				);
		
		if ( m_hasContentReply)
	    {
	        gp.addRow( 
					getResourceLabel( DefinitionsPlugin.CONTENT_REPLY,             "definition.content.reply" ),
					m_contentreply
					);
	  
	    }
		
		if (m_isWSType)
		{
			// An empty JPanel goes in front of the button in the same merged row, the same way the
			// password button row is built below.
			gp.addRow( (String)null,
					JPartitionPanel.merge("r,p", false, 0, 0, 0,
						new JComponent[]{ new JPanel(), m_wsSecurity } )
				);			
		}
		
		
		JPartitionPanel credentials = new JPartitionPanel( "Authentication" );
		
		credentials.addRow( 
			getResourceLabel( DefinitionsPlugin.USER_NAME,         "definition.user" ),
			m_user
			);
				
		credentials.addRow( (String)null,
			JPartitionPanel.merge("r,p", false, 						 
				new JComponent[]{ new JPanel(), m_password } )
			);

		
		p.add( gp );
		p.add( credentials );
		
		p.add( makeConnectionPanel() );

		return p;
	}

	private JPanel makeConnectionPanel() throws Exception
	{
		JPartitionPanel poPanel = new JPartitionPanel( "Connection Options" );
	
		String secs = getResourceUnit(UNIT_SECS);				
		
		JLabel lOutbounBroker = getResourceLabel( DefinitionsPlugin.BROKER, "definition.broker" );
		// For a non-cluster broker the combo and its label are disabled here, and the adapter in
		// initGenericPanelAdapters gets EditRule.NEVER, so the value cannot be edited.
		if( !isCluster() )
		{
			m_outboundBroker.setEnabled( false );
			lOutbounBroker.setEnabled( false );
		}

		poPanel.addRow(  
			getResourceLabel( DefinitionsPlugin.RETRY_INTERVAL, "definition.retry.interval" ),
			m_retryinterval,
			secs
			);
		poPanel.addRow( 
			lOutbounBroker,
			m_outboundBroker
			);
		return poPanel;
	}

	private void  initGenericPanelAdapters() throws Exception
	{
		// EditRule.FOR_INIT lets the route name be set only while the instance is first created.
		new JTextFieldAdapter ( 
							getModelAspectId(DefinitionsPlugin.NODE_NAME),
							m_routeName,	
							EditRule.FOR_INIT,
							new ValidNameFromTextFieldConverter(9),
							getEditForm().getModelEditMediator() );

		new DomainComboBoxAdapter( 
				getModelAspectId(DefinitionsPlugin.BROKER),
				m_outboundBroker,
				(isCluster()?EditRule.ALWAYS:EditRule.NEVER),
				new MembersConverter(),
				getEditForm().getModelEditMediator() );

		createJTextFieldAdapter(DefinitionsPlugin.USER_NAME,m_user,null);
		// Unlike the other adapters, this one is registered with getMediator() rather than the
		// edit form's mediator. It is kept in vaa_sec so it can serve as an event source.
		vaa_sec = new JPasswordButtonViewAspectAdapter (
							ModelAspectId.forName(DefinitionsPlugin.USER_PASSWORD.toString()),
							JDirectBaseDialog.this.m_password,	
							EditRule.ALWAYS,
							null,
							JDirectBaseDialog.this.getMediator(),
							false);
		createJTextFieldAdapter(DefinitionsPlugin.URL,m_URL,null);
		if ( m_isWSType)
			createJTextFieldAdapter(DefinitionsPlugin.ROUTING_ACCEPTOR,m_routeAcceptor,null);
		createJCheckBoxAdapter( DefinitionsPlugin.GROUP_BY_URL, m_orderedAcrossDestination, null );  
		
	}

	protected boolean isContentReplySupported() 
	{
		return m_hasContentReply;
	}


	protected boolean isProxyOverrideSupported() 
	{
		return m_hasProxyOverride;
	}

	public class LocalConfigBeanValidator extends ConfigBeanValidator
	{
		
		public void validateModelCreation( ModelObjectAdapter cmoa ) throws ModelValidationException
		{
			super.validateModelCreation(cmoa);
	
			ConfigBeanModel model = (ConfigBeanModel)cmoa.getModelObject();

			// validate that name is not already taken
			String newDefName = (String)model.getData().getAttribute( DefinitionsPlugin.NODE_NAME );
	
			// A null name skips the uniqueness check; anything else goes to the plugin, which may
			// throw ModelValidationException.
			if( newDefName!=null )
				((DefinitionsPlugin)getPlugin()).checkNodeNameUniqueness( newDefName, cmoa );
		}

		public void validateModelEdit(ModelObjectAdapter cmoa) throws ModelValidationException
		{
			super.validateModelEdit(cmoa);

			try {
				// If the content-reply aspect value is null, unboxing it throws
				// NullPointerException. The generic catch below turns that into "Unable to
				// validate model."
				if(isContentReplySupported() && 
					((Boolean)cmoa.getAspectValue(ModelAspectId.forName(DefinitionsPlugin.CONTENT_REPLY.toString()))).booleanValue()  )
				{
					if( isBrokerOrClusterSecure() )
					{
						String user = (String)cmoa.getAspectValue(ModelAspectId.forName(DefinitionsPlugin.CONTENT_REPLY_USER.toString()));
						
						// A reply user that is blank or whitespace only is rejected in this case,
						// e.g. "  " trims to length 0.
						if( user == null || user.trim().length() == 0 )
							throw new ModelValidationException( new ConfigServiceException( "Reply User is a required field" ) );
					}			
				}
				if(isProxyOverrideSupported() )
				{
					m_panelProxyOverrides.validateValues();
				}
			} catch (ModelValidationException e) {
			    throw e;
			} catch (Exception e) {
				throw new ModelValidationException( "Unable to validate model." , e );
			} 
	    
		}	
	}
	
}
