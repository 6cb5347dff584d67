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
}
