package com.bradetec.mq.gui.config.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.ma.gui.ConsolePluginContext;
import com.bradetec.ma.gui.domain.DomainConnectionModel;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigServerImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** A web-service protocol's plug-in, over a config server of its own. */
class WSProtocolPluginTest
{
    private final ConfigServerImpl server = new ConfigServerImpl(InMemoryDirectory.getDirectory(), false);
    private final ConsolePluginContext context = new ConsolePluginContext(null,
        new DomainConnectionModel("Domain1", null, null, null, null, null, server, null), null,
        new IPluginFactory[0], new IPluginFactory[0]);

    private WSProtocolPlugin plugin(String path)
    {
        Map settings = new HashMap();
        settings.put(AbstractGUIPlugin.PLUGIN_PATH, path);
        return new WSProtocolPlugin(context, path.substring(path.lastIndexOf('/') + 1), settings);
    }

    @Test
    void aProtocolAddedWithoutUrlsGetsTheDefaultEndpoint() throws Exception
    {
        IConfigBean protocol = server.createConfigBean("/mq/ws/WS1", WSProtocolConfigFactory.PLUGIN_TYPE, "100", false);
        protocol.setAttribute(WSProtocolPlugin.DIRECT_NAME, "WS1");
        server.storeConfigElement(protocol);

        plugin("/mq/ws/WS1").onAdded("WS1", null);

        Set endpoints = server.loadConfigElements(new Query().setFrom(new FromElementType(WSProtocolPlugin.MQ_WS_PROTOCOL_URL_ENDPOINT)));
        assertEquals(1, endpoints.size());
        assertEquals("/wsa", ((IConfigBean)endpoints.iterator().next()).getAttribute(WSProtocolPlugin.DIRECT_URL_URL));
    }

    @Test
    void aNewProtocolGetsTheDefaultContentMap() throws Exception
    {
        ConfigBeanModel model = (ConfigBeanModel)plugin("/mq/ws/WS2").createModel(server, false);

        IAttributeMap contentMap = (IAttributeMap)model.getData().getAttribute(WSProtocolPlugin.DIRECT_CONTENT_MAP);
        List<String> jmsTypes = new ArrayList<>();
        for (Object item : contentMap.values()) {
            jmsTypes.add((String)((IAttributeMap)item).getAttribute(WSProtocolPlugin.DIRECT_CONTENT_JMS));
        }
        Collections.sort(jmsTypes);
        assertEquals(List.of("MULTIPART", "TEXT", "XML", "XML/Multipart Message"), jmsTypes);
    }
}
