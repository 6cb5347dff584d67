package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorTunnelingBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorsBean;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Object representation of the broker acceptors configuration
 *
 */
public class AcceptorsBean extends AbstractAcceptorsBean  implements IAcceptorsBean
{
    public AcceptorsBean( MgmtBeanFactory mgmtFactory )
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

        // create the default TCP acceptor
        // the folder element must exist before the child acceptor is added to it
        createFolderElement();
        String parentName =  getConfigBeanNamePrefix() + "/";

        // The new acceptor gets a unique generated name and this bean as parent. The name and URL
        // set next are what the duplicate-URL check later reads through getAcceptorName and
        // getAcceptorUrl.
        IAcceptorTcpsBean tcpAccept = createAcceptorTcpsBean();
        tcpAccept.setAcceptorName("TCP_ACCEPTOR" );
        tcpAccept.setAcceptorUrl("tcp://localhost:2506" );

        IDefaultAcceptorsType def = getDefaultAcceptors();
        // One acceptor fills both default roles, so deleteItem refuses to remove it while either
        // reference still names it.
        def.setPrimaryAcceptorRef( tcpAccept );
        def.setInterbrokerAcceptorRef( tcpAccept  );
        // The key is the tail of the acceptor's config bean name, the same last path segment that
        // isNameUnique rebuilds under the shared parent path.
        getAcceptors().addItem( tcpAccept.getConfigBeanNameTail(), tcpAccept );

