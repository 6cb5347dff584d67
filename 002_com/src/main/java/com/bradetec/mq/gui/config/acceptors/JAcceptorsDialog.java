/*
 * Edits a broker's acceptor settings in a two-tab dialog: "General" picks the default primary and
 * interbroker acceptors, and "HTTP" holds thread counts and timeouts. initUI builds the panels and
 * creates the HTTP text fields, and initForm then binds those fields to model attributes, so
 * initUI must run first. The two defaults are not typed in. Each is held by a
 * JDefaultAcceptorViewAspectAdapter that stores an acceptor URL and resolves it against the
 * model's acceptor list, and it is set through a chooser dialog or cleared with a button. Reads of
 * the acceptor list lock on the model's config server object.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JTextFieldAdapter;

/**
 * Default tabbed dialog for acceptors configuration
 */
public class JAcceptorsDialog extends JConfigTabbedDialog  {
    // TextField components
    JTextField              m_minThread;            // HTTP min threads connected to clients
    /**
     * Like m_minThread above, this field and the three after it stay null until
     * makeHttpThreadsPanel and makeHttpTimeoutPanel create them during initUI, so binding them in
     * initForm before that would pass null fields.
     */
    JTextField              m_maxThread;            // HTTP max threads connected to clients
    JTextField              m_clientIdleTimeout;    // HTTP client idle timeout
    JTextField              m_clientReadTimeout;    // HTTP client read timeout
    JTextField              m_brokerReadTimeout;    // HTTP broker read timeout

    /**
     * Created when the object is built, because makeGeneralPanel wraps the default fields in
     * adapters before it lays anything out.
     */
    JTextField              m_defaultPrimary = new JTextField();
    JTextField              m_defaultInterbroker = new JTextField();
    JButton                 m_clearInterbroker = new JButton();
    /**
     * The JButton made here is replaced by a JBrowseButton in makeGeneralPanel, and that
     * replacement is the one placed on the panel and disabled outside a cluster.
     */
    JButton                 m_btnInterbroker = new JButton();
    JTextField              m_defaultRoutingUrl = new JTextField();

    // Default primary/interbroker fields
    JDefaultAcceptorViewAspectAdapter   m_vaaPrimary;
    /**
     * The primary's chooser action also reads and writes this adapter, to carry a primary change
     * over to the interbroker.
     */
    JDefaultAcceptorViewAspectAdapter   m_vaaInterbroker;

    
    /**
     * Construct the ui structure.
     * 
     * @param parent
     *            Parent frame.
     * @param resolver
     *            Attribute description for translation between resource bundle properties and
     *            attribute ids.
     */
    public JAcceptorsDialog(JMAFrame parent, IAttributeDescription resolver) {
        super(parent, "broker.acceptors", resolver);
    }


    @Override
    public void initUI() throws Exception {
        // The panel builders run here, so this is where the HTTP text fields and both default
        // adapters come into existence.
        addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
        addTabPanel("HTTP", JPartitionPanel.wrap(makeHttpPanel()));

    }
    
   
    /**
     * Called to fill fields when dialog is shown.
     */
    public void initForm() throws Exception {
    	
        // HTTP settings
        createJTextFieldAdapter(AcceptorsPlugin.HTTP_THREAD_MIN, m_minThread, new IntToStringConverter());
        // Thread counts convert as int and the three timeouts, which the panel labels "ms",
        // convert as long. Each call needs its field to be non-null already.
        createJTextFieldAdapter(AcceptorsPlugin.HTTP_THREAD_MAX, m_maxThread, new IntToStringConverter());
        createJTextFieldAdapter(AcceptorsPlugin.HTTP_CLIENT_IDLE, m_clientIdleTimeout, new LongToStringConverter());
        createJTextFieldAdapter(AcceptorsPlugin.HTTP_CLIENT_READ, m_clientReadTimeout, new LongToStringConverter());
        createJTextFieldAdapter(AcceptorsPlugin.HTTP_BROKER_READ, m_brokerReadTimeout, new LongToStringConverter());
        createJTextFieldAdapter(AcceptorsPlugin.DEFAULT_ROUTING_URL, m_defaultRoutingUrl, null);

    }
	
