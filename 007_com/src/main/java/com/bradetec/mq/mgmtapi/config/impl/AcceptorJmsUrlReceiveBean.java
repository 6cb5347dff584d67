/*
 * Configuration bean for a JMS URL receive acceptor whose setUser also turns on SSL-certificate
 * authentication when the user is the literal AUTHENTICATED; the nested authentication type only
 * forwards to its generated base.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorJmsUrlReceiveBean;

public class AcceptorJmsUrlReceiveBean extends AbstractAcceptorJmsUrlReceiveBean implements IAcceptorJmsUrlReceiveBean {

    public static class AcceptorDirectAuthenticationType extends AbstractAcceptorJmsUrlReceiveBean.AbstractAcceptorDirectAuthenticationType implements IAcceptorJmsUrlReceiveBean.IAcceptorDirectAuthenticationType {
        public AcceptorDirectAuthenticationType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }
    }

    public AcceptorJmsUrlReceiveBean(MgmtBeanFactory factory) {
        super(factory);
    }

    public void setUser(String newUser) throws MgmtException
    {
    	super.setUser(newUser);
    	// This only ever switches the flag on: a later, different user leaves it set, and null
    	// skips the case-sensitive match.
    	if(newUser != null && newUser.equals( "AUTHENTICATED" )){
    		this.getAuthentication().setSslCertificate(true);	
    	}
    }
}
