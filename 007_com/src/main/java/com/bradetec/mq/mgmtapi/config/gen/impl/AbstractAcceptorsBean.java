/*
 * Maps an acceptors configuration onto named attributes of a management bean. The outer class
 * exposes three sections: a map of acceptors, the default acceptor references, and the HTTP
 * parameters. Each section is reached through a getter that wraps this bean together with a fixed
 * attribute key. The three nested abstract types then give typed access inside those sections,
 * reading and writing by key through accessors inherited from their management base classes. Every
 * property's getter, setter and MetaData method repeat the same literal key, so renaming a key
 * means changing all of them together.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorsBean;

/*
 * Abstract Bean Implementation.
 */
public abstract class AbstractAcceptorsBean extends MgmtBeanBase implements IAcceptorsConstants, IAcceptorsBean { 

    /**
     * Only hands the factory to the base class. No section wrapper is built here; each one is
     * created on demand by its getter.
     */
    public AbstractAcceptorsBean(MgmtBeanFactory factory) {
        super(factory);
    }

    /**
     * Builds a new AcceptorMapType on every call, with this bean as parent and ACCEPTORS as key.
     * Two calls therefore never return the same object, and callers should not compare wrappers by
     * identity.
     */
    public IAcceptorsBean.IAcceptorMapType getAcceptors() throws MgmtException {
        return new AcceptorsBean.AcceptorMapType(this, "ACCEPTORS", false );
    }

    /**
     * Uses the same key as getAcceptors, so the metadata describes the section that getter wraps.
     */
    public IMgmtAttributeMetaData getAcceptorsMetaData() throws MgmtException {
        return this.getAttributeMetaData("ACCEPTORS");
    }

    /**
     * Like getAcceptors, creates a fresh DefaultAcceptorsType for each call under the
     * DEFAULT_ACCEPTORS key.
     */
    public IAcceptorsBean.IDefaultAcceptorsType getDefaultAcceptors() throws MgmtException {
        return new AcceptorsBean.DefaultAcceptorsType(this, "DEFAULT_ACCEPTORS", false );
    }

    public IMgmtAttributeMetaData getDefaultAcceptorsMetaData() throws MgmtException {
        return this.getAttributeMetaData("DEFAULT_ACCEPTORS");
    }

    /**
     * Creates a fresh HttpParametersType for each call under the HTTP_PARAMETERS key.
     */
    public IAcceptorsBean.IHttpParametersType getHttpParameters() throws MgmtException {
        return new AcceptorsBean.HttpParametersType(this, "HTTP_PARAMETERS", false );
    }

    public IMgmtAttributeMetaData getHttpParametersMetaData() throws MgmtException {
        return this.getAttributeMetaData("HTTP_PARAMETERS");
    }

    /**
     * A name-keyed map of acceptor entries in which every entry is handled as an IMgmtBeanBase.
     * Lookup, insertion and removal are all passed to the MgmtMapBase methods.
     */
    public static class AbstractAcceptorMapType extends MgmtMapBase implements IAbstractAcceptorsBean.IAbstractAcceptorMapType {
       
        public AbstractAcceptorMapType(IMgmtBase parent, String name, boolean addChild) throws MgmtException { 
            super(parent, name, addChild);
        }
        
        /**
         * Casts whatever the base class returns for the name. A stored attribute of another type
         * throws ClassCastException here, while a null result passes through the cast unchanged.
         */
        public IMgmtBeanBase getItem(String name) throws MgmtException {
            return (IMgmtBeanBase) super.getAttribute(name);
        }
        
        /**
         * Delegates to the base map's add, which decides what happens when the name is already
         * present.
         */
        public void addItem(String name, IMgmtBeanBase item) throws MgmtException {
            super.add(name,item);
        }
        
        public void deleteItem(String name) throws MgmtException {
            super.delete(name);
        }

        /**
         * Takes no entry name because the metadata is looked up under the single key item, not
         * under any entry's name.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return this.getAttributeMetaData("item");
        }
    }

    /**
     * Holds references to other beans rather than plain values. Both the primary and the
     * interbroker acceptor are stored and fetched through the reference accessors.
     */
    public static class AbstractDefaultAcceptorsType extends MgmtSubBeanBase implements IAbstractAcceptorsBean.IAbstractDefaultAcceptorsType {
       
        public AbstractDefaultAcceptorsType(IMgmtBase parent, String name, boolean addChild) throws MgmtException { 
            super(parent, name, addChild);
        }
        
        public IMgmtBeanBase getPrimaryAcceptorRef() throws MgmtException {
            return getReferenceAttribute("PRIMARY_ACCEPTOR_REF");
        }
        
        /**
         * Stores a reference to the given bean under PRIMARY_ACCEPTOR_REF; how a null value is
         * treated is decided by setReferenceAttribute.
         */
        public void setPrimaryAcceptorRef(IMgmtBeanBase value) throws MgmtException {
            setReferenceAttribute("PRIMARY_ACCEPTOR_REF", value);
        }

