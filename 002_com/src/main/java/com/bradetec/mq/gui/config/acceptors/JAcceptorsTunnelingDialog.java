/*
 * Configuration dialog for tunneling acceptors on the http and https schemes, adding an SSL tab
 * and two checkboxes to the shared acceptor parameters. The checkboxes are created in
 * addAdditionalParameters, bound to plugin attributes in initAdditionalParameters, and kept
 * consistent by handleHTTPPipelining. initForm must follow the building of the parameters panel,
 * since its adapters bind the checkbox fields created there.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.IConfigType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JAcceptorsTunnelingDialog extends JAcceptorsBaseDialog
{
    /**
     * Owned by this dialog: built and added as a tab in initUI, filled in initForm and released in
     * maCleanup.
     */
    SSLPanel m_ssl = new SSLPanel(this);
    private JCheckBox use_legacy_http_server;
    private JCheckBox enable_http_pipelining;


    public JAcceptorsTunnelingDialog(JMAFrame parent, IConfigType attrDesc)
    {
        super( parent, "broker.acceptors.tunneling", attrDesc, new String[] { "http", "https" } );
    }


    public void initUI() throws Exception
    {
        super.initUI();
        m_ssl.initUI();
        addTabPanel("SSL", m_ssl);
    }


    protected JPanel makeParametersPanel()
    {
        // The cast relies on the base class building its parameters panel as a JPartitionPanel.
        JPartitionPanel panel = (JPartitionPanel)super.makeParametersPanel();
        addAdditionalParameters(panel);
        return panel;
    }


    protected void addAdditionalParameters(JPartitionPanel panel)
    {
        super.addAdditionalParameters(panel);

        use_legacy_http_server = new JCheckBox( "Use Legacy HTTP Server" );
        enable_http_pipelining = new JCheckBox( "Enable HTTP Pipelining" );

        panel.addRow((JLabel)null, use_legacy_http_server);
        panel.addRow((JLabel)null, enable_http_pipelining);

        // Action events come from a click, so passing true turns pipelining back on when the user
        // clears the legacy box.
        use_legacy_http_server.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                handleHTTPPipelining(true);
            }
        });

        // Change events also fire when the selection is set from code, for example when saved
        // values are loaded, so false only updates the enabled state and keeps the stored
        // pipelining value.
        use_legacy_http_server.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                handleHTTPPipelining(false);
            }
        });

        enable_http_pipelining.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                handleHTTPPipelining( false );                
            }
        });
    }


    /**
     * Legacy checked forces pipelining off and disabled; legacy unchecked re-enables it and, only
     * when the flag is true, checks it. Example: legacy checked, pipelining off; the user clears
     * legacy, the action passes true, so pipelining becomes enabled and checked.
     */
    private void handleHTTPPipelining( boolean resetHTTPPiplining )
    {
        if( use_legacy_http_server.isSelected() )
        {
            enable_http_pipelining.setEnabled(false);
            enable_http_pipelining.setSelected(false);
        }
        else
        {
            enable_http_pipelining.setEnabled(true);
            if( resetHTTPPiplining )
            {
                enable_http_pipelining.setSelected(true);
            }
        }
    }


    protected void initAdditionalParameters()
    {
        super.initAdditionalParameters();

        createJCheckBoxAdapter(AcceptorsPlugin.ACCEPTOR_USE_LEGACY_HTTP_SERVER, use_legacy_http_server, null);
        createJCheckBoxAdapter(AcceptorsPlugin.ACCEPTOR_ENABLE_HTTP_PIPELINING, enable_http_pipelining, null);
    }

    public void initForm() throws Exception
    {
        super.initForm();
        // Runs after super.initForm so the base parameters are loaded before the two checkbox
        // adapters are created.
        initAdditionalParameters();
        m_ssl.initForm();
    }


    protected void maCleanup()
    {
        m_ssl.cleanup();
    }
}
