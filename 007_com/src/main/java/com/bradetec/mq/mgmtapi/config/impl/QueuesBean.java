/*
 * Sets up the queue configuration bean and, when the bean is created outside a cluster, fills it
 * with a fixed set of default queues. The cluster flag from setInCluster is read in two places:
 * createBean uses it to decide whether to add the defaults, and QueuesSetType.add reads it again
 * from the parent bean to set each added queue's CLUSTERED attribute. Each queue is built with
 * createQueue, filled in, then registered with addQueue under its name. deleteQueue refuses any
 * name that carries a system prefix.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractQueuesBean;

public class QueuesBean extends AbstractQueuesBean implements IQueuesBean
{
    /**
     * Stays false until setInCluster is called. Its accessors have no access modifier, so only
     * classes in this package can read or change it.
     */
    private boolean m_isInCluster = false;
    
    // default queues (name, max size, type) added when the bean is not in a cluster
    private static final Object[][] defaultQueues = {
	    {"SampleQ1"},
	    {"SampleQ2"},
	    {"SampleQ3"},
	    {"SampleQ4"},
	    {"SonicMQ.deadMessage"  , new Integer(16*1024), "System"},
	    {"SonicMQ.routingQueue" , new Integer(1*1024) , "System"},
	    };
    
    
    public QueuesBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }
    
    /**
     * Must be called before createBean to affect whether the defaults are added. A later call
     * still changes the CLUSTERED value that later adds will write.
     */
    void setInCluster(boolean isInCluster)
    {
        m_isInCluster = isInCluster;
    }
    
    boolean isInCluster()
    {
        return m_isInCluster;
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.ma.mgmtapi.config.IMgmtBase#createBean(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public void createBean(String suggestedBeanName, String beanType, String beanTypeVersion, String mfVersion)
        throws MgmtException
    {
        // Base creation runs first, and the defaults below are added to the bean it produces.
        super.createBean(suggestedBeanName, beanType, beanTypeVersion, mfVersion );
        
        // the default queues are only added outside a cluster
       if( !isInCluster() )
       {
           // getQueues builds a new wrapper on each call, so this one wrapper is kept and reused
           // for every row.
           IQueuesSetType queues = this.getQueues();
           for( int i = 0; i < defaultQueues.length; i++ )
           {
               IQueueAttributes defaultQueue = queues.createQueue();
               defaultQueue.setQueueName( (String) defaultQueues[i][0]);
               // For example, the row {"SampleQ1"} has length 1 and skips both setters. The last
               // row has length 3 and gets max size 1*1024 = 1024 and type "System".
               if ( defaultQueues[i].length > 1 )
               {
                   defaultQueue.setQueueMaxSize( (Integer) defaultQueues[i][1]);
               }
               if ( defaultQueues[i].length > 2 )
               {
                   defaultQueue.setQueueType( (String) defaultQueues[i][2] );
               }
               // addQueue passes through the overridden add, so each default queue also gets
               // CLUSTERED set, to false here because this branch runs only outside a cluster.
               queues.addQueue((String)defaultQueues[i][0], defaultQueue);
           }
       }
    }

    public IQueuesSetType getQueues() throws MgmtException
	{
    	// Returns a new writable wrapper (readOnly false) over the attribute named QUEUES on every
    	// call, with this bean as its parent.
    	return new QueuesSetType( this, "QUEUES", false);
	}
    
    public static class QueuesSetType extends AbstractQueuesBean.AbstractQueuesSetType implements IQueuesSetType
    {
        public QueuesSetType(IMgmtBase mgmtBeanHelper, String attributeName, boolean readOnly) throws MgmtException
        {
            super(mgmtBeanHelper, attributeName, readOnly);
        }
        
        /* (non-Javadoc)
         * @see com.bradetec.mq.mgmtapi.config.IQueuesBean.IQueuesSetType#getQueue(java.lang.String)
         */
        public IQueueAttributes getQueue(String queueName) throws MgmtException
        {
            return super.getQueue(queueName);
        }
        
        /* (non-Javadoc)
         * @see com.bradetec.mq.mgmtapi.config.IQueuesBean.IQueuesSetType#createQueue()
         */
        public IQueueAttributes createQueue() throws MgmtException
        {
            return super.createQueue();
        }
        
        /* (non-Javadoc)
         * @see com.bradetec.mq.mgmtapi.config.IQueuesBean.IQueuesSetType#addQueue(java.lang.String, com.bradetec.mq.mgmtapi.config.IQueuesBean.IQueueAttributes)
         */
        public void addQueue(String queueName, IQueueAttributes queue) throws MgmtException
        {
            add(queueName, queue);
        }
        
        /* (non-Javadoc)
         * @see com.bradetec.mq.mgmtapi.config.gen.impl.AbstractQueuesBean.AbstractQueuesSetType#add(java.lang.String, java.lang.Object)
         */
        public void add(String key, Object item) throws MgmtException
        {
            // Only queue attribute items get the CLUSTERED flag; null or other items go straight
            // to the base add. The cast assumes the parent is a QueuesBean, which getQueues
            // arranges by passing this.
            if(item != null && item instanceof IQueueAttributes )
            {
                boolean isInCluster = ((QueuesBean)this.getParent()).isInCluster();
                IQueueAttributes qattr = (IQueueAttributes) item;
                qattr.setBooleanAttribute( "CLUSTERED", isInCluster );
            }
            super.add(key, item);
        }
        
        /* (non-Javadoc)
         * @see com.bradetec.mq.mgmtapi.config.IQueuesBean.IQueuesSetType#deleteQueue(java.lang.String)
         */
        public void deleteQueue( String queueName ) throws MgmtException
        {
            // The check runs before the base delete, so nothing is removed when it throws.
            if( isSystemQueue(queueName) )
            {
                throw new MgmtException("Can't delete system queue.");
            }
            
            super.delete(queueName);
        }
        
        private boolean isSystemQueue( String queueName )
        {
            // A null name throws NullPointerException here. The second prefix is the one shared by
            // the two "System" rows of defaultQueues, so those defaults can't be deleted while the
            // Sample queues can.
            if( queueName.startsWith("$") || queueName.startsWith("SonicMQ.") )
                return true;
                
            return false;
        }
    }
    
    /**
     * Concrete queue entry type, which createQueue returns through the generated base. It adds
     * nothing of its own.
     */
    public static class QueueAttributes extends AbstractQueuesBean.AbstractQueueAttributes implements IQueueAttributes
    {
        public QueueAttributes(IMgmtBase mgmtBeanHelper, String itemKeyName, boolean readOnly) throws MgmtException
        {
            super(mgmtBeanHelper, itemKeyName, readOnly);
        }
        
    }
}
