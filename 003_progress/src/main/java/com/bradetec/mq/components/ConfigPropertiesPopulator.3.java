package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mq.mgmtapi.config.constants.IBrokerConstants;
import java.util.Properties;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.Config;
import progress.message.broker.ProvisionMonitor;
import progress.message.zclient.SessionConfig;

/**
 * Copies broker configuration from the management attribute sets into a flat Properties map read
 * by the broker, filling in defaults and binding change handlers for the sets that can be
 * reconfigured at runtime.
 */
public abstract class ConfigPropertiesPopulator
{
    /**
     * Shared across threads; volatile so a helper assigned on one thread is seen by others without
     * locking.
     */
    private static volatile ConfigurationChangeBindHelper s_bindHelper = null;

    /***
     * Populate the properties used by the broker
     * @param das  broker attribute set (including sonic-managed params)
     * @param bdas       - the broker attributes in the backup repository
     * @param props      an already-allocated properties object to receive the values
     * @param bindHelper helper used to bind the configuration change handlers
     * */
    @SuppressWarnings("deprecation")
	private static void getBrokerUniqueConfig(IAttributeSet das, IAttributeSet bdas, Properties props, 
            ConfigurationChangeBindHelper bindHelper) throws Exception
    {
        // Reused as scratch for every lookup below; each block reassigns it before reading it.
        Object paramVal = null;

        //Broker name
        props.put("BROKER_NAME", das.getAttribute("BROKER_NAME"));
        //Broker password
        paramVal = das.getAttribute("BROKER_PASSWORD");
        // The password is optional; when absent, the key is left out instead of being stored as
        // null.
        if (paramVal != null){
            props.put("BROKER_PASSWORD", paramVal);
        }
        
        
        /*******************************************************************
         * Look at configuration attributes and set Properties values acc-
         * ordingly.
         ******************************************************************/

        // retrieve from 1st set : product information
        final IAttributeSet pias = (IAttributeSet) das.getAttribute("PRODUCT_INFORMATION");
        // retrieve control number from product information set
        final String controlNumber = (String)pias.getAttribute("CONTROL_NUMBER");
      

        //Broker control number
        props.put("CONTROL_NUMBER", controlNumber);

        //evaluation mode
        Boolean eval = (Boolean) pias.getAttribute("EVALUATION_MODE");
        // Missing evaluation flag means non-evaluation mode.
        if ( eval == null ) {
            eval = new Boolean("false");
        }
        props.put("EVALUATION_MODE", eval);

        //class name of provisioning class
        final String provisionClassName = (String) pias.getAttribute("PROVISION_SPI_CLASSNAME");
        if ( provisionClassName != null ){
            props.put("PROVISION_SPI_CLASSNAME", provisionClassName);
        }
        // default provisioning monitor interval in seconds
        Integer provisionInterval = (Integer) pias.getAttribute("PROVISION_SPI_INTERVAL");
        if ( provisionInterval == null ) { 
            // Interval is in seconds, per the comment above.
            provisionInterval = new Integer(Config.PROVISION_SPI_INTERVAL_DEFAULT);
        }
        props.put("PROVISION_SPI_INTERVAL", provisionInterval);
        // pass a ProvisionMontior object for the broker
        props.put("PROVISION_MONITOR", new ProvisionMonitor());
        
        // Add change handler for an already-created ProvisionMonitor object
        bindHelper.bindProductInfoChangeHandler( pias, props );
        

        //use dynamic host binding
        paramVal = das.getAttribute("USE_DYNAMIC_HOST_BINDING");
        if (paramVal == null) {
            paramVal = Boolean.FALSE;
        }
        props.put("USE_DYNAMIC_HOST_BINDING", paramVal);
        
        // create license mgr based on the control number
        final BrokerLicenseMgr lm = BrokerLicenseMgr.createLicenseMgr(controlNumber);
        props.put("LICENSE_MANAGER", lm);


        /*******************************************************************
         * retrieve from 2nd set : security params
         ******************************************************************/
        Boolean B ;
        // Local variable B is reused for each Boolean security flag.
        final IAttributeSet sas = (IAttributeSet) das.getAttribute("BROKER_SECURITY_PARAMETERS");
        //	enable security
        B = (Boolean) sas.getAttribute("ENABLE_SECURITY");
        if ( B == null) {
            B = new Boolean( false );
        }
        // Stored as a String ("true"/"false"), unlike ENABLE_ACL_CHECK_AT_RESTORE and
        // SET_JMSXUSERID, which are stored as Boolean objects; readers must expect the matching
        // type per key.
        props.put("ENABLE_SECURITY", B.toString());
        
        // ENABLE_QOP_SECURITY
        B = (Boolean) sas.getAttribute("ENABLE_QOP_SECURITY");
        // Unlike ENABLE_SECURITY, this flag and access mediation default to true when unset.
        if ( B != null) {
            props.put("ENABLE_QOP_SECURITY", B.toString());
        }
        else {
            // default is true
            props.put("ENABLE_QOP_SECURITY", "true");
        }

        // ENABLE ACCESS_MEDIATION
        B = (Boolean) sas.getAttribute("ENABLE_ACCESS_MEDIATION");
        if ( B != null){
            props.put("ENABLE_ACCESS_MEDIATION", B.toString());
        }
        else {
            // default is true
            props.put("ENABLE_ACCESS_MEDIATION", "true");
         }
        

        // ENABLE ACL CHECK AT RESTORE
        B = (Boolean) sas.getAttribute("ENABLE_ACL_CHECK_AT_RESTORE");
        if ( B != null) {
            props.put("ENABLE_ACL_CHECK_AT_RESTORE", B );
        }
        else {
            props.put("ENABLE_ACL_CHECK_AT_RESTORE", Boolean.FALSE );
        }

        // SET_JMSXUSERID
        B = (Boolean) sas.getAttribute("SET_JMSXUSERID");
        if ( B != null){
            props.put("SET_JMSXUSERID", B );
        }
        else {
            props.put("SET_JMSXUSERID", Boolean.FALSE);
        }

        // Security Parameters
        
        bindHelper.bindSecurityParametersChangeHandler( sas );


        /*******************************************************************
         * retrieve from 3rd set : logging parameters
         ******************************************************************/
        final IAttributeSet lgas = (IAttributeSet) das.getAttribute("ACTIONAL_PARAMETERS");
        
        // The logging set is optional; when absent, none of its keys are put, not even the
        // defaults.
        if ( lgas != null )
        {
              
            //	enable logging interceptor
            B = (Boolean) lgas.getAttribute("ACTIONAL_INTERCEPTOR");
            if ( B != null) {
                props.put("ACTIONAL_INTERCEPTOR", B );
            }
            else {
                // Default comes from Config.LG_ENABLE rather than a literal false.
                props.put("ACTIONAL_INTERCEPTOR", new Boolean(Config.LG_ENABLE ));
            }
            // enable logging interceptor debug
            B = (Boolean) lgas.getAttribute("INTERCEPTOR_DEBUG");
            if ( B != null) {
                props.put("INTERCEPTOR_DEBUG", B );
            }
            else {
               props.put("INTERCEPTOR_DEBUG", Boolean.FALSE );
            }
            // retrieve interceptor filter
            paramVal = lgas.getAttribute("INTERCEPTOR_FILTERS");
            if (paramVal != null) {
                props.put("INTERCEPTOR_FILTERS", paramVal);
            }
            // retrieve message field
            paramVal = lgas.getAttribute("MESSAGE_FIELDS");
            if (paramVal != null) {
                props.put("MESSAGE_FIELDS", paramVal);
            }
            // retrieve payload capture
            paramVal = lgas.getAttribute("PAYLOAD_CAPTURE");
            if (paramVal != null) {
                props.put("PAYLOAD_CAPTURE", paramVal );
            }
            // retrieve event log file
            paramVal = lgas.getAttribute("EVENTS_LOG_FILE");
            if (paramVal != null) {
            	props.put("EVENTS_LOG_FILE", paramVal );
            }
        }
        
        // Add Change Handler to dynamically reconfigure logging
        s_bindHelper.bindLGConfigChangeHandler( lgas );
        
        /*******************************************************************
         * retrieve from 4th set : persistence info
         ******************************************************************/
        final IAttributeSet dbas = (IAttributeSet) das.getAttribute("BROKER_DATABASE_PARAMETERS");
        // The backup set is optional; bdbas stays null when there is no backup repository.
        IAttributeSet bdbas = null;
        if (bdas != null) {
            bdbas = (IAttributeSet) bdas.getAttribute("BROKER_DATABASE_PARAMETERS");
        }
        
        //Database store type
        paramVal = dbas.getAttribute("DATABASE_STORE_TYPE");
        if ( paramVal == null) {
            paramVal = "Embedded";
        }
        props.put( "DATABASE_STORE_TYPE", paramVal );

        // MQST connect string
        paramVal = getMQStoreConnectAttr(dbas, bdbas);
        if ( paramVal == null ){
            paramVal = "./SonicMQStore";
        }
        props.put("MQSTORE_DB_CONNECT", paramVal );

        // MSG CLEAN THRESHOLD
        paramVal = dbas.getAttribute("DB_MSG_CLEAN_THRESHOLD");
        if (paramVal != null) {
            props.put("DB_MSG_CLEAN_THRESHOLD", paramVal);
        }

        // EXP MSG CLEAN THRESHOLD
        paramVal = dbas.getAttribute("EXP_MSG_CLEAN_THRESHOLD");
        if (paramVal != null) {
            props.put("EXP_MSG_CLEAN_THRESHOLD", paramVal);
        }
        
        // MQST DB COMMIT_BATCH_SIZE
        paramVal = dbas.getAttribute("DB_COMMIT_BATCH_SIZE");
        if (paramVal != null) {
            props.put( "DB_COMMIT_BATCH_SIZE", paramVal );
        }
         // MQST DB CLEANUP_BATCH_SIZE
        paramVal = dbas.getAttribute("DB_CLEANUP_BATCH_SIZE");
        if (paramVal != null) {
            props.put( "DB_CLEANUP_BATCH_SIZE", paramVal );
        }
         // MQST DB FORCE_SYNC
        paramVal = dbas.getAttribute("DB_FORCE_SYNC");
        if (paramVal != null) {
            props.put( "DB_FORCE_SYNC", paramVal );
        }


        /*******************************************************************
         * retrieve from 5th set : recovery log info
         ******************************************************************/
        final IAttributeSet rlas = (IAttributeSet) das.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
        IAttributeSet brlas = null;
        if (bdas != null){
                brlas = (IAttributeSet) bdas.getAttribute(
                "BROKER_RECOVERY_LOG_PARAMETERS");
        }

        // recovery log path
        paramVal = getRecoveryLogPathAttr(rlas, brlas);
        if ( paramVal == null ){
            paramVal = "./log";
        }
        props.put( "RECOVERY_LOG_PATH", paramVal );

        // log max file size
        paramVal = rlas.getAttribute("RECOVERY_LOG_MAX_FILE_SIZE");
        // default file size is 200 mb
        if ( paramVal == null ){
            // 1024 * 1024 * 200 = 209,715,200 bytes. The L suffix makes this a long product.
            paramVal = new Long(1024*1024*200L);
        }
        props.put( "RECOVERY_LOG_MAX_FILE_SIZE", paramVal );

        // log buffer size in bytes
        paramVal = rlas.getAttribute("RECOVERY_LOG_BLOCK_SIZE");
        // default file size is 8K
        if ( paramVal == null ){
            paramVal = new Integer(8192);
        }
        props.put( "RECOVERY_LOG_BLOCK_SIZE", paramVal );

        // log queuing buffer byte size limit
        paramVal = rlas.getAttribute("RECOVERY_LOG_QUEUE_SIZE");
        // default size : 5,000,000 bytes
        if ( paramVal == null )
            props.put("RECOVERY_LOG_QUEUE_SIZE", new Integer(5000000));
        else
            props.put( "RECOVERY_LOG_QUEUE_SIZE", paramVal );
        
        // log notify factor
        paramVal = rlas.getAttribute("RECOVERY_LOG_NOTIFY_FACTOR");
        if ( paramVal == null ) {
            // Copies the interface constant into a new Float, so the stored type is Float whatever
            // the constant's declared type.
            paramVal = new Float( IBrokerConstants.RECOVERY_LOG_NOTIFY_FACTOR_DEFAULT.floatValue() );
         }
        props.put( "RECOVERY_LOG_NOTIFY_FACTOR", paramVal );
        
        // log flush delay
        paramVal = rlas.getAttribute("RECOVERY_LOG_FLUSH_DELAY");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_FLUSH_DELAY", paramVal);
        }
        
