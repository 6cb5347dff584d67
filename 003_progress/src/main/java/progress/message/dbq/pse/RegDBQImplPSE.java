package progress.message.dbq.pse;

import com.odi.ObjectStoreException;
import com.odi.util.OSTreeSet;
import com.bradetec.security.pcs.CipherSuiteInfo;

import java.io.OutputStream;
import java.util.Vector;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.BrokerStatus;
import progress.message.broker.DBSubscription;
import progress.message.broker.SyncpointLoc;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IRegDBQ;
import progress.message.dbsc.pse.pc.reg.IPSESubscription;
import progress.message.dbsc.pse.pc.reg.PSEBrokerInfo;
import progress.message.dbsc.pse.pc.reg.PSEBrokerMode;
import progress.message.dbsc.pse.pc.reg.PSEBrokerQopCipher;
import progress.message.dbsc.pse.pc.reg.PSEBrokerState;
import progress.message.dbsc.pse.pc.reg.PSEClient;
import progress.message.dbsc.pse.pc.reg.PSELogTime;
import progress.message.dbsc.pse.pc.reg.PSESubscriptionV7;
import progress.message.dbsc.pse.pc.reg.PSESyncPoint;
import progress.message.util.LongHashTable;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * 
The PSE implementation of IRegDBQ
 */
public class RegDBQImplPSE extends DBQPSEBase implements IRegDBQ {

    private PSEBrokerDb m_pseDb = null;
    private OSTreeSet m_rootClients = null;

    public RegDBQImplPSE(PSEBrokerDb db) {
        super("RegDBQImplPSE ");
        m_pseDb = db;
    }

    //-------------------------------------------------------------------------
    // IRegDBQ methods
    //-------------------------------------------------------------------------

