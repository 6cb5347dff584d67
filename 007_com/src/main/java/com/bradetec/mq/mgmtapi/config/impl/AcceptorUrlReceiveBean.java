/*
 * Configures a receive-side URL acceptor. Creating it sets the destination type to QUEUE,
 * setDestinationType refuses null and "TOPIC", and setUser turns on SSL certificate authentication
 * for the "AUTHENTICATED" user.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorUrlReceiveBean;

public class AcceptorUrlReceiveBean extends AbstractAcceptorUrlReceiveBean implements IAcceptorUrlReceiveBean
{
    public AcceptorUrlReceiveBean( MgmtBeanFactory mgmtFactory )
    {
        super( mgmtFactory );
    }

    /**
     * set initial values when creating bean
     * @param beanName
     * @param code
     * @param version
     * @param msVersion
     */
    public void createBean( String beanName, String code, String version, String msVersion )
            throws MgmtException
    {
        super.createBean( beanName, code, version, msVersion );
        // This goes through this class's own setDestinationType override and runs after
        // super.createBean has set up the bean.
        setDestinationType( "QUEUE" );
    }

    public void setUser( String user ) throws MgmtException
    {
        super.setUser(user);
        // The match is exact and case-sensitive. Any other user, null included, leaves the SSL
        // certificate flag as it was rather than clearing it.
        if( user != null && user.equals("AUTHENTICATED") )
        {
            getAuthentication().setSslCertificate( true );
        }
    }

    public void setDestinationType( String destinationType ) throws MgmtException
    {
        // Only null and the exact string "TOPIC" are refused. "QUEUE", "URL" or any other value,
        // including lower-case "topic", reaches the superclass.
        if( destinationType == null || destinationType.equals( "TOPIC")  )
        {
            throw new  MgmtException( "Receive's destination type must be QUEUE or URL" );
        }

        super.setDestinationType( destinationType );
    }

    /**
     * Adds no behaviour; it binds the generated authentication type to this bean's interface.
     */
    public static class AcceptorDirectAuthenticationType extends AbstractAcceptorUrlReceiveBean.AbstractAcceptorDirectAuthenticationType
                                                         implements IAcceptorUrlReceiveBean.IAcceptorDirectAuthenticationType
    {
        public AcceptorDirectAuthenticationType( IMgmtBase parent, String itemName, boolean usePrototype )
                throws MgmtException
        {
            super( parent, itemName, usePrototype );
        }
    }

}
