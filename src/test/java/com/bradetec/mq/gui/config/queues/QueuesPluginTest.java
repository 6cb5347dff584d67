package com.bradetec.mq.gui.config.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A new queue through the console's queues plug-in and its sheet (the console needs a display). */
class QueuesPluginTest
{
    @Test
    @Timeout(60)
    void newQueueIsStoredAndACancelledOneLeavesNothing() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the console needs a display");
        MgmtConsole.main(new String[] { "Domain1", "tcp://127.0.0.1:1", "Administrator", "Administrator", "conf/broker.conf" });
        MgmtConsole console = MgmtConsole.getMgmtConsole();
        try {
            assertEquals(List.of("Q1", "SampleQ1", "SonicMQ.deadMessage"), newQueue(console, "Q1", "OK"));
            assertEquals(List.of("Q1", "SampleQ1", "SonicMQ.deadMessage"), newQueue(console, "Q2", "Cancel"));
        } finally {
            SwingUtilities.invokeAndWait(console::dispose);
        }
    }

    /** New on Broker1's queues, the name typed, the sheet closed with the button: the queues stored then. */
    private static List<String> newQueue(MgmtConsole console, String name, String button) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            AbstractGUIPlugin broker = (AbstractGUIPlugin)console.goToConfiguration("/mq/brokers/Broker1", false, false);
            broker.ensureExpanded();
            IPlugin queues = (IPlugin)broker.getChildAt(0);
            SwingUtilities.invokeLater(((JMenuItem)queues.getMenuItems(IPlugin.MENU_NEW)[0])::doClick);
        });
        AtomicReference<Window> sheet = new AtomicReference<>();
        while (sheet.get() == null) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof QueuePropSheet && w.isShowing()).findFirst().ifPresent(sheet::set));
        }
        SwingUtilities.invokeAndWait(() -> {
            find(sheet.get(), JTextField.class, null).setText(name); // the name is the sheet's first field
            SwingUtilities.invokeLater(find(sheet.get(), AbstractButton.class, button)::doClick);
        });
        while (sheet.get().isShowing()) {
            Thread.sleep(50);
        }
        IAttributeSet stored = (IAttributeSet)InMemoryDirectory.getDirectory().getElement("/mq/brokers/Broker1/queues", false)
            .getAttributes().getAttribute("QUEUES");
        return Arrays.stream(stored.getAttributeNames()).sorted().toList();
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container)child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