    /**
     * The adapters are built before the buttons because ClearInterbrokerAction and both
     * DefaultAcceptorActions capture an adapter when they are constructed.
     */
    private JPanel makeGeneralPanel() {

    	// Re-map these adapters to our new derived adapter class for intercepting the String values.
    	m_vaaPrimary = new JDefaultAcceptorViewAspectAdapter(
                ModelAspectId.forName(AcceptorsPlugin.DEFAULT_PRIMARY.toString()),
                m_defaultPrimary,
                getMediator());
    
		// All three interbroker controls (chooser, clear action and isCluster lockout) act on this
		// adapter, not on the text field directly.
		m_vaaInterbroker = new JDefaultAcceptorViewAspectAdapter(
	                ModelAspectId.forName(AcceptorsPlugin.DEFAULT_INTERBROKER.toString()), 
	                m_defaultInterbroker,
	                getMediator());
		
		// Install a button listener to clear the interbroker default and pass in the new derived class so we can make it inspect
		// the string values.
		m_clearInterbroker.setAction(new ClearInterbrokerAction(m_vaaInterbroker));
		
		final int gap = 0;
        final JPartitionPanel panel = new JPartitionPanel(true, "p,r", null);

        final JPartitionPanel defaultsPanel = new JPartitionPanel("Defaults");
        
		// The first key is passed on as the chooser dialog's title, and the second names the
		// action for BasicPluginAction.
		m_btnInterbroker = new JBrowseButton(new DefaultAcceptorAction(
				getPlugin(),
				m_vaaInterbroker,
				"broker.acceptors.interbroker.chooser",
				"broker.acceptor.interbroker.choose"));
																			   
		JBrowseButton primaryBrowseButton = new JBrowseButton(new DefaultAcceptorAction(
				getPlugin(),
				m_vaaPrimary,
				"broker.acceptors.default.chooser",
				"broker.acceptor.default.choose"));
        
        defaultsPanel.addRow(getResourceLabel(AcceptorsPlugin.DEFAULT_PRIMARY,"acceptor.default.primary"),
                             new JComponent[] { m_defaultPrimary, primaryBrowseButton});

        
        defaultsPanel.addRow(getResourceLabel(AcceptorsPlugin.DEFAULT_INTERBROKER,"acceptor.default.interbroker"),
        		new JComponent[]{m_defaultInterbroker, m_btnInterbroker});
        
        // This row has no label. An empty filler panel comes before the clear button in the merged
        // component.
        defaultsPanel.addRow((String)null,
            JPartitionPanel.merge("r,p", false, gap, gap, gap,
            	new JComponent[]{new JPanel(), m_clearInterbroker}));
        
        panel.add(defaultsPanel);

        // Outside a cluster only the interbroker controls are locked. The primary default stays
        // selectable.
        if (!isCluster()) {
            m_vaaInterbroker.setEditRule(EditRule.NEVER);
            m_clearInterbroker.setEnabled(false);
            m_btnInterbroker.setEnabled(false);
        }
        
        return panel;
    }

    private JPanel makeHttpPanel() {
        // Three slots: threads, timeouts and an empty JPanel as the last entry.
        final JPartitionPanel panel = new JPartitionPanel(true, "p,p,r", null, 0, 0, 0);
        panel.add(makeHttpThreadsPanel());
        panel.add(makeHttpTimeoutPanel());
        panel.add(new JPanel());
        return panel;
    }
    
