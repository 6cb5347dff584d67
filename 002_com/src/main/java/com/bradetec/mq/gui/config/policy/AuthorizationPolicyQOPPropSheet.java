/*
 * Provides the edit dialog for one authorization-policy QoP entry, holding a resource type, a
 * resource name and a QoP value. initUI builds the widgets and the General tab, and initForm then
 * binds the type and QoP combos to the model. Choosing a different resource type in the combo
 * rebuilds that tab. A nested validator checks name rules on both edit and create. On create it
 * then runs checkDuplicates, which queries the config server in the entry's parent folder and may
 * ask the user before allowing a second QoP for the same resource.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

/**
 * Property sheet for one authorization policy QoP entry, covering resource type, resource name and
 * QoP. Duplicate checks run on creation only, and name rules run on both creation and edit.
 */
public class AuthorizationPolicyQOPPropSheet extends JConfigTabbedDialog
{
	private JPanel					m_generalTabPanel;
	private JComboBox				m_resTypeCombo;
	private JTextField				m_resNameField;
	private JComboBox				m_qopCombo;
	/**
	 * True when the resource type at combo index 0 is selected; the listener compares against it
	 * so the General tab is rebuilt only when that state actually flips.
	 */
	private boolean					m_bQueueType;
	
	/**
	 * The validator is set before the flag is stored, so it is in place before any later UI setup.
	 */
	public AuthorizationPolicyQOPPropSheet(JMAFrame parent, IAttributeDescription data, boolean isQueue)
	{
		super(parent, "authorization.policy.qop", data);
		setValidator(new QOPValidator());
		m_bQueueType = isQueue;
	}
	
