/*
 * Receive-mode URL template dialog. A General tab with URL extension, destination type,
 * destination name, user and timeout in seconds is inserted ahead of the inherited Access Control
 * tab. The controls are created in the constructor, laid out in initUI and bound in initForm. The
 * URL goes through URLExtensionSlashConverter and the timeout through LongToStringConverter, and
 * changes to the user field are tracked last.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.LongToStringConverter;

public class JURLDirectReceiveDialog extends JURLDirectBaseDialog {

    // member vars.
    JComboBox m_destType;
    JTextField m_destName;
    JTextField m_url;
    JTextField m_timeout;
    
    boolean m_userChanged;
    
    public JURLDirectReceiveDialog(JConfigDialog parent, IAttributeDescription attributeDescription) {
        super(parent, "broker.acceptor.protocol.direct.url.receive", attributeDescription);

        m_destType = new JComboBox();
        m_destName = new JTextField();
        m_url = new JTextField();
        m_timeout = new JTextField();

        m_userChanged = false;
    }

    public void initUI() throws Exception {
        // super.initUI adds Access Control first, so General is inserted at index 0 and then
        // selected to appear on top.
        super.initUI();

        // add tab panels.
        insertTabPanel("General",
            JPartitionPanel.wrap(makeMainPanel()), 0);

        // select main panel.
        getTabbedPane().setSelectedIndex(0);
    }

    public void initForm() throws Exception {
        super.initForm();

        createJComboBoxAdapter(AcceptorsPlugin.DIRECT_URL_DEST_TYPE, m_destType, null);
        createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_DEST_NAME, m_destName, null);
        
        // The user box comes from the base class. handleUserChanges is registered after these
        // adapters are created.
        createJComboBoxAdapter(AcceptorsPlugin.DIRECT_URL_USER, m_user, null);
        createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_URL, m_url, new URLExtensionSlashConverter());
        createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_TIMEOUT, m_timeout, new LongToStringConverter());
        
        // handle user name changes.
        handleUserChanges(m_user);
    }

    private JPanel makeMainPanel() {

        JPartitionPanel panel = new JPartitionPanel("");

        String sUnitSeconds = getResourceUnit("seconds");
        
        String [] destTypeItems = getStringEnumeration(
            AcceptorsPlugin.DIRECT_URL_DEST_TYPE,
            new String [] { "TOPIC" });
        
        // The destination-type list is filled here during initUI, before initForm binds the box to
        // its attribute.
        m_destType.setModel(
            new DefaultComboBoxModel(destTypeItems));

        panel.addRow(
            getResourceLabel(AcceptorsPlugin.DIRECT_URL_URL, RES_URL_EXT),
            m_url);
        
        panel.addRow(
            getResourceLabel(AcceptorsPlugin.DIRECT_URL_DEST_TYPE, RES_DEST_TYPE),
            m_destType);
        
        panel.addRow(
            getResourceLabel(AcceptorsPlugin.DIRECT_URL_DEST_NAME, RES_DEST_NAME),
            m_destName);
        
        panel.addRow(
            getResourceLabel(AcceptorsPlugin.DIRECT_URL_USER, RES_USER),
            m_user);

        // The third argument adds the "seconds" unit label after the timeout field.
        panel.addRow(
            getResourceLabel(AcceptorsPlugin.DIRECT_URL_TIMEOUT, RES_TIMEOUT),
            m_timeout,
            sUnitSeconds);
        
        return panel;
    }
}
