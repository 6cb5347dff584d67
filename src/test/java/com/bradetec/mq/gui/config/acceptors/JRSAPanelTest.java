package com.bradetec.mq.gui.config.acceptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigServerImpl;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** The SSL certificate chain and private key panel (in a dialog, so it needs a display). */
class JRSAPanelTest
{
    @Test
    void aCustomChainSwitchedToPkcs12AsksOnlyForAPassword() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the panel needs a display");
        ConfigServerImpl server = new ConfigServerImpl(InMemoryDirectory.getDirectory(), false);
        IConfigBean acceptor = server.createConfigBean("/mq/acceptors/S1", "MQ_ACCEPTOR_SSL", "100", false);
        acceptor.setAttribute("SSL_CERTIFICATE_CHAIN", "certs/mine.p7c");
        acceptor.setAttribute("SSL_CERTIFICATE_CHAIN_FORM", "PKCS7");
        IAttributeDescription forms = mock(IAttributeDescription.class);
        when(forms.getProperty("mx.config.enumeration")).thenReturn("PKCS7,PKCS12");
        IAttributeDescription type = mock(IAttributeDescription.class);
        when(type.getAttributeDescription(any())).thenReturn(forms);

        List<Object> shown = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JRSADialog dialog = new JRSADialog(null, type, false, false, null)
            {
                {
                    try {
                        editInstance(null, new ConfigBeanModel(acceptor, type, null), false);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                    maInitialize();
                }
            };
            dialog.rsaPanel.m_certChainForm.setSelectedItem("PKCS12"); // the user changes the format
            shown.add(dialog.rsaPanel.m_certChain.getText());
            shown.add(dialog.rsaPanel.m_privateKey.getText());
            shown.add(((JRSAPanel.PrivateKeyAction) dialog.rsaPanel.m_privateKey.getAction()).isPasswordMode());
            dialog.dispose();
        });
        assertEquals(List.of("certs/mine.p7c", "Set Password...", true), shown);
    }
}
