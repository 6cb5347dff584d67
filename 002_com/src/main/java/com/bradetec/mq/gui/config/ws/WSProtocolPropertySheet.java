/*
 * Builds a two-tab property editor for a ws-protocol configuration: a General tab with name and
 * type text fields, and a Content Map tab handled by a JContentMapPanel. initUI lays out the tabs
 * and initForm binds the fields to the edit form. Each method forwards to the content map panel,
 * so the panel's initUI runs inside the sheet's initUI and its initForm receives the sheet's edit
 * form.
 */
package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mq.gui.config.JContentMapPanel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;

/**
 * Editor sheet for a 'ws-protocol' config. Direct protocol.
 */
public class WSProtocolPropertySheet extends JConfigTabbedDialog {

    private static final String RES_NAME = "direct.name";
    private static final String RES_TYPE = "direct.type";

    private JTextField m_name = new JTextField(); 

    private JTextField m_type = new JTextField(); 

    JContentMapPanel m_contentMap;

    /**
     * Builds the sheet with a "General" tab and a "Content Map" tab.
     */
    public WSProtocolPropertySheet( JMAFrame parent, IAttributeDescription description ) {
        super( parent, "ws-protocol", description );

        // Created in the constructor so the field is already set when initUI adds it as a tab and
        // calls into it.
        m_contentMap = new JContentMapPanel(WSProtocolPlugin.DIRECT_CONTENT_MAP, WSProtocolPlugin.DIRECT_CONTENT_HTTP, WSProtocolPlugin.DIRECT_CONTENT_JMS, null);
    }
    
    protected void initUI() throws Exception {
        addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
        addTabPanel("Content Map", m_contentMap);

        m_contentMap.initUI();
    }
        
    protected void initForm() throws Exception {
        createJTextFieldAdapter(ConfigBeanModel.NAME, m_name, null );
        // The type is shown but can never be edited, while the name stays editable.
        createJTextFieldAdapter(WSProtocolPlugin.DIRECT_TYPE, m_type, null ).setEditRule( EditRule.NEVER );

        m_contentMap.initForm(getEditForm());
    }

    private JPanel makeGeneralPanel() 
    {
        JPartitionPanel panel = new JPartitionPanel("Parameters");
        panel.addRow( getResourceLabel( WSProtocolPlugin.DIRECT_NAME, RES_NAME ), m_name );
        panel.addRow( getResourceLabel( WSProtocolPlugin.DIRECT_TYPE, RES_TYPE ), m_type );

        return panel;
    }

}