    /**
     * Initialize the Registry database.
     *
     * @throws EDatabaseException if unable to access database.
     */
    public void init() throws EDatabaseException {
        boolean DEBUG1 = isDebugLevel1();
        if (DEBUG1) debug("init");
        // The database context is fetched once and kept, so repeated init calls reuse it; the
        // operation contexts are rebuilt each time.
        if (m_dbCtx == null) {
            m_dbCtx = m_pseDb.getCtx(1);
        }
        m_opCtxUpdate   = new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);
        m_opCtxRead     = new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, m_dbCtx);

        // The lock is taken even when debugging is off, so init always touches the clients root
        // once under a read lock.
        acquireLock(m_opCtxRead);
        try {
               if (DEBUG1) debug("Number of Clients= " + getRootClients().size());
        } catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        } finally {
            releaseLock(m_opCtxRead);
        }
    }

    private OSTreeSet getRootClients() {
      // The clients root is cached only in enterprise edition; otherwise it is looked up from the
      // database on every call, so each lookup sees the current root object.
      if (m_rootClients!=null) return m_rootClients;
      OSTreeSet rootClients = (OSTreeSet)(m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("Clients")));
      if (BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()) {
         m_rootClients =rootClients;
      }
      return rootClients;
    }

  private PSEClient getClient(long cid) {
    Long key = new Long(cid);            
    return (PSEClient)getRootClients().getFromPrimaryIndex(key);
  }



    /**
     * Get the broker's security mode.  The security mode will be one of the values
     * (SECURITY_MODE_NOSECURITY, SECURITY_MODE_SECURITY, SECURITY_MODE_AUTH) defined
     * in ISecurityModes.
     *
     * @return byte Broker's secuirty mode
     *
     * @exception EDatabaseException if unable to access database.
     */
    public byte getSecurityMode()   throws EDatabaseException {
      boolean DEBUG = getDebug();

      if (DEBUG) { debug("entering getSecurityMode"); }
      byte secattr = 0;
      acquireLock(m_opCtxRead);
      try {
        PSEBrokerMode bmode = (PSEBrokerMode)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerMode")));
        secattr = (byte)(bmode.getSecurityMode());
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxRead);
      }
      if (DEBUG) { debug("returning from getSecurityMode, secattr = " + secattr); }
      return secattr;
    }


    /**
     * Get the broker's log time
     *
     * @return the last time the broker was up. Time is returned in milliseconds
     *
     * @exception EDatabaseException if unable to access database.
     */
    public long getLogTime() throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering getLogTime"); }
      long lt = 0L;
      acquireLock(m_opCtxRead);
      try {
        PSELogTime lt_obj = (PSELogTime)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("LogTime")));
        lt = lt_obj.getLogTime();
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxRead);
      }
      if (DEBUG) { debug("returning from getLogTime"); }
      return lt;
    }

    /**
     * Get the broker's synchronization point.
     *
     * @return a SyncpointLoc object representing the broker's sync point.
     *
     * @exception EDatabaseException if unable to access database.
     */
    public SyncpointLoc getSyncPtLoc()   throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering getSyncPtLoc"); }
      SyncpointLoc l_syncpoint = null;
      acquireLock(m_opCtxRead);
      try {
        PSESyncPoint sp = (PSESyncPoint)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("SyncPoint")));
        short fileNumber = (short)(sp.getFileNumber());
        long  position = sp.getPos();
        if (DEBUG) { debug("about to construct SyncpointLoc with fileNumber = " + fileNumber +
                   " and position = " + position); }
        // A stored file number of -1 means no sync point has been recorded yet, and in that case
        // null is returned instead of a SyncpointLoc.
        if (fileNumber != (short)(-1)) {
          l_syncpoint = new progress.message.broker.SyncpointLoc(fileNumber, position);
        }
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxRead);
      }
      if (DEBUG) { debug("returning from getSyncPtLoc"); }
      return l_syncpoint;
    }



    /**
     * Update the broker's synchronization point. Called when the broker checkpoints
     * the stable store.
     *
     * @param spl SyncpointLoc containing the new broker's sync point.
     *
     * @exception EDatabaseException if unable to access database.
     */
    public void setSyncPtLoc(SyncpointLoc spl) throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering setSyncPtLoc"); }
      short fileNum = spl.getFileNo();
      long  filePos = spl.getFilePos();
      // No commit is done here; the caller must hold the update lock and commit the checkpoint.
      checkUpdateLock();
      try {
        PSESyncPoint sp = (PSESyncPoint)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("SyncPoint")));
        sp.setFileNumber(fileNum);
        sp.setPos(filePos);
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      }
      if (DEBUG) { debug("returning from setSyncPtLoc"); }
    }

    /**
     * Get the broker's last connection reg number.
     *
     * @return a connection ID
     *
     * @exception EDatabaseException if unable to access database.
     */
    public long getLastConnectionID()   throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering getLastConnectionID"); }
      long id = 0;
      acquireLock(m_opCtxRead);
      try {
        PSEBrokerInfo binfo = (PSEBrokerInfo)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerInfo")));
        if (binfo != null) {
          id = binfo.getLastConnId();
        }
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxRead);
      }
      if (DEBUG) { debug("returning from getLastConnectionID, id = " + id); }
      return id;
    }

    /**
     * Set the broker's last connection reg id.
     *
     * @param id the latest connection ID.
     *
     * @exception EDatabaseException if unable to access database.
     */
    public void setLastConnectionID(long id)   throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering setLastConnectionID, id = " + id); }
      acquireLock(m_opCtxUpdate);
      try {
        PSEBrokerInfo binfo = (PSEBrokerInfo)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerInfo")));
        // The BrokerInfo root may be missing on a fresh store, so the first call creates it with
        // the given id and later calls only update it.
        if (binfo == null) {
          binfo = new PSEBrokerInfo(id);
          (m_dbCtx.getDatabase()).setRoot(m_pseDb.rootName("BrokerInfo"), binfo);
        } else {
          binfo.setLastConnId(id);
        }
        // The commit happens inside the try so the lock released in finally covers both the change
        // and its commit.
        commit();
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxUpdate);
      }
      if (DEBUG) { debug("returning from setLastConnectionID"); }
    }


    /**
     *Get the last known broker state: starting, up, stopped, etc
    */
   public int getBrokerLastKnownState() throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering getBrokerLastKnownState"); }
      int state = 0;
      acquireLock(m_opCtxRead);
      try {
        PSEBrokerState bstate = (PSEBrokerState)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerState")));
        state = bstate.getLastBrokerState();
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxRead);
      }
      if (DEBUG) { debug("returning from getBrokerLastKnownState, state = " +
                         BrokerStatus.State.get(state)); }
      return state;
    }

    /**
     * Set the last known broker state: starting, up, stopped, etc
     */
    public void setBrokerLastKnownState(int state)
            throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering setBrokerLastKnownState, state = " +
                         BrokerStatus.State.get(state)); }

      acquireLock(m_opCtxUpdate);
      try {
        PSEBrokerState bstate = (PSEBrokerState)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerState")));
        bstate.setLastBrokerState(state);
        commit();
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxUpdate);
      }
      if (DEBUG) { debug("returning from setBrokerLastKnownState"); }
    }



    /**
     * Get the broker's messaging QoP cipher suite info saved in persistent store.
     *
     * @return CipherSuiteInfo containing the broker's messaging QoP cipher
     * suite info, or null if none is stored.
     *
     * @exception EDatabaseException if unable to access database.
     */
    public final CipherSuiteInfo getCipherSuiteInfo()
    throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering getCipherSuiteInfo"); }
      CipherSuiteInfo cipherSuiteInfo = null;
      acquireLock(m_opCtxRead);
      try {
        PSEBrokerQopCipher cipher = (PSEBrokerQopCipher)
            (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerQoPCipher")));

        // A missing cipher root gives a null result, not an empty CipherSuiteInfo.
        if (cipher != null){
          cipherSuiteInfo = new CipherSuiteInfo ();
          cipherSuiteInfo.setCipherInfo(cipher.getCipherProviderName(),
                                        cipher.getCipherProviderVersion(),cipher.getCipherTransformation());
          cipherSuiteInfo.setDigestInfo( cipher.getDigestProviderName(),
                                        cipher.getDigestProviderVersion(),cipher.getDigestAlgorithm());
        }
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxRead);
      }
      if (DEBUG) { debug("returning from getCipherSuiteInfo"); }
      return cipherSuiteInfo;
    }

    /**
     * Sets the broker's messaging QoP cipher suite info in persistent store,
     * creating the stored object if it does not exist yet.
     *
     * @param cipherSuiteInfo object containing the broker's
     * messaging QoP cipher suite info.
     *
     * @exception EDatabaseException if unable to access database.
     */
    public final void setCipherSuiteInfo (
             CipherSuiteInfo cipherSuiteInfo) throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering setCipherSuiteInfo");   }

       // Only the first transformation and digest entries are stored; each array is read as
       // provider name, provider version, then algorithm, in indexes 0 to 2.
       String[] cipherDetails =cipherSuiteInfo.getTransformation(0);
       String[] digestDetails =cipherSuiteInfo.getDigest(0);
       PSEBrokerQopCipher cipher=null;
      acquireLock(m_opCtxUpdate);
      try {
        cipher = (PSEBrokerQopCipher)
        (m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerQoPCipher")));
      // The cipher root is created on first use, so the setters below always have an object to
      // write to.
      if (cipher == null) {
        cipher = new PSEBrokerQopCipher();
        (m_dbCtx.getDatabase()).setRoot(m_pseDb.rootName("BrokerQoPCipher"), cipher);
      }
      cipher.setCipherProviderName(cipherDetails[0]);
      cipher.setCipherProviderVersion(cipherDetails[1]);
      cipher.setCipherTransformation(cipherDetails[2]);
      cipher.setDigestProviderName(digestDetails[0]);
      cipher.setDigestProviderVersion(digestDetails[1]);
      cipher.setDigestAlgorithm(digestDetails[2]);
      commit();
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxUpdate);
      }
      if (DEBUG) { debug("returning from setCipherSuiteInfo"); }
    }

    /**
     * Save client data when connection comes up
     *
     * @param cid Client id
     * @param isInterBroker true if broker-to-broker connection
     * @param secctx SecurityContext of client
     * @param lastConnectedTime - the time at which the client last connected to
     *                            broker in milleseconds since (System.currentTimeMillis());
     */
   public PSEClient saveClient(
         long cid,
         boolean isInterBroker,
         progress.message.zclient.ClientSecurityContext secctx,
         long lastConnectedTime)
    throws EDatabaseException, java.io.IOException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering saveClient, cid = " + cid); }
      // first convert secctx to byte array
      progress.message.util.server.ByteBufferOutputStream tmp =
          new progress.message.util.server.ByteBufferOutputStream(secctx.length());
      // The security context is serialized before the lock check so that an IOException from
      // serialization is raised before any store object is touched.
      secctx.serialize((OutputStream) tmp);
      byte[] secctx_bytes = tmp.getBuffer();

      // Unlike the read methods, this method takes no lock of its own and does not commit; the
      // caller must already hold the update lock and commit afterwards.
      checkUpdateLock();
      PSEClient client=null;
      try {
        boolean isEnterprise = BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition();
        /* If running Enterprise mode, add without checking for
           duplicate. Just catch the exception
        */
        if (isEnterprise) {
           // In enterprise edition the insert is tried first and a DuplicateKeyException on cid
           // means a client already exists, so the stored instance is fetched and updated instead
           // of a second one being added.
           try {
             client = new PSEClient(cid);
             this.getRootClients().add(client);
           } catch (com.odi.util.DuplicateKeyException dup) {
               // There is already a PSEClient instance in object store
               // with key "cid". Find it.
               client = getClient(cid);
           }
        } else {
          // Outside enterprise edition the lookup happens before the insert, so an existing client
          // is reused and no duplicate-key exception is expected here.
          client = getClient(cid);
          if (client == null) { // Not Found
            client = new PSEClient(cid);
            this.getRootClients().add(client);
          }
        }
        // These fields are overwritten on every save, so a reconnecting client takes the latest
        // user, app, security context and connect time.
        client.setUserId(secctx.getUid());
        client.setAppId(secctx.getAppid());
        client.setSecContext(secctx_bytes);
        client.setInterbroker(isInterBroker);
        client.setLastConnectedTime(lastConnectedTime);
        
        // No commit here; callers of saveClient are expected to commit.
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      }
      if (DEBUG) { debug("returning from saveClient"); }
      return client;
   }

    /**
     * Clears all of the Client registry database data.
     *
     * @exception EDatabaseException if unable to access database.
     */
    public void clearClientRegistryDbData() throws EDatabaseException {
      boolean DEBUG1 = isDebugLevel1();
      if (DEBUG1) { debug("entering clearClientRegistryDbData"); }

      // Requires the caller to hold the update lock; nothing is committed here.
      checkUpdateLock();
      int ct = 0;
      try {
          // Removal goes through the iterator so the set stays consistent while walking it; each
          // client is then destroyed in the store, not only unlinked.
          java.util.Iterator iter = this.getRootClients().iterator();
          while (iter.hasNext()) {
            PSEClient pse_client = (PSEClient)iter.next();
            iter.remove(); // remove pse_client from the list
            com.odi.ObjectStore.destroy((Object) pse_client);
            ct++;
          }
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      }
      if (DEBUG1) { debug("returning from clearClientRegistryDbData; numClientsdeleted= "+ct); }
    }


    /**
     * Deletes client data for a given client
     *
     * @param cid Client id
     */
    public void deleteClient(long cid) throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering deleteClient, cid = " + cid); }

      checkUpdateLock();
      try {
          PSEClient client = getClient(cid);
          // An unknown cid does nothing, so deleting the same client twice is harmless.
          if (client == null) { // Not Found
              if (DEBUG) { debug("deleteClient: cid Not Found: " + cid); }
              return;
          }
          // The client is taken out of the clients set before it is destroyed, so the set never
          // keeps a reference to a destroyed object.
          this.getRootClients().remove(client);
          com.odi.ObjectStore.destroy((Object) client);
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      }
      if (DEBUG) { debug("returning from deleteClient"); }
    }


    /**
     * Get a hash table containing all clients and related data.
     *
     * @return a hash table mapping BrokerDatabase.ClientAttributes to
     * the cid of the client.
     */
     public LongHashTable getAllClients()  throws EDatabaseException {
       boolean DEBUG1 = isDebugLevel1();
       if (DEBUG1) { debug("entering getAllClients"); }
       LongHashTable allClients = new LongHashTable();
       acquireLock(m_opCtxRead);
       int ct = 0;
       try {
           java.util.Iterator iter = this.getRootClients().iterator();
           while (iter.hasNext()) {
             PSEClient pse_client = (PSEClient)iter.next();
             BrokerDatabase.ClientAttributes client_attrs = new BrokerDatabase.ClientAttributes();
             client_attrs.cid = pse_client.getClientId();
             client_attrs.userId = pse_client.getUserId();
             client_attrs.appId = pse_client.getAppId();
             client_attrs.csc = pse_client.getSecContext();
             client_attrs.isInterbroker = pse_client.getInterbroker();
             client_attrs.lastConnectedTime = pse_client.getLastConnectedTime();
             // Entries are keyed by cid; the clients set is indexed by cid, so each key is put
             // once.
             allClients.put(client_attrs.cid, client_attrs);
             ct++;
           }
       } catch (ObjectStoreException ose) {
         m_dbCtx.handlePSEException(ose);
       } finally { releaseLock(m_opCtxRead);}
       if (DEBUG1) { debug("returning from getAllClients; count= "+ct); }
       return allClients;
     }


    /**
     * Save a client subscription
     *
     * @param cid Client id
     * @param subject subject to subscribe to
     * @param expireTime Expiration time
     * @param isGuaranteed true if subscription is guaranteed
     * @param selectorStrs selector strings
     *
     * This method is thread-safe.
     */
     public void saveClientSubscription(long cid, ISubject subject, java.util.Date expireTime,
     long tte, boolean isGuaranteed,
     String[] selectorStrs, boolean isSelectorAtBroker, boolean unfiltered,
     progress.message.broker.gs.GSVirtualClock virtualClock,
     long creationTime,
     long previousBrokerCID, long restoreToBrokerCID, boolean isSMOEnabled,
     java.util.HashSet inDoubtProxies)
    throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering saveClientSubscription, cid = " + cid + ", subject = " + subject); }

      long[] inDoubtProxiesArray = null;
      
      // A null or empty set is stored as a null array, not as a zero-length one.
      if (inDoubtProxies != null && !inDoubtProxies.isEmpty()) {
        inDoubtProxiesArray = new long[inDoubtProxies.size()];
        java.util.Iterator iter = inDoubtProxies.iterator();
        int i = 0;
        while (iter.hasNext()) {
           inDoubtProxiesArray[i] = ((Long)iter.next()).longValue();
          i++;
        }
      }
      
      checkUpdateLock();
      try {
          PSEClient client = getClient(cid);
          // Subscriptions can only be saved for a client that saveClient has already stored; a
          // missing cid is an assertion failure, not a silent skip.
          if (client == null) { // Not Found
              throw new progress.message.util.EAssertFailure("saveClientSubscription: " +
                                   "cid Not Found: " + cid);
          }
          // A null expireTime is stored as -1 and a null virtual clock as -1;
          // getClientSubscriptionsInternal reads the -1 clock back as null.
          IPSESubscription sub = new PSESubscriptionV7(subject,
                              (expireTime != null ? (expireTime.getTime()) : (long)(-1)),
                              tte, isGuaranteed, isSelectorAtBroker, unfiltered,
                              (virtualClock != null ? virtualClock.getVirtualClock() : -1),                               
                              creationTime,
                              previousBrokerCID, restoreToBrokerCID, 
                              isSMOEnabled, 
                              inDoubtProxiesArray, 
                              selectorStrs);
          client.addSubscription(sub);
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      }
      if (DEBUG) { debug("returning from saveClientSubscription"); }
    }


  /**
   * Delete subscriptions for a particular client.
   *
   * @param pseClient client
   * This method is thread-safe.
   */
  public void deleteClientSubscriptions(PSEClient pseClient)
    throws EDatabaseException {
    boolean DEBUG = getDebug();
    if (DEBUG) {
      debug("entering deleteClientSubscriptions, cid = "
            + pseClient.getClientId());
    }
    checkUpdateLock();
    try {
      pseClient.removeAllSubscriptions();
    } catch (ObjectStoreException ose) {
      m_dbCtx.handlePSEException(ose);
    }
    // The exit message uses the instance DEBUG field, not the local flag checked on entry.
    if (this.DEBUG) {
      debug("returning from deleteClientSubscriptions");
    }
  }
  
    /**
     * Delete subscriptions for a particular client.
     *
     * @param cid Client id
     * This method is thread-safe.
     *
     */
    public void deleteClientSubscriptions(long cid) throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering deleteClientSubscriptions, cid = " + cid); }

      checkUpdateLock();
      try {
          PSEClient client = getClient(cid);
          if (client == null) { // Not Found
              if (DEBUG) { debug("deleteClientSubscriptions: cid Not Found: " + cid); }
              return; // Client does not exist !
          }
          client.removeAllSubscriptions();
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      }
      if (DEBUG) { debug("returning from deleteClientSubscriptions"); }
    }


    /**
     * Get subscriptions for a given client.
     *
     * @param cid Client id
     *
     * @return a Vector of DBSubscription objects.
     * This method is thread-safe.
     */
    public Vector getClientSubscriptions(long cid) throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering getClientSubscriptions, cid = " + cid); }
      Vector subs = null;
      acquireLock(m_opCtxRead);
      try {
          PSEClient client = getClient(cid);
          if (client == null) { // Not Found
              if (DEBUG) { debug("getClientSubscriptions: cid Not Found: " + cid); }
              // Returning from inside the try still runs the finally block, so the read lock is
              // released for an unknown cid too.
              return null; // Client does not exist !
          }
          subs = getClientSubscriptionsInternal(client);
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally { releaseLock(m_opCtxRead);}
      if (DEBUG) { debug("returning from getClientSubscriptions"); }
      return subs;
    }

    /**
     * Get All subscriptions.
     *
     * @return a Vector of DBSubscription objects.
     * This method is thread-safe.
     */
    public Vector getAllClientSubscriptions()   throws EDatabaseException {
      boolean DEBUG = getDebug();
      if (DEBUG) { debug("entering getAllClientSubscriptions"); }
      Vector allSubs = new Vector(0);
      acquireLock(m_opCtxRead);
      try {
          java.util.Iterator iter = this.getRootClients().iterator();
          while (iter.hasNext()) {
            PSEClient client = (PSEClient)iter.next();
            Vector clientSubs = getClientSubscriptionsInternal(client);
            // Clients with no subscription collection return null and are skipped.
            if (clientSubs != null) {
              allSubs.addAll(clientSubs);
            }
          }
      } catch (ObjectStoreException ose) {
        m_dbCtx.handlePSEException(ose);
      } finally {
        releaseLock(m_opCtxRead);
      }
      if (DEBUG) { debug("returning from getAllClientSubscriptions"); }
      return allSubs;
     }


  /**
   * Turns stored subscriptions into DBSubscription objects; the caller must hold a lock on the
   * store. Returns null when the client has no subscription collection.
   */
  private Vector getClientSubscriptionsInternal(PSEClient client)
     throws com.odi.ObjectStoreException {
    java.util.Collection pseSubs = client.getSubscriptions();
    if (pseSubs == null) { return null; }
    Vector dbSubs = new Vector(pseSubs.size());
    java.util.Iterator iter = pseSubs.iterator();
    while (iter.hasNext()) {
      IPSESubscription pseSub = (IPSESubscription)iter.next();
      Label lbl = new Label();
      lbl.setExpirationTime(pseSub.getExpiration());
      lbl.setGuaranteed(pseSub.getGuaranteed());
      // Every subscription read back from the store is marked persistent.
      lbl.setPersistent(true);
      // now convert the GS Related Stuff
      // GSVirtual Clock will be equal to -1 if there is
      // no persistent value corresponding to it.
      progress.message.broker.gs.GSVirtualClock virtualClock = null;
      // A stored virtual clock of -1 means no value was saved, so the DBSubscription gets a null
      // clock.
      if (pseSub.getVirtualClock() != -1) {
        virtualClock =
          new progress.message.broker.gs.GSVirtualClock(pseSub.getVirtualClock());
      }
      // now the in doubt proxies
      java.util.HashSet inDoubtProxies = new java.util.HashSet();
      long[] inDoubtProxiesArray = pseSub.getInDoubtProxies();
      if(inDoubtProxiesArray != null) {
        for(int i = 0 ; i < inDoubtProxiesArray.length ; i++) {
          inDoubtProxies.add(new Long(inDoubtProxiesArray[i]));
        }
      }

      DBSubscription dbSub = new DBSubscription(client.getClientId(),
                          pseSub.getSubject(), 
                          lbl, 
                          pseSub.getTTE(),
                          pseSub.getSelectors(), 
                          pseSub.getSelectorAtBroker(),
                          pseSub.getUnfiltered(),
                          virtualClock,
                          pseSub.getCreationTime(),
                          pseSub.getPreviousBrokerClientId(),
                          pseSub.getRestoreToBrokerClientId(),
                          pseSub.getIsSMOEnabled(), 
                          inDoubtProxies);

      dbSubs.add(dbSub);
    }
    return dbSubs;
  }
}
