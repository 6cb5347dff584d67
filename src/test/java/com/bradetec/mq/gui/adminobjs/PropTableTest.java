package com.bradetec.mq.gui.adminobjs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The administered-objects property table, filled from its editor panel. */
class PropTableTest
{
    private static final Object[][] PROPS = {
        { "Name", null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE },
        { "URL", null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE },
    };

    @Test
    void populateRowCopiesThePanelValuesIntoTheRow()
    {
        PropEditorPanel panel = new PropEditorPanel(null, PROPS, null, null);
        panel.setProperty("Name", "CF1");
        panel.setProperty("URL", "tcp://localhost:2506");
        PropTable table = new PropTable(PROPS, false);
        ((UnEditableTable) table.getModel()).addRow(new Object[] { "", "" });

        table.populateRow(panel, 0);
        assertEquals("CF1", table.getValue("Name", 0));
        assertEquals("tcp://localhost:2506", table.getValue("URL", 0));
    }

    @Test
    void valuesFollowTheirPropertyAfterTheColumnsAreReordered()
    {
        PropEditorPanel panel = new PropEditorPanel(null, PROPS, null, null);
        panel.setProperty("Name", "CF1");
        panel.setProperty("URL", "tcp://localhost:2506");
        PropTable table = new PropTable(PROPS, false);
        ((UnEditableTable) table.getModel()).addRow(new Object[] { "", "" });
        table.moveColumn(1, 0);

        table.populateRow(panel, 0);
        assertEquals("CF1", table.getModel().getValueAt(0, 0));
        assertEquals("CF1", table.getValue("Name", 0));
        assertEquals("tcp://localhost:2506", table.getValue("URL", 0));
    }

    @Test
    void aFillerTableIsBuiltEmpty()
    {
        PropTable table = new PropTable(PROPS, true);
        assertEquals(0, table.getRowCount());
    }
}
