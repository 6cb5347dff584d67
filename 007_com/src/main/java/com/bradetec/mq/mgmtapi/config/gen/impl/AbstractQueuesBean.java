/*
 * Maps queue configuration onto attribute storage. The root bean exposes a QUEUES map, and each
 * map value is a sub-bean of queue settings with int, string and boolean properties. A queue is
 * reached by key through getQueue, or built with createQueue and stored with addQueue. deleteQueue
 * removes a queue by key. Each property's getter, setter and metadata method share one attribute
 * key.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;
import com.bradetec.mq.mgmtapi.config.constants.IQueuesConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractQueuesBean;
import com.bradetec.mq.mgmtapi.config.impl.QueuesBean;

public abstract class AbstractQueuesBean extends MgmtBeanBase implements IQueuesConstants, IQueuesBean {

  public AbstractQueuesBean(MgmtBeanFactory factory) {
    super(factory);
  }
  /**
   * New QueuesSetType wrapper on every call over QUEUES, with createIfNeeded false.
   */
  public IQueuesBean.IQueuesSetType getQueues() throws MgmtException {
    return new QueuesBean.QueuesSetType(this, "QUEUES", false);
  }
  public IMgmtAttributeMetaData getQueuesMetaData() throws MgmtException {
    return getAttributeMetaData("QUEUES");
  }

  public static class AbstractQueuesSetType extends MgmtMapBase implements IAbstractQueuesBean.IAbstractQueuesSetType {
    public AbstractQueuesSetType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    /**
     * Passes the caller's key as the sub-bean name with createIfNeeded false, in contrast with
     * createQueue.
     */
    public IQueuesBean.IQueueAttributes getQueue(String key) throws MgmtException {
      return new QueuesBean.QueueAttributes(this, key, false);
    }
    /**
     * Uses the fixed name queue and createIfNeeded true; addQueue takes the result together with
     * the key to store it under.
     */
    public IQueuesBean.IQueueAttributes createQueue() throws MgmtException {
      return new QueuesBean.QueueAttributes(this, "queue", true);
    }
    public void addQueue(String key, IQueuesBean.IQueueAttributes queue) throws MgmtException {
      super.add(key, queue);
    }
    public void deleteQueue(String key) throws MgmtException {
      super.delete(key);
    }

    /**
     * Looks up metadata under queue, the same literal createQueue uses, so all queues share one
     * metadata record.
     */
    public IMgmtAttributeMetaData getQueueMetaData() throws MgmtException {
      return getAttributeMetaData("queue");
    }
  }
  public static class AbstractQueueAttributes extends MgmtSubBeanBase implements IAbstractQueuesBean.IAbstractQueueAttributes {
    public AbstractQueueAttributes(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    /**
     * Int property read and written through the integer attribute methods; no bounds are checked
     * in this class.
     */
    public int getQueueSaveThreshold() throws MgmtException {
      return getIntegerAttribute("QUEUE_SAVE_THRESHOLD");
    }
    public void setQueueSaveThreshold(int value) throws MgmtException {
      setIntegerAttribute("QUEUE_SAVE_THRESHOLD", value);
    }
    public IMgmtAttributeMetaData getQueueSaveThresholdMetaData() throws MgmtException {
      return getAttributeMetaData("QUEUE_SAVE_THRESHOLD");
    }
    public String getQueueName() throws MgmtException {
      return getStringAttribute("QUEUE_NAME");
    }
    public void setQueueName(String value) throws MgmtException {
      setStringAttribute("QUEUE_NAME", value);
    }
    public IMgmtAttributeMetaData getQueueNameMetaData() throws MgmtException {
      return getAttributeMetaData("QUEUE_NAME");
    }
    public int getQueueMaxSize() throws MgmtException {
      return getIntegerAttribute("QUEUE_MAX_SIZE");
    }
    public void setQueueMaxSize(int value) throws MgmtException {
      setIntegerAttribute("QUEUE_MAX_SIZE", value);
    }
    public IMgmtAttributeMetaData getQueueMaxSizeMetaData() throws MgmtException {
      return getAttributeMetaData("QUEUE_MAX_SIZE");
    }
    /**
     * Boolean properties use getBooleanAttribute with a primitive return, so an absent value
     * cannot surface as null from this method.
     */
    public boolean getGlobal() throws MgmtException {
      return getBooleanAttribute("GLOBAL");
    }
    public void setGlobal(boolean value) throws MgmtException {
      setBooleanAttribute("GLOBAL", value);
    }
    public IMgmtAttributeMetaData getGlobalMetaData() throws MgmtException {
      return getAttributeMetaData("GLOBAL");
    }
    /**
     * QUEUE_TYPE is a free-form string here; this class stores any value given.
     */
    public String getQueueType() throws MgmtException {
      return getStringAttribute("QUEUE_TYPE");
    }
    public void setQueueType(String value) throws MgmtException {
      setStringAttribute("QUEUE_TYPE", value);
    }
    public IMgmtAttributeMetaData getQueueTypeMetaData() throws MgmtException {
      return getAttributeMetaData("QUEUE_TYPE");
    }
    /**
     * Second boolean property, under READ_EXCLUSIVE, following the same pattern as GLOBAL.
     */
    public boolean getReadExclusive() throws MgmtException {
      return getBooleanAttribute("READ_EXCLUSIVE");
    }
    public void setReadExclusive(boolean value) throws MgmtException {
      setBooleanAttribute("READ_EXCLUSIVE", value);
    }
    public IMgmtAttributeMetaData getReadExclusiveMetaData() throws MgmtException {
      return getAttributeMetaData("READ_EXCLUSIVE");
    }
  }
}