	public void initUI() throws Exception
	{
        String[] qopResourceTypes   = AuthorizationPolicyPlugin.getQOPResourceTypes();
        String[] qops               = AuthorizationPolicyPlugin.getQoPs();
        
        m_resTypeCombo = new JComboBox(qopResourceTypes);
        m_resNameField = new JTextField();		
        m_qopCombo = new JComboBox(qops);
        
        m_resTypeCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Only SELECTED events are acted on, since a combo selection change also fires a
                // DESELECTED event for the old item.
                if (e.getSource() == m_resTypeCombo && 
                    e.getStateChange() == ItemEvent.SELECTED)
                {
                    boolean isQueue = (m_resTypeCombo.getSelectedIndex() == 0);
                    if (isQueue != m_bQueueType)
                    {
                        m_bQueueType = isQueue;
                        resetTabPane();
                    }
                }
            }
        });
		// Builds the General tab once at start-up; the listener above calls the same method again
		// for later type changes.
		resetTabPane();
	}

	public void initForm() throws Exception
	{
        ViewAspectAdapter resType = createJComboBoxAdapter(AuthorizationPolicyQOPPlugin.RESOURCE_TYPE, m_resTypeCombo, null);
        ViewAspectAdapter qop = createJComboBoxAdapter(AuthorizationPolicyQOPPlugin.QOP, m_qopCombo, null);
        
        ConfigBeanModel m = ((ConfigBeanModel)getModel());
        String resName = (String)m.getData().getAttribute(AuthorizationPolicyQOPPlugin.RESOURCE_NAME);
        // Entries whose name is a system name have their type and QoP locked, except for the one
        // exempted dead-message name, which stays editable here.
        if ((resName != null) && isSystem(resName) && !resName.equals("SonicMQ.deadMessage"))
        {  
            resType.setEditRule(EditRule.NEVER);
            qop.setEditRule(EditRule.NEVER);
        }
	}
	
    /**
     * Creates a new panel and replaces the existing General tab, so this can run any number of
     * times without stacking duplicate tabs.
     */
    private void resetTabPane()
    {
        m_generalTabPanel = layoutGeneralTab();

        removeTabPanel("General");
        addTabPanel("General", JPartitionPanel.wrap(m_generalTabPanel));
    }
	
	protected JPanel layoutGeneralTab()
	{
		JPartitionPanel panel = new JPartitionPanel("");
		
		panel.addRow(getResourceLabel(AuthorizationPolicyQOPPlugin.RESOURCE_TYPE), m_resTypeCombo, null);
		panel.addRow(getResourceLabel(AuthorizationPolicyQOPPlugin.RESOURCE_NAME), m_resNameField, null);
        ViewAspectAdapter resName = createJTextFieldAdapter(AuthorizationPolicyQOPPlugin.RESOURCE_NAME, m_resNameField, null);
        
        ConfigBeanModel m = ((ConfigBeanModel)getModel());
        String resNameValue = (String)m.getData().getAttribute(AuthorizationPolicyQOPPlugin.RESOURCE_NAME);
        // Unlike initForm, this locks the name for every system name, including the exempted
        // dead-message name, so that name can never be renamed away.
        if ((resNameValue != null) && isSystem(resNameValue))
        {  
            resName.setEditRule(EditRule.NEVER);
        }	
        
		panel.addRow(getResourceLabel(AuthorizationPolicyQOPPlugin.QOP), m_qopCombo, null);
		return panel;
	}

    /**
     * A name is a system name if it starts with "$" or with the "SonicMQ." prefix. A null name
     * throws here, so callers guard against null.
     */
    public static final boolean isSystem(final String name)
    {
        return (name.startsWith("$") || name.startsWith("SonicMQ."));
    }
    
    private void checkDuplicates(ModelObjectAdapter adapter) throws ModelValidationException
    {
        try
        {
            IConfigBean data = (IConfigBean)((ConfigBeanModel)adapter.getModelObject()).getData(); 
            String configName = data.getName();
            // The folder path is everything before the last "/", so "/a/b/_MQQoPs/q1" gives
            // "/a/b/_MQQoPs". A name without "/" makes substring throw, and the catch below
            // reports that as a validation failure.
            String configPath = configName.substring(0, configName.lastIndexOf("/"));
            
            String n = (String)data.getAttribute(AuthorizationPolicyQOPPlugin.RESOURCE_NAME);
            String rt = (String)data.getAttribute(AuthorizationPolicyQOPPlugin.RESOURCE_TYPE);
            String q = (String)data.getAttribute(AuthorizationPolicyQOPPlugin.QOP);
            
            Where w = new Where(new EqualExpression[] {
                    new EqualExpression(new AttributeName(AuthorizationPolicyQOPPlugin.RESOURCE_NAME.toString()), n),
                    new EqualExpression(new AttributeName(AuthorizationPolicyQOPPlugin.RESOURCE_TYPE.toString()), rt),
                    new EqualExpression(new AttributeName(AuthorizationPolicyQOPPlugin.QOP.toString()), q)
            });
            Query query = new Query().setFrom(new FromFolder(configPath)).setWhere(w);

            //check to see if any other configuration exists with the same properties, except 
            //when it corresponds to this configuration, if it is an edit dialog.
            Set dups = data.getConfigServer().listConfigElements(query);
            // Removes the entry's own name so that it is not counted as a duplicate of itself.
            dups.remove(data.getName());
            if (!dups.isEmpty())
            {
                throw new ModelValidationException("The qop already exists. It has not been added.");
            }
            
            // check if existing quality of protection for same resource exists
            Where w2 = new Where(new EqualExpression[] {
                    new EqualExpression(new AttributeName(AuthorizationPolicyQOPPlugin.RESOURCE_NAME.toString()), n),
                    new EqualExpression(new AttributeName(AuthorizationPolicyQOPPlugin.RESOURCE_TYPE.toString()), rt)
            });
            // Matches on name and type only. Exact triples were already rejected above, so any
            // entry left here has a different QoP.
            Query query2 = new Query().setFrom(new FromFolder(configPath)).setWhere(w2);
            Set qops = data.getConfigServer().listConfigElements(query2);
            qops.remove(data.getName());
            if (!qops.isEmpty())
            {
                // Only the first remaining match is loaded, so the prompt shows one existing QoP
                // even if several exist.
                IAttributeMap qopConfig = (IAttributeMap)data.getConfigServer().loadConfigElement((String)qops.iterator().next());
                String existingOp = (String)qopConfig.getAttribute(AuthorizationPolicyQOPPlugin.QOP);
                
                int answer = JOptionPane.showConfirmDialog(
                        this, 
                        new StringBuffer().append("There is a QoP for this resource already, with a different value of \"")
                           .append(existingOp)
                           .append("\". Do you want to add a new QoP for the same resource?")
                           .toString());

                // Only an explicit Yes continues; No, Cancel or closing the dialog all reject the
                // creation.
                if (JOptionPane.YES_OPTION != answer)
                {
                    throw new ModelValidationException("The QoP has not been added.");
                }                
            }
        }
        catch (final Exception ex)
        {
            // Passes validation errors through unchanged and wraps any other failure, such as a
            // config-server error, so callers only ever see ModelValidationException.
            if(ex instanceof ModelValidationException)
            {
                throw (ModelValidationException)ex;
            }
            throw new ModelValidationException(ex);
        }
    }
	
	/**
	 * Edit and create both run the inherited checks first and then the name rules; only create
	 * goes on to the duplicate lookups.
	 */
	class QOPValidator extends ConfigBeanValidator
	{
	    public void validateModelEdit(ModelObjectAdapter adapter) throws ModelValidationException
	    {
	        super.validateModelEdit(adapter);
	        checkRequiredFields(adapter);
	    }    
	    
        public void validateModelCreation(ModelObjectAdapter adapter) throws ModelValidationException
        {
            super.validateModelCreation(adapter);
            checkRequiredFields(adapter);
            checkDuplicates(adapter);
        }

	    private void checkRequiredFields(ModelObjectAdapter adapter) throws ModelValidationException
	    {
            ConfigBeanModel m = ((ConfigBeanModel)adapter.getModelObject());
            IAttributeMap d = m.getData();
            String rn = (String)d.getAttribute(AuthorizationPolicyQOPPlugin.RESOURCE_NAME);
            String rt = (String)d.getAttribute(AuthorizationPolicyQOPPlugin.RESOURCE_TYPE);
	           
	       // Rejects reserved system names except the single exempted dead-message name; rn is
	       // read without a null check here.
	       if (isSystem(rn) && !rn.equals("SonicMQ.deadMessage"))
	       {
	           throw new ModelValidationException(
	                   "Resource Name starting with \'$\' or \'SonicMQ\' are reserved for system use.");
	       }
	       
	       // Index 0 is a backslash and index 1 is "$", and substring(2) is "::". The checks below
	       // reject a name containing either character or the "::" pair.
	       String forbiddenChars = "\\$::";
	       if ((rn.indexOf(forbiddenChars.charAt(1)) != -1) 
	               || (rn.indexOf(forbiddenChars.charAt(0)) != -1)
	               || (rn.indexOf(forbiddenChars.substring(2)) != -1))
	       {
	           throw new ModelValidationException(
	                   new StringBuffer()
	                   .append("Resource Name cannot contain ")
	                   .append(forbiddenChars.substring(2))
	                   .append(", ")
	                   .append(forbiddenChars.charAt(0))
	                   .append(" or ")
	                   .append(forbiddenChars.charAt(1))
	                   .append(" characters")
	                   .toString());
	       }
	       
           // For queues, "#" may appear only as the last character. For example, "orders.#" has
           // its hash at 7 and a trimmed length of 8, so endNo is 7 and the name passes. "a#b" has
           // its hash at 1 and endNo 2, so it is rejected. Because indexOf finds the first hash,
           // "a##" is also rejected.
           if (rt.equals("queue"))
           {
               int hashNo = rn.indexOf('#');
               int endNo = rn.trim().length()-1;
               if ((hashNo != -1) && (hashNo != endNo))
               {
                   throw new ModelValidationException(
                           "Resource Name contains a # character in an invalid position. When the Resource Type is set to \'queue\' the # character can only be used as a suffix.");
               }
           }
        }
	}
}