    private JPanel makeHttpThreadsPanel() {
        // The fields are created here rather than where they are declared, which is why initForm
        // depends on initUI.
        m_minThread         = new JTextField();
        m_maxThread         = new JTextField();

        final JPartitionPanel panel = new JPartitionPanel("Threads");
        panel.addRow(getResourceLabel(AcceptorsPlugin.HTTP_THREAD_MIN, "acceptor.http.thread_min"), m_minThread, null);
        panel.addRow(getResourceLabel(AcceptorsPlugin.HTTP_THREAD_MAX, "acceptor.http.thread_max"), m_maxThread, null);
        return panel;
    }

    private JPanel makeHttpTimeoutPanel() {
        m_clientIdleTimeout = new JTextField();
        m_clientReadTimeout = new JTextField();
        m_brokerReadTimeout = new JTextField();

        JPartitionPanel panel = new JPartitionPanel("Timeouts");
        panel.addRow(getResourceLabel(AcceptorsPlugin.HTTP_CLIENT_IDLE, "acceptor.http.client_idle"), m_clientIdleTimeout, "ms");
        panel.addRow(getResourceLabel(AcceptorsPlugin.HTTP_CLIENT_READ, "acceptor.http.client_read"), m_clientReadTimeout, "ms");
        panel.addRow(getResourceLabel(AcceptorsPlugin.HTTP_BROKER_READ, "acceptor.http.broker_read"), m_brokerReadTimeout, "ms");
        return panel;
    }


    /**
     * inner class handling chooser panel.
     */
    class DefaultAcceptorAction extends BasicPluginAction {
    	
        /**
         * Set once in the constructor. The chosen URL is written back through this adapter.
         */
        private JDefaultAcceptorViewAspectAdapter m_adapter;
        private String title = "";
        
        public DefaultAcceptorAction(IPlugin plugin, 
        							JDefaultAcceptorViewAspectAdapter adapter,
									String title,
        						 String keyActionName) {
        	
            super(plugin, keyActionName);
            this.title = title;
            this.m_adapter = adapter;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
        	
            super.actionPerformed(e);

            try {
                // Each entry is a two-element array holding the acceptor's name and its URL, in
                // the model's list order. Null list entries are skipped.
                ArrayList acceptorList = new ArrayList();
                ConfigBeanModel model = (ConfigBeanModel)JAcceptorsDialog.this.getModel();
                
                // The same lock is taken by findAcceptorEntry, so the list is not read while other
                // holders of the config server lock are using it.
                synchronized(((IConfigBean)model.getData()).getConfigServer()) {

                    Object attr = model.getData().getAttribute(AcceptorsPlugin.ACCEPTORS);
                    Iterator itr = ConfigHelper.getAttributeIterator(attr);

                    while (itr.hasNext()) {
                        IConfigBean bean = (IConfigBean)ConfigHelper.getNextAttribute(attr, itr);
                        if (bean == null)
                            continue;
                        String []data = new String [2];
                        data[0] = (String)bean.getAttribute(AcceptorsPlugin.ACCEPTOR_NAME);
                        data[1] = (String)bean.getAttribute(AcceptorsPlugin.ACCEPTOR_URL);
                        acceptorList.add(data);
                    }
                } // end synch
                // This is "" when no default is set, because getUrl swallows the failure from a
                // null bean.
                final String selUrl = m_adapter.getUrl();
                final JAcceptorChooserDialog dlg = new JAcceptorChooserDialog(JAcceptorsDialog.this, acceptorList,selUrl, title);
	            // Only building the list and the dialog is covered by the catch below. Anything
	            // thrown inside run, such as an IllegalArgumentException from setUrl, escapes it.
	            SwingUtilities.invokeLater(new Runnable() {	            	
	            	public void run() {
	            		dlg.setVisible(true);
	            		// The adapter is written only for close command 0 and a URL that differs
	            		// from the one shown at open time. Picking the same acceptor again leaves
	            		// the model untouched.
	            		if (dlg.getCloseCommand() == 0 &&
		            			m_adapter != null &&
		            			!selUrl.equals(dlg.getSelectedAcceptorUrl()))
		                {
	            			m_adapter.setUrl(dlg.getSelectedAcceptorUrl());
	            			
	            			// Handle cascading of changes from primary to interbroker if proxying
	            			ModelAspectId primaryId = ModelAspectId.forName(AcceptorsPlugin.DEFAULT_PRIMARY.toString());
	            			if(m_adapter.equals(getMediator().getViewAspectAdapter(primaryId))) {
	            				String interbrokerUrl = m_vaaInterbroker.getUrl();
	            				if(interbrokerUrl != null) {
	            					if(selUrl.equals(interbrokerUrl)) {
	            						m_vaaInterbroker.setUrl(dlg.getSelectedAcceptorUrl());
	            					}
	            				}
	            			}
		                }
	            	}
	            });


            } catch (Exception ex) {
                // The failure is reported to the console and not rethrown, so the dialog stays
                // open with its old values.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to set default acceptor.", ex, true);
            }
        }
    }

