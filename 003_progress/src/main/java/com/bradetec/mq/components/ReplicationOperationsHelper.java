/*
 * Static helpers that report and drive this broker's replication state for management requests.
 * The state getters check Config.REPLICATED first. When it is false, they answer with fixed values
 * (STANDALONE, connection state 0 or "DISCONNECTED") instead of touching the ReplicationManager.
 * When it is true, values come from the ReplicationManager held by the AgentRegistrar, or from its
 * ReplicationConnection for per-channel state. Broker-side activation failures are rethrown as the
 * management CannotActivateException with the same error id.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.MFException;
import com.bradetec.mq.common.runtime.CannotActivateException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.ft.ReplicationChannel;
import progress.message.ft.ReplicationConnection;
import progress.message.ft.ReplicationManager;
import progress.message.ft.ReplicationState;

/**
 * Replication operations for replicated brokers
 */
class ReplicationOperationsHelper
{
    /**
     * activates a backup broker
     */
    public static void activateWaitingBroker() throws MFException
        {
        try
            {
            // Activation is refused with the not-waiting error id when the broker is not
            // replicated.
            if(!Config.REPLICATED)
                throw new CannotActivateException(progress.message.ft.CannotActivateException.ERR_NOTWAITING);

		    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
            ReplicationManager replicationMgr = reg.getReplicationManager();

            Config.logMessage(prAccessor.getString("START_ACTIVE_MGMT"), 
                Config.WARNING);
            // The activation request is issued first, and then the call blocks until the manager
            // reports STANDALONE. The method therefore returns only after the broker has reached
            // that state.
            replicationMgr.manuallyActivateBroker();
            replicationMgr.waitForReplicationState(ReplicationState.STANDALONE);
            }
        catch(progress.message.ft.CannotActivateException e)
            {
            // The broker-side exception is mapped to the management exception type, keeping its
            // error id.
            throw new CannotActivateException(e.getErrorId());
            }
        catch(InterruptedException e)
            {
            // Interruption while waiting for the state change is reported as a generic
            // MFException.
            throw new MFException("Request Thread Interrupted");
            }
        }

    public static Integer getReplicationState() throws MFException
        {
        if(Config.REPLICATED)
            {
		    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
            ReplicationManager replicationMgr = reg.getReplicationManager();

            // The int state is boxed for the management caller.
            return new Integer(replicationMgr.getReplicationState());
            }
        else
            {
            return new Integer(ReplicationState.STANDALONE);
            }
        }

    public static String getReplicationStateString() throws MFException
        {
        if(Config.REPLICATED)
            {
		    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
            ReplicationManager replicationMgr = reg.getReplicationManager();

            return replicationMgr.getReplicationStateString();
            }
        else
            {
            return ReplicationState.getReplicationStateString(ReplicationState.STANDALONE);
            }
        }

    /**
     * gets an array of the names ReplicationConnections that we are
     * configured to connect on.
     */
    public static String[] getReplicationConnections() throws MFException
        {
        // Channel names come from ReplicationChannel directly, without a REPLICATED check.
        return ReplicationChannel.getChannelNames();
        }

    /**
     * get the state of a particular replication connection
     */
    public static Integer getReplicationConnectionState( String name ) throws MFException
        {
        if(Config.REPLICATED)
            {
		    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
            ReplicationConnection conn = reg.getReplicationManager().getReplicationConnection();
            // Without a current replication connection, the channel is reported as state 0, the
            // same value used for non-replicated brokers.
            if(conn == null)
                return new Integer(0);
                
            return new Integer(conn.getChannelState( name ));
            }
        else
            {
            return new Integer(0);
            }
        }

    /**
     * get the state String of a particular replication connection
     */
    public static String getReplicationConnectionStateString( String name ) throws MFException
        {
        if(Config.REPLICATED)
            {
		    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
            ReplicationConnection conn = reg.getReplicationManager().getReplicationConnection();
            // Mirrors the numeric variant: a missing connection gives DISCONNECTED.
            if(conn == null)
                return "DISCONNECTED";
                
            return conn.getChannelStateString( name );
            }
        else
            {
            return "DISCONNECTED";
            }
        }

    /**
     * returns the type of this broker (PRIMARY or BACKUP)
     */
    public static String getReplicationType() throws MFException
        {
        // Determined only by Config.PRIMARY, so a non-primary broker is reported as BACKUP even
        // when it is not replicated.
        return Config.PRIMARY ? "PRIMARY" : "BACKUP";
        }

}
