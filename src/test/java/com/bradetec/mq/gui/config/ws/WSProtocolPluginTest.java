package com.bradetec.mq.gui.config.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.bradetec.ma.gui.ConsolePluginContext;
import com.bradetec.ma.gui.domain.DomainConnectionModel;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigServerImpl;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A web-service protocol's plug-in, over a config server of its own (each case in a folder of its own). */
class WSProtocolPluginTest
{
    private final ConfigServerImpl server = new ConfigServerImpl(InMemoryDirectory.getDirectory(), false);
    private final ConsolePluginContext context = new ConsolePluginContext(null,
        new DomainConnectionModel("Domain1", null, null, null, new ConfigServerUtility(), null, server, null), null,
        new IPluginFactory[0], new IPluginFactory[0]);

    @Test
    void aProtocolAddedWithoutUrlsGetsTheDefaultEndpoint() throws Exception
    {
        protocol("/mq/ws1/P");

        plugin("/mq/ws1/P").onAdded("P", null);

        assertEquals(List.of("/wsa"), urls("/mq/ws1/"));
    }

    @Test
    void aNewProtocolGetsTheDefaultContentMap() throws Exception
    {
        ConfigBeanModel model = (ConfigBeanModel)plugin("/mq/ws2/P").createModel(server, false);

        IAttributeMap contentMap = (IAttributeMap)model.getData().getAttribute(WSProtocolPlugin.DIRECT_CONTENT_MAP);
        List<String> jmsTypes = new ArrayList<>();
        for (Object item : contentMap.values()) {
            jmsTypes.add((String)((IAttributeMap)item).getAttribute(WSProtocolPlugin.DIRECT_CONTENT_JMS));
        }
        Collections.sort(jmsTypes);
        assertEquals(List.of("MULTIPART", "TEXT", "XML", "XML/Multipart Message"), jmsTypes);
    }

    @Test
    void aSecondCreateModelAddsNoMoreContentMapDefaults() throws Exception
    {
        WSProtocolPlugin plugin = plugin("/mq/ws4/P");
        plugin.createModel(server, false);

        ConfigBeanModel model = (ConfigBeanModel)plugin.createModel(server, false);

        assertEquals(4, ((IAttributeMap)model.getData().getAttribute(WSProtocolPlugin.DIRECT_CONTENT_MAP)).size());
    }

    @Test
    @Timeout(60)
    void aUrlAddedToAProtocolWithoutUrlsIsStored() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the endpoint dialog needs a display");
        IConfigBean other = server.createConfigBean("/mq/ws3/Q/E", WSProtocolPlugin.MQ_WS_PROTOCOL_URL_ENDPOINT, "104", false);
        other.setAttribute(WSProtocolPlugin.DIRECT_URL_URL, "/other"); // an endpoint stored before makes its type known
        server.storeConfigElement(other);
        protocol("/mq/ws3/P");

        addUrl(plugin("/mq/ws3/P"), "/orders", () -> urls("/mq/ws3/P/").isEmpty());

        assertEquals(List.of("/orders"), urls("/mq/ws3/P/"));
    }

    @Test
    void deletingAProtocolTakesItOffAnAcceptorThatHasOthers() throws Exception
    {
        protocol("/mq/ws6/P");
        protocol("/mq/ws6/Q");
        IConfigBean acceptor = server.createConfigBean("/mq/ws6/A", "MQ_ACCEPTOR_DIRECT", "104", false);
        IAttributeMap protocols = acceptor.createAttributeMap("PROTOCOLS");
        protocols.setAttribute("A", server.loadConfigElement("/mq/ws6/P"));
        protocols.setAttribute("B", server.loadConfigElement("/mq/ws6/Q"));
        acceptor.setAttribute("PROTOCOLS", protocols);
        server.storeConfigElement(acceptor);

        plugin("/mq/ws6/P").deletePlugin(server);

        IConfigBean stored = (IConfigBean)new ConfigServerImpl(InMemoryDirectory.getDirectory(), false).loadConfigElement("/mq/ws6/A");
        assertEquals(Set.of("B"), ((IAttributeMap)stored.getAttribute("PROTOCOLS")).keySet());
        assertEquals(null, server.loadConfigElement("/mq/ws6/P"));
    }

    /** The plug-in of the protocol at the path, as the console makes it. */
    private WSProtocolPlugin plugin(String path) throws Exception
    {
        Map settings = new HashMap();
        settings.put(AbstractGUIPlugin.PLUGIN_PATH, path);
        WSProtocolConfigFactory factory = new WSProtocolConfigFactory();
        return (WSProtocolPlugin)factory.createPlugin(context, path.substring(path.lastIndexOf('/') + 1),
            factory.getAttributes().getProductVersion(), settings);
    }

    /** Stores a protocol with no URLs at the path. */
    private void protocol(String path) throws Exception
    {
        IConfigBean protocol = server.createConfigBean(path, WSProtocolConfigFactory.PLUGIN_TYPE, "104", false);
        protocol.setAttribute(WSProtocolPlugin.DIRECT_NAME, path.substring(path.lastIndexOf('/') + 1));
        server.storeConfigElement(protocol);
    }

    /** The URLs of the stored endpoints whose names start with the prefix, sorted. */
    private List<String> urls(String prefix) throws Exception
    {
        List<String> urls = new ArrayList<>();
        for (Object e : server.loadConfigElements(new Query().setFrom(new FromElementType(WSProtocolPlugin.MQ_WS_PROTOCOL_URL_ENDPOINT)))) {
            if (((IConfigBean)e).getName().startsWith(prefix)) {
                urls.add((String)((IConfigBean)e).getAttribute(WSProtocolPlugin.DIRECT_URL_URL));
            }
        }
        Collections.sort(urls);
        return urls;
    }

    interface Check
    {
        boolean pending() throws Exception;
    }

    /** Add URL on the plug-in, the URL typed, OK pressed; then waits up to 5 s while the check is pending. */
    private static void addUrl(WSProtocolPlugin plugin, String url, Check pending) throws Exception
    {
        SwingUtilities.invokeAndWait(((JMenuItem)plugin.getPluginMenuItems()[0])::doClick);
        AtomicReference<Window> dialog = new AtomicReference<>();
        while (dialog.get() == null) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JWSURLEndpointDlg && w.isShowing()).findFirst().ifPresent(dialog::set));
        }
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.get(), JTextField.class, null).setText(url); // the URL is the dialog's first field
            SwingUtilities.invokeLater(find(dialog.get(), AbstractButton.class, "OK")::doClick);
        });
        for (int i = 0; i < 100 && pending.pending(); i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(dialog.get()::dispose);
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
