/*
 * Runs a message broker as a managed container component. init loads the broker's configuration
 * into a shared Properties bag, picks the cipher suite, starts the static helpers and prepares
 * configuration-change binding. start creates or upgrades the message store if needed, builds and
 * starts a Broker from those properties and binds the change handlers, while stop and destroy take
 * it down again. Between these lifecycle calls the component serves read-only attributes and
 * management operations described by static MBean info lists; many check component state 3 and an
 * active broker status before delegating to AgentRegistrar, Broker or a static helper class. The
 * instance and its context are also kept in static fields, so other broker code can reach them and
 * log through static methods. Configuration changes arrive in handleElementChange, and abort can
 * trigger stop on a separate thread.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.AbstractApplicationComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mq.common.runtime.BrokerNotActiveException;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.ISubscriberData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;
import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.CipherSuiteInfo;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;
import com.bradetec.security.pcs.SonicCipherSuite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.CompactStatusMonitor;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.InitBrokerDatabase;
import progress.message.broker.SyncBrokerDatabase;
import progress.message.dd.NoDupDetectDb;
import progress.message.ft.ReplicationState;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.QueueUtil;
import progress.message.util.server.EpochClock;
import progress.message.zclient.DebugThread;

@SuppressWarnings("unused")
public class BrokerComponent extends AbstractApplicationComponent {

    /**
     * Process-wide handle to the live component. init sets it before calling super.init, so code
     * reached during initialization can already find it, and destroy clears it last.
     * getBrokerComponent therefore returns null before init and after destroy. The field is
     * volatile, so the assignment is seen by broker threads that read it without locking.
     */
    private static volatile BrokerComponent m_brokerComponent;

    public static BrokerComponent getBrokerComponent() {
        // May return null, so callers outside the init-to-destroy window must test the result.
        return m_brokerComponent;
    }

    /**
     * The component's own configuration element, read once in init with the argument true. Its
     * identity name, kept in m_configID, is the key handleElementChange uses to tell changes to
     * this broker's element from changes to any other element.
     */
    private IElement m_configuration;
    private String m_configID;



    /**
     * Static copy of the context passed to init, kept beside the inherited m_context so the static
     * logMessage methods, getComponentContext and logErrorGettingExternalUser can log without an
     * instance. The field starts null, so calling those static methods before the first init
     * throws a NullPointerException.
     */
    private static volatile IComponentContext m_componentContext;

    /**
     * The broker engine is built afresh by each start from m_props. It stays null until the first
     * start, which is why destroy and handleElementChange test it against null before using it.
     */
    private Broker m_broker                                 = null;
    /**
     * Shared property bag filled by ConfigPropertiesPopulator in init and handed to the Broker,
     * InitBrokerDatabase and SyncBrokerDatabase. Besides plain configuration values it carries
     * objects under fixed keys such as ACCEPTOR_HOLDER, PEER_INFO_HASHTABLE and
     * ExternalDomainAuthSpiConfig. Renaming a key here means changing every reader of that key as
     * well.
     */
    private Properties m_props                                = null;
    /**
     * Holds configuration-derived values, among them the user, group, ACL and QoP domain names
     * that handleElementChange matches configuration IDs against. The same instance is given to
     * the bind helper and to ClusterPeerUpdateChangeHandler, so all three see the same values.
     */
    private AttributesHolder m_attributesHolder = null;
    private ConfigurationChangeBindHelper m_bindHelper = null;
    /**
     * Set when handleElementChange sees change type 3 on this broker's own element, and never
     * cleared in this class. While it is true, every later change is refused with a reload
     * warning. The flag on the next line ensures the replacement warning itself is logged only
     * once per instance.
     */
    private boolean m_reloadRequired = false;
    private boolean m_reloadRequiredMsgLogged = false;

    /**
     * Tracing bridge created in start and consulted by setTraceMask. It is null before the first
     * start, and in that case setTraceMask goes straight to the superclass.
     */
    private SdfMFTracingIntegration m_SdfMFTracingIntegration;

    /**
     * Identity types of the broker's own configuration element. init and getCipherSuiteInfo
     * compare against BACKUP_CONFIG_TYPE to choose the backup path, and every other type takes the
     * primary path.
     */
    final static String PRIMARY_CONFIG_TYPE = "MQ_BROKER";
    final static String BACKUP_CONFIG_TYPE  = "MQ_BACKUPBROKER";


    /**
     * Thread used by abort to run stop with a given mask off the caller's thread. It calls the
     * private stop(int), so the state check and the shutdown mask apply exactly as they do for a
     * normal stop.
     */
    private class ShutdownThread extends DebugThread
    {
        private static final String NAME = "AbortStopThread ";

        /**
         * Stop mask captured at construction and handed unchanged to stop when the thread runs.
         */
        private int m_flags;

        ShutdownThread(int shutdownFlags)
        {
            // The fixed name, trailing space included, is passed to DebugThread and identifies
            // this thread in thread dumps.
            super(NAME);

            m_flags = shutdownFlags;
        }

        public void threadMain()
        {
            // The qualified this reaches the enclosing component, because the thread holds no
            // reference of its own. The mask chosen in abort decides how Broker.shutdown behaves.
            BrokerComponent.this.stop(m_flags);
        }
    }

    // Stop behavior mask values passed to Broker.shutdown(mask).
    /** normal stop. */
    public static final int STOP_NORMAL         = 0x00000000;
    /** immediate stop. */
    public static final int STOP_IMMEDIATE      = 0x00000001;

    /**
     * Shorthand for the three-argument abort with no throwable. Like that overload, it never
     * returns normally and always ends by throwing EBrokerAborted.
     */
    public void abort(String errorDescription, int stopBehaviorMask) throws EBrokerAborted {
        abort(errorDescription, null, stopBehaviorMask);
    }

    public void abort(String errorDescriptionParam, Throwable throwable, int stopBehaviorMask)
        throws EBrokerAborted
    {
        // A null or empty description is replaced by a localized default, so the error condition
        // and the log entry never carry blank text. For example, abort("", 1) records the
        // ABORT_NO_DESCRIPTION text.
        String errorDescription = errorDescriptionParam;
        if (errorDescription == null || errorDescription.length() == 0) {
            errorDescription = prAccessor.getString("ABORT_NO_DESCRIPTION");
        }

        // The error condition is registered before any logging and outside any try, so it is
        // recorded even if the log calls that follow fail. Both log calls swallow every Throwable,
        // which guarantees the shutdown thread below is always started.
        super.m_context.registerErrorCondition(errorDescription, Config.SEVERE);
        try {
            super.m_context.logMessage(errorDescription, Config.SEVERE);
        } catch (Throwable e) {
        }

        if (throwable != null) {
            try {
                // The stack trace is logged as a separate severe entry after the description, and
                // only when a throwable was supplied.
                super.m_context.logMessage(prAccessor.getString("TRACE_FOLLOWS"), throwable,
                                           Config.SEVERE);
            } catch (Throwable e) {
            }
        }

        // Stop runs on its own thread, so the caller is not held while the broker shuts down.
        // Being a daemon, the thread does not keep the JVM alive on its own.
        Thread stopThread = new ShutdownThread(stopBehaviorMask);
        // setDaemon must come before start, because Thread rejects a daemon change on a thread
        // that is already running.
        stopThread.setDaemon(true);
        stopThread.start();

        // Thrown unconditionally after the shutdown thread has started, so no caller can carry on
        // as if the abort had not happened. getCipherSuiteInfo catches it and returns a null
        // suite.
        throw new EBrokerAborted();
    }

    /**
     * BrokerComponent Override. Performs component initialization.
     */
    @SuppressWarnings("unchecked")
    public void init(IComponentContext context)
    {
        // Order matters in init. The static handle and shared context are set first, then the
        // cipher suite is chosen before the helpers start. The configuration is then loaded into
        // m_props, and only after that is the authentication SPI built from a value the loading
        // step placed in m_props.
        DebugState.registerSonicDiagnostics();

        // Published before super.init, so any code reached from the superclass or the helpers can
        // already find this instance through getBrokerComponent.
        m_brokerComponent = this;

        super.init(context);

        // Set after super.init. From here on the static logging methods work, and
        // getCipherSuiteInfo below receives this same context.
        m_componentContext = context;

        // A fresh bag is created on each init, so no value or stored object from an earlier load
        // survives a reload of the component.
        m_props = new Properties();

        //update this component with the pcs if necessary
        try {
            // getCipherSuiteInfo returns null when the configured pluggable suite cannot be built;
            // in that case it has already flagged the bad configuration and started an abort, and
            // nothing is set on AgentRegistrar here. An invalid suite reported by
            // getCipherSuiteInstance is only logged as severe, and initialization carries on
            // without a suite being set.
            CipherSuiteInfo cipherInfo = getCipherSuiteInfo(m_componentContext);
            if (cipherInfo != null) {
                IPluggableCipherSuite cipherSuite =
                    AbstractCipherSuite.getCipherSuiteInstance(cipherInfo);
                AgentRegistrar.setCipherSuite(cipherSuite);
            }
        }
        catch (EInvalidCipherSuiteException ex) {
            m_context.logMessage(prAccessor.getString("INVALID_CIPHER_SUITE_AT_INITIALIZATION_TIME_FAILURE"), ex, Config.SEVERE);
        }

        // The static helpers learn the context before configuration loading and before start, so
        // they are ready when the broker and the change handlers first call them. destroy tears
        // several of them down again.
        BrokerManagementNotificationsHelper.init(context);
        BrokerMetricsHelper.init(context);
        DurableOperationsHelper.init(context);
        RemoteSubscriptionHelper.init(context);
        ReliableSequenceHelper.init(context);
        ConnectionOperationsHelper.init(context);

        // Read with true, the same flag getCipherSuiteInfo uses. The identity name becomes
        // m_configID for change matching.
        m_configuration = context.getConfiguration(true);
        m_configID = m_configuration.getIdentity().getName();

        m_attributesHolder = new AttributesHolder();

        //create the change bind helper passing in the change handler helpers to be used
        AttributeChangeHandlerFactory changeHandlerFactory = null;
        // A new factory keyed by m_configID is built only when no factory is registered yet. When
        // one already exists, null is passed to the bind helper in its place.
        if (AttributeChangeHandlerFactory.getAttributeChangeHandlerFactory() == null) {
            changeHandlerFactory = new AttributeChangeHandlerFactory(m_configID);
        }
        // The bind helper receives the attributes holder and the context. Loading below registers
        // bindings with it, but they are attached only in start through bindChangeHandlers.
        m_bindHelper =
            new ConfigurationChangeBindHelper(changeHandlerFactory, m_attributesHolder,
                                              m_componentContext);

        try
        {
            // Backup elements load through loadBackup and every other type through loadPrimary.
            // Both fill m_props and m_attributesHolder and register bindings with m_bindHelper.
            String type = m_configuration.getIdentity().getType();
            if (type.equals(BACKUP_CONFIG_TYPE))
                ConfigPropertiesPopulator.loadBackup(m_componentContext, m_configuration, m_props, m_attributesHolder, m_bindHelper);
            else
                ConfigPropertiesPopulator.loadPrimary(m_componentContext,  m_configuration, m_props, m_attributesHolder, m_bindHelper);
        }
        catch (NullPointerException npe)
        {
            // A NullPointerException while loading is reported as incomplete configuration, with
            // advice to clear the container cache. Either way init ends with an MFRuntimeException
            // and the authentication SPI is not created.
            MFRuntimeException mfre = new MFRuntimeException("Unable to obtain full configuration during Broker Component initialization - Remove any existing container cache, prior to reloading the Broker Component.");
            throw mfre;
        }
        catch (Exception e)
        {
            // Any other exception is printed and then wrapped, with its message copied and the
            // original kept as the linked exception, so callers can still reach the root cause.
            e.printStackTrace();
            MFRuntimeException mfre = new MFRuntimeException(e.getMessage());
            mfre.setLinkedException(e);
            throw mfre;
        }

        // Runs last because it reads the authentication SPI config object that loading stored in
        // m_props.
        createAuthenticationSPI(m_props);
    }

    /**
     * BrokerComponent Override. Called by container at startup to enable the component
     */
    public synchronized void start()
    {
        //Initialize Tracing
        m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
        // Tracing is set up on every call, before the state check. Even a call that returns early
        // therefore replaces m_SdfMFTracingIntegration with a new, registered instance seeded from
        // the current trace mask.
        m_SdfMFTracingIntegration.initTraceMask();
        m_SdfMFTracingIntegration.register();

        // A component already in state 3 is left as it is. Otherwise only one start is allowed per
        // load, and the counter is raised before any work is done, so a start that fails further
        // down still demands a reload. For example, start, then failure, then start again throws
        // the RuntimeException above; destroy resets the count to 0.
        if (super.m_state == 3) return;
        if (m_startsSinceLoad>0) throw new RuntimeException("This component must be reloaded before each start.");
        m_startsSinceLoad++;

        // check to see if message store needs to be created
        InitBrokerDatabase ibd = createInitBrokerDb();

        // A message store that does not exist yet is created with action 0 (CREATE), going through
        // the same method as the management operation. That method requires state 1, which still
        // holds at this point.
        if (ibd.initNeeded()) {
            try
            {
                // create message store
                Short action = new Short((short)0);
                // The action is boxed as a Short because initMessageStore takes the management
                // operation's parameter type.
                initMessageStore(action);
            }
            catch (Exception e)
            {
                // Runtime exceptions propagate unchanged; checked ones, such as a failure from
                // InitBrokerDatabase.execute, are wrapped, so start keeps a signature without
                // checked exceptions.
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                throw new RuntimeException(e);
            }
        }

        // A second, freshly built InitBrokerDatabase is asked about upgrades, so the answer
        // reflects the store as it is after a possible create. An upgrade runs as action 3
        // (UPGRADE), with the same exception handling as the create.
        ibd = initIbd();

        if (ibd.upgradeNeeded()) {
            try
            {
                // upgrade message store
                Short action = new Short((short)3);
                initMessageStore(action);
            }
            catch (Exception e)
            {
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                throw new RuntimeException(e);
            }
        }

        // start it up!
        super.m_state = 2;

        // State 2 marks a start in progress. If Broker construction, Broker.start, handler setup
        // or super.start throws while the state is still 2, the finally block puts the component
        // back to state 1.
        try
        {
            // create the message broker class
            m_broker = null;
            // m_broker is cleared first, so a failing constructor cannot leave the previous run's
            // Broker in the field.
            m_broker = new Broker(this);
            // The broker starts from the properties assembled in init. The change handlers below
            // are initialised only after it is running, and ClusterPeerUpdateChangeHandler
            // receives the new Broker instance.
            m_broker.start(m_props);

            AddNewRouteChangeHandler.init(m_context);
            AddNewAcceptorDirectProtocolHandler.init(m_context);
            AddNewAcceptorDirectURLHandler.init(m_context);
            ConnectionTuningConfigChangeHandler.init();
            ClusterPeerUpdateChangeHandler.init(m_context, m_broker, m_attributesHolder);

            // Bindings registered while loading configuration are attached only now, after the
            // broker exists, so configuration changes do not reach handlers before there is a
            // running broker.
            m_bindHelper.bindChangeHandlers();

            // The superclass start comes last, after the broker and the handlers are ready.
            super.start();
        }
        finally
        {
            // Only state 2 is reset. If super.start has already moved the state on, that state is
            // left in place.
            if (super.m_state == 2) { super.m_state = 1; }
        }
    }

    /**
     * BrokerComponent Override
     */
    public synchronized void stop()
    {
        // Synchronized wrapper that always passes the normal mask. abort reaches the private
        // overload directly from its shutdown thread instead, without taking this method's lock.
        stop(STOP_NORMAL);
    }

    /**
     * Helper, to pass a mask value to broker stop().
     *
     * @param stopBehaviorMask Bit mask for injecting special stop behavior.
     */
    private void stop(int stopBehaviorMask)
    {
        // Returns at once in state 1, so a second stop does nothing. Otherwise the broker is
        // marked as having failed startup, the start time is cleared and a state notification is
        // sent before shutdown begins.
        if (super.m_state == 1) return;

        m_broker.setStartupFailed();
        m_startTime = 0;
        sendStateNotification(1, 3, (short) 0);

        // The mask goes straight to Broker.shutdown: STOP_IMMEDIATE (1) when it comes from
        // getCipherSuiteInfo's abort, and STOP_NORMAL (0) when it comes from stop().
        if (m_broker != null)
            m_broker.shutdown(stopBehaviorMask);
    }

    /**
     * Restarts the container.
     *
     */
    public void restartContainer() throws Exception
    {
        // Delegates to the container through the context; the component keeps no state of its own
        // about the restart.
        m_context.restartContainer();
    }

    /**
     * BrokerComponent Override
     */
    public void destroy()
    {
        // A component in state 3 or 2 is stopped first, so destroy can be called from any state.
        // After super.destroy, the broker, the acceptor holder and several helpers are released in
        // turn.
        short state = getState();
        if (state == 3 || state == 2)
            stop();

        super.destroy();

        // Tested for null because destroy may run on a component that was never started.
        if (m_broker != null)
            m_broker.destroy();

        // Resetting the start count lets a reloaded component pass the one-start-per-load check in
        // start again.
        m_startsSinceLoad = 0;

        // The acceptor holder is an object stored in m_props under ACCEPTOR_HOLDER during loading.
        // It is absent if loading never stored it, hence the null check.
        AcceptorHolder accHolder = (AcceptorHolder)m_props.get("ACCEPTOR_HOLDER");
        if (accHolder != null) accHolder.destroy();

        // Helper teardown comes after the broker is destroyed, so the broker's own shutdown can
        // still use the helpers.
        DurableOperationsHelper.destroy();
        BrokerManagementNotificationsHelper.destroy();
        RemoteSubscriptionHelper.destroy();
        ReliableSequenceHelper.destroy();

        // let EpochClock honour the stop command, then stop it
        EpochClock.ignoreStopCommand(false);
        EpochClock.clockStop();

        // Clear cached resource bundles so a reloaded broker does not reuse them.
        ResourceBundle.clearCache();
        // Cleared last, so getBrokerComponent keeps returning this instance while the teardown
        // above runs.
        m_brokerComponent = null;
    }

    /**
     * Static MBean metadata, shared by all instances and filled once in the static block.
     * getAttributeInfos and getOperationInfos copy these lists into arrays on each call.
     */
    private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
    private static final ArrayList OPERATION_INFOS = new ArrayList();
    static { // begin static

        // Each of the nine attributes is declared readable, not writable and not an is-getter.
        // Each one is therefore served by a matching getter such as getBrokerName or
        // getReplicationState.
        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("BrokerName",
                String.class.getName(),
                "The configured broker name.",
                true, false, false));

        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("RoutingNodeName",
                String.class.getName(),
                "The configured routing node name.",
                true, false, false));

        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("ClusterName",
                String.class.getName(),
                "The name of the cluster to which the broker belongs (empty if the broker is not a member of a cluster).",
                true, false, false));

        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("SecurityEnabled",
                Boolean.class.getName(),
                "A flag indicating if the broker has security enabled.",
                true, false, false));

        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("ReplicationState",
                Integer.class.getName(),
                ReplicationState.DESCRIPTION_STRING,
                true, false, false));

        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("ReplicationStateString",
                String.class.getName(),
                "The current Replication State",
                true, false, false));

        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("ReplicationType",
                String.class.getName(),
                "PRIMARY or BACKUP",
                true, false, false));

        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("DBCompactState",
                Integer.class.getName(),
                "The current status of the database compaction operation (Not started, In progress, Failed)",
                true, false, false));

        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("DBCompactStateString",
                String.class.getName(),
                "The current status of the database compaction operation (Not started, In progress, Failed)",
                true, false, false));

        // One variable is reused for each operation's parameter array. Operations without
        // parameters use the shared empty parameter array instead.
        MBeanParameterInfo[] mbParamInfos = null;

        /*
         * getQueues(String queueNamePrefix)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("prefix",
                        String.class.getName(),
                        "When specifed, filters the list of returned queues to those with a queue name starting with, or equal to, the given filter. If not specified (null or empty string), all queues will be returned.") };

        // Operation names and parameter types here must match the public methods of this class, as
        // getQueues(String) does below. The declared return type is ArrayList, matching the method
        // signature.
        OPERATION_INFOS.add(new MBeanOperationInfo("getQueues",
                "Gets the set of queues known by this broker.<p>The list will potentially include all queue types (system, temporary, global and clusterwide).<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getRoutingStatistics(String nodePrefix)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("prefix",
                        String.class.getName(),
                        "When specifed, filters the list of returned route statistics to those with a Remote node name starting with, or equal to, the given filter. If not specified (null or empty string), all queues will be returned.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("getRoutingStatistics",
                "Gets a list of nodes that have outstanding messsage to be routed. The list will include IRouteStatistic objects.<p>An IRouteStatistic object may exist for the local node name. This will contain information for messages bound to other brokers in a cluster.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * deleteQueueMessages(ArrayList queues)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("queues",
                        ArrayList.class.getName(),
                        "A list of queue names describing the queues to have their messages deleted.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("deleteQueueMessages",
                "Deletes all messages from the given list of queues currently managed by the broker.<p>The broker must be in an online state in order to invoke this operation.<p>If there are active senders to an applicable queue, then it is possble that calling getQueues(String) immediately after invoking this operation will not yield a message count of 0 (since further messages may have arrived).",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * getUsersWithDurableSubscriptions(String userPrefix)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("prefix",
                        String.class.getName(),
                        "When specifed, filters the list of returned users to those with a user name starting with, or equal to, the given filter. If not specified (null or empty string), all users with durable subscriptions will be returned.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("getUsersWithDurableSubscriptions",
                "Gets the set of users that have durable subscriptions. The list will include both connected and disconnected durable subscribers<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getDurableSubscriptions(String user)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("user",
                        String.class.getName(),
                        "The user name for which the list of durable subscriptions will be returned.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("getDurableSubscriptions",
                "Gets the set of durable subscriptions for the given user.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * deleteDurableSubscriptions(String user, ArrayList durableSubscriptions)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("user",
                        String.class.getName(),
                        "The user for which applicable durable subscriptions will be deleted."),
                new MBeanParameterInfo("subscriptions",
                        ArrayList.class.getName(),
                        "A list of IDurableSubscriptionData objects describing the user subscriptions to delete. IDurableSubscriptionData objects are initially obtained by invoking getDurableSubscriptions(String) on this component. If no list is provided (null), then all durable subscriptions for the given user will be deleted.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("deleteDurableSubscriptions",
                "Deletes the subscriptions for the given a user and a list of durable subscriptions. If the user is currently connected and applicable durable subscriptions are active, then the operation will fail (return an exception) after having deleted inactive subscriptions for that user.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * getPreparedXABranches()
         */
        OPERATION_INFOS.add(new MBeanOperationInfo("getPreparedXABranches",
                "Gets the set of prepared XA branches.",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * commitPreparedXABranches(Integer[] tIDs)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("tIDs",
                        Integer[].class.getName(),
                        "The internal TIDs of the branches to commit.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("commitPreparedXABranches",
                "Commit the given set of prepared XA branches.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * rollbackPreparedXABranches(Integer[] tIDs)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("tIDs",
                        Integer[].class.getName(),
                        "The internal TIDs of the branches to rollback.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("rollbackPreparedXABranches",
                "Rollback the given set of prepared XA branches.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * getGlobalQueueAdvertisements(String nodePrefix)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("prefix",
                        String.class.getName(),
                        "When specifed, filters the list of returned advertisements to those with a node name starting with, or equal to, the given filter. If not specified (null or empty string), all advertisements will be returned.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("getGlobalQueueAdvertisements",
                "Gets the set of global queue advertisements known by this broker.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * clearGlobalQueueAdvertisements(String nodePrefix)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("prefix",
                        String.class.getName(),
                        "When specifed, clears the list of advertisements to those with a node name starting with, or equal to, the given filter. If not specified (null or empty string), all advertisements will be cleared.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("clearGlobalQueueAdvertisements",
                "Clears the global queue advertisements known by this broker.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * deleteGlobalQueueAdvertisements(ArrayList advertisements)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("advertisements",
                        ArrayList.class.getName(),
                        "A list of IGlobalQueueRouteData objects describing the advertisements to delete. IGlobalQueueRouteData objects are initially obtained by invoking getGlobalQueueAdvertisements(String) on this component.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("deleteGlobalQueueAdvertisements",
                "Deletes the given set of global queue advertisements known by this broker.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * getConnections(String userPrefix)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("prefix",
                        String.class.getName(),
                        "When specifed, filters the list of returned connections to those with a user name starting with, or equal to, the given filter. If not specified (null or empty string), all connected clients will be returned.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("getConnections",
                "Gets the set of current connections to this broker.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * ArrayList getConnectionTree(ArrayList nodes, Integer depth)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("nodes",
                        ArrayList.class.getName(),
                        "An ArrayList of Longs, each representing a connection member reference id, for which to retrieve a connection sub-tree, or null to retrieve the whole tree."),
                new MBeanParameterInfo("depth",
                        Integer.class.getName(),
                        "The maximum depth of child nodes to retrieve.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("getConnectionTree",
                "Gets full or partial tree of connection member information.  Exposes the hierachy of currently-connected connections, sessions, consumers, etc.<p> The result is an ArrayList of IConnectionTreeNode instances, one instance per requested node.  The ArrayList will contain a null element for any connection members that no longer exist. <p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getConnectionMemberDetails(Long ref)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("ref",
                        Long.class.getName(),
                        "The connection member reference id for which to retrieve the member's details.") };

        // getConnectionMemberDetails is registered twice, once for a single Long and once for an
        // ArrayList, so callers select the overload by parameter type.
        OPERATION_INFOS.add(new MBeanOperationInfo("getConnectionMemberDetails",
                "Gets the details of the requested connection member.<p>The result will be null if the member reference id no longer exists.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, IConnectionMemberDetails.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getConnectionMemberDetails(ArrayList refs)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("refs",
                        ArrayList.class.getName(),
                        "An ArrayList of Longs, each representing a connection member reference id, for which to retrieve the member's details.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("getConnectionMemberDetails",
                "Gets the details of the requested connection members.<p>The result is an ArrayList of IConnectionMemberDetails instances, one instance per requested member.  The ArrayList will contain a null element for any connection members that no longer exist.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * dropConnections(ArrayList connections)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("connections",
                        ArrayList.class.getName(),
                        "A list of Long (connectionMemberRef) or IConnectionData objects identifying the client connections to drop. IConnectionData objects are initially obtained by invoking getConnections(String) on this component.  If the broker supports connectionMemberRef's (i.e. IConnectionData.getConnectionMemberRef() returns non-null) these Long values provide a more efficient means of identifying the connections.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("dropConnections",
                "Drops the given set of connections to this broker.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * initMessageStore(Short actionFlag)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("action",
                        Short.class.getName(),
                        "The initialize action to be taken. Possible values are: 0 - create the broker specific database tables, 1 - recreate the broker specific database tables, 2 - delete the broker specific database tables, 3 - upgrade from a prior version.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("initMessageStore",
                "(Re)Initialize the message store, recovery logs and duplicate transaction detection table (0 = Create, 1 = Recreate, 2 = Delete, 3 = Upgrade).<p>The broker must be in an offline state in order to invoke this operation.<p>In order to effect a broker name change, the broker should be stopped, have its database tables deleted, have its configured name changed, the database tables created and the broker restarted.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * initDuplicateDetectionStore(Short actionFlag)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("action",
                        Short.class.getName(),
                        "The initialize action to be taken. Possible values are: 0 - create the duplicate detection tables, 1 - recreate the duplicate detection tables, 2 - delete the broker duplicate detection tables, 3 - upgrade from a prior version.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("initDuplicateDetectionStore",
                "(Re)Initialize the duplicate transaction detection table (0 = Create, 1 = Recreate, 2 = Delete, 3 = Upgrade).<p>The broker must be in an offline state in order to invoke this operation.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * clearDuplicateDetectionData()
         */
        OPERATION_INFOS.add(new MBeanOperationInfo("clearDuplicateDetectionData",
                "Remove the duplicate detection data from the duplicate detection store",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * createDurableBrowseToken(String userId,
                    String jmsClientId,
                    String uniqueName,
                    Boolean isConnectionConsumer,
                    Boolean local)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("userId",
                        String.class.getName(),
                        "The user that created the durable subscriber."),
                new MBeanParameterInfo("jmsClientId",
                        String.class.getName(),
                        "The JMS Client ID of the durable subscriber."),
                new MBeanParameterInfo("uniqueName",
                        String.class.getName(),
                        "The name used to identify this subscription."),
                new MBeanParameterInfo("isConnectionConsumer",
                        Boolean.class.getName(),
                        "True if this durable subscription is in use for a Connection Consumer."),
                new MBeanParameterInfo("local",
                        Boolean.class.getName(),
                        "True if this durable browser should only browse information on the local broker. False if this durable browser should browse all message for this durable subscription across the cluster.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("createDurableBrowseToken",
                "Create a durable browse token for durable operations.",
                mbParamInfos, IBrowseToken.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * createDurableBrowseTokenFromDSD(IDurableSubscriptionData dsd, Boolean isLocal)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("dsd",
                        IDurableSubscriptionData.class.getName(),
                        "A reference to the IDurableSubscriptionData to be browsed."),
                new MBeanParameterInfo("isLocal",
                        Boolean.class.getName(),
                        "True if this durable browser should only browse information on the local broker. False if this durable browser should browse all message for this durable subscription across the cluster.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("createDurableBrowseTokenFromDSD",
                "Create a durable browse token for durable operations from a IDurableSubscriptionData.",
                mbParamInfos, IBrowseToken.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getBrowseMessages(IBrowseToken ibt, Integer maxMessages)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("ibt",
                        IBrowseToken.class.getName(),
                        "An IBrowseToken representing an active durable browser."),
                new MBeanParameterInfo("maxMessages",
                        Integer.class.getName(),
                        "The maximum number of messages to return.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("getBrowseMessages",
                "Get the next set of messages for a durable browser.<p>The number of messages returned may be less than or equal to the maximum number specified.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * setBrowseInactiveTimeout(IBrowseToken ibt, Integer timeout)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("bt",
                        IBrowseToken.class.getName(),
                        "An IBrowseToken that should timeout in at least the specified time."),
                new MBeanParameterInfo("timeout",
                        Integer.class.getName(),
                        "The amount of until a inactivity timeout occurs (in seconds).")};

        OPERATION_INFOS.add(new MBeanOperationInfo("setBrowseInactiveTimeout",
                "Set the browser inactivity timeout. Default is 15 minutes. After the given period of inactivity, the browser will remove any broker-side state information.  Any operation on the browse token after the inactivity period will result in an exception.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getMessage(IMessageHeaderToken ht)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("ht",
                        IMessageHeaderToken.class.getName(),
                        "A IMessageHeaderToken that represents the javax.jms.Message to retrieve.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("getMessage",
                "Retrieve a message from a durable subscriber.",
                mbParamInfos, IMessage.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * removeMessage(IMessageHeaderToken ht)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("ht",
                        IMessageHeaderToken.class.getName(),
                        "An IMessageHeaderToken that represents the javax.jms.Message to remove.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("removeMessage",
                "Remove a message from a durable subscriber.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * searchMessage(IMessageHeaderToken ht)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("ht",
                        IMessageHeaderToken.class.getName(),
                        "An IMessageHeaderToken that represents the javax.jms.Message to retrieve.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("searchMessage",
                "Search for a message from a durable subscriber.",
                mbParamInfos, IMessageHeader.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * createDurableMessageHeaderToken(String userId,
         *                          String jmsClientId,
         *                          String uniqueName,
         *                          Boolean isConnectionConsumer,
         *                          String messageId)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("userId",
                        String.class.getName(),
                        "The user that created the durable subscriber."),
                new MBeanParameterInfo("jmsClientId",
                        String.class.getName(),
                        "The JMS Client ID of the durable subscriber."),
                new MBeanParameterInfo("uniqueName",
                        String.class.getName(),
                        "The name used to identify this subscription."),
                new MBeanParameterInfo("isConnectionConsumer",
                        Boolean.class.getName(),
                        "True if this durable subscription is in use for a Connection Consumer."),
                new MBeanParameterInfo("messageId",
                        String.class.getName(),
                        "The JMS MessageID of the message.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("createDurableMessageHeaderToken",
                "Create a message header token for use in other operations. A message header token represents a message in a specific durable subscription.",
                mbParamInfos, IMessageHeaderToken.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * createDurableMessageHeaderTokenDSD(
         *                          IDurableSubscriptionData dsd,
         *                          String messageId)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("dsd",
                        IDurableSubscriptionData.class.getName(),
                        "A reference to the IDurableSubscriptionData to be browsed."),
                new MBeanParameterInfo("messageId",
                        String.class.getName(),
                        "The JMS MessageID of the message.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("createDurableMessageHeaderTokenDSD",
                "Create a message header token for use in other operations from a IDurableSubscriptionData",
                mbParamInfos, IMessageHeaderToken.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * closeBrowser(IBrowseToken token)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("token",
                        IBrowseToken.class.getName(),
                        "The browse token representing a browser.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("closeBrowser",
                "Cleanup all state information associated with the given IBrowseToken.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getRemoteSubscriptionSummary(String nodePattern)
         */
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("nodePattern",
                    String.class.getName(),
                    "Remote routing node names match prefix. Null or zero-length string matches all remote routing nodes names.") };
        // getRemoteSubscriptionSummary is declared here with one parameter and again further down
        // with a Boolean second parameter, matching the two overloads in this class.
        OPERATION_INFOS.add(new MBeanOperationInfo("getRemoteSubscriptionSummary",
                "For each remote node, get remote subscription summary information (accepts optional node name filter).<p>For remote routing nodes whose name starts with an optional prefix, get summary information on all propagated subscriptions. Summary information is only returned for remote routing node names that match the prefix and that are propagating subscriptions.<p>Equivalent to <a href=\"IBrokerProxy.html#getRemoteSubscriptionSummary(java.lang.String, java.lang.Boolean)\"><code>getRemoteSubscriptionSummary(nodePrefix,Boolean.FALSE)</code></a>",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getRemoteSubscriptionTopics(String node, String topicPattern)
         */
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("node",
                    String.class.getName(),
                    "Name of remote routing node that is propagating remote subscriptions."),
            new MBeanParameterInfo("topicPattern",
                    String.class.getName(),
                    "Optional topic pattern in subject namespace syntax. Null, empty string and \"#\" match all topics.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("getRemoteSubscriptionTopics",
                "Retrieves remote subscription topics for a given remote node and optional matching topic pattern.<p>For a given remote routing node name and topic pattern, retrieve propagated remote subscription topics that match the given topic pattern.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * deleteRemoteSubscriptions(ArrayList remoteNodes)
         */
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("remoteNodes",
                    ArrayList.class.getName(),
                    "An array list of java.lang.String objects supplying names of remote routing nodes which are propagating subscriptions and for which propagated remote subscriptions deletion is required.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("deleteRemoteSubscriptions",
                "Deletes remote subscriptions propagated by given remote nodes.<p>Deletes propagated remote subscriptions within the routing node to which this broker is a member. Remote subscriptions propagated by specified remote routing nodes are deleted.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * reconcileRemoteSubscriptions(ArrayList remoteNodes)
         */
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("remoteNodes",
                    ArrayList.class.getName(),
                    "An array list of java.lang.String objects supplying names of remote routing nodes with which to bi-laterally reconcile remote subscriptions.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("reconcileRemoteSubscriptions",
                "Bi-laterally reconciles remote subscriptions with given remote nodes.<p>Bi-laterally reconciles remote subscriptions with given remote nodes. Reconciliation synchronizes propagated remote subscription information between nodes.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        // Parameters for the two-argument getRemoteSubscriptionSummary, which adds the getAllNodes
        // flag.
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("nodePattern",
                        String.class.getName(),
                        "Remote routing node names match prefix. Null or zero-length string matches all remote routing nodes names."),
                new MBeanParameterInfo("getAllNodes",
                        Boolean.class.getName(),
                        "If true, return subscription information for all configured routing nodes that match the node prefix including nodes that are not propagating subscriptions. If false, return subscription information for routing nodes that match the node prefix and that are propagating subscriptions.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("getRemoteSubscriptionSummary",
                "Get all remote nodes, for each node, get remote subscription summary information (accepts optional node name filter).<p>For remote routing nodes whose name starts with an optional prefix, get summary information on all propagated remote subscriptions. Summary information is only returned for remote routing node names that match the prefix. Summary information will be returned for all configured remote routing nodes that match the prefix regardless of whether they are propagating subscriptions if the <code>getAllNodes</code> parameter is true.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));
        /*
         * syncMessageStore(String sourceWorkingDir)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("sourceWorkingDir",
                        String.class.getName(),
                        "The source broker's container working directory as visible to broker on which the operation is invoked.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("syncMessageStore",
                "Synchronize the message store of this broker to that of its replicated peer.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * activateWaitingBroker
         */

        OPERATION_INFOS.add(new MBeanOperationInfo("activateWaitingBroker",
                "Activate a broker in the WAITING state.",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * getReplicationConnections()
         */

        OPERATION_INFOS.add(new MBeanOperationInfo("getReplicationConnections",
                "Retrieve the names of defined replication connections.",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, String[].class.getName(),
                MBeanOperationInfo.INFO));

        // This one array serves both replication connection state operations that follow, since
        // both take the same single name parameter.
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("name",
                        String.class.getName(),
                        "The name of the replication connection.") };

        /*
         * getReplicationConnectionState(String name)
         */
        OPERATION_INFOS.add(new MBeanOperationInfo("getReplicationConnectionState",
                "Retrieve the current state of a replication connection.",
                mbParamInfos, Integer.class.getName(),
                MBeanOperationInfo.INFO));

       /*
        * getReplicationConnectionStateString(String name)
        */
        OPERATION_INFOS.add(new MBeanOperationInfo("getReplicationConnectionStateString",
                "Retrieve the name of the current state of a replication connection.",
                mbParamInfos, String.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * refreshSecurity(String prefix)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("prefix",
                        String.class.getName(),
"Not implemented/used in this release.") };

        OPERATION_INFOS.add(new MBeanOperationInfo("refreshSecurity",
                "This operation is used in the PASS feature. If a Broker is connected to an External Authentication Domain, " +
                "then this operation can be invoked to get the list of external users cached by the " +
                "broker. The broker must be in an online state in order to invoke this operation. " +
                "Returns true if the operation was successful.",
                mbParamInfos, Boolean.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * getExternalUsers(String prefix)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("prefix",
                        String.class.getName(),
"Not implemented/used in this release.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("getExternalUsers",
                "This operation is used in the PASS feature. If a Broker is connected to an External Authentication Domain, " +
                "then this operation can be invoked to get the list of external users cached by the " +
                "broker. The broker must be in an online state in order to invoke this operation. " +
                "Returns a list of external users cached by the broker.",
                mbParamInfos, String[].class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getCRLList
         */
        OPERATION_INFOS.add( new MBeanOperationInfo("getCRLList",
        	"Return the names of all known CRLs.",
            IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, String[].class.getName(),
            MBeanOperationInfo.INFO));

        /*
         * forceCRLUpdate
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("distributionPoint",
                        String.class.getName(),
                        "LDAP DN of the cached CRL.")};
        OPERATION_INFOS.add( new MBeanOperationInfo("forceCRLUpdate",
            "Force immediate refresh of the cached CRL.",
            mbParamInfos, Void.class.getName(),
            MBeanOperationInfo.ACTION));

        /*
         * getReliableSendSequences
         */
        OPERATION_INFOS.add( new MBeanOperationInfo("getReliableSendSequences",
        		"For each remote broker, get reliable send sequences.",
        		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, ArrayList.class.getName(),
        		MBeanOperationInfo.INFO));

        /*
         * getReliableReceiveSequences
         */
        OPERATION_INFOS.add( new MBeanOperationInfo("getReliableReceiveSequences",
        		"For each remote broker, get reliable receive sequences.",
        		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, ArrayList.class.getName(),
        		MBeanOperationInfo.INFO));

        /*
         * cancelReliableSequences(ArrayList sequenceIds)
         */
        mbParamInfos = new MBeanParameterInfo[] {
        		new MBeanParameterInfo("ids",
        				ArrayList.class.getName(),
        				"ArrayList of String sequence identifiers that identify reliable sequences to be cancelled.") };
        OPERATION_INFOS.add( new MBeanOperationInfo("cancelReliableSequences",
        		"Management operation that supports cancelling of Web Service Reliable Messaging sequences.<p>Reliable sequences are identified by a universally unique identifier(UUID). A UUID identifies either a reliable send sequence or a receive receive sequence.<p>Cancelling a send sequence includes standard JMS undelivered message processing for messages that have been produced by Sonic JMS clients for Web Service transmission and that are pending acknowledgement by the remote RM Destination.<p>If a JMS client sends messages after a send sequence has been cancelled, the fault 'Sequence terminated' or 'Unknown sequence' may be generated and standard JMS undelivered message processing applied.<p>Cancelling a receive sequence causes a Web Service Reliable Messaging sequence fault, 'Sequence terminated', to be sent to the remote RM Source; if additional messages are received from the RM Source, these will be faulted with 'Unknown sequence'.",
        		mbParamInfos, Void.class.getName(),
        		MBeanOperationInfo.ACTION));

        /*
         *  startDBCompact
         */
        OPERATION_INFOS.add(new MBeanOperationInfo("startDBCompact",
                "Start a database compaction operation on the broker.<p>The broker must be offline.",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * startDBCompactWorkdir(String workDir)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("workdir",
                        String.class.getName(),
                        "A relative path to be used as the location for temporary files.") };
        OPERATION_INFOS.add(new MBeanOperationInfo("startDBCompactWorkdir",
                "Start a database compaction, specifying an alternate location for workfiles " +
                "generated during the operation. This variant is useful if the current volume " +
                "hosting the message store is near capacity. The workDir parameter is relative " +
                "to working directory of the container hosting the broker.",
                mbParamInfos,
                Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * stopDBCompact()
         */
        OPERATION_INFOS.add(new MBeanOperationInfo("stopDBCompact",
                "Stop an in-progress db compact operation. If none is pending, it is a no-op.",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
                Void.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * trimMessages(IBrowseToken ibt, Long dateTime)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("ibt",
                        IBrowseToken.class.getName(),
                        "An IBrowseToken representing an active durable browser."),
                new MBeanParameterInfo("dateTime",
                        Long.class.getName(),
                        "An Long value representing the trim time.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("trimMessages",
                "When a message is persisted for a durable subscription a timestamp is added indicating the time it was placed into the database. " +
                "The trimMessages method allows callers to delete all messages stored prior to (and including) the date/time value provided for " +
                "a specific durable subscription.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.INFO));

        // QA-only debug operation, registered when the bradetec.mf.qa system property is set
        String debugProp = System.getProperty("bradetec.mf.qa");
        // The invokeDebug operation is listed only when the bradetec.mf.qa property is set at class
        // load. Setting it later does not add the operation.
        if (debugProp != null)
        {
            // Built only inside the property check, so the debug operation exists only in JVMs
            // where the QA property was set when this class loaded.
            mbParamInfos = new MBeanParameterInfo[] {
                    new MBeanParameterInfo("invokeSpec",
                            ArrayList.class.getName(),
                            "") };
            OPERATION_INFOS.add(new MBeanOperationInfo( "invokeDebug",
                            "invoke debug callback",
                            mbParamInfos,
                            Void.class.getName(),
                            MBeanOperationInfo.ACTION));
        }
        /*
         * getSubscribers(String connectId, String userId);
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("connectId",
                        String.class.getName(),
                        "The connectId for which the list of subscribers will be returned."),
                new MBeanParameterInfo("userId",
                        String.class.getName(),
                        "The userId for which the list of subscribers will be returned,")};

        // getSubscribers is listed three times: with a connect ID and user ID, with a single Long
        // reference, and with a list of references, one entry for each overload.
        OPERATION_INFOS.add(new MBeanOperationInfo("getSubscribers",
                "Gets the list of subscribers for the given connection.<p>The alternative overloadings that take connection member references are preferred. This overloading will likely be deprecated in a future release.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getSubscribers(Long ref);
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("ref",
                        Long.class.getName(),
                        "The connection member reference id of a connection for which the list of subscribers should be returned.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("getSubscribers",
                "Gets the list of subscribers for the given connection.<p>The result is an ArrayList of ISubscriberData instances. An empty list is returned if the connection has no subscribers, no longer exists, or does not represent a Connection.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getSubscribers(ArrayList refs);
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("refs",
                        ArrayList.class.getName(),
                        "An ArrayList of Longs, each representing the connection member reference id of a connection for which the list of subscribers should be returned.")};

        OPERATION_INFOS.add(new MBeanOperationInfo("getSubscribers",
                "Gets lists of subscribers for a batch of connections. When dealing with multiple connections this is more efficient than calling getSubscribers individually for each connection.<p>The result is an ArrayList of ArrayLists of ISubscriberData instances, one ArrayList per requested connection member.<p>With a large number of connections each with many subscribers (especially subscribers with large multi-topic destinations) it is possible the response could exceed the Management Broker's CONNECTION_TUNING_PARAMETERS.MAX_MSG_SIZE setting (default 10Mb), resulting in the request failing. In this case the Management Broker will log an EMsgTooBigException.  Where the total number of subscribers is expected to be a few thousand or so, applications should use this API for appropriately-sized batches of connections rather than requesting the subscribers for all connections in a single call.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * IBrowseToken createRoutingQueueBrowser(String routingNode, String messageSelector)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("routingNode",
                        String.class.getName(),
                        "The routing node to be browsed."),
                new MBeanParameterInfo("messageSelector",
                        String.class.getName(),
                        "The message selector to be applied.") };

        OPERATION_INFOS.add(new MBeanOperationInfo( "createRoutingQueueBrowser",
                "Create a routing queue browser for the pending queue of the specified routing node.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos, IBrowseToken.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * ArrayList<IMessageHeader> browseRoutingQueueMessages(IBrowseToken token, Integer maxMessages)
         */
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("token",
                    IBrowseToken.class.getName(),
                    "An IBrowseToken representing a pending queue browser."),
            new MBeanParameterInfo("maxMessages",
                    Integer.class.getName(),
                    "The maximum number of messages to return.") };

        OPERATION_INFOS.add(new MBeanOperationInfo( "browseRoutingQueueMessages",
                "Get the next set of messages (IMessageHeader objects) for a pending queue browser.<p>If the end of the queue is reached the number of messages returned may be less than the maximum number specified.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos,
                ArrayList.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * Integer deleteRoutingQueueMessages(ArrayList<IMessageHeaderToken> tokens)
         */
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo(
                    "tokens",
                    ArrayList.class.getName(),
                    "A list of IMessageHeaderToken objects describing messages to be deleted.") };

        OPERATION_INFOS.add(new MBeanOperationInfo( "deleteRoutingQueueMessages",
                "Deletes messages from the routing queue managed by the broker.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos,
                Integer.class.getName(),
                MBeanOperationInfo.ACTION));

        /*
         * enableAcceptors(String acceptorName)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("acceptorName",
                        String.class.getName(),
                        "The acceptor name.") };
        OPERATION_INFOS.add(new MBeanOperationInfo( "enableAcceptors",
                "Start the acceptor(s) with the specified name if not already started.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * disableAcceptors(String acceptorName, Boolean dropConnection)
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("acceptorName",
                        String.class.getName(),
                        "The acceptor name."),
                new MBeanParameterInfo("dropConnection",
                        Boolean.class.getName(),
                        "If true, drop the connections accepted by the given acceptor.")};
        OPERATION_INFOS.add(new MBeanOperationInfo( "disableAcceptors",
                "Stop the acceptor(s) with the specified name and optionally drop the connections accepted by the given acceptor.",
                mbParamInfos, Void.class.getName(),
                MBeanOperationInfo.INFO));

        /*
         * getAcceptors(String acceptorNamePrefix);
         */
        mbParamInfos = new MBeanParameterInfo[] {
                new MBeanParameterInfo("acceptorNamePrefix",
                        String.class.getName(),
                        "When specified, filters the result set those acceptors whose acceptor name starts with, or equals, the given prefix. If not specified (null or empty string), all the broker's acceptors are returned.") };

        OPERATION_INFOS.add(new MBeanOperationInfo( "getAcceptors",
                "Invokes the getAcceptors operation.<p>Returns a list of IAcceptorData objects representing the current state of the broker's acceptors. Returns an empty list if no acceptors match the filtering criteria.<p>The broker must be in an online state in order to invoke this operation.",
                mbParamInfos,
                ArrayList.class.getName(),
                MBeanOperationInfo.INFO));
    }

    /**
     * Room for one debug operation info, filled by loadDebugCallbacks. The size counter is static
     * and shared by all instances.
     */
    private static final IManagementInfo[] DEBUG_CALLBACK_INFO = new IManagementInfo[1];
    private static int m_debugCallbackInfoSize = 0;
    /**
     * Number of starts since the last destroy; start allows a run only while this is 0.
     */
    private int m_startsSinceLoad = 0;

    /**
     * Trace bits added to the superclass's bits. Each decimal value listed in
     * BROKER_TRACE_MASK_VALUES is one of these, e.g. 0x00010 is 16 and 0x00080 is 128.
     */
    public static final int TRACE_HTTP_DIRECT_INBOUND      = 0x00010;
    public static final int TRACE_HTTP_DIRECT_OUTBOUND     = 0x00020;
    public static final int TRACE_DRA_LOG_ALL_CONN_FAILURES = 0x00040;
    public static final int TRACE_EXTERNAL_AUTHENTICATION = 0x00080;
    public static final int TRACE_ACTIONAL_INTERACTIONS = 0x00100;

    /**
     * Appended after a comma to the superclass's value=label list by getTraceMaskValues, and
     * passed to the tracing bridge when it is constructed.
     */
    private static final String BROKER_TRACE_MASK_VALUES =
        "16=HTTP direct inbound,"
        + "32=HTTP direct outbound,"
        + "64=DRA log all connection failures,"
        + "128=external authentication";

    /**
     * BrokerComponent Override
     */
    public MBeanAttributeInfo[] getAttributeInfos() {

        // toArray with a typed empty array returns a new MBeanAttributeInfo array sized to the
        // list, so the static list is not handed out. If the list were empty, the shared empty
        // array itself would come back.
        return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);

    }

    /**
     * BrokerComponent Override
     */
    public MBeanOperationInfo[] getOperationInfos() {
        // Same copy-out as for attributes. The array order follows the order of registration in
        // the static block.
        return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
    }

    /**
     * BrokerComponent Override
     */
    public MBeanNotificationInfo[] getNotificationInfos()
    {
        // Notification metadata comes from the notifications helper rather than from a static list
        // in this class.
        return (MBeanNotificationInfo[])BrokerManagementNotificationsHelper.getNotificationInfos()
                .toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
    }

    /**
     * Set the components state. Allows other classes in the package
     * to gain access to the setState method
     *
     * @param state
     */
    public void setState(short state)
    {
        // Widens access to the inherited setter, so helper classes in this package can change the
        // lifecycle state.
        super.setState(state);
    }

    public void enableMetrics(IMetricIdentity[] ids)
    {
        // Null arrays are rejected here before reaching the metrics helper; disableMetrics and
        // getInstanceMetricNames keep the same rule.
        if (ids == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        BrokerMetricsHelper.enableMetrics(ids);
    }

    public void disableMetrics(IMetricIdentity[] ids)
    {
        if (ids == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        BrokerMetricsHelper.disableMetrics(ids);
    }

    public String[] getInstanceMetricNames(IMetricIdentity id)
    {
        if (id == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        return BrokerMetricsHelper.getInstanceMetricNames(id);
    }

    public void setTraceMask(Integer traceMask)
    {
        // Management callers enter with fromSDF false; only the tracing bridge passes true.
        setTraceMask(traceMask, false);
    }

    /**
     * @param traceMask
     * @param fromSDF true if this is being called from SDF Tracing synch code
     */
    private void setTraceMask(Integer traceMask, boolean fromSDF)
    {
        // A null mask is rejected before either side is touched.
        if (traceMask == null) {
            throw new IllegalArgumentException("null argument not supported");
        }

        // Two-way synchronization with the tracing bridge. Once the bridge has applied a level of
        // its own, a management call returns without changing anything. Until then, a management
        // value is first pushed into the bridge and then applied here. Calls coming from the
        // bridge skip this block, so the value is not pushed back into the bridge it came from.
        if (!fromSDF && m_SdfMFTracingIntegration != null) {
            //Allow setTraceMask to be called
            //But only if SDFTracingIntegration didn't do it first
            if (m_SdfMFTracingIntegration.wasUpdated()) {
                return;
            }

            //Trying Sync in the other direction
            m_SdfMFTracingIntegration.setTraceMask(traceMask);
        }

        super.setTraceMask(traceMask);
    }

    public String getTraceMaskValues()
    {
        // If the superclass list is L, the result is L followed by a comma and the four broker
        // entries, from 16 through 128.
        return super.getTraceMaskValues()
            + "," + BROKER_TRACE_MASK_VALUES;
    }

    public ArrayList getQueues(String queueNamePrefix) throws MFException
    {
        // The online checks run in a fixed order. validateState(3) throws IllegalStateException
        // when the component is not in state 3, and only then does validateBrokerActive throw
        // BrokerNotActiveException for a broker status other than standalone, active or
        // active-sync. The same pair guards many operations below.
        validateState((short) 3);
        validateBrokerActive();

        return AgentRegistrar.
                getAgentRegistrar().
                getQueueProc().
                getQueues(queueNamePrefix);
    }

    /**
     * Returns <code>ArrayList</code> of route statistics (<code>IRouteStatistics</code> objects)
     * for the given Remote Node name prefix.
     */
    public ArrayList getRoutingStatistics(String nodePrefix) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        return AgentRegistrar.
                getAgentRegistrar().
                getQueueProc().
                getRoutingStatistics(nodePrefix);
    }

    /**
     * A null routing node skips opening a browser and ends in the MFException below, as does a
     * browser the routing queue does not return. The caller's selector is combined with the node
     * name by QueueUtil, and the routing queue opens the browser with the combined selector.
     */
    public IBrowseToken createRoutingQueueBrowser(String routingNode, String messageSelector) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        IBrowseToken bt = null;

        if (routingNode != null)
        {
            messageSelector = QueueUtil.createRoutingQueueBrowserSelector(messageSelector, routingNode);

            bt = AgentRegistrar.
                    getAgentRegistrar().
                    getQueueProc().
                    getRoutingQueue().
                    openBrowser(messageSelector);
        }

        if (bt == null)
        {
            // With a null node the message reads: Unable to create routing queue browser for node
            // "null".
            throw new MFException("Unable to create routing queue browser for node \"" + routingNode + "\"");
        }

        return bt;
    }

    /**
     * Each browsed message becomes a header carrying the client ID taken from the token. The
     * routing queue is asked for at most maxMessages; the operation description allows fewer once
     * the end of the queue is reached.
     */
    public ArrayList<IMessageHeader> browseRoutingQueueMessages(IBrowseToken token, Integer maxMessages) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        ArrayList<IMessageHeader> result = new ArrayList<IMessageHeader>();
        Iterator<IMgram> mgrams = AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().browse(token, maxMessages).iterator();
        while (mgrams.hasNext())
        {
            result.add(RuntimeDataFactory.createMessageHeader(mgrams.next(), RuntimeDataFactory.getBrowseTokenClientId(token)));
        }
        return result;
    }

    /**
     * Returns whole messages instead of headers. Each browsed message is written by a converter,
     * obtained from MgramFactory with the fixed argument 26, into a byte buffer that becomes one
     * browse message.
     */
    public ArrayList<IMessage> browseRoutingQueueMessagesWithPayload(IBrowseToken token, Integer maxMessages) throws MFException
    {
        ArrayList<IMessage> result = new ArrayList<IMessage>();
        IMgramConverter converter = null;

        Iterator<IMgram> mgrams = AgentRegistrar.getAgentRegistrar()
                                                .getQueueProc()
                                                .getRoutingQueue()
                                                .browse(token, maxMessages)
                                                .iterator();

        while(mgrams.hasNext())
        {
            // The converter is fetched lazily on the first message, so an empty browse never
            // requests one.
            if (converter == null)
                converter = MgramFactory.getMgramConverter(26);

            ByteArrayOutputStream boas = new ByteArrayOutputStream();

            try
            {
                // A message that fails to serialize has its stack trace printed and is skipped, so
                // the result may hold fewer entries than were browsed.
                converter.deliver(mgrams.next(), boas);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                continue;
            }

            // A new buffer for each message keeps one message's bytes from running into the next.
            result.add(RuntimeDataFactory.createBrowseMessage(boas.toByteArray()));
        }

        return result;
    }

    /**
     * Returns the count reported by the routing queue's deletion, and passes on any
     * InterruptedException it throws.
     */
    public Integer deleteRoutingQueueMessages(ArrayList<IMessageHeaderToken> tokens) throws MFException, InterruptedException
    {
        validateState((short) 3);
        validateBrokerActive();

        return AgentRegistrar.
                getAgentRegistrar().
                getQueueProc().
                getRoutingQueue().
                deleteMessages(tokens);
    }

    public void deleteQueueMessages(ArrayList<String> queueNames) throws InterruptedException, MFException
    {
        // The null check comes before the state checks, so a null list is rejected with
        // IllegalArgumentException even while the component is offline. The XA, global queue,
        // connection, remote subscription, reliable sequence and subscriber operations that check
        // for null keep the same order.
        if (queueNames == null){
            throw new IllegalArgumentException("null argument not supported");
        }

        validateState((short) 3);
        validateBrokerActive();

        AgentRegistrar.
            getAgentRegistrar().
            getQueueProc().
            deleteQueueMessages(queueNames);
    }

    public ArrayList getPreparedXABranches() throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        // Prepared XA branches come from the transaction manager; commit and rollback below take
        // the internal transaction IDs of those branches.
        return AgentRegistrar.
                    getAgentRegistrar().
                    getTransactionMgr().
                        getPreparedXABranches();
    }

    public void commitPreparedXABranches(Integer[] TIDs) throws Exception
    {
        // Only the array itself must be non-null; its contents are passed to the transaction
        // manager without further checks here. rollbackPreparedXABranches keeps the same rule.
        if (TIDs == null)
        {
            throw new IllegalArgumentException("null argument not supported");
        }

        validateState((short) 3);
        validateBrokerActive();

        AgentRegistrar.
            getAgentRegistrar().
            getTransactionMgr().
                commitPreparedXABranches(TIDs);
    }

    public void rollbackPreparedXABranches(Integer[] TIDs) throws Exception
    {
        if (TIDs == null)
        {
            throw new IllegalArgumentException("null argument not supported");
        }

        validateState((short) 3);
        validateBrokerActive();

        AgentRegistrar.
            getAgentRegistrar().
            getTransactionMgr().
                rollbackPreparedXABranches(TIDs);
    }

    public void clearDuplicateDetectionData() throws Exception
    {
        validateState((short) 3);
        validateBrokerActive();

        // Clears the duplicate detection transaction table through a static call while the broker
        // is online. initDuplicateDetectionStore, by contrast, requires state 1.
        NoDupDetectDb.clearTransactionTable();
    }

    /**
     * Returns <code>ArrayList</code> of global queue route (<code>IGlobalQueueRouteData</code>) objects
     * for the given node name prefix.
     */
    public ArrayList getGlobalQueueAdvertisements(String nodePrefix) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        // Advertisements are read from the route forwarder of the router manager. The operation
        // description says a null or empty prefix matches every node.
        return AgentRegistrar.
                getAgentRegistrar().
                getRouterManager().
                getRouteForwarder().
                getGlobalQueueRoutes(nodePrefix);
    }

    /**
     * Deletes the given set of global queue advertisements.
     */
    public void deleteGlobalQueueAdvertisements(ArrayList globalQueueRoutes) throws MFException
    {
        if (globalQueueRoutes==null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        validateState((short) 3);
        validateBrokerActive();

        AgentRegistrar.
            getAgentRegistrar().
            getRouterManager().
            getRouteForwarder().
                deleteGlobalQueueRoutes(globalQueueRoutes);
    }

    /**
     * Clears the global queue advertisements (applies filtering).
     */
    public void clearGlobalQueueAdvertisements(String nodePrefix) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        AgentRegistrar.
            getAgentRegistrar().
            getRouterManager().
            getRouteForwarder().
                clearGlobalQueueRoutes(nodePrefix);
    }

    /**
     * Get the list of connections for the given user (applies filtering).
     */
    public ArrayList getConnections(String userPrefix) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        // Connections are filtered by user name prefix inside AgentRegistrar, after the online
        // checks.
        return AgentRegistrar.
                getAgentRegistrar().
                getConnections(userPrefix);
    }

    /**
     * Gets full or partial tree of connection member information. Exposes the
     * hierachy of currently-connected connections, sessions, consumers, etc.
     * @param nodes an ArrayList of Longs, each representing a connection member
     * reference id, for which to retrieve a connection sub-tree, or null to retrieve the whole tree.
     * @param depth the maximum depth of child nodes to retrieve.
     * @return the result is an ArrayList of IConnectionTreeNode instances, one
     * instance per requested node. The ArrayList will contain a null element
     * for any connection members that no longer exist.
     */
    public ArrayList getConnectionTree(ArrayList nodes, Integer depth) throws MFException
    {
        // This method makes no state checks of its own and relies on ConnectionOperationsHelper
        // for the whole operation. Both getConnectionMemberDetails overloads work the same way.
        return ConnectionOperationsHelper.getConnectionTree(nodes, depth);
    }

    /**
     * Get connection member information.
     * @param ref a connection member reference id for which to retrieve the member's details.
     * @return the details for the requested connection member. The result
     * will be null if the member reference id no longer exists.
     */
    public IConnectionMemberDetails getConnectionMemberDetails(Long ref) throws MFException
    {
        return ConnectionOperationsHelper.getConnectionMemberDetails(ref);
    }

    /**
     * Get connection member information.
     * @param refs an ArrayList of Longs, each representing a connection member
     * reference id, for which to retrieve the member's details.
     * @return the result is an ArrayList of IConnectionMemberDetails
     * instances, one instance per requested member. The ArrayList will contain
     * a null element for any connection members that no longer exist.
     */
    public ArrayList getConnectionMemberDetails(ArrayList refs) throws MFException
    {
        return ConnectionOperationsHelper.getConnectionMemberDetails(refs);
    }

    /**
     * Drop the list of connections.
     */
    public void dropConnections(ArrayList connections) throws MFException
    {
        if (connections == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        validateState((short) 3);
        validateBrokerActive();

        // The list may mix Long member references and connection data objects, as the operation
        // description states. It is passed on as given.
        AgentRegistrar.
            getAgentRegistrar().
            dropConnections(connections);
    }

    /**
     * Returns a <code>List</code> containing the user ids (of type <code>String</code>) of
     * all the User IDs for which durable subscriptions exist.
     * The <code>userPrefix</code> parameter is used to filter out all usernames
     * that do not start with the given filter.
     */
    public ArrayList getUsersWithDurableSubscriptions(String userPrefix) throws MFException
    {
        // The durable subscription operations from here on delegate straight to
        // DurableOperationsHelper, without the component state checks used by the queue
        // operations.
        return DurableOperationsHelper.getUsersWithDurableSubscriptions(userPrefix);
    }

    /**
     * Returns a <code>List</code> containing the
     * <code>IDurableSubscriptionData</code> objects for the specified User.
     *
     */
    public ArrayList getDurableSubscriptions(String user) throws MFException
    {
        return DurableOperationsHelper.getDurableSubscriptions(user);
    }

    /**
     * Deletes the durable subscriptions, <code>IDurableSubscriptionData</code> objects
     * (that exist in the input parameter of <code>List</code>)
     * for the specified User.
     */
    public void deleteDurableSubscriptions(String user, ArrayList durableSubscriptions) throws MFException
    {
        DurableOperationsHelper.deleteDurableSubscriptions(user, durableSubscriptions);
    }

    /**
     * Create a durable browse token for durable operations from a IDurableSubscriptionData.
     * @return IBrowseToken
     */
    public IBrowseToken createDurableBrowseTokenFromDSD(IDurableSubscriptionData dsd, Boolean isLocal) throws MFException
    {
        return DurableOperationsHelper.createDurableBrowseTokenFromDSD(dsd, isLocal);
    }

    /**
     * Registers the operation info of the debug callback when the
     * bradetec.mf.qa system property is set.
     */
    private void loadDebugCallbacks()
    {
        // The counter is reset first, so repeated calls write the same single slot of the
        // one-element array. If the reflective lookup fails, the exception is swallowed and a null
        // method is passed to InfoFactory.
        m_debugCallbackInfoSize = 0;
        String debugProp = System.getProperty("bradetec.mf.qa");
        if (debugProp != null)
        {
            Method method = null;
            try
            {
                method = BrokerComponent.class.getMethod("invokeDebug", new Class[] {
                ArrayList.class });
            }
            catch (Exception ex)
            {
            }

            ((Object[]) DEBUG_CALLBACK_INFO)[m_debugCallbackInfoSize++] = InfoFactory.
                    createOperationInfo("invoke debug callback", method);
        }
    }

    private void createAuthenticationSPI(Properties props)
    {
        // Reads the config object that loading left in m_props, gives it to AgentRegistrar and
        // initialises the authentication SPI. The entry is then removed, so m_props no longer
        // carries it when the Broker later starts from those properties.
        ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = (ExternalDomainAuthSPIConfig)props.get("ExternalDomainAuthSpiConfig");
        AgentRegistrar.setExternalDomainAuthSPIConfig(externalDomainAuthSPIConfig);
        AgentRegistrar.initAuthenticationSPI();
        props.remove("ExternalDomainAuthSpiConfig");
    }

    public
    IBrowseToken createDurableBrowseToken(String userId,
                    String jmsClientId,
                    String uniqueName,
                    Boolean isConnectionConsumer,
                    Boolean local)
    throws MFException
    {
        return DurableOperationsHelper.createDurableBrowseToken(userId, jmsClientId, uniqueName, isConnectionConsumer, local);
    }

    public ArrayList getBrowseMessages(IBrowseToken ibt, Integer maxMessages)
    throws MFException
    {
        return DurableOperationsHelper.getBrowseMessages(ibt, maxMessages);
    }

    public void trimMessages(IBrowseToken ibt, Long dateTime)
                    throws MFException
    {
        DurableOperationsHelper.trimMessages(ibt, dateTime);
    }

    public void setBrowseInactiveTimeout(IBrowseToken bt, Integer timeout) throws MFException
    {
        // Both argument checks run before any state check. A timeout of 0 is accepted and only
        // negative values are refused, so -1 gives "Invalid Integer". The unit is seconds,
        // according to the operation description.
        if (bt == null)
            throw new IllegalArgumentException("Invalid IBrowseToken");

        if (timeout == null || timeout.intValue() < 0)
            throw new IllegalArgumentException("Invalid Integer");

        // Tokens whose tracking string starts with $PQBR$ go to the routing queue after the online
        // checks, keyed by the token's client ID. Every other token goes to
        // DurableOperationsHelper without those checks. closeBrowser makes the same split.
        if ((RuntimeDataFactory.getBrowseTokenTracking(bt)).startsWith("$PQBR$"))
        {
            validateState((short) 3);
            validateBrokerActive();

            long clientId = RuntimeDataFactory.getBrowseTokenClientId(bt);

            AgentRegistrar.
                getAgentRegistrar().
                getQueueProc().
                getRoutingQueue().
                setBrowserInactiveTimeout(clientId, timeout);
        }
        else
            DurableOperationsHelper.setBrowseInactiveTimeout(bt, timeout);
    }

    public IMessage getMessage(IMessageHeaderToken ht)
                throws MFException
    {
        return DurableOperationsHelper.getMessage(ht);
    }

    public void removeMessage(IMessageHeaderToken ht)
            throws MFException
    {
            DurableOperationsHelper.removeMessage(ht);
    }

    public IMessageHeader searchMessage(IMessageHeaderToken ht)
            throws MFException
    {
        return DurableOperationsHelper.searchMessage(ht);
    }

    public
    IMessageHeaderToken createDurableMessageHeaderToken(String userId,
                String jmsClientId,
                String uniqueName,
                Boolean isConnectionConsumer,
                String messageId)
                throws MFException
    {
        return DurableOperationsHelper.createDurableMessageHeaderToken(userId, jmsClientId, uniqueName, isConnectionConsumer, messageId);
    }

    public IMessageHeaderToken createDurableMessageHeaderTokenDSD(IDurableSubscriptionData dsd,
                    String messageId)
    throws MFException
    {
        return DurableOperationsHelper.createDurableMessageHeaderTokenDSD(dsd, messageId);
    }

    public void closeBrowser(IBrowseToken token) throws MFException
    {
        if (token == null)
            throw new IllegalArgumentException("Invalid IBrowseToken");

        // Same tracking-prefix split as setBrowseInactiveTimeout: routing queue browsers are
        // closed by client ID after the online checks, and all others go to the durable helper.
        if ((RuntimeDataFactory.getBrowseTokenTracking(token)).startsWith("$PQBR$"))
        {
            validateState((short) 3);
            validateBrokerActive();

            AgentRegistrar.
                getAgentRegistrar().
                getQueueProc().
                getRoutingQueue().
                closeBrowser(RuntimeDataFactory.getBrowseTokenClientId(token));
        }
        else
            DurableOperationsHelper.closeBrowser(token);
    }

    /**
     * Returns <code>ArrayList</code> of <code>IRemoteSubscriptionSummary</code> objects
     * for remote routing nodes whose name starts with <code>nodePattern</code>.
     */
    public ArrayList getRemoteSubscriptionSummary(String nodePattern) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        // Single-argument overload. The operation description presents it as equivalent to the
        // two-argument form with getAllNodes false.
        return RemoteSubscriptionHelper.getRemoteSubscriptionSummary(nodePattern);
    }

    /**
     * Returns <code>ArrayList</code> of <code>IRemoteSubscriptionSummary</code> objects.
     * The <code>getAllNodes</code> parameter allows the returned summary
     * objects to be restricted to those propagated by remote routing nodes
     * that are currently propagating subscriptions.
     */
    public ArrayList getRemoteSubscriptionSummary(String nodePattern, Boolean getAllNodes) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        return RemoteSubscriptionHelper.getRemoteSubscriptionSummary(nodePattern, getAllNodes);
    }

    /**
     * Returns <code>ArrayList</code> of <code>String</code> objects holding the
     * remote subscription topics of the given node that match the optional
     * <code>topicPattern</code>.
     */
    public ArrayList getRemoteSubscriptionTopics(String node, String topicPattern) throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        return RemoteSubscriptionHelper.getRemoteSubscriptionTopics(node, topicPattern);
    }

    /**
     * Deletes remote subscriptions propagated by given remote nodes.
     */
    public void deleteRemoteSubscriptions(ArrayList remoteNodes) throws MFException
    {
        if (remoteNodes == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        validateState((short) 3);
        validateBrokerActive();

        RemoteSubscriptionHelper.deleteRemoteSubscriptions(remoteNodes);
    }

    /**
     * Reconciles remote subscriptions with given remote nodes.
     */
    public void reconcileRemoteSubscriptions(ArrayList remoteNodes) throws MFException
    {
        if (remoteNodes == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        validateState((short) 3);
        validateBrokerActive();

        RemoteSubscriptionHelper.reconcileRemoteSubscriptions(remoteNodes);
    }

    /**
     * Requires state 3 but does not check broker status, so it can be invoked while
     * validateBrokerActive would refuse the other operations.
     */
    public void activateWaitingBroker() throws MFException
    {
        validateState((short) 3);

        ReplicationOperationsHelper.activateWaitingBroker();
    }

    public Integer getReplicationState() throws MFException
    {
        // Outside state 3 this reports ReplicationState.UNKNOWN instead of throwing, so the
        // attribute can be read in any state. getReplicationStateString returns the matching text
        // in the same way.
        if (super.m_state != 3)
            return new Integer(ReplicationState.UNKNOWN);

        return ReplicationOperationsHelper.getReplicationState();
    }

    public String getReplicationStateString() throws MFException
    {
        if (super.m_state != 3)
            return ReplicationState.getReplicationStateString(ReplicationState.UNKNOWN);

        return ReplicationOperationsHelper.getReplicationStateString();
    }

    public String[] getReplicationConnections() throws MFException
    {
        // The replication connection operations need state 3 only and do not check broker status.
        validateState((short) 3);

        return ReplicationOperationsHelper.getReplicationConnections();
    }

    public Integer getReplicationConnectionState(String name) throws MFException
    {
        validateState((short) 3);

        return ReplicationOperationsHelper.getReplicationConnectionState(name);
    }

    public String getReplicationConnectionStateString(String name) throws MFException
    {
        validateState((short) 3);

        return ReplicationOperationsHelper.getReplicationConnectionStateString(name);
    }

    public String getReplicationType() throws MFException
    {
        // Read without any state check, so the ReplicationType attribute is available in every
        // state.
        return ReplicationOperationsHelper.getReplicationType();
    }

    public String[] getCRLList() throws MFException
    {
        // CRL operations need state 3 only; the list of names comes from CRLCachePolicy.
        validateState((short) 3);

        return CRLCachePolicy.getCAList();
    }

    public void forceCRLUpdate( String distributionPoint ) throws MFException
    {
        validateState((short) 3);

        CRLCachePolicy.forceCRLUpdate(distributionPoint);
    }

    public synchronized void initMessageStore(Short action) throws Exception
    {
        // Full-store entry: both the transaction table and the basic tables are initialised.
        // initDuplicateDetectionStore passes false for the basic tables, so only the duplicate
        // detection table is touched.
        initMessageStore(action, true, true);
    }

    public synchronized void initDuplicateDetectionStore(Short action) throws Exception
    {
        initMessageStore(action, true, false);
    }

    /**
     * Both public wrappers and start reach this method. The lock is the component's monitor,
     * shared with start and stop(), so an initialisation cannot overlap a start.
     */
    private synchronized void initMessageStore(Short action, boolean transactionTable, boolean basicDBTables)throws Exception{
        if (action == null)
                throw new IllegalArgumentException("null argument not supported");

        int actionValue = action.intValue();
        // The range check runs before the state check, so a bad action is reported as
        // IllegalArgumentException even while online. For example, 4 fails here with "init action
        // must be >= 0 and <=3".
        if (actionValue < 0 || actionValue > 3)
            throw new IllegalArgumentException("init action must be >= 0 and <=3");

        // The store may only be changed in state 1. start calls this while still in state 1,
        // before it sets state 2.
        validateState((short) 1);
        String actionType = "UNKNOWN";
        boolean actionOk = false;
        // Maps the numeric action to the name InitBrokerDatabase expects; for example 1 becomes
        // RECREATE and 3 becomes UPGRADE.
        switch (actionValue) {
            case 0:
                actionType = "CREATE";
                actionOk = true;
                break;
            case 1:
                actionType = "RECREATE";
                actionOk = true;
                break;
            case 2:
                actionType = "DELETE";
                actionOk = true;
                break;
            case 3:
                actionType = "UPGRADE";
                actionOk = true;
                break;
        }

        // The log label reads "duplicate detection tables" only for the duplicate detection
        // variant, where the transaction table is on and the basic tables are off. The full-store
        // call reads as message store/recovery logs.
        String mbeanOp = (transactionTable && !basicDBTables) ?
            "duplicate detection tables" : "message store/recovery logs";

        if (actionOk) {
            String msg = MessageFormat.format(prAccessor.getString ("INITIALIZE_BROKER_ACTION"), new Object [] {
                mbeanOp, actionType });
            m_context.logMessage(msg, Config.INFO);

            // A new InitBrokerDatabase is built per call and given the action, the table
            // selection, the context and m_props before execute. A failure is logged as a warning
            // and rethrown unchanged; success is logged only after execute returns.
            InitBrokerDatabase ibd = new InitBrokerDatabase();
            try {
            	ibd.setAction(actionType);
            	ibd.setTransactionTable(transactionTable);
            	ibd.setBasicDBTables(basicDBTables);
                ibd.setContext(m_context);
                ibd.setProps(m_props);
                ibd.execute();
            } catch (Exception e) {
                m_context.logMessage(prAccessor.getString("MSG_STORE_INITIALIZATION_FAILURE"), e,
                                     Config.WARNING);
                throw e;
            }
            m_context.logMessage(prAccessor.getString("MSG_STORE_INITIALIZATION_SUCCESS"),
                                 Config.INFO);
        } else
            throw new IllegalArgumentException("Invalid initialize action: " + action);

    }

    public synchronized void syncMessageStore(String sourceWorkingDir) {
        // Like initMessageStore, synchronization runs only in state 1. The source directory is the
        // peer's working directory as seen from this broker, per the operation description.
        validateState((short) 1);
        SyncBrokerDatabase sbd = new SyncBrokerDatabase(m_componentContext, m_props, sourceWorkingDir);
        try {
            // A sync failure is printed to stderr and rethrown, so the MBean caller sees the error.
            sbd.execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            throw new RuntimeException(e);
        }
    }

    // -- Validation methods


    void validateState(short requiredState)
    {
        // requiredState indexes IComponentState.STATE_TEXT for the message. For example,
        // validateState((short)1) called in state 3 reports "The broker must be " followed by the
        // lowercased text for state 1.
        if (super.m_state != requiredState)
            throw new IllegalStateException("The broker must be " +
                                            IComponentState.STATE_TEXT[requiredState].toLowerCase() +
                                            " to invoke the requested operation");
    }

    void validateBrokerActive() throws BrokerNotActiveException
    {
        // Component state and broker status are separate. The component can be in state 3 while
        // the status read from the shared BrokerStateManager is something other than standalone,
        // active or active-sync, and in that case this throws.
        BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();

        int bsmState = bsm.getState();

        switch (bsmState) {
            case BrokerStatus.STANDALONE:
            case BrokerStatus.ACTIVE:
            case BrokerStatus.ACTIVE_SYNC:
                return;
            default:
                throw new BrokerNotActiveException();
        }
    }


    /**
     * True only when the cluster reference appears in a newly added CONFIG_ELEMENT_REFERENCES set,
     * or is newly added inside a modified one. New attributes are checked before modified ones,
     * and the first CONFIG_ELEMENT_REFERENCES match decides the answer; any exception, such as a
     * failed cast, yields false. A modification that only changes an existing cluster reference
     * returns false, because that name is not among the new names.
     */
    private boolean wasAddedToCluster(IDeltaAttributeSet atts)
    {
        try{
            String newAtts[] = atts.getNewAttributesNames ();
            for (int i=0; i<newAtts.length; ++i){
                if (newAtts[i].equals("CONFIG_ELEMENT_REFERENCES") ){
                    IAttributeSet configRefAtts = (IAttributeSet)atts.getNewValue("CONFIG_ELEMENT_REFERENCES");
                    if (configRefAtts.getAttribute("CLUSTER_CONFIG_ELEMENT_REF") != null)
                        return true;
                    else
                        return false;
                }
            }
            String modAtts[] = atts.getModifiedAttributesNames();
            for (int i=0; i<modAtts.length; ++i){
                if (modAtts[i].equals("CONFIG_ELEMENT_REFERENCES") ){
                    Object confObject = atts.getNewValue("CONFIG_ELEMENT_REFERENCES");
                    if (confObject instanceof IDeltaAttributeSet) {
                        IDeltaAttributeSet modConfigRefAtts = (IDeltaAttributeSet)confObject;
                        String newRefAtts[] = modConfigRefAtts.getNewAttributesNames();
                        for (int j=0; j<newRefAtts.length; ++j){
                            if (newRefAtts[j].equals("CLUSTER_CONFIG_ELEMENT_REF") )
                                return true;
                        } // end for through new attributes
                        return false;
                    } else
                        return false;
                }
            }
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Dispatches configuration changes in a fixed order. A reload flag first, then changes to the
     * broker's own element, then changes to other elements, which are filtered by type and state
     * and routed to the security helpers or the attribute change handlers.
     */
    public synchronized void handleElementChange(IElementChange elementChange)
    {
        // Change type 3 on the broker's own configuration marks it as needing a reload. The warning
        // is logged only once per component instance, and every later change is refused with a
        // reload message.
        if (elementChange.getChangeType() == 3 &&
            elementChange.getElement().getIdentity().getName().equals(m_configID))
        {
            m_reloadRequired = true;

            if (! m_reloadRequiredMsgLogged)
            {
                m_componentContext.logMessage(prAccessor.getString("BROKER_CONFIGURATION_REPLACED"), Config.WARNING);
                m_reloadRequiredMsgLogged = true;
            }

            return;
        }

        // Once a reload is pending, every later change of any kind is refused, and the warning is
        // logged for each refused change.
        if (m_reloadRequired)
        {
            m_componentContext.logMessage(prAccessor.getString("RELOAD_BROKER_FOR_UPDATES"), Config.WARNING);
            return;
        }

        // The changed element's identity name drives the rest of the dispatch. Changes to this
        // broker's own element take the first branch and always end there.
        String configID = elementChange.getElement().getIdentity().getName();

        if (configID.equals(m_configID))
        {
            // Only type 1 changes are inspected for a new cluster reference, and only while the
            // broker exists and the component is in state 3.
            if (elementChange.getChangeType() == 1)
            {
                IDeltaElement changes = (IDeltaElement) elementChange.getElement();
                IDeltaAttributeSet attrs = (IDeltaAttributeSet) changes.getDeltaAttributes();

                if (m_broker != null && getState().shortValue() == 3)
                {
                    if ( this.wasAddedToCluster(attrs) )
                    {
                        // The warning names the broker through the static handle, which is this
                        // instance, and its BROKER_NAME property.
                        String msg = MessageFormat.format (prAccessor.getString("BROKER_ADDED_TO_CLUSTER"),
                                        new Object [] { getBrokerComponent().getBrokerName()});
                        m_componentContext.logMessage(msg, Config.WARNING);
                    }
                }
            }
            // Attribute change handlers fire for any own-element change type that reaches here,
            // but only while online.
            if (m_broker != null && getState().shortValue() == 3)
            {
            m_componentContext.fireAttributeChangeHandlers();
            }

            // The LG handler runs for every own-element change that reaches this point, whatever
            // the component state.
            LGConfigChangeHandler.handleLGConfigurationChange(m_componentContext, elementChange);
            return;
        }

        // The element type lets acceptor elements through even while the broker is offline; other
        // elements pass only while online.
        String elementType =  elementChange.getElement().getIdentity().getType();

        // other elements: acceptor changes are always handled, anything else only while the broker is online
        if ((elementType.equals("MQ_ACCEPTORS")  ||
            elementType.startsWith("MQ_ACCEPTOR_")) ||
            (m_broker != null && getState().shortValue() == 3))
        {
            // user deleted from the user domain
            if (getSecurityEnabled().booleanValue() &&
                configID.startsWith(m_attributesHolder.getUserDomainName()) &&
                elementChange.getChangeType()==0)
            {
                // The security branches are tried in the order user, group, ACL, QoP. Each
                // requires security to be enabled and the configuration ID to start with that
                // domain's name, so the first matching branch wins. The user branch takes only
                // type 0, the group branch takes any type, and the ACL and QoP branches take types
                // 0 and 3.
                UserConfigChangeHelper.handleConfigurationChange(m_context,
                                                                 elementChange,
                                                                 configID,
                                                                 m_broker,
                                                                 m_bindHelper);
            }
            // if group changed
            else if (getSecurityEnabled().booleanValue() && configID.startsWith(m_attributesHolder.getGroupDomainName()))
            {
                GroupConfigChangeHelper.handleConfigurationChange(m_context,
                                                                  elementChange,
                                                                  configID,
                                                                  m_broker,
                                                                  m_bindHelper);
            }
            else if (getSecurityEnabled().booleanValue() && configID.startsWith(m_attributesHolder.getACLDomainName()) &&
                     (elementChange.getChangeType()==0 ||
                        elementChange.getChangeType()==3))
            {
                ACLConfigChangeHelper.handleConfigurationChange(m_context,
                                                                elementChange,
                                                                configID,
                                                                m_bindHelper);
            }
            else if (getSecurityEnabled().booleanValue() && configID.startsWith(m_attributesHolder.getQoPDomainName()) &&
                     (elementChange.getChangeType()==0 ||
                        elementChange.getChangeType()==3))
            {
                QoPConfigChangeHelper.handleConfigurationChange(m_context,
                                                                elementChange,
                                                                configID,
                                                                m_bindHelper);
            }
            else if (elementChange.getChangeType()!=0)
            {
                // Non-security changes of type 1 or 2 fire the attribute change handlers; type 0
                // is excluded by the enclosing test.
                if (elementChange.getChangeType()==1){
                    m_componentContext.fireAttributeChangeHandlers();
                } else if (elementChange.getChangeType()==2){
                    m_componentContext.fireAttributeChangeHandlers();
                } else if (elementChange.getChangeType()==3){
                }
            }
        }
    }

    public static IComponentContext getComponentContext()
    {
        // Returns the context stored by the last init, or null before any init.
        return m_componentContext;
    }

    /**
     * Logs a message through the component context.
     *
     * @param s The message to be written.
     * @param level The log level.
     */
    public static void logMessage(String s, Integer level)
    {
        // The level is unboxed, so a null level throws. The getLevel methods below supply ready
        // Integer values for these calls.
        m_componentContext.logMessage(s, level.intValue());
    }

    /**
     * Convenience method for writing a separate message and a stack trace, presumably for the
     * same condition.
     *
     * @param s An additional message.
     * @param t Throwable, used to generate a stack trace.
     * @param level The log level.
     */
    public static void logMessage(String s, Throwable t, Integer level)
    {
        m_componentContext.logMessage(s, t, level.intValue());
    }

    public static void logMessage(Throwable t, Integer level)
    {
        m_componentContext.logMessage(t, level.intValue());
    }

    public static Integer getLevelUnknown() {
        // Each of these wraps a Config level constant as an Integer for callers of the static
        // logMessage methods, which take Integer levels.
        return new Integer(Config.UNKNOWN);
    }

    public static Integer getLevelSevere() {
        return new Integer(Config.SEVERE);
    }

    public static Integer getLevelWarning() {
        return new Integer(Config.WARNING);
    }

    public static Integer getLevelInfo() {
        return new Integer(Config.INFO);
    }

    public static Integer getLevelConfig() {
        return new Integer(Config.CONFIG);
    }

    public static Integer getLevelTrace() {
        return new Integer(Config.TRACE);
    }

    public static Integer getLevelFine() {
        return new Integer(Config.FINE);
    }

    public static Integer getLevelFiner() {
        return new Integer(Config.FINER);
    }

    public static Integer getLevelFinest() {
        return new Integer(Config.FINEST);
    }

    public ConfigurationChangeBindHelper getChangeBindHelper() {
        // Hands out the helper created in init, which is the same one start uses to bind the
        // handlers.
        return m_bindHelper;
    }

    public Integer getMetricsRefreshInterval() {
        // The helper stores the interval in milliseconds; it is reported in whole seconds by
        // integer division, so 30500 ms reads as 30.
        return new Integer ((int) (BrokerMetricsHelper.getMetricsRefreshInterval()  / 1000));
    }

    public synchronized void setMetricsRefreshInterval(Integer seconds) throws MFException {
        if (seconds == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        // Seconds are widened to long before multiplying, so 30 becomes 30000 ms. No bound is
        // checked here.
        BrokerMetricsHelper.setMetricsRefreshInterval (seconds.longValue() * 1000);
    }

    public Integer getMetricsCollectionInterval() {
        // Reported in whole minutes by integer division: 300000 ms gives 5 and 90000 ms gives 1.
        return new Integer ((int) (BrokerMetricsHelper.getMetricsCollectionInterval()  / (60 * 1000)));
    }

    public synchronized void setMetricsCollectionInterval(Integer minutes) throws MFException {
        if (minutes == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        // Minutes become milliseconds, so 5 becomes 300000.
        BrokerMetricsHelper.setMetricsCollectionInterval (minutes.longValue() * 60 * 1000);
    }

    public String getBrokerName() {
        // Reads BROKER_NAME from the property bag filled in init; the result is null if loading
        // did not set it.
        return (String)m_props.get("BROKER_NAME");
    }

    public String getRoutingNodeName() {
        // Taken from static Config fields rather than from m_props, as is getSecurityEnabled.
        return Config.ROUTING_NODE_NAME;
    }

    public Boolean getSecurityEnabled() {
        return new Boolean(Config.ENABLE_SECURITY);
    }

    /**
     * Chooses the cipher suite from the directory's CIPHER_SUITE_INFO attribute set. A missing
     * set, or a USE_SONIC_SUITE flag that is missing or true, gives the built-in suite, while
     * false builds a pluggable suite from CIPHER and DIGEST. Any failure while building it starts
     * an abort and leaves the result null, which also marks the configuration as bad in
     * AgentRegistrar.
     */
    private CipherSuiteInfo getCipherSuiteInfo(IComponentContext context)
    {
        CipherSuiteInfo cipherSuiteInfo = null;
        IElement configuration = context.getConfiguration(true);

        IAttributeSet dirAttSet = null;
        //lookup the primary dir config id
        {
            String type = configuration.getIdentity().getType();
            //if we're a backup broker fetch our primary config
            if (type.equals(BACKUP_CONFIG_TYPE))
            {
                // A backup broker reads its cipher settings from its primary. The primary's
                // element name comes from the PRIMARY_CONFIG_ELEMENT_REF reference inside
                // CONFIG_ELEMENT_REFERENCES, and that element is fetched in its place.
                IAttributeSet bdas = configuration.getAttributes();
                IAttributeSet bcers = (IAttributeSet) bdas.getAttribute("CONFIG_ELEMENT_REFERENCES");
                Reference pref =
                    (Reference) bcers.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
                String pCID = pref.getElementName();
                configuration = context.getConfiguration(pCID, true);
            }
        }
        //we can assume that configuration is the broker now

        dirAttSet = configuration.getAttributes();

        IAttributeSet cipherAttSet = (IAttributeSet)dirAttSet.getAttribute("CIPHER_SUITE_INFO");
        if (cipherAttSet != null)
        {
            AttributeName name = new AttributeName("USE_SONIC_SUITE");
            Boolean isSonicCipherSuite = (Boolean) cipherAttSet.getAttribute(name);    //default TRUE
            if (isSonicCipherSuite == null)
                isSonicCipherSuite = Boolean.TRUE;
            if (isSonicCipherSuite.booleanValue())
            {
                //Sonic's BUILT IN CIPHER SUITE
                cipherSuiteInfo = SonicCipherSuite.getInstance().getCipherSuiteInfo();
            }
            else
            {
                //plugable cipher suite - create it
                name = new AttributeName("CIPHER");
                String cipher = (String) cipherAttSet.getAttribute(name);
                name = new AttributeName("DIGEST");
                String digest = (String) cipherAttSet.getAttribute(name);
                // A missing digest defaults to the MD5 name.
                if (digest == null)
                    digest = "MD5";
                try
                {
                    // The cipher string is split into a transformation and an optional key size. A
                    // null result, an empty array or a null transformation becomes a bare
                    // Exception, so it takes the same abort path as any failure inside
                    // getTransformationAndKeySize.
                    String[] cipherAndKeySize = AbstractCipherSuite.getTransformationAndKeySize(cipher);
                    if (cipherAndKeySize == null || cipherAndKeySize.length == 0 || cipherAndKeySize[0] == null)
                    {
                        throw new Exception();
                    }
                    cipher = cipherAndKeySize[0];
                    String s = cipherAndKeySize[1];
                    // A null size leaves keySize at 0. A non-numeric size makes parseInt throw,
                    // and an array with only one element fails on the index; both take the abort
                    // path below.
                    int keySize = 0;
                    if (s != null)
                    {
                        keySize = Integer.parseInt(s);
                    }
                    IPluggableCipherSuite suite =
                        AbstractCipherSuite.getCipherSuiteInstance(null, null, cipher, keySize, null, null, digest);
                    cipherSuiteInfo = suite.getCipherSuiteInfo();
                }
                catch (Exception ex)
                {
                    try
                    {
                        // The message joins the exception text with the values that were tried.
                        // For the bare Exception the text part is null, giving for example "null.
                        // Cipher: X. Digest: MD5". abort logs it and starts an immediate stop.
                        String errorMsg = ex.getMessage() + ". Cipher: " + cipher + ". Digest: " + digest;
                        this.abort(errorMsg, ex, BrokerComponent.STOP_IMMEDIATE);
                    }
                    catch (EBrokerAborted aborted)
                    {
                        // abort always throws; the broker is already being stopped
                    }
                }
            }
        }
        else
        {
            // With no CIPHER_SUITE_INFO set at all, the built-in suite is used.
            cipherSuiteInfo = SonicCipherSuite.getInstance().getCipherSuiteInfo();
        }

        if (cipherSuiteInfo == null)
        {
            // Reached with null when building the pluggable suite failed. The flag is set before
            // returning, so AgentRegistrar knows of the bad configuration even though init sets no
            // suite.
            AgentRegistrar.setBadCipherConfiguration(true);
        }

        return cipherSuiteInfo;
    }

    public String getClusterName()
    {
        // A missing cluster name is reported as an empty string, which the ClusterName attribute
        // description reads as not being a cluster member.
        String clusterName = (String)m_props.get( "CLUSTER_NAME" );
        if (clusterName == null )
            return "";
        return clusterName;
    }

    public static boolean isManagementSubject(String subject) {
        // Plain prefix match on the subject; a null subject throws NullPointerException.
        return subject.startsWith("SonicMQ.mf.");
    }

    public static boolean isManagementAppId(String appId) {
        return (appId.indexOf("SonicMQ/mf/") > 0);
    }

   /**
    * Bridges the component's trace mask with its AbstractMFComponentTracing base. initTraceMask
    * seeds the bridge from the component. updateTraceLevel records that the level was changed
    * through that path and pushes the new mask back to the component with fromSDF true.
    */
   private class SdfMFTracingIntegration extends AbstractMFComponentTracing {

        private boolean m_updateTraceLevelWasCalled = false;

        SdfMFTracingIntegration() {
            // The tracing name is a fixed prefix plus the component name with spaces replaced by
            // underscores, so a component named "Broker One" ends in "Broker_One". The list of
            // mask values comes from getTraceMaskValues.
            super("sonic.mq.broker." + BrokerComponent.this.m_context.getComponentName().getComponentName().replace(' ', '_'),
                  BrokerComponent.this.getTraceMaskValues()
            );
        }

        public void initTraceMask() {
            // The unqualified call resolves to the base class's setTraceMask, because an inherited
            // member of the inner class takes precedence over the enclosing component's method.
            setTraceMask(new Integer(BrokerComponent.this.m_traceMask));
        }


        boolean wasUpdated() {
            return m_updateTraceLevelWasCalled;
        }

        public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer errorString) {
            // The flag is set after the base class has applied the update. From then on,
            // management calls to the component's setTraceMask return without effect.
            super.updateTraceLevel(doiIDNotUsed, parameters, errorString);

            // record that SDF changed the mask and push it to the component
            m_updateTraceLevelWasCalled = true;
            BrokerComponent.this.setTraceMask(getCurrentMask(), true);
        }
    }

    public void invokeDebug(ArrayList invokeSpec) throws MFException{

        // Passes the invocation list unchanged to DebugInvokeHelper.
        DebugInvokeHelper.invokeDebug(invokeSpec);

    }


    public Hashtable getPeerInfoTable(){

        Hashtable peerInfoTable = null;
        // Returns the table stored in m_props, or null if none has been stored.
        peerInfoTable = (Hashtable)m_props.get("PEER_INFO_HASHTABLE");

        return peerInfoTable;
    }


    public void setPeerInfoTable(Hashtable peerInfoTable){

        // The first table stored wins. A later call leaves an existing table in place and drops
        // the new one, so storing A and then B leaves A.
        Hashtable h = (Hashtable)m_props.get("PEER_INFO_HASHTABLE");
        if (h == null){
            m_props.put("PEER_INFO_HASHTABLE", peerInfoTable);
        }

    }

    public Properties getProperties(){
        // Returns the live property bag rather than a copy, so a caller's changes are seen by
        // everything else that holds m_props.
        return m_props;
    }

    public FTPairPeerInfoHolder getPeerInfoHolder(String peerBrokerName){

        // A null name, a missing table and a name without an entry all give null.
        if (peerBrokerName == null)
            return null;

        Hashtable peerInfoTable = null;
        FTPairPeerInfoHolder holder = null;

        peerInfoTable = (Hashtable)m_props.get("PEER_INFO_HASHTABLE");

        if (peerInfoTable != null)
            holder = (FTPairPeerInfoHolder)peerInfoTable.get(peerBrokerName);

        return holder;
    }

    /**
     * refreshSecurity
     */
    public Boolean refreshSecurity(String prefix) throws MFException{
        // With security disabled this returns false before any state check. Otherwise the online
        // checks apply, and a failure inside the security cache is logged and reported as false.
        // Exceptions from the state checks themselves still propagate, since they are outside the
        // try.
        if (!Config.ENABLE_SECURITY)
            return Boolean.FALSE;

        validateState((short) 3);
        validateBrokerActive();
        try {
            return new Boolean( Broker.getBroker().getSecurityCache().updateExternalUsers(null) );
        }catch (Exception e) {
            logErrorGettingExternalUser (e);
            return Boolean.FALSE;
        }
    }

    /**
     * getExternalUsers
     */
    public String[] getExternalUsers(String prefix) throws MFException{

        // Same pattern as refreshSecurity, except that a disabled or failed lookup returns null.
        if (!Config.ENABLE_SECURITY)
            return null;

        validateState((short) 3);
        validateBrokerActive();

        try {
            return Broker.getBroker().getSecurityCache().getExternalUsers();
        }catch (Exception e) {
            logErrorGettingExternalUser (e);
            return null;
        }
    }

    private static void logErrorGettingExternalUser ( Exception e ) {
        // Formats the STR363 resource with a single blank argument and appends the exception text
        // after " : ". The result is logged as a warning through the static context.
        Object[] obj = new Object[1];
        obj[0]=" ";
        String s = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR363"), obj);
        s += " : " + e.getMessage();
        getComponentContext().logMessage(s, Config.WARNING);
    }

    public ArrayList getReliableReceiveSequences() throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        // The reliable sequence operations all require the online checks before delegating to
        // ReliableSequenceHelper.
        return ReliableSequenceHelper.getReliableReceiveSequences();
    }

    public ArrayList getReliableSendSequences() throws MFException
    {
        validateState((short) 3);
        validateBrokerActive();

        return ReliableSequenceHelper.getReliableSendSequences();
    }

    public void cancelReliableSequences(ArrayList ids) throws MFException
    {
        if (ids == null) {
            throw new IllegalArgumentException("null argument not supported");
        }
        validateState((short) 3);
        validateBrokerActive();

        ReliableSequenceHelper.cancelReliableSequences(ids);
    }

    /**
     * Process notification of a file change in the interested path.
     *
     * @param change file change
     */
    public void handleFileChange(IFSElementChange change)
    {
        // Forwards the changed file's logical path to the WSDL cache when one exists; when there
        // is no cache, the change is ignored.
        if (AgentRegistrar.getAgentRegistrar().getWSDLCache() != null)
            AgentRegistrar.getAgentRegistrar().getWSDLCache().onFileUpdate(change.getLogicalPath());
    }

    /**
     * Holds the database object of the latest compaction, so stopDBCompact can reach it. It is
     * replaced by each doCompact and stays null until the first one.
     */
    InitBrokerDatabase ibd;

    public void startDBCompact()
    {
        // "." places the temporary files in the container's working directory itself, since the
        // operation description defines workDir as relative to it.
        doCompact(".");
    }

    public void startDBCompactWorkdir(String workDir)
    {
        doCompact(workDir);
    }

    private void doCompact(final String workDir)
    {
        // Compaction needs state 1. The work runs on a new thread, so this method returns at once
        // and progress is read through getDBCompactState.
        validateState((short) 1);

        ibd = initIbd();

        Thread compactThread = new Thread(new Runnable() {

            public void run()
            {
                ibd.compactDatabase(workDir);
            }
        });

        compactThread.start();
    }

    /**
     * Only forwards to createInitBrokerDb.
     */
    private InitBrokerDatabase initIbd()
    {
        return createInitBrokerDb();
    }

    private InitBrokerDatabase createInitBrokerDb() {
        // Each call builds a new object configured with the context and m_props, so its checks see
        // the current property values.
        InitBrokerDatabase ibd = new InitBrokerDatabase();
        ibd.setContext(m_context);
        ibd.setProps(m_props);
        return ibd;
    }

    public void stopDBCompact()
    {
        // Does nothing when no compaction has been started on this instance.
        if (ibd != null)
        {
            ibd.stopDBCompact();
        }
    }

    public Integer getDBCompactState() throws MFException
    {
        // Status is read from the process-wide CompactStatusMonitor, not from ibd.
        return CompactStatusMonitor.getStatus().getId();
    }

    public String getDBCompactStateString() throws MFException
    {
        return CompactStatusMonitor.getStatus().getName();
    }

    public ArrayList getSubscribers(String connectId, String userId) throws MFException
    {
        // A null connect ID is rejected, but a null user ID is passed through to AgentRegistrar.
        if (connectId == null){
            throw new IllegalArgumentException("null argument not supported");
        }
        validateState((short) 3);
        validateBrokerActive();

        return AgentRegistrar.
                getAgentRegistrar().
                getConnectedSubscribers(connectId, userId);
    }

    public ArrayList getSubscribers(Long ref) throws MFException
    {
        if (ref == null){
            throw new IllegalArgumentException("null argument not supported");
        }
        validateState((short) 3);
        validateBrokerActive();

        return AgentRegistrar.
                getAgentRegistrar().
                getConnectedSubscribers(ref.longValue());
    }

    public ArrayList getSubscribers(ArrayList refs) throws MFException
    {
        if (refs == null){
            throw new IllegalArgumentException("null argument not supported");
        }
        validateState((short) 3);
        validateBrokerActive();

        // One entry per requested reference, in the same order. A null reference yields a null
        // entry rather than an empty list, so [5, null, 9] gives [subscribers of 5, null,
        // subscribers of 9]. An element that is not a Long fails with ClassCastException in the
        // loop.
        ArrayList<ArrayList<ISubscriberData>> result = new ArrayList<ArrayList<ISubscriberData>>();

        for (Long ref : (ArrayList<Long>)refs)
        {
            ArrayList<ISubscriberData> subscriptions = null;

            if (ref != null)
            {
                subscriptions = AgentRegistrar.
                        getAgentRegistrar().
                        getConnectedSubscribers(ref.longValue());
            }

            result.add( subscriptions );
        }

        return result;
    }

    public void enableAcceptors(String acceptorName) throws MFException {
        // Enabling and disabling acceptors need state 3 only, not an active broker status, and
        // both act through the static Broker instance rather than m_broker.
        validateState((short) 3);
        Broker.getBroker().startAcceptors(acceptorName);
    }

    public void disableAcceptors(String acceptorName, Boolean dropConnections) throws MFException {
        validateState((short) 3);
        Broker.getBroker().stopAcceptors(acceptorName, dropConnections);
    }

    public ArrayList getAcceptors(String acceptorNamePrefix) throws MFException {
        // Unlike enable and disable, listing acceptors also requires an active broker status.
        validateState((short) 3);
        validateBrokerActive();
        return Broker.getBroker().getAcceptors(acceptorNamePrefix);
    }
}
