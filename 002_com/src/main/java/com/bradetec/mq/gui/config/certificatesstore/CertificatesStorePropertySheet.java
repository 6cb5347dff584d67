package com.bradetec.mq.gui.config.certificatesstore;

import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * this class is used to construct the property sheet for certificatesstore <certificatesstore> node
 * in management console. <certificatesstore> has one attribute as follows:
 * 
 *  <attr name="CERTIFICATES"/> map of {String}, map is represented by 'attr' nodes with names and values 
 */
public class CertificatesStorePropertySheet extends JConfigTabbedDialog {

    /**
     * Bound to the node's NAME attribute in initForm; the certificate map itself is not edited on
     * this sheet.
     */
    private JTextField m_name       = new JTextField();

    public CertificatesStorePropertySheet( JMAFrame jMAFrame, IAttributeDescription iDesc )
    {
        super( jMAFrame, "certificates-store", iDesc );        
    }
  
    protected void initUI() throws Exception {
        addTabPanel( "General", JPartitionPanel.wrap(makeGeneralPanel())
                  );
    }

    /**
     * Links the name field to the model's NAME attribute so changes made in the field go back to
     * the bean.
     */
    protected void initForm() throws Exception {
        createJTextFieldAdapter( ConfigBeanModel.NAME, m_name, null );
    }

    private JPanel makeGeneralPanel() {
        JPartitionPanel panel = new JPartitionPanel( "Certificates Store Information" );

        panel.addRow( getResourceString( new Object[] { ConfigBeanModel.NAME, "label" }), m_name );
        return panel;
    }

}
