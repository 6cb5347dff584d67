package com.bradetec.mq.gui.runtime.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.impl.MessageHeader;
import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;
import javax.jms.Message;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import progress.message.jimpl.TextMessage;

/** The message browser's detail tabs. */
class JBrowserInternalFrameTest
{
    @Test
    void bodyTabFollowsTheSelectedMessage() throws Exception
    {
        IMessageHeader[] headers = { header("1"), header("2") };
        JBrowserInternalFrame frame = new JBrowserInternalFrame(null, new Browser(headers));
        AtomicReference<String> body = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            frame.maInitialize();
            JTable messages = find(frame, JTable.class, "MessageID");
            messages.setRowSelectionInterval(0, 0);
            JTabbedPane tabs = find(frame, JTabbedPane.class, null);
            tabs.setSelectedIndex(tabs.indexOfTab("Body"));
            messages.setRowSelectionInterval(1, 1);
            body.set(find(frame, JTextArea.class, null).getText());
        });
        assertEquals("body of 2", body.get());
    }

    private static IMessageHeader header(String id)
    {
        MessageHeader header = new MessageHeader(null, new Hashtable());
        header.setJMSMessageID(id);
        return header;
    }

    /** Browses the given messages; the body of each is "body of " and its id. */
    private static class Browser implements IBrowser
    {
        private final IMessageHeader[] m_headers;

        Browser(IMessageHeader[] headers)
        {
            m_headers = headers;
        }

        public Message getMessage(IMessageHeader msgRef) throws BrowserException
        {
            try {
                TextMessage message = new TextMessage();
                message.setText("body of " + ((MessageHeader)msgRef).getJMSMessageID().substring("ID:".length()));
                return message;
            } catch (Exception ex) {
                throw new BrowserException(ex.toString());
            }
        }

        public IMessageHeader[] getNext() { return m_headers; }
        public IMessageHeader[] getLast() { return m_headers; }
        public int getFetchSize() { return m_headers.length; }
        public void cleanup() {}
        public void reset() {}
        public IMessageHeader searchMessage(String idToSearch) { return null; }
        public void deleteMessages(IMessageHeader[] msgRefs) {}
        public void setFetchSize(int fetchSize) {}
        public void setLocal(boolean local) {}
        public boolean isLocal() { return false; }
    }

    private static <T extends Component> T find(Container c, Class<T> type, String firstColumn)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (firstColumn == null || firstColumn.equals(((JTable)child).getColumnName(0)))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container)child, type, firstColumn) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