        // set initial values for HttpParameters
        IHttpParametersType http = getHttpParameters();
        http.setHttpMinThreads( 2 );
        http.setHttpMaxThreads( 512 );
        http.setHttpClientIdleTimeout( 10000 );
        http.setHttpClientReadTimeout( 50500 );
        http.setHttpBrokerReadTimeout( 20000 );
    }

    /**
     * All three factory methods follow the same steps: construct with the shared factory, set this
     * bean as parent, take a name from createUniqueName(false), then call createBean with a fixed
     * type code and the strings "103" and "7.6". The caller must add the result to the acceptor
     * map itself.
     */
    public IAcceptorTcpsBean createAcceptorTcpsBean() throws MgmtException
    {
        IAcceptorTcpsBean newBean = new AcceptorTcpsBean( getMgmtBeanFactory() );
        ( ( IMgmtBeanBase )newBean ).setParent( this );

        String beanName = this.createUniqueName( false );
        ((AcceptorTcpsBean) newBean).createBean( beanName, "MQ_ACCEPTOR_TCPS", "103", "7.6" );
        return newBean;
    }

    public IAcceptorTunnelingBean createAcceptorTunnelingBean() throws MgmtException
    {
        IAcceptorTunnelingBean newBean = new AcceptorTunnelingBean( getMgmtBeanFactory() );
        ( ( IMgmtBeanBase )newBean ).setParent( this );

        String beanName = this.createUniqueName( false );
        ((AcceptorTunnelingBean) newBean).createBean( beanName, "MQ_ACCEPTOR_TUNNELING", "103", "7.6" );
        return newBean;
    }

    public IAcceptorDirectBean createAcceptorDirectBean() throws MgmtException
    {
        IAcceptorDirectBean newBean = new AcceptorDirectBean( getMgmtBeanFactory() );
        ( ( IMgmtBeanBase )newBean ).setParent( this );

        String beanName = this.createUniqueName( false );
        ((AcceptorDirectBean) newBean).createBean( beanName, "MQ_ACCEPTOR_DIRECT", "103", "7.6" );
        return newBean;
    }

    /**
     * Compares one acceptor against every entry in the map. Reflection lets any acceptor class
     * with public getAcceptorUrl and getAcceptorName be checked without a shared interface. A
     * missing getter or a failed invocation becomes MgmtException "Invalid acceptor definition".
     */
    protected void validateAcceptorBean( IMgmtBeanBase bean ) throws MgmtException
    {
        try
        {
            Class acceptorClass = bean.getClass();
            Method urlGetter = acceptorClass.getMethod( "getAcceptorUrl" );
            Method nameGetter = acceptorClass.getMethod( "getAcceptorName" );
            String newUrl = (String)urlGetter.invoke( bean );
            if( newUrl != null )
            {
                int index = newUrl.lastIndexOf( "//" );
                if( index > -1 )
                    newUrl = newUrl.substring(index + 2);
            }
            String beanName = (String)nameGetter.invoke( bean );

            IAcceptorMapType map = getAcceptors();
            List<String> keys = map.getKeyNames();
            for (String key : keys )
            {
                IMgmtBeanBase item = (IMgmtBeanBase)map.getItem(key);
                Class itemClass = item.getClass();
                Method itemUrlGeter = itemClass.getMethod( "getAcceptorUrl" );
                Method itemNameGeter = itemClass.getMethod( "getAcceptorName" );
                String url = (String)itemUrlGeter.invoke( item );
                if( url != null )
                {
                    int index = url.lastIndexOf( "//" );
                    if( index > -1 )
                        url = url.substring(index + 2);
                }
                String name = (String)itemNameGeter.invoke( item );
                // A clash needs a different acceptor name and the same reduced URL. The acceptor
                // being checked is also in the map, and its own entry is passed over by this name
                // test.
                if( !name.equals(beanName) && url.equals(newUrl))
                {
                    throw new MgmtException("This URL is already in use: " + url);
                }
            }
        }
        catch( MgmtException ex )
        {
            // Rethrown unchanged so that the duplicate-URL message is not replaced by the generic
            // wrapper below.
            throw ex;
        }
        catch( Exception ex )
        {
            throw new MgmtException( "Invalid acceptor definition", ex );
        }
    }

    /**
     * Validation runs first, so a URL clash throws before super.saveBean is reached.
     */
    public void saveBean() throws Exception
    {
        validateAcceptors();
        super.saveBean();
    }

    /**
     * Each acceptor is checked against all the others. The first clash found ends the loop with
     * its exception.
     */
    protected void validateAcceptors() throws MgmtException
    {
        //check for duplicate acceptor url
        IAcceptorMapType map = getAcceptors();
        List<String> keys = map.getKeyNames();
        for (String key : keys )
        {
            IMgmtBeanBase acceptor = (IMgmtBeanBase)map.getItem(key);
            validateAcceptorBean(acceptor);
        }
    }


    public static class AcceptorMapType extends AbstractAcceptorsBean.AbstractAcceptorMapType
            implements IAcceptorsBean.IAcceptorMapType
    {
        public AcceptorMapType( IMgmtBase parent, String itemName, boolean usePrototype )
            throws MgmtException
        {
            super( parent, itemName, usePrototype );
        }

        public void addItem( String itemName, IMgmtBeanBase item ) throws MgmtException
        {
            // isNameUnique returns true when the path already exists, so true here means the name
            // is taken and the item is refused.
            if( isNameUnique( itemName, item  ))
                throw new MgmtException( "Acceptor's name is already exists: " + itemName );
            super.addItem( itemName, item );
        }

        public void deleteItem( String itemName ) throws MgmtException
        {
            IMgmtBeanBase item = ( IMgmtBeanBase )getItem( itemName );
            // The item is fetched before removal so its config bean can be tested against the
            // default references of this bean and of its prototype instances.
            if( isUsedAsDefault( getParent().getConfigBean(), new IConfigBean[]{ item.getConfigBean() } ))
                throw new MgmtException( "Selected acceptor(s) are being used as defaults!" );           
            // The map entry is removed first, then the acceptor's bean is deleted through the
            // factory.
            super.deleteItem( itemName );
            getMgmtBeanFactory().deleteBean( item );
        }

        /**
         * Returns true as soon as any candidate is referenced as a default by the parent or, when
         * the parent is a prototype, by any of its instances.
         */
        private boolean isUsedAsDefault( IConfigBean parent, IConfigBean[] items )
        {
            IConfigBean[] acceptorList = getRelatedAcceptors( parent );
            for( int i = 0; i < items.length; i++ )
            {
                if( isUsedAsDefault( acceptorList, items[i] ))
                    return true;
            }
            return false;
        }

        private boolean isUsedAsDefault( IConfigBean[] items, IConfigBean item )
        {
            // Both references live under DEFAULT_ACCEPTORS: PRIMARY_ACCEPTOR_REF and
            // INTERBROKER_ACCEPTOR_REF are each appended to a path built from that base.
            IConfigPath path = ConfigFactory.createConfigPath( "DEFAULT_ACCEPTORS" );
            IConfigPath primary = ConfigFactory.createConfigPath( path ).append("PRIMARY_ACCEPTOR_REF");
            IConfigPath interbroker = ConfigFactory.createConfigPath( path ).append("INTERBROKER_ACCEPTOR_REF");
            for( int i = 0; i < items.length; i++ )
            {
                IConfigBean i1 =  (IConfigBean)items[i].getAttribute(interbroker);
                IConfigBean i2 =  (IConfigBean)items[i].getAttribute(primary);
                // Matching is by config bean name. When the item is a prototype, the names of its
                // instances are also compared against both references.
                if( item.getName().equals( i1.getName() ) || item.getName().equals( i2.getName() ))
                    return true;
                else if( item instanceof IConfigPrototype )
                {
                    // The item's config server is locked while its prototype instances are read. A
                    // ConfigServiceException skips only this instance check for the current entry.
                    synchronized( item.getConfigServer() )
                    {
                        try
                        {
                            Set instances = ((IConfigPrototype)item).getPrototypeInstances();
                            for( Iterator j = instances.iterator(); j.hasNext(); )
                            {
                                IConfigBean instance = (IConfigBean)j.next();
                                if( instance.getName().equals( i1.getName() ) || instance.getName().equals( i2.getName() ) )
                                    return true;
                            }
                        }
                        catch( ConfigServiceException ignore )
                        {
                            //ignore
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Returns the parent's prototype instances, when the parent is a prototype, followed by
         * the parent itself last. If reading the instances fails, the parent is still included.
         */
        private IConfigBean[] getRelatedAcceptors( IConfigBean parent )
        {
            List<IConfigBean> list = new ArrayList<IConfigBean>();

            //if parent is prototype add all prototype instances
            if( parent instanceof IConfigPrototype )
            {
                synchronized( ( parent).getConfigServer() )
                {
                    try
                    {
                        Set instances = ((IConfigPrototype)parent).getPrototypeInstances();
                        for( final Object instance : instances )
                        {
                            list.add((IConfigBean)instance);
                        }
                    }
                    catch( ConfigServiceException ignore )
                    {
                        //ignore
                    }
                }
            }
            list.add( parent );
            return ( IConfigBean[] )list.toArray( new IConfigBean[ list.size() ] );
        }

        /**
         * Builds the sibling path for itemName by replacing the last segment of the item's own
         * config bean name; for example, "a/b/old" with "new" gives "a/b/new". It returns whether
         * that path exists in the factory.
         */
        protected boolean isNameUnique( String itemName, IMgmtBeanBase item  )
        {
            String name = item.getConfigBeanName();
            int index = name.lastIndexOf('/');
            itemName = name.substring( 0, index ) + "/" + itemName;
            return getMgmtBeanFactory().pathExists(itemName);
        }
    }

    /**
     * Implements the default-acceptors element whose primary and interbroker references createBean
     * fills. It adds no behaviour of its own.
     */
    public static class DefaultAcceptorsType extends AbstractAcceptorsBean.AbstractDefaultAcceptorsType
                                              implements IAcceptorsBean.IDefaultAcceptorsType
    {
        public DefaultAcceptorsType( IMgmtBase parent, String itemName, boolean usePrototype )
                throws MgmtException
        {
            super( parent, itemName, usePrototype );
        }
    }


    /**
     * Implements the HTTP parameters element that createBean fills with its initial thread and
     * timeout values. It adds no behaviour.
     */
    public static class HttpParametersType extends AbstractAcceptorsBean.AbstractHttpParametersType
                                           implements IAcceptorsBean.IHttpParametersType
    {
        public HttpParametersType( IMgmtBase parent, String itemName, boolean usePrototype )
                throws MgmtException
        {
            super( parent, itemName, usePrototype );
        }
    }

}
