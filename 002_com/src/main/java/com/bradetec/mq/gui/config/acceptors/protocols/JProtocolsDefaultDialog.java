/*
 * Builds a protocol dialog that adds an Attributes tab to the base General and Content Map tabs,
 * generated from the dialog's config type. makeAttributePanel walks the attribute descriptions,
 * keeps only top-level paths that are not the name, type, factory or content map, and picks a
 * widget by attribute class. Boolean, Integer, Long and String attributes get an editing adapter;
 * any other type gets a read-only label.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.AttributeDescriptionMapIterator;

import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;

/**
 * This is a dialog for default protocols
 * 
 */
public class JProtocolsDefaultDialog extends JProtocolsBaseDialog 
{
    /**
     * Constructor for JProtocolsDefaultDialog.
     */
    public JProtocolsDefaultDialog(JConfigDialog parent, IAttributeDescription modelMetaData) 
    {
        super(parent, "broker.acceptors.protocols.default", modelMetaData);
    }

    public void initUI() throws Exception
    {
        super.initUI();
        
        // Added after the base tabs are created, so this tab follows them.
        addTabPanel("Attributes", JPartitionPanel.wrap(makeAttributePanel()));
    }
    
    /**
     * The attribute adapters are already created while the panel is built in initUI, so only the
     * base adapters are set up here.
     */
    public void initForm() throws Exception
    {
        super.initForm();
    }
    
	/**
	 * Cached Class objects, null until the first type comparison assigns them inside the
	 * conditional expressions below.
	 */
	private static Class booleanClass;
	private static Class integerClass;
	private static Class longClass;
	private static Class stringClass;    
    
    private JPanel makeAttributePanel()
    {
        JPartitionPanel panel = new JPartitionPanel("");
        
        // Assumes the metadata given to the constructor is an IConfigType; any other description
        // type fails here with a ClassCastException.
        IConfigType configType = (IConfigType) getModelMetaData();
        
        //
        // get a synchronized access to config server
        //
        synchronized (configType.getConfigServer())
        {
            Iterator it = new AttributeDescriptionMapIterator(configType);
            while (it.hasNext())
            {
                IConfigPath configPath = (IConfigPath) it.next();
                
                IAttributeDescription attrDesc = configType.getAttributeDescription(configPath);
                
                // The last path component serves both as the row label and as the key for the
                // exclusion check below.
                String componentLabel = configPath.getLastComponent();
                
                JComponent component = null;
                
                // check for a basic attributes only
                if (configPath.size() > 1)
                    continue;
                
                // do not include attributes managed elsewhere in the UI
                if (componentLabel.equals(AcceptorsPlugin.DIRECT_NAME.getLastComponent()) ||
                    componentLabel.equals(AcceptorsPlugin.DIRECT_TYPE.getLastComponent()) ||
                    componentLabel.equals(AcceptorsPlugin.DIRECT_FACTORY.getLastComponent()) ||
                    componentLabel.equals(AcceptorsPlugin.DIRECT_CONTENT_MAP.getLastComponent()))
                { 
                    continue;
                }
                // Class equality is exact, so an attribute described by a subclass or primitive
                // type falls through to the complex label.
                if (attrDesc.getType().equals((booleanClass == null ? 
					booleanClass = classForName("java.lang.Boolean") : booleanClass)))
                {
                    component = new JCheckBox();
                    createJCheckBoxAdapter(configPath, (JCheckBox) component, null);
                }
                else if (attrDesc.getType().equals((integerClass == null ? 
					integerClass = classForName("java.lang.Integer") : integerClass)))
                {
                    component = new JTextField();
                    createJTextFieldAdapter(configPath, (JTextField) component, 
                        new IntToStringConverter());
                }
                else if (attrDesc.getType().equals((longClass == null ? 
					longClass = classForName("java.lang.Long") : longClass)))
                {
                    component = new JTextField();
                    createJTextFieldAdapter(configPath, (JTextField) component,
                        new LongToStringConverter());
                }
                else    if (attrDesc.getType().equals((stringClass == null ? 
					stringClass = classForName("java.lang.String") : stringClass)))
                {
                    component = new JTextField();
                    createJTextFieldAdapter(configPath, (JTextField) component,
                        null);
                }
                else
                {
                    // No adapter is created here, so such attributes are shown but never edited or
                    // written back.
                    component = new JLabel("<complex attribute>");
                }
        
                panel.addRow(componentLabel, component);
            }
        }
        
        return panel;
    }

	/**
	 * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping
	 * the cause, so it can be called inside the conditional expressions above.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
    
}
