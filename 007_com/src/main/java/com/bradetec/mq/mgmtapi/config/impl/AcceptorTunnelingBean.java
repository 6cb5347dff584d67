package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorTunnelingBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorTunnelingBean;

/**
 * HTTP or HTTPS tunnelling acceptor configuration bean. It is created by
 * AcceptorsBean.createAcceptorTunnelingBean under the acceptors folder; its SSL and JSSE parameters
 * are the generated sub-bean views.
 */
public class AcceptorTunnelingBean extends AbstractAcceptorTunnelingBean implements IAcceptorTunnelingBean {

    /**
     * Only binds the factory; the stored bean exists once createBean runs under the acceptors
     * folder.
     */
    public AcceptorTunnelingBean(MgmtBeanFactory mgmtBeanFactory) {
        super(mgmtBeanFactory);
    }

    /**
     * Adds nothing to the generated SSL parameters base; the parent, name and asNew arguments are
     * passed through unchanged.
     */
    public static class SslParametersType extends AbstractAcceptorTunnelingBean.AbstractSslParametersType implements IAcceptorTunnelingBean.ISslParametersType {
        public SslParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    /**
     * Same pattern as SslParametersType: the JSSE parameters view only forwards its constructor
     * arguments to the generated base.
     */
    public static class JsseParametersType extends AbstractAcceptorTunnelingBean.AbstractJsseParametersType implements IAcceptorTunnelingBean.IJsseParametersType {
        public JsseParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

}
