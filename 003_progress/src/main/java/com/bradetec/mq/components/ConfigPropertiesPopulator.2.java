package com.bradetec.mq.components;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import java.util.Properties;

public abstract class ConfigPropertiesPopulator {

    

    
    /**
     * Copies cluster attributes into props, then binds the change handler to the same attribute
     * set, so the bind runs only after every read succeeds.
     */
    private static void readClusterAttributes( IElement clusterEl, Properties props, ConfigurationChangeBindHelper bindHelper ) {
        // read in cluster attributes
        IAttributeSet clusterAttr = clusterEl.getAttributes();
        
        
        // ROUTING_NODE_NAME (optional)
        String routing_node_name = (String)clusterAttr.getAttribute( "ROUTING_NODE_NAME" );
        // An empty string is treated like a missing name and no property is set.
        if( routing_node_name != null && routing_node_name.length() > 0 ) {
            props.setProperty( "ROUTING_NODE_NAME", routing_node_name );
        }
        
        
        // CLUSTER_BROKER_CONNECT_TIMEOUT
        Integer broker_connect_timeout = (Integer) clusterAttr.getAttribute( "CLUSTER_BROKER_CONNECT_TIMEOUT" );
        // Negative or absent timeouts are left out of props entirely, so readers of these keys
        // must handle their absence; zero is kept.
        if( broker_connect_timeout != null && broker_connect_timeout.intValue() >= 0 ) {
            props.put( "CLUSTER_BROKER_CONNECT_TIMEOUT", broker_connect_timeout );
        }
        
        // CLUSTER_BROKER_PING_INTERVAL
        Integer broker_ping_interval = (Integer) clusterAttr.getAttribute( "CLUSTER_BROKER_PING_INTERVAL" );
        if( broker_ping_interval != null && broker_ping_interval.intValue() >= 0 ) {
            props.put( "CLUSTER_BROKER_PING_INTERVAL", broker_ping_interval );
        }
        
        // CLUSTER_BROKER_PING_TIMEOUT
        Integer broker_ping_timeout = (Integer) clusterAttr.getAttribute( "CLUSTER_BROKER_PING_TIMEOUT" );
        if( broker_ping_timeout != null && broker_ping_timeout.intValue() >= 0 ) {
            props.put( "CLUSTER_BROKER_PING_TIMEOUT", broker_ping_timeout );
        }
        
        // CLUSTER_FC_MONITOR_INTERVAL
        Integer cluster_fc_itnerval = (Integer) clusterAttr.getAttribute( "CLUSTER_FC_MONITOR_INTERVAL" );
        // Unlike the other cluster timings, a missing monitor interval defaults to 15 rather than
        // being skipped; a configured negative value still leaves FC_MONITOR_INTERVAL unset.
        if( cluster_fc_itnerval == null ) {
            cluster_fc_itnerval = new Integer( 15 );
            
        } 
        if( cluster_fc_itnerval.intValue() >= 0 ) {
            // The property key drops the CLUSTER_ prefix used by the attribute name.
            props.put( "FC_MONITOR_INTERVAL", cluster_fc_itnerval );
            
        } 
        
        // CLUSTER_FLOW_TO_DISK
        Boolean flow_to_disk = (Boolean) clusterAttr.getAttribute( "CLUSTER_FLOW_TO_DISK" );
        if( flow_to_disk == null ) {
            flow_to_disk = new Boolean( false );
        }
        // FLOW_TO_DISK is always put, defaulting to false when the attribute is absent, so
        // consumers can rely on the key existing.
        props.put( "FLOW_TO_DISK", flow_to_disk );
        
        // CLIENT_DEFAULT_FC_MONITOR_INTERVAL
        Integer default_fc_interval = (Integer) clusterAttr.getAttribute( "CLIENT_DEFAULT_FC_MONITOR_INTERVAL" );
        // Always put; a missing client interval defaults to 60 and is stored even if negative.
        if( default_fc_interval == null ) {
            default_fc_interval = new Integer( 60 );
        } 
        props.put( "CLIENT_DEFAULT_FC_MONITOR_INTERVAL", default_fc_interval );        
        
        // USE_DYNAMIC_HOST_BINDING
        Boolean use_dynamic_host_binding = (Boolean) clusterAttr.getAttribute( "USE_DYNAMIC_HOST_BINDING" );
        if( use_dynamic_host_binding == null ) {
            use_dynamic_host_binding = Boolean.FALSE;
        } 
        props.put( "USE_DYNAMIC_HOST_BINDING", use_dynamic_host_binding );        
        
        // bind the cluster change handler to the cluster attribute set
        bindHelper.bindClusterChangeHandler( clusterAttr );
    }
    
    /**
     * When an FT attribute set is present its value wins outright, even if that value is null;
     * there is no fallback to the primary set.
     */
    private static String getMQStoreConnectAttr( IAttributeSet mqStoreAttr, IAttributeSet mqStoreFtAttr ) {
        if( mqStoreFtAttr != null ) {
            // return the FT version
            return (String)mqStoreFtAttr.getAttribute( "MQSTORE_DB_CONNECT" );
            
        } else {
            // return the primary version
            return (String)mqStoreAttr.getAttribute( "MQSTORE_DB_CONNECT" );
        }
    }

    private static String getRecoveryLogPathAttr( IAttributeSet mqStoreAttr, IAttributeSet mqStoreFtAttr ) {
        if( mqStoreFtAttr != null ) {
            // return the FT version
            return (String)mqStoreFtAttr.getAttribute( "RECOVERY_LOG_PATH" );
            
        } else {
            // return the primary version
            return (String)mqStoreAttr.getAttribute( "RECOVERY_LOG_PATH" );
        }
    }
    
    private static Integer getLoadBalancingWeightAttr( IAttributeSet mqStoreAttr, IAttributeSet mqStoreFtAttr ) {
    	if( mqStoreFtAttr != null ) {
    		// return the FT version
    		return (Integer)mqStoreFtAttr.getAttribute( "LOAD_BALANCING_WEIGHT" );
    		
    	} else {
    		// return the primary version
    		return (Integer)mqStoreAttr.getAttribute( "LOAD_BALANCING_WEIGHT" );
    	}
    }

	/**
	 * A missing FT set means the backup does not start active; a present set can still yield null.
	 */
	private static Boolean getBackupStartActiveAttr( IAttributeSet mqStoreFtAttr ) {
		if( mqStoreFtAttr != null ) {
			return (Boolean) mqStoreFtAttr.getAttribute( "START_ACTIVE" );
		} else {
			return new Boolean( false );
		}
	}
    
	/**
	 * Returns null if the set exists but lacks START_ACTIVE.
	 */
	private static Boolean getPrimaryStartActiveAttr( IAttributeSet mqStoreAttr ) {
		if( mqStoreAttr != null ) {
			return (Boolean) mqStoreAttr.getAttribute( "START_ACTIVE" );
		} else {
			return new Boolean( false );
		}
	}
    
}
