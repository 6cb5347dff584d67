package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;

/**
 * Generated interface of the Acceptors configuration bean: the accessors that
 * AbstractAcceptorsBean implements. The nested sub-bean and map types are reached through
 * IAcceptorsBean's nested types, which extend these.
 */
public interface IAbstractAcceptorsBean extends IMgmtBeanBase {

    /**
     * Named map of acceptor beans. Items are typed IMgmtBeanBase, so the compiler accepts a bean
     * of any kind under a name.
     */
    public interface IAbstractAcceptorMapType extends IMgmtMapBase {

        public IMgmtBeanBase getItem(String name) throws MgmtException;

        /**
         * The name is passed separately from the item, so the map key is given by the caller.
         */
        public void addItem(String name, IMgmtBeanBase item) throws MgmtException;

        public void deleteItem(String name) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * References to acceptor beans, held as IMgmtBeanBase. Only the interbroker reference has a
     * second getter overload; the primary reference has none.
     */
    public interface IAbstractDefaultAcceptorsType extends IMgmtSubBeanBase {

        public IMgmtBeanBase getPrimaryAcceptorRef() throws MgmtException;

        public void setPrimaryAcceptorRef(IMgmtBeanBase value) throws MgmtException;

        public IMgmtAttributeMetaData getPrimaryAcceptorRefMetaData() throws MgmtException;

        public IMgmtBeanBase getInterbrokerAcceptorRef() throws MgmtException;

        /**
         * The argument is a bean of the result type, in the position where other overloads in
         * these interfaces take a default value.
         */
        public IMgmtBeanBase getInterbrokerAcceptorRef(IMgmtBeanBase rawConfiguration) throws MgmtException;

        public void setInterbrokerAcceptorRef(IMgmtBeanBase value) throws MgmtException;

        public IMgmtAttributeMetaData getInterbrokerAcceptorRefMetaData() throws MgmtException;

    }

    /**
     * Thread counts are int and timeouts are long. setHttpMinThreads and setHttpMaxThreads are
     * separate calls, so a caller changing both passes through a state where only one has been
     * updated.
     */
    public interface IAbstractHttpParametersType extends IMgmtSubBeanBase {

        public int getHttpMaxThreads() throws MgmtException;

        public void setHttpMaxThreads(int value) throws MgmtException;

        public IMgmtAttributeMetaData getHttpMaxThreadsMetaData() throws MgmtException;

        public long getHttpClientReadTimeout() throws MgmtException;

        public void setHttpClientReadTimeout(long value) throws MgmtException;

        public IMgmtAttributeMetaData getHttpClientReadTimeoutMetaData() throws MgmtException;

        public long getHttpClientIdleTimeout() throws MgmtException;

        public void setHttpClientIdleTimeout(long value) throws MgmtException;

        public IMgmtAttributeMetaData getHttpClientIdleTimeoutMetaData() throws MgmtException;

        public long getHttpBrokerReadTimeout() throws MgmtException;

        public void setHttpBrokerReadTimeout(long value) throws MgmtException;

        public IMgmtAttributeMetaData getHttpBrokerReadTimeoutMetaData() throws MgmtException;

        public int getHttpMinThreads() throws MgmtException;

        public void setHttpMinThreads(int value) throws MgmtException;

        public IMgmtAttributeMetaData getHttpMinThreadsMetaData() throws MgmtException;

    }

    /**
     * All three top-level members are get-only: no setter or create method is declared, so changes
     * go through the returned objects.
     */
    public IAcceptorsBean.IAcceptorMapType getAcceptors() throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorsMetaData() throws MgmtException;

    public IAcceptorsBean.IDefaultAcceptorsType getDefaultAcceptors() throws MgmtException;

    public IMgmtAttributeMetaData getDefaultAcceptorsMetaData() throws MgmtException;

    public IAcceptorsBean.IHttpParametersType getHttpParameters() throws MgmtException;

    public IMgmtAttributeMetaData getHttpParametersMetaData() throws MgmtException;

}
