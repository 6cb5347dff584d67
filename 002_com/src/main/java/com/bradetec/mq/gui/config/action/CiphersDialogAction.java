/*
 * Presents a property sheet for selecting and ordering the cipher suites of the broker bean held
 * by the model given at construction. The sheet is built from the broker's config type, filled
 * from the plugin and model, and then shown. Any exception along the way is caught and reported
 * through the management console instead of reaching the caller.
 */
package com.bradetec.mq.gui.config.action;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mq.gui.config.BrokerPropSheet;
import com.bradetec.mq.gui.config.CipherPropSheet;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

import java.awt.event.ActionEvent;

/**
 * This guy when invoked gives the user a dialog to select and order the cipher suites
 */
public class CiphersDialogAction extends BasicGuiAction {
    
    private BrokerPropSheet m_parent;
    private ConfigBeanModel m_model;
    private IConfigBean m_broker;
    private BrokerPlugin m_plugin;
    
    public CiphersDialogAction(BrokerPropSheet parent, ConfigBeanModel model, BrokerPlugin plugin) {
        super("broker.cipher");
        m_parent = parent;
        m_model = model;
        m_plugin = plugin;
        // The broker bean is fetched once here, so each later invocation works on this same bean
        // object even if the model's data changes afterwards.
        m_broker = (IConfigBean) model.getData();
    }
    /**
     * Present dialog to select and order cipher suites
     *
     */
    public void actionPerformed( ActionEvent e ) {
        try{
            IConfigType configType = m_broker.getConfigType();
            CipherPropSheet dialog = new CipherPropSheet(m_parent, configType);
            dialog.editInstance(m_plugin, m_model, false);
            dialog.setVisible(true);
            
            if (dialog.getCloseCommand() == 0) {
                String s = "Break here";
            }
        }
        catch( Exception x ) {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot" +
                    " view cipher suite information", x, true );
        }
        
    }
    
}
