package com.bradetec.mq.mgmtapi.config.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import org.junit.jupiter.api.Test;

class RoutesBeanTest
{
    @Test
    void aRouteWithTheNodeNameOfTheDefaultHttpRouteIsRefused() throws Exception
    {
        MQMgmtBeanFactory factory = new MQMgmtBeanFactory();
        // A proxy built from two nulls is enough here for the factory to create and commit a
        // broker bean.
        factory.connect(new DirectoryServiceProxy(null, null));
        factory.saveBrokerBean(factory.createBrokerBean("/Brokers/RoutesTest"));
        factory.commit();
        IRoutesBean routes = (IRoutesBean) factory.getBrokerBean("/Brokers/RoutesTest").getConfigElementReferences().getRoutingConfigElementRef();
        IRouteDirectBean route = routes.createRouteDirectBean();
        // Per the test name, this node name belongs to the default HTTP route, so adding a route
        // with it must throw.
        route.setNodeName("sonic.http");
        assertThrows(MgmtException.class, () -> routes.getRoutes().addItem("R2", route));
    }
}
