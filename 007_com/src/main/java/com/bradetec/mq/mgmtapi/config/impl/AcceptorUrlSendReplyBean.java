/*
 * Configures a request-reply send URL acceptor in the same way as the one-way sender. setUser
 * turns on SSL certificate authentication for the "AUTHENTICATED" user, and
 * setUndeliveredDestinationType refuses null and "URL". No-argument helpers write fixed
 * delivery-mode and destination-type strings through the superclass setters and drop any
 * MgmtException.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorUrlSendReplyBean;

public class AcceptorUrlSendReplyBean extends AbstractAcceptorUrlSendReplyBean implements IAcceptorUrlSendReplyBean
{
    public AcceptorUrlSendReplyBean( MgmtBeanFactory mgmtFactory )
    {
        super( mgmtFactory );
    }

    public void setUser( String user ) throws MgmtException
    {
        super.setUser(user);
        // The comparison is exact and case-sensitive. Other users, null included, leave the SSL
        // certificate flag untouched, so switching away from "AUTHENTICATED" does not turn it off.
        if( user != null && user.equals("AUTHENTICATED") )
        {
            getAuthentication().setSslCertificate( true );
        }
    }

    public void setUndeliveredDestinationType( String type ) throws MgmtException
    {
        // Only null and the exact string "URL" are rejected. Any other string, including
        // lower-case "url", goes to the superclass setter.
        if( type == null || type.equals( "URL") )
            throw new MgmtException( "Undelivered destination type must be QUEUE or TOPIC" );
        super.setUndeliveredDestinationType(type );
    }

    /**
     * The delivery-mode helpers each pass one fixed string to super.setDeliveryMode. A
     * MgmtException from that call is discarded, so the method returns normally whether or not the
     * value was stored.
     */
    public void setPersistentDeliveryMode()
    {
        try
        {
            super.setDeliveryMode("PERSISTENT");
        }
        catch( MgmtException ignore )
        {
            //should not be here
        }
    }

    public void setNonPersistentDeliveryMode()
    {
        try
        {
            super.setDeliveryMode("NON_PERSISTENT");
        }
        catch( MgmtException ignore )
        {
            //should not be here
        }
    }

    public void setNonPersistentReplicatedDeliveryMode()
    {
        try
        {
            super.setDeliveryMode("NON_PERSISTENT_REPLICATED");
        }
        catch( MgmtException ignore )
        {
            //should not be here
        }
    }

    public void setDiscardableDeliveryMode()
    {
        try
        {
            super.setDeliveryMode("DISCARDABLE");
        }
        catch( MgmtException ignore )
        {
            //should not be here
        }
    }

    /**
     * These two helpers call the superclass setter directly, so an override of setDestinationType
     * in a subclass is not reached. "QUEUE" and "TOPIC" are both available.
     */
    public void setQueueDestinationType()
    {
        try
        {
            super.setDestinationType("QUEUE");
        }
        catch( MgmtException ignore )
        {
            //should not be here
        }
    }

    public void setTopicDestinationType()
    {
        try
        {
            super.setDestinationType("TOPIC");
        }
        catch( MgmtException ignore )
        {
            //should not be here
        }
    }

    /**
     * Adds no behaviour; it binds the generated authentication type to this bean's interface.
     */
    public static class AcceptorDirectAuthenticationType extends AbstractAcceptorUrlSendReplyBean.AbstractAcceptorDirectAuthenticationType
                                                         implements IAcceptorUrlSendReplyBean.IAcceptorDirectAuthenticationType
    {
        public AcceptorDirectAuthenticationType( IMgmtBase parent, String itemName, boolean usePrototype )
                throws MgmtException
        {
            super( parent, itemName, usePrototype );
        }
    }

}
