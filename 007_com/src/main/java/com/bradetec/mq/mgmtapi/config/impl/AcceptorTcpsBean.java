package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorTcpsBean;

/**
 * TCP or SSL acceptor configuration bean. It is created by AcceptorsBean.createAcceptorTcpsBean
 * under the acceptors folder; its SSL and JSSE parameters are the generated sub-bean views.
 */
public class AcceptorTcpsBean extends AbstractAcceptorTcpsBean implements IAcceptorTcpsBean {

    /**
     * Only binds the factory; the stored bean exists once createBean runs under the acceptors
     * folder.
     */
    public AcceptorTcpsBean(MgmtBeanFactory mgmtBeanFactory) {
        super(mgmtBeanFactory);
    }

    /**
     * Adds nothing to the generated SSL parameters base; the parent, name and asNew arguments are
     * passed through unchanged.
     */
    public static class SslParametersType extends AbstractAcceptorTcpsBean.AbstractSslParametersType implements IAcceptorTcpsBean.ISslParametersType {
        public SslParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    /**
     * Same pattern as SslParametersType: the JSSE parameters view only forwards its constructor
     * arguments to the generated base.
     */
    public static class JsseParametersType extends AbstractAcceptorTcpsBean.AbstractJsseParametersType implements IAcceptorTcpsBean.IJsseParametersType {
        public JsseParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

}
