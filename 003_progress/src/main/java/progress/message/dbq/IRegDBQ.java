package progress.message.dbq;

import com.bradetec.security.pcs.CipherSuiteInfo;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import progress.message.broker.SyncpointLoc;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.pse.pc.reg.PSEClient;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ISubject;

/**
 * Interface to registry db.
 */
public interface IRegDBQ
    extends IDBQBase
{

    /**
     * Determines broker security mode.
     */
    byte getSecurityMode()
        throws EDatabaseException;

    /**
     * Persisted log time of the broker, read from the registry store.
     */
    long getLogTime()
        throws EDatabaseException;

    /**
     * Repository location of persistent store log file and file position. This is an internal-only
     * sync pt corresponding to position in the broker log file, as opposed to a sync pt allocated
     * by client.
     */
    SyncpointLoc getSyncPtLoc()
        throws EDatabaseException;

    /**
     * Replaces the stored broker log position; pairs with getSyncPtLoc, which reads the same
     * location back.
     */
    void setSyncPtLoc(SyncpointLoc syncPtLoc)
        throws EDatabaseException;

    /**
     * Last connection ID recorded in the registry, so numbering can resume from it.
     */
    long getLastConnectionID()
        throws EDatabaseException;

    /**
     * Persists the given connection ID as the last one issued; a later getLastConnectionID returns
     * it.
     */
    void setLastConnectionID(long connectionID)
        throws EDatabaseException;

    /**
     * Returns broker state (as per ABrokerState)
     */
    int getBrokerLastKnownState()
        throws EDatabaseException;

    /**
     * Sets broker state
     * 
     * @param state
     */
    void setBrokerLastKnownState(int state)
        throws EDatabaseException;

    /**
     * Returns broker jce cipher suite
     */
    CipherSuiteInfo getCipherSuiteInfo()
        throws EDatabaseException;

    /**
     * Sets broker jce cipher suite
     * 
     * @param cipherSuiteInfo
     */
    void setCipherSuiteInfo(CipherSuiteInfo cipherSuiteInfo)
        throws EDatabaseException;

    /**
     * Creates a new client registry and persists it in registry dbstore.
     * 
     * @throws IOException
     * @throws EDatabaseException
     * @dbqParam connectionId
     */
    public PSEClient saveClient(long userhandle,
                                boolean userhandleGC,
                                ClientSecurityContext secctx,
                                long connectionId)
        throws EDatabaseException,
            IOException;

    /**
     * deletes all clients and subscriptions from registry
     * 
     * @throws EDatabaseException
     */
    public void clearClientRegistryDbData()
        throws EDatabaseException;

    /**
     * Deletes a client from the registry db.
     * <p>
     * 
     * @dbqParam user handle associated with the client.
     * @throws EDatabaseException
     */
    public void deleteClient(long userhandle)
        throws EDatabaseException;

    /**
     * Obtains the list of persisted clients in the registry db.
     * <p>
     * 
     * @dbqParam none
     * @throws EDatabaseException
     */
    public LongHashTable getAllClients()
        throws EDatabaseException;

    /**
     * Creates a client subscription.
     * 
     * @dbqParam the userhandle associated with the client.
     * @dbqParam the list of tokens (subject-name + selectors) associated with the subscription.
     * @dbqParam the creation time of the subscription, endOfLife and v-link.
     * @dbqParam the subscription ID.
     * @dbqParam the sequence.
     * @dbqParam flags: durable, noLocal, shared, active
     * @throws IOException
     * @throws EDatabaseException
     */
    public void saveClientSubscription(long userHandle,
                                       ISubject subject,
                                       Date creationTime,
                                       long endOfLife,
                                       boolean durable,
                                       String tokens[],
                                       boolean noLocal,
                                       boolean shared,
                                       GSVirtualClock vLink,
                                       long subscriptionID,
                                       long sequence,
                                       long ongoingBrokerSeq,
                                       boolean active,
                                       HashSet cEntRestrict)
        throws EDatabaseException,
            IOException;

    /**
     * Deletes persisted sub-tree for client subscriptions
     * 
     * @throws EDatabaseException
     */
    public void deleteClientSubscriptions(PSEClient client)
        throws EDatabaseException;

    /**
     * Deletes persisted sub-tree for client subscriptions
     * 
     * @param userhandle
     * @throws EDatabaseException
     */
    public void deleteClientSubscriptions(long userhandle)
        throws EDatabaseException;

    /**
     * Returns the persisted subscriptions of the client with this user handle.
     */
    public Vector getClientSubscriptions(long userhandle)
        throws EDatabaseException;

    /**
     * Returns the persisted subscriptions of every client in the registry.
     */
    public Vector getAllClientSubscriptions()
        throws EDatabaseException;

}
