package com.bradetec.mq.gui.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The certificate manager's property table. */
class PropTableTest
{
    @Test
    void aModelFreeTableIsBuiltEmpty()
    {
        Object[][] props = { { "Alias", null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE } };
        PropTable table = new PropTable(props, true);
        assertEquals(0, table.getRowCount());
    }

    @Test
    void valuesFollowTheirPropertyAfterTheColumnsAreReordered()
    {
        Object[][] props = {
            { "Alias", null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE },
            { "Subject", null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE },
        };
        PropEditorPanel panel = new PropEditorPanel(null, props, null, null);
        panel.setProperty("Alias", "a1");
        panel.setProperty("Subject", "CN=one");
        PropTable table = new PropTable(props, false);
        ((UnEditableTable) table.getModel()).addRow(new Object[] { "", "" });
        table.moveColumn(1, 0);

        table.populateRow(panel, 0);
        assertEquals("a1", table.getModel().getValueAt(0, 0));
        assertEquals("a1", table.getValue("Alias", 0));
        assertEquals("CN=one", table.getValue("Subject", 0));
    }
}
