package com.bradetec.mq.gui.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.mq.common.runtime.impl.ConnectionData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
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
}
