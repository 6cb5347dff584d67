package com.bradetec.mq.gui.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.mq.common.runtime.IConnectionData;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.impl.ConnectionData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** The cells of the connections table. */
class ConnectionsRuntimePluginContentPaneTest
{
    @Test
    void connectionWithoutMemberDetailsShowsNoSessionsOrConsumers()
    {
        ConnectionsRuntimePluginContentPane pane = new ConnectionsRuntimePluginContentPane(null);
        ConnectionsRuntimePluginContentPane.ConnectionAndMemberData row = pane.new ConnectionAndMemberData(
            RuntimeDataFactory.createConnectionData("Administrator", new String[] { "App1" }, "localhost", ConnectionData.APPLICATION_TYPE, 1L), null);
        int sessions = ConnectionsRuntimePluginContentPane.StringTableColumn.SESSIONS;
        int consumers = ConnectionsRuntimePluginContentPane.StringTableColumn.CONSUMERS;

        assertEquals("0", pane.new StringTableColumn(sessions, "Sessions", sessions, 8).getColumnValue(row));
        assertEquals("0", pane.new StringTableColumn(consumers, "Consumers", consumers, 8).getColumnValue(row));
    }

    @Test
    void dropOfAllRowsWithTheTotalRowDropsTheConnections() throws Exception
    {
        IConnectionData connection = RuntimeDataFactory.createConnectionData("Administrator", new String[] { "App1" }, "localhost", ConnectionData.APPLICATION_TYPE, 1L);
        List dropped = new ArrayList();
        ConnectionsRuntimePlugin plugin = new ConnectionsRuntimePlugin(null, "Connections", Map.of())
        {
            public List getConnections(String pattern) { return new ArrayList(List.of(connection)); }
            public IConnectionMemberDetails getConnectionMemberDetails(Long connId) { return null; }
            public ArrayList getSubscribers(String pattern, String destination) { return null; }
            public void dropConnections(List connectionInfo) { dropped.addAll(connectionInfo); }
            public void refresh() {}
        };
        ConnectionsRuntimePluginContentPane pane = new ConnectionsRuntimePluginContentPane(plugin);
        SwingUtilities.invokeAndWait(pane::getTable); // fills the table, then queues the total row
        SwingUtilities.invokeAndWait(() -> {
            JTable table = pane.getTable();
            assertEquals(2, table.getRowCount()); // the connection and the total row
            table.selectAll();
            pane.new DropConnectionsAction(plugin, "ConnectionsRuntimePluginContentPane.DropConnections").actionPerformed(null);
        });
        assertEquals(List.of(connection), dropped);
    }

    @Test
    void sortingByAColumnKeepsTheTotalRowLast() throws Exception
    {
        IConnectionData b = RuntimeDataFactory.createConnectionData("Administrator", new String[] { "App1" }, "hostB", ConnectionData.APPLICATION_TYPE, 1L);
        IConnectionData a = RuntimeDataFactory.createConnectionData("Administrator", new String[] { "App2" }, "hostA", ConnectionData.APPLICATION_TYPE, 2L);
        ConnectionsRuntimePlugin plugin = new ConnectionsRuntimePlugin(null, "Connections", Map.of())
        {
            public List getConnections(String pattern) { return new ArrayList(List.of(a, b)); }
            public IConnectionMemberDetails getConnectionMemberDetails(Long connId) { return null; }
            public ArrayList getSubscribers(String pattern, String destination) { return null; }
        };
        ConnectionsRuntimePluginContentPane pane = new ConnectionsRuntimePluginContentPane(plugin);
        SwingUtilities.invokeAndWait(pane::getTable); // fills the table, then queues the total row
        SwingUtilities.invokeAndWait(() -> {
            ConnectionsRuntimePluginContentPane.ConnectionsFilterTableModel model = (ConnectionsRuntimePluginContentPane.ConnectionsFilterTableModel)pane.getTable().getModel();
            model.sort(ConnectionsRuntimePluginContentPane.StringTableColumn.HOST, true);
            List hosts = new ArrayList();
            for (int row = 0; row < model.getRowCount(); row++) {
                hosts.add(model.getValueAt(row, ConnectionsRuntimePluginContentPane.StringTableColumn.HOST));
            }
            assertEquals(List.of("hostA", "hostB", ""), hosts); // the total row has no host
        });
    }
}
