package com.bradetec.mq.gui.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigServerImpl;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import modelobjects.framework.model.ModelAspectId;
import org.junit.jupiter.api.Test;

/** The broker's QoP cipher suite sheet (a dialog, so it needs a display). */
class CipherPropSheetTest
{
    @Test
    void turningTheBuiltInSuiteOffOffersAesInCbcModeWithSha() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the sheet needs a display");
        ConfigServerImpl server = new ConfigServerImpl(InMemoryDirectory.getDirectory(), false);
        IConfigBean broker = server.createConfigBean("/mq/brokers/Q1", "MQ_BROKER", "100", false);
        IAttributeMap info = broker.createAttributeMap(BrokerPlugin.CIPHER_INFO.toString());
        info.setAttribute("USE_SONIC_SUITE", Boolean.TRUE);
        info.setAttribute("CIPHER", "DES");
        info.setAttribute("DIGEST", "MD5");

        List<Object> shown = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            CipherPropSheet sheet = new CipherPropSheet(null, null)
            {
                {
                    try {
                        editInstance(null, new ConfigBeanModel(info, null, null), false);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                    maInitialize();
                }
            };
            find(sheet, JCheckBox.class).doClick(); // the user turns the built-in suite off
            shown.add(sheet.getMediator().getViewAspectAdapter(ModelAspectId.forName("CIPHER")).getViewAspectValue());
            shown.add(sheet.getMediator().getViewAspectAdapter(ModelAspectId.forName("DIGEST")).getViewAspectValue());
            sheet.dispose();
        });
        assertEquals(List.of("AES/CBC/PKCS5Padding", "SHA"), shown);
    }

    private static <T extends Component> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container)child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
