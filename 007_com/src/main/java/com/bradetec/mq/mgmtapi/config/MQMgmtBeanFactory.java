package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.AbstractMQMgmtBeanFactory;

/**
 * Bean factory for the MQ management API config beans. Every MQ bean type is registered by the
 * generated base, which also gives the typed get, create, save and delete methods; the framework
 * factory below it connects to the directory service and commits. The beans cast their factory to
 * this class to reach those methods.
 */
public class MQMgmtBeanFactory extends AbstractMQMgmtBeanFactory
{
    /**
     * No-argument constructor that adds nothing; all type registration and setup happen in the
     * generated base.
     */
    public MQMgmtBeanFactory()
    {
        super();
    }
}