        public IMgmtAttributeMetaData getPrimaryAcceptorRefMetaData() throws MgmtException {
            return this.getAttributeMetaData("PRIMARY_ACCEPTOR_REF");
        }
        
        /**
         * Unlike the overload below, this lets every exception from the lookup reach the caller,
         * including AttributeNotFoundException when the reference is absent.
         */
        public IMgmtBeanBase getInterbrokerAcceptorRef() throws MgmtException {
            return getReferenceAttribute("INTERBROKER_ACCEPTOR_REF");
        }

        /**
         * Returns the given fallback when the attribute is not present.
         */
        public IMgmtBeanBase getInterbrokerAcceptorRef(IMgmtBeanBase rawConfiguration) throws MgmtException {
            // Only AttributeNotFoundException is caught; any other exception from the lookup still
            // propagates. The fallback is returned exactly as passed, so a null argument yields
            // null when the attribute is missing.
            try {
                return getReferenceAttribute("INTERBROKER_ACCEPTOR_REF");
            }catch(AttributeNotFoundException e){
                return rawConfiguration;
            }
        }

        public void setInterbrokerAcceptorRef(IMgmtBeanBase value) throws MgmtException {
            setReferenceAttribute("INTERBROKER_ACCEPTOR_REF", value);
        }

        public IMgmtAttributeMetaData getInterbrokerAcceptorRefMetaData() throws MgmtException {
            return this.getAttributeMetaData("INTERBROKER_ACCEPTOR_REF");
        }
    }

    /**
     * Typed access to HTTP tuning values: the two thread counts go through the int accessors and
     * the three timeouts through the long accessors.
     */
    public static class AbstractHttpParametersType extends MgmtSubBeanBase implements IAbstractAcceptorsBean.IAbstractHttpParametersType {
       
        public AbstractHttpParametersType(IMgmtBase parent, String name, boolean addChild) throws MgmtException { 
            super(parent, name, addChild);
        }
        
        public int getHttpMaxThreads() throws MgmtException {
            return getIntegerAttribute("HTTP_MAX_THREADS");
        }
        
        /**
         * Writes only HTTP_MAX_THREADS; this method does not compare it with HTTP_MIN_THREADS.
         */
        public void setHttpMaxThreads(int value) throws MgmtException {
            setIntegerAttribute("HTTP_MAX_THREADS", value);
        }

        public IMgmtAttributeMetaData getHttpMaxThreadsMetaData() throws MgmtException {
            return this.getAttributeMetaData("HTTP_MAX_THREADS");
        }
        
        /**
         * Stored as a long like the other two timeouts, so values above the int range are kept
         * without truncation.
         */
        public long getHttpClientReadTimeout() throws MgmtException {
            return getLongAttribute("HTTP_CLIENT_READ_TIMEOUT");
        }
        
        public void setHttpClientReadTimeout(long value) throws MgmtException {
            setLongAttribute("HTTP_CLIENT_READ_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getHttpClientReadTimeoutMetaData() throws MgmtException {
            return this.getAttributeMetaData("HTTP_CLIENT_READ_TIMEOUT");
        }
        
        public long getHttpClientIdleTimeout() throws MgmtException {
            return getLongAttribute("HTTP_CLIENT_IDLE_TIMEOUT");
        }
        
        public void setHttpClientIdleTimeout(long value) throws MgmtException {
            setLongAttribute("HTTP_CLIENT_IDLE_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getHttpClientIdleTimeoutMetaData() throws MgmtException {
            return this.getAttributeMetaData("HTTP_CLIENT_IDLE_TIMEOUT");
        }
        
        public long getHttpBrokerReadTimeout() throws MgmtException {
            return getLongAttribute("HTTP_BROKER_READ_TIMEOUT");
        }
        
        public void setHttpBrokerReadTimeout(long value) throws MgmtException {
            setLongAttribute("HTTP_BROKER_READ_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getHttpBrokerReadTimeoutMetaData() throws MgmtException {
            return this.getAttributeMetaData("HTTP_BROKER_READ_TIMEOUT");
        }
        
        public int getHttpMinThreads() throws MgmtException {
            return getIntegerAttribute("HTTP_MIN_THREADS");
        }
        
        /**
         * Writes only HTTP_MIN_THREADS; this method does not compare it with HTTP_MAX_THREADS.
         */
        public void setHttpMinThreads(int value) throws MgmtException {
            setIntegerAttribute("HTTP_MIN_THREADS", value);
        }

        public IMgmtAttributeMetaData getHttpMinThreadsMetaData() throws MgmtException {
            return this.getAttributeMetaData("HTTP_MIN_THREADS");
        }
    }

}
