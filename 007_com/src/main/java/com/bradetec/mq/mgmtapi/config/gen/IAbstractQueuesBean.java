package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;

/**
 * Generated interface of the Queues configuration bean: the accessors that AbstractQueuesBean
 * implements. The nested sub-bean and map types are reached through IQueuesBean's nested types,
 * which extend these.
 */
public interface IAbstractQueuesBean extends IMgmtBeanBase {

    /**
     * Queue map whose items are queue attribute sub-beans. createQueue returns an item, and
     * addQueue takes its key separately.
     */
    public interface IAbstractQueuesSetType extends IMgmtMapBase {

        public IQueuesBean.IQueueAttributes getQueue(String key) throws MgmtException;

        public IQueuesBean.IQueueAttributes createQueue() throws MgmtException;

        public void addQueue(String key, IQueuesBean.IQueueAttributes queue) throws MgmtException;

        public void deleteQueue(String key) throws MgmtException;

        public IMgmtAttributeMetaData getQueueMetaData() throws MgmtException;

    }

    /**
     * Attributes of one queue. QueueName is a settable attribute of its own, distinct from the key
     * the queue is stored under in the map, and nothing in this interface ties the two together.
     */
    public interface IAbstractQueueAttributes extends IMgmtSubBeanBase {

        /**
         * The int and boolean attributes have no default-value overload and no null form.
         */
        public int getQueueSaveThreshold() throws MgmtException;

        public void setQueueSaveThreshold(int value) throws MgmtException;

        public IMgmtAttributeMetaData getQueueSaveThresholdMetaData() throws MgmtException;

        public String getQueueName() throws MgmtException;

        public void setQueueName(String value) throws MgmtException;

        public IMgmtAttributeMetaData getQueueNameMetaData() throws MgmtException;

        public int getQueueMaxSize() throws MgmtException;

        public void setQueueMaxSize(int value) throws MgmtException;

        public IMgmtAttributeMetaData getQueueMaxSizeMetaData() throws MgmtException;

        public boolean getGlobal() throws MgmtException;

        public void setGlobal(boolean value) throws MgmtException;

        public IMgmtAttributeMetaData getGlobalMetaData() throws MgmtException;

        public String getQueueType() throws MgmtException;

        public void setQueueType(String value) throws MgmtException;

        public IMgmtAttributeMetaData getQueueTypeMetaData() throws MgmtException;

        public boolean getReadExclusive() throws MgmtException;

        public void setReadExclusive(boolean value) throws MgmtException;

        public IMgmtAttributeMetaData getReadExclusiveMetaData() throws MgmtException;

    }

    public IQueuesBean.IQueuesSetType getQueues() throws MgmtException;

    public IMgmtAttributeMetaData getQueuesMetaData() throws MgmtException;

}