	/**
	 * Gives the user a way to unset the interbroker default, since its field cannot be typed into.
	 */
	class ClearInterbrokerAction extends BasicGuiAction {

		private JDefaultAcceptorViewAspectAdapter m_adapter;
		
		public ClearInterbrokerAction(JDefaultAcceptorViewAspectAdapter adapter) {
			super("broker.acceptor.interbroker.clear");
			this.m_adapter = adapter;
		}
		
		/**
		 * clearUrl routes through setViewAspectValue(null), which nulls the stored URL and empties
		 * the text.
		 */
		public void actionPerformed(ActionEvent arg0) {
            // Clears the interbroker default.
            m_adapter.clearUrl();
		}
		
	}

	/*** 
	 * Class to override the getting of the view aspect as a string so that we can
	 * get the hookup bean's name and save it as the setter value.
	 */	
	class JDefaultAcceptorViewAspectAdapter extends JTextFieldAdapter {

		// URL of the currently shown acceptor
		private String m_url;
		
		public JDefaultAcceptorViewAspectAdapter(
				ModelAspectId modelAspectId,
				JTextField comp, 
				ModelEditMediator mediator) {
			
			// Passes EditRule.NEVER, so the value changes only through setViewAspectValue, which
			// setUrl, clearUrl or the framework call, never through typing.
			super(modelAspectId, comp, EditRule.NEVER, null, mediator, false);
		}
		
		/**
		 * The stored URL is resolved against the current acceptor list on every call. If the
		 * acceptor was removed or its URL changed, this throws instead of returning a stale bean.
		 * With no URL set, it returns null.
		 */
		public Object getViewAspectValue() throws IllegalArgumentException {
			
		    IConfigBean ref = null;
		    
			if(m_url != null) {
		    	ref = findBean(AcceptorsPlugin.ACCEPTOR_URL, m_url);
		    	if (ref == null) {
		    		throw new IllegalArgumentException("Could not find bean");
		    	}
		    } 
		    return ref;
		}

		/**
		 * Reports the acceptor's name, which matches the text setViewAspectValue puts in the
		 * field.
		 */
		public String getViewAspectStringValue()
		{
			IConfigBean nw = (IConfigBean) getViewAspectValue();
			return nw.getName();
		}

		
		/**
		 * Accepts only null or an IConfigBean. A bean shows its name in the field, and its URL
		 * goes to the tooltip and to m_url.
		 */
		protected void setViewAspectValue(Object object) throws IllegalArgumentException
		{
			if (object == null)
			{
				m_url = null;
				((JTextField) getViewComponent()).setText("");
			}
			else
			{
				if (!(object instanceof IConfigBean))
					throw new IllegalArgumentException(getModelAspectId().getName() + " : invalid format - expecting IConfigBean, got " + object.getClass().getName());
				IConfigBean entry = (IConfigBean) object;
				
				String name = (String)entry.getAttribute(AcceptorsPlugin.ACCEPTOR_NAME);
				m_url = (String)entry.getAttribute(AcceptorsPlugin.ACCEPTOR_URL);
				
				((JTextField) getViewComponent()).setText(name);
				((JTextField) getViewComponent()).setToolTipText(m_url);
			}
		}
		
