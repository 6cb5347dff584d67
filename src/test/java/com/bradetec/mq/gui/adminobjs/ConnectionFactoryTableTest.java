package com.bradetec.mq.gui.adminobjs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.text.Collator;
import java.text.CollationKey;
import org.junit.jupiter.api.Test;
import progress.message.jclient.QueueConnectionFactory;

/** The connection factory table of an object store. */
class ConnectionFactoryTableTest
{
    @Test
    void cellsAndTheRowsFactoryFollowTheirColumnsAfterTheColumnsAreReordered() throws Exception
    {
        QueueConnectionFactory cf = new QueueConnectionFactory("tcp://host1:2506", null, "u", "p");
        ConnectionFactoryTable table = new ConnectionFactoryTable(ConnectionFactoryDescr.getTableProps(), false);
        ((UnEditableTable) table.getModel()).addRow(new Object[] { cf });
        table.setKeysData(new CollationKey[] { Collator.getInstance().getCollationKey("cf1") });
        table.moveColumn(2, 0);

        assertSame(cf, table.getValue(0));
        assertEquals("tcp://host1:2506", table.getValueAt(0, 0));
        assertEquals("cf1", table.getValueAt(0, 1));
        assertEquals("tcp://host1:2506", table.getValue(ConnectionFactoryDescr.BROKER_URL_LABEL, 0));
    }
}
