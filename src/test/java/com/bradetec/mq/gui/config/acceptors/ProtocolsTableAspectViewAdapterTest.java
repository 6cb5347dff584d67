package com.bradetec.mq.gui.config.acceptors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigServerImpl;
import javax.swing.table.TableColumn;
import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.model.ModelAspectId;
import org.junit.jupiter.api.Test;

/** The protocols table of a direct acceptor's sheet, loaded from the acceptor's protocols map. */
class ProtocolsTableAspectViewAdapterTest
{
    @Test
    void anAcceptorWithNoProtocolsLeavesNoRowsOfTheLastOne() throws Exception
    {
        ConfigServerImpl server = new ConfigServerImpl(InMemoryDirectory.getDirectory(), false);
        IConfigBean protocol = server.createConfigBean("/mq/protocols/P1", "MQ_ACCEPTOR_DIRECT_PROTOCOL", "100", false);
        IConfigBean first = server.createConfigBean("/mq/acceptors/A1", "MQ_ACCEPTOR_DIRECT", "100", false);
        IAttributeMap firstProtocols = first.createAttributeMap("PROTOCOLS");
        firstProtocols.setAttribute("P1", protocol);
        IConfigBean second = server.createConfigBean("/mq/acceptors/A2", "MQ_ACCEPTOR_DIRECT", "100", false);
        IAttributeMap secondProtocols = second.createAttributeMap("PROTOCOLS");

        JRowTable table = new JRowTable(new TableColumn[0], null);
        ProtocolsTableAspectViewAdapter adapter = new ProtocolsTableAspectViewAdapter(
            ModelAspectId.forName("PROTOCOLS"), table, EditRule.ALWAYS, new ModelEditMediator());
        adapter.setModelAspectValue(firstProtocols);
        assertEquals(1, ((IModelTableModel)table.getModel()).getContents().size());
        adapter.setModelAspectValue(secondProtocols);
        assertEquals(0, ((IModelTableModel)table.getModel()).getContents().size());
    }
}
