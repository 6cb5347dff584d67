package com.bradetec.mq.gui.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.AbstractTableContentPane;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Removing cluster members through the console's members plug-in (the console needs a display). */
class ClusterMembersPluginTest
{
    private static final String CONFIG =
        "[/mq/clusters/C1 MQ_CLUSTER 100]\n"
        + "CLUSTER_NAME = C1\n"
        + "CLUSTER_MEMBERS.M1 = ref:/mq/brokers/CM1\n"
        + "CLUSTER_MEMBERS.M2 = ref:/mq/brokers/CM2\n"
        + "[/mq/brokers/CM1 MQ_BROKER 100]\n"
        + "BROKER_NAME = CM1\n"
        + "BROKER_SECURITY_PARAMETERS.ENABLE_SECURITY = bool:true\n"
        + "CONFIG_ELEMENT_REFERENCES.CLUSTER_CONFIG_ELEMENT_REF = ref:/mq/clusters/C1\n"
        + "[/mq/brokers/CM2 MQ_BROKER 100]\n"
        + "BROKER_NAME = CM2\n"
        + "BROKER_SECURITY_PARAMETERS.ENABLE_SECURITY = bool:true\n"
        + "CONFIG_ELEMENT_REFERENCES.CLUSTER_CONFIG_ELEMENT_REF = ref:/mq/clusters/C1\n";

    @Test
    @Timeout(60)
    void deletingTwoSecuredMembersTellsOfBothInOneNotice(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the console needs a display");
        Path conf = Files.writeString(dir.resolve("cluster.conf"), CONFIG);
        MgmtConsole.main(new String[] { "Domain1", "tcp://127.0.0.1:1", "Administrator", "Administrator", conf.toString() });
        MgmtConsole console = MgmtConsole.getMgmtConsole();
        try {
            // both members selected, Delete chosen and confirmed
            SwingUtilities.invokeAndWait(() -> {
                AbstractGUIPlugin cluster = (AbstractGUIPlugin)console.goToConfiguration("/mq/clusters/C1", false, false);
                cluster.ensureExpanded();
                ClusterMembersPlugin members = null;
                for (int i = 0; i < cluster.getChildCount(); i++) {
                    if (cluster.getChildAt(i) instanceof ClusterMembersPlugin) {
                        members = (ClusterMembersPlugin)cluster.getChildAt(i);
                    }
                }
                AbstractTableContentPane pane = (AbstractTableContentPane)members.createPluginContentPane();
                pane.getTable().selectAll();
                SwingUtilities.invokeLater(((JMenuItem)pane.getMenuItems(4)[0])::doClick);
            });
            List<String> notices = answerDialogs();

            assertEquals(1, notices.size(), notices.toString());
            assertTrue(notices.get(0).contains("CM1") && notices.get(0).contains("CM2"), notices.get(0));
            IAttributeSet left = (IAttributeSet)InMemoryDirectory.getDirectory().getElement("/mq/clusters/C1", false)
                .getAttributes().getAttribute("CLUSTER_MEMBERS");
            assertEquals(0, left.getAttributeNames().length);
        } finally {
            SwingUtilities.invokeAndWait(console::dispose);
        }
    }

    /** Answers Yes to the question and OK to each notice, until none comes for two seconds; the notices' texts. */
    private static List<String> answerDialogs() throws Exception
    {
        List<String> notices = new ArrayList<>();
        long quietSince = System.currentTimeMillis();
        while (notices.isEmpty() || System.currentTimeMillis() - quietSince < 2000) {
            Thread.sleep(50);
            List<JOptionPane> panes = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w) : null;
                    if (pane != null) {
                        panes.add(pane);
                    }
                }
            });
            for (JOptionPane pane : panes) {
                String message = String.valueOf(pane.getMessage());
                if (message.startsWith("Are you sure")) {
                    SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
                } else {
                    notices.add(message);
                    SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                }
                quietSince = System.currentTimeMillis();
                while (pane.isShowing()) {
                    Thread.sleep(20);
                }
            }
        }
        return notices;
    }

    private static JOptionPane find(Container c)
    {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane)child;
            }
            JOptionPane found = child instanceof Container ? find((Container)child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
