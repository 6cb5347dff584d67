package com.bradetec.mq.gui.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigServerImpl;
import org.junit.jupiter.api.Test;

/** The authentication user of a secure broker, made with the broker and removed with it. */
class InterPluginValidationTest
{
    @Test
    void deletingTheOnlySecureBrokerOfItsNameRemovesItsUser() throws Exception
    {
        ConfigServerImpl server = new ConfigServerImpl(InMemoryDirectory.getDirectory(), false);
        IConfigBean domain = server.createConfigBean("/Security/D1/_MFDomainDescriptor", "MF_AUTHENTICATION_DOMAIN", "100", false);
        server.storeConfigElement(domain);
        IConfigBean broker = server.createConfigBean("/mq/brokers/B1", "MQ_BROKER", "100", false);
        broker.setAttribute(BrokerPlugin.BROKER_NAME, "B1");
        broker.setAttribute(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF, domain);
        server.storeConfigElement(broker);

        InterPluginValidation.setAuthenticationDomain(broker);
        assertTrue(server.pathExists("/Security/D1/_MFUsers/B1"));
        InterPluginValidation.removeBrokerUser(broker);
        assertFalse(server.pathExists("/Security/D1/_MFUsers/B1"));
    }
}