		/**
		 * Strings are never parsed back into a selection. Values must arrive as beans or URLs.
		 */
		protected void setViewAspectStringValue(String value) throws IllegalArgumentException
		{
			throw new IllegalArgumentException("Can't set a string on " + getModelAspectId().getName());
		}

		/**
		 * Returns "" on any failure, including the NullPointerException from having no selection.
		 * It can return null only if the resolved bean has no URL attribute.
		 */
		public String getUrl() {
			String url = "";
			try {
				IConfigBean data = (IConfigBean)getViewAspectValue();
				url = (String)data.getAttribute(AcceptorsPlugin.ACCEPTOR_URL);
			} catch (Exception e) {
				// swallow and return ""
			}
			return url;
		}
		
		/**
		 * A null, empty or unknown URL finds no bean and throws, and the current selection is
		 * kept.
		 */
		public void setUrl(String url) throws IllegalArgumentException {
			IConfigBean bean = findBean(AcceptorsPlugin.ACCEPTOR_URL, url);
			if(bean != null) {
				setViewAspectValue(bean);
			} else {
				throw new IllegalArgumentException("Could not find bean for url: " + url);
			}
		}

		public void clearUrl() {
			setViewAspectValue(null);
		}
		
		/**
		 * A null or empty value returns null at once, which also keeps the value passed to
		 * findAcceptorEntry non-null.
		 */
		protected IConfigBean findBean(IConfigPath path, String value) {
			if((value != null) && (value.length() > 0)) {
				return findAcceptorEntry(path, value);
			} else {
				return null;
			}
		}
	}
	
    /**
     * Finds the first bean matching the path and value criteria given.
     * <p>
     * This is a helper method to selectively iterate through beans in the <code>Acceptors</code>
     * list maintained by this dialog. Specific criteria can be limited through specifying an
     * <code>IConfigPath path</code> and <code>String value</code>.
     */
    private IConfigBean findAcceptorEntry(IConfigPath path, String value) {
        // The result doubles as the loop's stop condition, so the first bean whose attribute at
        // path equals value wins and later duplicates are never seen.
        IConfigBean result = null;
        IConfigBean model = (IConfigBean) ((ConfigBeanModel) getModel()).getData();
    	
		// Locks the same config server object as DefaultAcceptorAction while it walks the acceptor
		// list.
		synchronized(model.getConfigServer()) {

			Object attr = model.getAttribute(AcceptorsPlugin.ACCEPTORS);
			Iterator itr = ConfigHelper.getAttributeIterator(attr);
		
			while (result == null && itr.hasNext()) {
				IConfigBean bean = (IConfigBean) ConfigHelper.getNextAttribute(attr, itr);
				if (bean == null)
					continue;
				Object pathValue = bean.getAttribute(path);
				// The value must be non-null. Callers go through findBean, which guarantees this.
				if (pathValue != null && value.equals(pathValue))
					result = bean;
			}
        }
        return result;
    }
    
	/**
	 * Looks at the parent plugin's model, the broker configuration, and treats a non-null cluster
	 * reference as cluster mode. Any failure along the cast chain yields false, so the interbroker
	 * controls get locked.
	 */
	private boolean isCluster() {
		boolean bCluster = false;
		try {
			IConfigBean config =
				(IConfigBean) ((ConfigBeanModel) ((IPlugin) ((AbstractGUIPlugin) getPlugin()).getParent()).getModel()).getData();
			bCluster = config.getAttribute(BrokerPlugin.REF_CLUSTER) != null;
		} catch (Exception e) {
			bCluster = false;
		}
		return bCluster;
	}

}