        // log flush priority boost
        paramVal = rlas.getAttribute("RECOVERY_LOG_FLUSH_PRIORITY_BOOST");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_FLUSH_PRIORITY_BOOST", paramVal);
        }
        
        // log open mode
        paramVal = rlas.getAttribute("RECOVERY_LOG_OPEN_MODE");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_OPEN_MODE", paramVal);
        }
        
        // log buffered blocks
        paramVal = rlas.getAttribute("RECOVERY_LOG_BUFFERED_BLOCKS");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_BUFFERED_BLOCKS", paramVal);
        }
        
        // log force sync
        paramVal = rlas.getAttribute("RECOVERY_LOG_FORCE_SYNC");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_FORCE_SYNC", paramVal);
        }
        
        // turn xonce recovery on or off
        paramVal = rlas.getAttribute("XONCE_RECOVERY");
        if (paramVal != null) {
            props.put("XONCE_RECOVERY", paramVal);
        }

        /*******************************************************************
         * retrieve from 6th set : broker connection buffers
         ******************************************************************/
        final IAttributeSet cbas = (IAttributeSet) das.getAttribute("BROKER_CONNECTION_BUFFERS");

        // WAIT_MSG_BUFFER_SIZE
        paramVal = cbas.getAttribute("WAIT_MSG_BUFFER_SIZE");
        // default : 75,000 bytes
        if ( paramVal == null ){
            // These four buffer defaults are in bytes: 75,000 for wait, 150,000 for the others.
            // The *_MIN_SIZE and PRIORITY_* variants below have no default here and are left out
            // when unset.
            paramVal = new Integer(75000);
        }
        props.put(  "WAIT_MSG_BUFFER_SIZE", paramVal );

        // PS_GUAR_MSG_BUFFER_SIZE
        paramVal = cbas.getAttribute("PS_GUAR_MSG_BUFFER_SIZE");
        // default : 150,000 bytes
        if ( paramVal == null ){
            paramVal = new Integer(150000);
        }
        props.put(  "PS_GUAR_MSG_BUFFER_SIZE", paramVal );

        // OUTGOING_MSG_BUFFER_SIZE
        paramVal = cbas.getAttribute("OUTGOING_MSG_BUFFER_SIZE");
        // default : 150,000 bytes
        if ( paramVal == null ){
            paramVal = new Integer(150000);
        }
        props.put("OUTGOING_MSG_BUFFER_SIZE", paramVal);

        // PTP_GUAR_MSG_BUFFER_SIZE
        paramVal = cbas.getAttribute("PTP_GUAR_MSG_BUFFER_SIZE");
        // default : 150,000 bytes
        if ( paramVal == null ){
            paramVal = new Integer(150000);
        }
        props.put(  "PTP_GUAR_MSG_BUFFER_SIZE", paramVal );

        // SOCKET_QUEUE_LENGTH
        paramVal = cbas.getAttribute("SOCKET_QUEUE_LENGTH");
        if ( paramVal != null )
            props.put("SOCKET_QUEUE_LENGTH", paramVal );

        // AGENT_LISTENER_INPUT_BUFFER_SIZE
        paramVal = cbas.getAttribute("AGENT_LISTENER_INPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_LISTENER_INPUT_BUFFER_SIZE", paramVal );

        // AGENT_SENDER_OUTPUT_BUFFER_SIZE
        paramVal = cbas.getAttribute("AGENT_SENDER_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_SENDER_OUTPUT_BUFFER_SIZE", paramVal );

        // AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE", paramVal );

        // AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE", paramVal );

        // AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE", paramVal );

        // AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE", paramVal );

        // AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE", paramVal );

        // AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE", paramVal );

        // AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute(
                "AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE", paramVal );
        }

        // AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute(
                "AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE", paramVal );
        }

        // OUTGOING_MSG_BUFFER_MIN_SIZE
        paramVal =
            cbas.getAttribute("OUTGOING_MSG_BUFFER_MIN_SIZE");
        if ( paramVal != null ) {
            props.put("OUTGOING_MSG_BUFFER_MIN_SIZE", paramVal );
        }

        // PS_GUAR_MSG_BUFFER_MIN_SIZE
        paramVal =
            cbas.getAttribute("PS_GUAR_MSG_BUFFER_MIN_SIZE");
        if ( paramVal != null ) {
            props.put("PS_GUAR_MSG_BUFFER_MIN_SIZE", paramVal );
        }

        // WAIT_MSG_BUFFER_MIN_SIZE
        paramVal =
            cbas.getAttribute("WAIT_MSG_BUFFER_MIN_SIZE");
        if ( paramVal != null ) {
            props.put("WAIT_MSG_BUFFER_MIN_SIZE", paramVal );
        }

        // PTP_GUAR_MSG_BUFFER_MIN_SIZE
        paramVal =
            cbas.getAttribute("PTP_GUAR_MSG_BUFFER_MIN_SIZE");
        if ( paramVal != null ) {
            props.put("PTP_GUAR_MSG_BUFFER_MIN_SIZE", paramVal );
        }

        // PRIORITY_OUTGOING_MSG_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("PRIORITY_OUTGOING_MSG_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("PRIORITY_OUTGOING_MSG_BUFFER_SIZE", paramVal );
        }

        // PRIORITY_PS_GUAR_MSG_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE", paramVal );
        }

        // PRIORITY_WAIT_MSG_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("PRIORITY_WAIT_MSG_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("PRIORITY_WAIT_MSG_BUFFER_SIZE", paramVal );
        }

        // PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE", paramVal );
        }

        // PS_FLOW_CONTROL_RESTART_THRESHOLD
        paramVal =
            cbas.getAttribute("PS_FLOW_CONTROL_RESTART_THRESHOLD");
        if ( paramVal != null ) {
            props.put("PS_FLOW_CONTROL_RESTART_THRESHOLD", paramVal );
        }

        // ACKNOWLEDGE_MONITOR_INTERVAL
        paramVal =
            cbas.getAttribute("ACKNOWLEDGE_MONITOR_INTERVAL");
        if ( paramVal != null ) {
            props.put("ACKNOWLEDGE_MONITOR_INTERVAL", paramVal );
        }

        // PTP_GUAR_MSG_BUFFER_LIMIT_CHECK
        paramVal =
            cbas.getAttribute("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK");
        if ( paramVal != null ) {
            props.put("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK", paramVal );
        }
        /*******************************************************************
         * retrieve from 7th set : publish-subscribe parameters
         ******************************************************************/
        final IAttributeSet psas = (IAttributeSet) das.getAttribute("BROKER_PUBSUB_PARAMETERS");

        // PS_DB_QUEUE_SIZE
        paramVal = psas.getAttribute("PS_DB_QUEUE_SIZE");
        // default to 2MB
        if ( paramVal == null ){
            // 2097152 = 2 * 1024 * 1024 bytes, the 2 MB named above; the PTP queue uses the same
            // value.
            paramVal = new Integer(2097152);
        }
        props.put( "PS_DB_QUEUE_SIZE", paramVal);

        // DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL
        paramVal = psas.getAttribute("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL");
        if ( paramVal != null ){
            props.put("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL", paramVal );
        }

        // EXP_MSG_CLEAN_POLL_INTERVAL
        paramVal = psas.getAttribute("EXP_MSG_CLEAN_POLL_INTERVAL");
        if ( paramVal != null ){
            props.put( "EXP_MSG_CLEAN_POLL_INTERVAL", paramVal );
        }

        // SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL
        paramVal = psas.getAttribute("SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL");
        if ( paramVal != null ){
            props.put( "SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL", paramVal );
        }

        // SLOW_SUBSCRIBER_NOTIFY_THRESHOLD
        paramVal = psas.getAttribute("SLOW_SUBSCRIBER_NOTIFY_THRESHOLD");
        if ( paramVal != null ){
            props.put( "SLOW_SUBSCRIBER_NOTIFY_THRESHOLD", paramVal );
        }


        //PRESERVE_NON_DURABLE_WHEN_STOPPED
        paramVal = psas.getAttribute("PRESERVE_NON_DURABLE_WHEN_STOPPED");
        if ( paramVal != null ){
            props.put( "PRESERVE_NON_DURABLE_WHEN_STOPPED", paramVal );
        }

        // REDELIVERY_BATCH_SIZE
        paramVal = psas.getAttribute("REDELIVERY_BATCH_SIZE");
        if ( paramVal != null ){
            props.put( "REDELIVERY_BATCH_SIZE", paramVal );
        }

        // THROTTLE_PUBS_DURING_RESTORE
        paramVal = psas.getAttribute("THROTTLE_PUBS_DURING_RESTORE");
        if ( paramVal != null ){
            props.put( "THROTTLE_PUBS_DURING_RESTORE", paramVal );
        }

        // RESTORE_MSGS_COUNT
        paramVal = psas.getAttribute("RESTORE_MSGS_COUNT");
        if ( paramVal != null ){
            props.put( "RESTORE_MSGS_COUNT", paramVal );
        }

        // RESTORE_MSGS_FC_COUNT
        paramVal = psas.getAttribute("RESTORE_MSGS_FC_COUNT");
        if ( paramVal != null ){
            props.put( "RESTORE_MSGS_FC_COUNT", paramVal );
        }

        // FLOW_TO_DISK
        paramVal = psas.getAttribute("FLOW_TO_DISK");
        if ( paramVal == null ){
            paramVal = new Boolean(false);
        }
        props.put("FLOW_TO_DISK", paramVal);

        // FLOW_TO_DISK_NOTIFY
        paramVal = psas.getAttribute("FLOW_TO_DISK_NOTIFY");
        if ( paramVal == null ){
            paramVal = new Boolean(true);
        }
        props.put("FLOW_TO_DISK_NOTIFY", paramVal);

        // FLOW_TO_DISK_DISCARDABLE
        paramVal = psas.getAttribute("FLOW_TO_DISK_DISCARDABLE");
        if ( paramVal == null ){
            paramVal = new Boolean(false);
        }
        props.put("FLOW_TO_DISK_DISCARDABLE", paramVal);

        // SHARED_SUBS_RECOVERY_TIMEOUT
        paramVal = psas.getAttribute("SHARED_SUBS_RECOVERY_TIMEOUT");
        if ( paramVal == null ) {
            // Widened to Long, so readers must cast this key to Long.
            paramVal = new Long( Config.SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT );
        }
        props.put("SHARED_SUBS_RECOVERY_TIMEOUT", paramVal);
        
        // MAX_TOPIC_DB_SIZE
        paramVal = psas.getAttribute("MAX_TOPIC_DB_SIZE");
        if (paramVal == null) {
            // Zero is stored explicitly when unset rather than the key being omitted.
            paramVal = new Integer(0);
        }
        props.put("MAX_TOPIC_DB_SIZE", paramVal);
        
        // TOPIC_DB_SIZE_RESTART_THRESHOLD
        paramVal = psas.getAttribute("TOPIC_DB_SIZE_RESTART_THRESHOLD");
        if (paramVal != null) {
            props.put("TOPIC_DB_SIZE_RESTART_THRESHOLD", paramVal);
        }
      
        // MAX_FTD_MEMORY_SIZE
        paramVal = psas.getAttribute("MAX_FTD_MEMORY_SIZE");
        if ( paramVal != null )
            props.put( "MAX_FTD_MEMORY_SIZE", paramVal );

        // FTD_RESTORE_THREAD_CAP
        paramVal = psas.getAttribute("FTD_RESTORE_THREAD_CAP");
        if ( paramVal != null )
            props.put( "FTD_RESTORE_THREAD_CAP", paramVal );

        // CHECK_DB_SIZE_ON_PUBLISH
        paramVal = psas.getAttribute("CHECK_DB_SIZE_ON_PUBLISH");
        if ( paramVal != null )
            props.put( "CHECK_DB_SIZE_ON_PUBLISH", paramVal );

        // Add Change Handler for the Publish/Subscribe Attribute Set
        bindHelper.bindPubSubConfigChangeHandler( psas );
        
        /*******************************************************************
         * retrieve from 8th set : point-to-point parameters
         ******************************************************************/
        final IAttributeSet qas = (IAttributeSet) das.getAttribute("BROKER_QUEUE_PARAMETERS");

        // PTP_DB_QUEUE_SIZE
        paramVal = qas.getAttribute("PTP_DB_QUEUE_SIZE");
        // default to 2MB
        if ( paramVal == null ){
            paramVal = new Integer( 2097152 );
        }
        props.put( "PTP_DB_QUEUE_SIZE", paramVal );

        // ENABLE_QUEUE_CLEANUP
        paramVal = qas.getAttribute("ENABLE_QUEUE_CLEANUP");
        if ( paramVal == null ){
            paramVal = new Boolean(true);
        }
        props.put( "ENABLE_QUEUE_CLEANUP", paramVal );

        // QUEUE_CLEANUP_INTERVAL
        paramVal = qas.getAttribute("QUEUE_CLEANUP_INTERVAL");
        if ( paramVal == null ){
            // Stored as Long while the other queue defaults are Integer; readers must cast
            // accordingly.
            paramVal = new Long(600);
        }
        props.put( "QUEUE_CLEANUP_INTERVAL", paramVal );

        // QUEUE_DELIVERY_THREADS
        paramVal = qas.getAttribute("QUEUE_DELIVERY_THREADS");
        if ( paramVal == null ){
            paramVal = new Integer(10);
        }
        props.put( "QUEUE_DELIVERY_THREADS", paramVal );

        // MAX_DELIVERY_COUNT
        paramVal = qas.getAttribute("BROKER_MAX_DELIVERY_COUNT");
        if ( paramVal == null ){
            paramVal = new Integer(0);
        }
        props.put( "BROKER_MAX_DELIVERY_COUNT", paramVal );

        // MAX_TEMPORARY_QUEUE_SIZE
        paramVal = qas.getAttribute("MAX_TEMPORARY_QUEUE_SIZE");
        if ( paramVal == null ){
            paramVal = new Integer(1000);
        }
        props.put( "MAX_TEMPORARY_QUEUE_SIZE", paramVal );

        // MAX_QMSG_SAVER_ASYNC_CACHE_SIZE
        paramVal = qas.getAttribute("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE");
        if ( paramVal != null ){
            props.put( "MAX_QMSG_SAVER_ASYNC_CACHE_SIZE", paramVal );
        }
        
        // MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE
        paramVal = qas.getAttribute("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE");
        if ( paramVal != null ){
            props.put( "MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE", paramVal );
        }
    
        // These PTP and clustered-queue keys have no defaults and appear only when configured.
        paramVal = qas.getAttribute("PTP_DB_DELETEOP_SIZE");
        if (paramVal != null) {
            props.put( "PTP_DB_DELETEOP_SIZE", paramVal);
        }
        
        paramVal = qas.getAttribute("PTP_DB_ASYNC_RETRIEVEOP_SIZE");
        if (paramVal != null) {
            props.put( "PTP_DB_ASYNC_RETRIEVEOP_SIZE", paramVal);
        }
        
        paramVal = qas.getAttribute("PTP_DB_ENABLE_SYNCSIZE_MONITOR");
        if (paramVal != null) {
            props.put( "PTP_DB_ENABLE_SYNCSIZE_MONITOR", paramVal);
        }
        
        paramVal = qas.getAttribute("PTP_REDELIVERED_ON_BROKER_RESTART");
        if (paramVal != null) {
            props.put( "PTP_REDELIVERED_ON_BROKER_RESTART", paramVal);
        }
        
        paramVal = qas.getAttribute("CLUSTERED_Q_PREFETCH_COUNT");
        if (paramVal != null) {
            props.put( "CLUSTERED_Q_PREFETCH_COUNT", paramVal);
        }
        paramVal = qas.getAttribute("CLUSTERED_Q_PREFETCH_THRESHOLD");
        if (paramVal != null) {
            props.put( "CLUSTERED_Q_PREFETCH_THRESHOLD", paramVal);
        }
        paramVal = qas.getAttribute("CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD");
        if (paramVal != null) {
            props.put( "CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD", paramVal);
        }

        // DELAYED_DELIVERY_INTERVAL
                paramVal = qas.getAttribute("DELAYED_DELIVERY_INTERVAL");
                // A missing delivery interval defaults to 1000.
                if (paramVal == null) {
                    paramVal = new Integer(1000);
        }
                props.put("DELAYED_DELIVERY_INTERVAL", paramVal);

        
        /*******************************************************************
         * retrieve from 9th set : notification parameters
         ******************************************************************/
        final IAttributeSet nas = (IAttributeSet) das.getAttribute("BROKER_NOTIFICATION_PARAMETERS");

        // DMQ_NOTIFY_FACTOR
        paramVal = nas.getAttribute("DMQ_NOTIFY_FACTOR");
        if ( paramVal == null ) {
            // Same Float copy of an interface constant as the recovery log notify factor.
            paramVal = new Float( IBrokerConstants.DMQ_NOTIFY_FACTOR_DEFAULT.floatValue() );
        }
        props.put( "DMQ_NOTIFY_FACTOR", paramVal );

        // FLOW_CONTROL_NOTIFY_SIZE
        paramVal = nas.getAttribute("FLOW_CONTROL_NOTIFY_SIZE");
        if ( paramVal != null ) {
            props.put( "FLOW_CONTROL_NOTIFY_SIZE", paramVal );
        }
        // ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS
        paramVal = nas.getAttribute("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS");
        if ( paramVal != null ) {
            props.put("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS", paramVal);
        }
        // CLIENT_DEFAULT_FC_MONITOR_INTERVAL
        paramVal = (Integer) nas.getAttribute("CLIENT_DEFAULT_FC_MONITOR_INTERVAL");
        if (paramVal == null) { 
            paramVal = new Integer(60);
        }
        props.put( "CLIENT_DEFAULT_FC_MONITOR_INTERVAL", paramVal );

        // BACKLOGGED_SESSION_SKIP_WARN_INTERVAL
        paramVal = nas.getAttribute("BACKLOGGED_SESSION_SKIP_WARN_INTERVAL");
        if ( paramVal != null ) {
            props.put("BACKLOGGED_SESSION_SKIP_WARN_INTERVAL", paramVal);
        }

        // BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT
        paramVal = nas.getAttribute("BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT");
        if ( paramVal != null ) {
            props.put("BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT", paramVal);
        }

        // Add Change Handler for the notification attribute set
        bindHelper.bindBrokerNotificationConfigChangeHandler( nas );

        /*******************************************************************
         * retrieve from 10th set : transaction parameters
         ******************************************************************/
        final IAttributeSet tas = (IAttributeSet) das.getAttribute("BROKER_TXN_PARAMETERS");

        // TXN_IDLE_TIMEOUT
        paramVal = tas.getAttribute("TXN_IDLE_TIMEOUT");
        // Zero is stored when unset, as with other counts and timeouts here.
        if ( paramVal == null )
            paramVal = new Integer(0);
        props.put("TXN_IDLE_TIMEOUT", paramVal);

        // TXN_PRIMARY_THREADS
        paramVal = tas.getAttribute("TXN_PRIMARY_THREADS");
        if ( paramVal == null )
            paramVal = new Integer(10);
        props.put("TXN_PRIMARY_THREADS", paramVal);

        // TXN_SECONDARY_THREADS
        paramVal = tas.getAttribute("TXN_SECONDARY_THREADS");
        if ( paramVal == null )
            paramVal = new Integer(1);
        props.put("TXN_SECONDARY_THREADS", paramVal);

        // TXN_BUFFER_SIZE
        paramVal = tas.getAttribute("TXN_BUFFER_SIZE");
        if ( paramVal == null )
            paramVal = new Integer( 32768 );
        props.put("TXN_BUFFER_SIZE", paramVal);
        
        // TXN_FLUSH_THREADS
        paramVal = tas.getAttribute("TXN_FLUSH_THREADS");
        if ( paramVal != null ) {
            props.put("TXN_FLUSH_THREADS", paramVal);
        }

        // TXN_PARALLEL_PUBLISH
        paramVal = tas.getAttribute("TXN_PARALLEL_PUBLISH");
        if ( paramVal != null ) {
            props.put("TXN_PARALLEL_PUBLISH", paramVal);
        }

        /*******************************************************************
         * retrieve from 11th set : broker tunneling parameters
         ******************************************************************/
        final IAttributeSet tuas = (IAttributeSet) das.getAttribute("BROKER_TUNNELING_PARAMETERS");

        // TUNNELING_PROXY_URL
        paramVal = tuas.getAttribute("TUNNELING_PROXY_URL");
        if ( paramVal != null )
            props.put("TUNNELING_PROXY_URL", paramVal);

        // PROXY_USER_NAME
        paramVal = tuas.getAttribute("PROXY_USER_NAME");
        if ( paramVal != null )
            props.put("PROXY_USER_NAME", paramVal);

        // PROXY_PASSWORD
        paramVal = tuas.getAttribute("PROXY_PASSWORD");
        if ( paramVal != null )
            props.put("PROXY_PASSWORD", paramVal);

        /*******************************************************************
         * retrieve from 12th set : connection tuning parameters
         ******************************************************************/
        final IAttributeSet ctas = (IAttributeSet) das.getAttribute("CONNECTION_TUNING_PARAMETERS");

        // TCP_NODELAY
        paramVal = ctas.getAttribute("TCP_NODELAY");
        if ( paramVal == null )
            paramVal = new Boolean( true);
        props.put("TCP_NODELAY", paramVal);
        
        // DISABLE_NIO
        if( SessionConfig.DISABLE_NIO == false) {
            props.put("DISABLE_NIO", new Boolean(false));
        } else {
            // Only consulted while the static flag is still true; an unset attribute keeps NIO
            // disabled (true).
            paramVal = ctas.getAttribute("DISABLE_NIO");
            if ( paramVal == null )
                paramVal = new Boolean( true);
            props.put("DISABLE_NIO", paramVal);
            Boolean duh =(Boolean)paramVal;
            // A configured false turns NIO on process-wide by clearing the static flag; later
            // calls then take the first branch.
            if(duh.booleanValue() == false){
                SessionConfig.DISABLE_NIO = false;
            }
        }

        // ENABLE_CHECKSUM
        paramVal = ctas.getAttribute("ENABLE_CHECKSUM");
        if ( paramVal != null )
            props.put("ENABLE_CHECKSUM", paramVal);

        // TCP_RECEIVE_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_RECEIVE_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_RECEIVE_BUFFER_SIZE", paramVal);

        // TCP_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_SEND_BUFFER_SIZE", paramVal);

        // TCP_INITIAL_RCV_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_INITIAL_RCV_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_INITIAL_RCV_BUFFER_SIZE", paramVal);

        // TCP_INITIAL_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_INITIAL_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_INITIAL_SEND_BUFFER_SIZE", paramVal);

        // TCP_MIN_RCV_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_MIN_RCV_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_MIN_RCV_BUFFER_SIZE", paramVal);

        // TCP_MIN_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_MIN_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_MIN_SEND_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_RECEIVE_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_RECEIVE_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_RECEIVE_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_SEND_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_MIN_RCV_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_MIN_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE", paramVal);


        // BROKER_SEND_DELAY
        paramVal = ctas.getAttribute("BROKER_SEND_DELAY");
        if ( paramVal != null )
            props.put("BROKER_SEND_DELAY", paramVal);


        // DOMAIN_SUFFIX_SEARCH_ORDER
        paramVal = ctas.getAttribute("DOMAIN_SUFFIX_SEARCH_ORDER");
        if ( paramVal != null ){
        	props.put("DOMAIN_SUFFIX_SEARCH_ORDER", paramVal );
        }
	
	// add broker variable configuration
	paramVal = ctas.getAttribute("MAX_CONNECTIONS");
        if ( paramVal != null ){
        	props.put("MAX_CONNECTIONS", paramVal );
        }
        paramVal = ctas.getAttribute("MAX_SESSIONS_PER_CONNECTION");
        if ( paramVal != null ){
        	props.put("MAX_SESSIONS_PER_CONNECTION", paramVal );
        }
        paramVal = ctas.getAttribute("MAX_TEMPORARY_QUEUES_PER_SESSION");
        if ( paramVal != null ){
        	props.put("MAX_TEMPORARY_QUEUES_PER_SESSION", paramVal );
        }
        
        // Add Change Handler for the connection tuning attribute set
        bindHelper.bindConnectionTuningConfigChangeHandler( ctas );

        // CONNECTION_ID_BLOCK_SIZE
        paramVal = ctas.getAttribute("CONNECTION_ID_BLOCK_SIZE");
        if ( paramVal != null )
            props.put("CONNECTION_ID_BLOCK_SIZE", paramVal);


        // BROKER_CONNECT_TIMEOUT
        paramVal = ctas.getAttribute("BROKER_CONNECT_TIMEOUT");
        if ( paramVal != null )
            props.put("BROKER_CONNECT_TIMEOUT", paramVal);


        // BROKER_PING_INTERVAL
        paramVal = ctas.getAttribute("BROKER_PING_INTERVAL");
        if ( paramVal != null )
            props.put("BROKER_PING_INTERVAL", paramVal);


        // BROKER_PING_TIMEOUT
        paramVal = ctas.getAttribute("BROKER_PING_TIMEOUT");
        if ( paramVal != null )
            props.put("BROKER_PING_TIMEOUT", paramVal);


        // CONNECT_PING_TIMEOUT
        paramVal = ctas.getAttribute("CONNECT_PING_TIMEOUT");
        if ( paramVal != null )
            props.put("CONNECT_PING_TIMEOUT", paramVal);


        // MAX_MSG_SIZE
        paramVal = ctas.getAttribute("MAX_MSG_SIZE");
        if ( paramVal != null )
            props.put("MAX_MSG_SIZE", paramVal);

        // CLIENT_RECONNECT_TIMEOUT
                paramVal = ctas.getAttribute("CLIENT_RECONNECT_TIMEOUT");
                if (paramVal == null) {
                    // Long, not Integer, unlike the routing CONNECT_IDLE_TIMEOUT default.
                    paramVal = new Long(600);
                }
                props.put("CLIENT_RECONNECT_TIMEOUT", paramVal);

                // MAX_CONNECTION_PER_USER
        paramVal = ctas.getAttribute("MAX_CONNECTIONS_PER_USER");
        if ( paramVal != null )
        {
                  props.put("MAX_CONNECTIONS_PER_USER", paramVal);
        }

        // MAX_CONNECTIONS_PER_USER_WARN_INTERVAL
        paramVal = ctas.getAttribute("MAX_CONNECTIONS_PER_USER_WARN_INTERVAL");
        if ( paramVal != null )
        {
                  props.put("MAX_CONNECTIONS_PER_USER_WARN_INTERVAL", paramVal);
        }

        // ENABLE_REVERSE_DNS_LOOKUP
        paramVal = ctas.getAttribute("ENABLE_REVERSE_DNS_LOOKUP");
        if ( paramVal != null )
        {
            props.put("ENABLE_REVERSE_DNS_LOOKUP", paramVal);
        }

        /*******************************************************************
         * retrieve from 14th set : routing parameters
         ******************************************************************/
        final IAttributeSet ras = (IAttributeSet) das.getAttribute("BROKER_ROUTING_PARAMETERS");

        // ROUTING_NODE_NAME
        props.put("ROUTING_NODE_NAME", ras.getAttribute("ROUTING_NODE_NAME"));

        // ROUTING_THREADS
        paramVal = ras.getAttribute("ROUTING_THREADS");
        if ( paramVal == null )
            paramVal = new Integer(10);
        props.put( "ROUTING_THREADS", paramVal );

        // HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS
        paramVal = ras.getAttribute("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
        if ( paramVal == null ) {
            paramVal = new Integer(10);
        }
        props.put( "HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS", paramVal );

        // HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS
        paramVal = ras.getAttribute("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
        if ( paramVal == null ) {
            paramVal = new Integer(0);
        }
        props.put( "HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS", paramVal );

        // CONNECT_RETRY_COUNT
        paramVal = ras.getAttribute("CONNECT_RETRY_COUNT");
        if ( paramVal == null )
            paramVal = new Integer(1);
        props.put( "CONNECT_RETRY_COUNT", paramVal );

        // CONNECT_RETRY_INTERVAL
        paramVal = ras.getAttribute("CONNECT_RETRY_INTERVAL");
        if ( paramVal == null )
            paramVal = new Long(30);
        props.put( "CONNECT_RETRY_INTERVAL", paramVal );

        // CONNECT_ATTEMPT_INTERVAL
        paramVal = ras.getAttribute("CONNECT_ATTEMPT_INTERVAL");
        if ( paramVal == null )
            paramVal = new Long(30);
        props.put( "CONNECT_ATTEMPT_INTERVAL", paramVal );

        // CONNECT_IDLE_TIMEOUT
        paramVal = ras.getAttribute("CONNECT_IDLE_TIMEOUT");
        if ( paramVal == null )
            paramVal = new Integer(300);
        props.put( "CONNECT_IDLE_TIMEOUT", paramVal );

        // INDOUBT_TIMEOUT
        paramVal = ras.getAttribute("INDOUBT_TIMEOUT");
        if ( paramVal == null )
                    paramVal = new Long(36000);
        props.put( "INDOUBT_TIMEOUT", paramVal );

        // INDOUBT_RECONNECT_INTERVAL
        paramVal = ras.getAttribute("INDOUBT_RECONNECT_INTERVAL");
        if ( paramVal == null )
            paramVal = new Long(300);
        props.put( "INDOUBT_RECONNECT_INTERVAL", paramVal );

        // ROUTING_TIMEOUT
        paramVal = ras.getAttribute("ROUTING_TIMEOUT");
        if ( paramVal == null )
            paramVal = new Long(7200);
        props.put( "ROUTING_TIMEOUT", paramVal );

        // ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING
        paramVal = ras.getAttribute("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
        if ( paramVal == null ) {
            // Stored as the String "false", not a Boolean, when unset, while a configured value is
            // stored as the attribute's own type.
            paramVal = new Boolean(false).toString();
        }
        props.put( "ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING", paramVal );

        // RECOVERY_RECONNECT_TIMEOUT
        paramVal = ras.getAttribute("RECOVERY_RECONNECT_TIMEOUT");
        if ( paramVal != null )
            props.put( "RECOVERY_RECONNECT_TIMEOUT", paramVal );

        // ACKEXCHANGE_TIMEOUT
        paramVal = ras.getAttribute("ACKEXCHANGE_TIMEOUT");
         if ( paramVal != null )
            props.put( "ACKEXCHANGE_TIMEOUT", paramVal );
         
        // DISABLE_ACKEXCHANGE
        paramVal = ras.getAttribute("DISABLE_ACKEXCHANGE");
         if ( paramVal != null )
            props.put( "DISABLE_ACKEXCHANGE", paramVal );
         
        // DISABLE_QR_RECOVERY
        paramVal = ras.getAttribute("DISABLE_QR_RECOVERY");
         if ( paramVal != null )
            props.put( "DISABLE_QR_RECOVERY", paramVal );
        
        // DISABLE_INDOUBT_RECONNECT
        paramVal = ras.getAttribute("DISABLE_INDOUBT_RECONNECT");
        if ( paramVal != null )
           props.put( "DISABLE_INDOUBT_RECONNECT", paramVal );

        // GLOBAL_SUBSCRIPTION_EXPIRATION
        paramVal = ras.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
        if ( paramVal != null )
            props.put( "GLOBAL_SUBSCRIPTION_EXPIRATION", paramVal );

        // DISCONNECTED_PENDING_MAX_QUEUE_SIZE
        paramVal = ras.getAttribute("DISCONNECTED_PENDING_MAX_QUEUE_SIZE");
        if ( paramVal != null )
            props.put( "DISCONNECTED_PENDING_MAX_QUEUE_SIZE", paramVal );

        // DISCONNECTED_PENDING_SAVE_THRESHOLD
        paramVal = ras.getAttribute("DISCONNECTED_PENDING_SAVE_THRESHOLD");
        if ( paramVal != null )
            props.put( "DISCONNECTED_PENDING_SAVE_THRESHOLD", paramVal );

        // FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE
        paramVal = ras.getAttribute("FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE");
        if ( paramVal != null )
            props.put( "FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE", paramVal );

        // FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD
        paramVal = ras.getAttribute("FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD");
        if ( paramVal != null )
            props.put( "FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD", paramVal );

        // REMOTE_BROKER_MONITOR_INTERVAL
        paramVal = ras.getAttribute("REMOTE_BROKER_MONITOR_INTERVAL");
        if ( paramVal != null )
            props.put( "REMOTE_BROKER_MONITOR_INTERVAL", paramVal );

        // REMOTE_BROKER_CONNECT_TIMEOUT
        paramVal = ras.getAttribute("REMOTE_BROKER_CONNECT_TIMEOUT");
        if ( paramVal != null )
            props.put( "REMOTE_BROKER_CONNECT_TIMEOUT", paramVal );

        // REMOTE_BROKER_MONITOR_TIMEOUT
        paramVal = ras.getAttribute("REMOTE_BROKER_MONITOR_TIMEOUT");
        if ( paramVal != null )
            props.put( "REMOTE_BROKER_MONITOR_TIMEOUT", paramVal );

        // FC_MONITOR_INTERVAL
        paramVal = ras.getAttribute("FC_MONITOR_INTERVAL");
        if (paramVal == null) {
            paramVal = new Integer(15);
        }
        props.put("FC_MONITOR_INTERVAL", paramVal );
        
        // Add Change Handler for the routing parameters attribute set
        bindHelper.bindRoutingParametersChangeHandler( ras );

        /*******************************************************************
         * retrieve from 15th/16th sets : cluster parameters
         ******************************************************************/
        final IAttributeSet lbas = (IAttributeSet) das.getAttribute("BROKER_CLUSTER_PARAMETERS");
        // Backup cluster set, used only to resolve LOAD_BALANCING_WEIGHT.
        IAttributeSet blbas = null;
        if (bdas != null) {
            blbas = (IAttributeSet) bdas.getAttribute("BROKER_CLUSTER_PARAMETERS");
        }
        
        // CLUSTER_RECONNECT_INTERVAL
        paramVal = lbas.getAttribute("CLUSTER_RECONNECT_INTERVAL");
        if ( paramVal == null )
            paramVal = new Integer(10);
        props.put( "CLUSTER_RECONNECT_INTERVAL", paramVal );

        // GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL
        paramVal = lbas.getAttribute("GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL");
        if ( paramVal == null )
            paramVal = new Integer(60);
        props.put( "GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL", paramVal );

        // DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION
        paramVal = lbas.getAttribute("DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION");
        if ( paramVal == null )
            paramVal = new Boolean(false);
        props.put( "DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION", paramVal );

        // GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL
        paramVal = lbas.getAttribute("GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL");
        if ( paramVal == null )
            paramVal = new Integer(120);
        props.put( "GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL", paramVal );

        // ENABLE_LOAD_BALANCING
        paramVal = lbas.getAttribute("ENABLE_LOAD_BALANCING");
        if ( paramVal == null )
            paramVal = new Boolean(true);
        props.put( "ENABLE_LOAD_BALANCING", paramVal );

        // LOAD_BALANCING_WEIGHT
        paramVal = getLoadBalancingWeightAttr(lbas, blbas);
        if ( paramVal == null )
            paramVal = new Integer(1);
        props.put( "LOAD_BALANCING_WEIGHT", paramVal );

        // LOAD_BALANCER
        paramVal = lbas.getAttribute("LOAD_BALANCER");
        if ( paramVal != null )
            props.put("LOAD_BALANCER", paramVal);

        /*******************************************************************
         * retrieve from 17th set : duplicate messages detection
         ******************************************************************/
        final IAttributeSet ddas = (IAttributeSet) das.getAttribute("DUPLICATE_DETECTION_PARAMETERS");

        // INDEXED_TXN
        paramVal = ddas.getAttribute("INDEXED_TXN");
        if ( paramVal == null ) {
            paramVal = new Boolean(false);
        }
        // The cast throws ClassCastException if INDEXED_TXN holds a non-Boolean. When false,
        // INDEXED_TXN and all INDEXED_TXN_* keys are left out of props entirely, so readers must
        // treat absence as disabled.
        if ( ((Boolean)paramVal).booleanValue() == true ) {
            props.put( "INDEXED_TXN", paramVal );

            // INDEXED_TXN_TABLE_NAME
            paramVal = ddas.getAttribute("INDEXED_TXN_TABLE_NAME");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_TABLE_NAME", paramVal );

            // INDEXED_TXN_DB_USER
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_USER");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DB_USER", paramVal );

            // INDEXED_TXN_DB_PASSWORD
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_PASSWORD");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DB_PASSWORD", paramVal );

            // INDEXED_TXN_JDBC_DRIVER
            paramVal = ddas.getAttribute("INDEXED_TXN_JDBC_DRIVER");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_JDBC_DRIVER", paramVal );

            // INDEXED_TXN_DB_CONNECT
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_CONNECT");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DB_CONNECT", paramVal );

            // INDEXED_TXN_DB_PROPERTIES
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_PROPERTIES");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DB_PROPERTIES", paramVal );

            // INDEXED_TXN_DEFAULT_LIFESPAN
            paramVal = ddas.getAttribute("INDEXED_TXN_DEFAULT_LIFESPAN");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DEFAULT_LIFESPAN", paramVal );

            // INDEXED_TXN_CLEANUP_INTERVAL
            paramVal = ddas.getAttribute("INDEXED_TXN_CLEANUP_INTERVAL");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_CLEANUP_INTERVAL", paramVal );

            // INDEXED_TXN_DB_SHARED
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_SHARED");
            if ( paramVal == null ) {
                paramVal = new Boolean( false );
            }
            props.put( "INDEXED_TXN_DB_SHARED", paramVal );
        }

        /*******************************************************************
         * retrieve from 18th set : fault-tolerant parameters
         ******************************************************************/
        final IAttributeSet ftpas = (IAttributeSet)das.getAttribute("BROKER_FAULT_TOLERANT_PARAMETERS");
        // The fault-tolerant set is optional; absent means none of its keys are put.
        if (ftpas != null) {
            // FT_REPLICATE_NON_PERSISTENT
            paramVal = ftpas.getAttribute("FT_REPLICATE_NON_PERSISTENT");
            if (paramVal != null)
                props.put( "FT_REPLICATE_NON_PERSISTENT", paramVal );

            // DUAL_ACTIVE_RESOLUTION
            paramVal = ftpas.getAttribute("DUAL_ACTIVE_RESOLUTION");
            if (paramVal != null)
                props.put( "DUAL_ACTIVE_RESOLUTION", paramVal );

            // DUAL_ACTIVE_RESOLUTION_METRICS
            paramVal = ftpas.getAttribute("DUAL_ACTIVE_RESOLUTION_METRICS");
            if (paramVal != null)
                props.put( "DUAL_ACTIVE_RESOLUTION_METRICS", paramVal );
        }

        /*******************************************************************
         * retrieve from 19th set : replication parameters
         ******************************************************************/
        final IAttributeSet ftas = (IAttributeSet)das.getAttribute("BROKER_REPLICATION_PARAMETERS");
        // Backup replication set; null when there is no backup repository.
        IAttributeSet bftas = null;
        if (bdas != null) {
            bftas = (IAttributeSet) bdas.getAttribute("BROKER_REPLICATION_PARAMETERS");
        }


        // START_ACTIVE
        paramVal = (bdas != null) ? getBackupStartActiveAttr(bftas) :
            getPrimaryStartActiveAttr(ftas);
        if (paramVal == null ) {
             paramVal = new Boolean(false);
        }
        props.put( "START_ACTIVE", paramVal );
        
        // All other replication keys, including their defaults, are set only when the replication
        // set exists.
        if (ftas != null) {
                        // FAILURE_DETECT_CALLBACK
                        paramVal = ftas.getAttribute("FAILURE_DETECT_CALLBACK");
                        if ( paramVal != null )
                                props.put( "FAILURE_DETECT_CALLBACK", paramVal );

                        // REPLICATE_PERSISTENT
                        paramVal = ftas.getAttribute("REPLICATE_PERSISTENT");
                        // default to false
                        if ( paramVal == null ) {
                                paramVal = new Boolean( false );
                        }
                        props.put( "REPLICATE_PERSISTENT", paramVal );

                        // FAILURE_DETECT_TIMEOUT
                        paramVal = ftas.getAttribute("FAILURE_DETECT_TIMEOUT");
                        // default to 0
                        if ( paramVal == null ) {
                                paramVal = new Long( 0 );
                        }
                        props.put( "FAILURE_DETECT_TIMEOUT", paramVal );

                        // RETRY_INTERVAL
                        paramVal = ftas.getAttribute("RETRY_INTERVAL");
                        if ( paramVal != null )
                                props.put( "RETRY_INTERVAL", paramVal );

                        // CONNECT_TIMEOUT
                        paramVal = ftas.getAttribute("CONNECT_TIMEOUT");
                        if ( paramVal != null )
                                props.put( "CONNECT_TIMEOUT", paramVal );

                        // PING_INTERVAL
                        paramVal = ftas.getAttribute("PING_INTERVAL");
                        if ( paramVal != null )
                                props.put( "PING_INTERVAL", paramVal );

                        // PING_TIMEOUT
                        paramVal = ftas.getAttribute("PING_TIMEOUT");
                        if ( paramVal != null )
                                props.put( "PING_TIMEOUT", paramVal );

                        // REPLICATION_CHUNK_SIZE
                        paramVal = ftas.getAttribute("REPLICATION_CHUNK_SIZE");
                        if ( paramVal == null )
                                paramVal = new Integer(100 * 1024);
                        props.put( "REPLICATION_CHUNK_SIZE", paramVal );

                        // PREFERRED_ACTIVE
                        paramVal = ftas.getAttribute("PREFERRED_ACTIVE");
                        if ( paramVal == null )
                                paramVal = "Primary";
                        props.put( "PREFERRED_ACTIVE", paramVal );
        }
        /*******************************************************************
         * retrieve from 20th/21th set : SSL attributes
         ******************************************************************/

        final IAttributeSet spas = (IAttributeSet)das.getAttribute("BROKER_SSL_PARAMETERS");
        // Primary SSL attributes go in first, and the helper is called with spas whether or not it
        // is null.
        retriveBrokerSSLAttributesCheckingNull(props, spas);

        if (bdas != null) {
               // look at backup attributes if they exist
               final IAttributeSet bspas = (IAttributeSet)bdas.getAttribute("BROKER_SSL_PARAMETERS");
               // Runs after the primary pass, so any SSL key written here replaces the primary's
               // value in props.
               retriveBrokerSSLAttributesCheckingNull(props, bspas);
        }

        /*******************************************************************
         * retrieve from 22nd set : WS security (esp. key information)
         ******************************************************************/
        final IAttributeSet wsas = (IAttributeSet) das.getAttribute("WS_SECURITY_PARAMETERS");
        // The WS security set is optional and is skipped when absent.
        if ( wsas != null ) {
            getWSSecurityAttributes(wsas, props);
        }

        /*******************************************************************
         *  retrieve from 23rd set : WS reliable messaging parameters
         ******************************************************************/
        final IAttributeSet wras = (IAttributeSet)das.getAttribute("WS_RM_PARAMETERS");
        // The WS reliable messaging set is optional and is skipped when absent.
        if ( wras != null ) {
            getWSRMAttributes(wras, props);
        }
    }
}
