/*
 * Migrates a pubsub store from its version 7 message and client-undelivered layouts to the 7.0.2
 * layouts inside one joined session. doUpgrade runs the message step first, then the undelivered
 * step. Each step moves the current root to an "Old" name on its first run, installs an empty new
 * root and commits. It then copies records across in batches, removing each old record as it goes,
 * commits after each batch and restarts iteration, and finally destroys the old root. Because
 * moved records are gone from the old root, a rerun after an interruption picks up only what
 * remains.
 */
package progress.message.dbsc.pse;

import com.odi.Database;
import com.odi.DatabaseRootNotFoundException;
import com.odi.ObjectStore;
import com.odi.ObjectStoreException;
import com.odi.Session;
import com.odi.util.OSTreeSet;

import java.util.Date;
import java.util.Iterator;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.PSEDbContext;
import progress.message.dbsc.IStatusListener;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessages;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.dbsc.pse.pc.pubsub.PSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.PSEMessages;
import progress.message.dbsc.pse.pc.pubsub.v2.PSEClientUndelMsgs2;
import progress.message.dbsc.pse.pc.pubsub.v2.PSEMessages2;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/** Migrates the db from schema version 7 to 7.0.2.
 *  Messages and client undelivered message sets are copied into their 7.0.2 versions,
 *  with the recipients of each message transferred from the old recipients array.
 */
public class UpgradeHelperV7ToV702 extends DebugObject {
    
    /**
     * After this many records the loop commits and starts a fresh pass; for example, 45000
     * messages commit at 20000 and 40000, and the last 5000 are committed by the final commit
     * after the loop.
     */
    private static int COMMIT_SIZE = 20000; // number of records processed in one transaction
    
    private PSEBrokerDb m_pseDb;
    private DbSchemaPSE m_schemadef;
    private PSEDbContext m_dbctx;

    //-------------------------------------------------------------------------
    UpgradeHelperV7ToV702(PSEBrokerDb pdb, DbSchemaPSE schemadef) {
        // A debug name is built only when global debugging is on; otherwise null is passed.
        super(DebugState.GLOBAL_DEBUG_ON? "UpgradeHelperV7ToV702 " + pdb : null);
        m_pseDb = pdb;
        m_schemadef = schemadef;
    }

    //-------------------------------------------------------------------------
    void doUpgrade() throws EDatabaseException {

        IStatusListener listener = m_schemadef.getStatusListener();
        
        if (DEBUG) debug("Starting Db Upgrade...");
        if (listener != null) listener.upgradingSchema("Starting Db Upgrade...");
        
        PSEDbContext dbctx = null;

        try {
            
            // The context is kept in a field so that both migration steps and the catch and
            // finally blocks use the same database and session.
            m_dbctx = m_pseDb.getCtx(3);
            // make sure we join the current transaction
            m_dbctx.getSession().join();
    
            // Messages must go first, because the undelivered step resolves every message id
            // against the new Messages root and asserts when one is missing.
            upgradeMessages();
            upgradeUndelMsgs();

            if (DEBUG) debug("Db Upgrade Complete ");
            if (listener != null) listener.upgradingSchema("Db Upgrade Complete");
            
        }
        catch (ObjectStoreException ex) {
            ex.printStackTrace();
            m_dbctx.handlePSEException(ex);
            return;
        }
        finally {
            // leave the transaction
            m_dbctx.getSession();
            // Runs on success and on failure, pairing the join above so the thread never stays
            // attached to the session.
            Session.leave();
        }
    }

    //-------------------------------------------------------------------------
    private void upgradeMessages() throws EDatabaseException {

        IStatusListener listener = m_schemadef.getStatusListener();
        Database db = m_dbctx.getDatabase();
        if (DEBUG) debug("upgradeMessages: starting " );
        
        // get old messages root if it exists
        IPSEMessages oldMsgsRoot = null;
        try {
            // OldMessages exists only when an earlier run renamed the root and did not finish.
            oldMsgsRoot = (IPSEMessages)db.getRoot("OldMessages");
        }
        catch (DatabaseRootNotFoundException ex) { /* ignore */ }

        // check if new root exists
        IPSEMessages newMsgsRoot = null;
        try {
            // A missing Messages root means the store is not a valid pubsub database, so the
            // upgrade stops instead of creating one.
            newMsgsRoot = (IPSEMessages)db.getRoot("Messages");
        }
        catch (DatabaseRootNotFoundException ex) {
            throw new EDatabaseException("Invalid pubsub db; Messages root not found");
        }

        // if new root contains old messages, then this is first time through
        if (newMsgsRoot instanceof PSEMessages) {
            // An old-type Messages root alongside an existing OldMessages root cannot come from an
            // interrupted run of this code.
            if (oldMsgsRoot != null)
                throw new EAssertFailure("OldMessagesRoot not null; possibly corrupt schema");
            // Rename to OldMessages and create new PSEMessages2 root
            oldMsgsRoot = newMsgsRoot;
            // The same tree object is registered under OldMessages, and Messages then points at an
            // empty 7.0.2 tree.
            db.createRoot("OldMessages", oldMsgsRoot);
            db.setRoot("Messages", new PSEMessages2(db));
        }
        
        // The rename is committed before any copying, so a later run sees OldMessages plus a
        // new-type Messages root and skips the rename branch.
        m_dbctx.commit(); // commit root creations

        
        // No old root here means Messages already holds the new type and nothing is left over, so
        // the store is already upgraded.
        if (oldMsgsRoot == null)
            return; // nothing to do

        newMsgsRoot = (IPSEMessages)db.getRoot("Messages");
        oldMsgsRoot = (IPSEMessages)db.getRoot("OldMessages");

        int totmsgs = oldMsgsRoot.getCount();
        if (DEBUG) debug("upgradeMessages: upgrading Messages; totCount= " + totmsgs);
        
        boolean restart;
        int ct = 0;

        do {
            // Each pass re-reads both roots and takes a new iterator after a commit, rather than
            // reusing references held across the batch boundary.
            newMsgsRoot = (IPSEMessages)db.getRoot("Messages");
            oldMsgsRoot = (IPSEMessages)db.getRoot("OldMessages");

            Iterator it = oldMsgsRoot.getIterator();
            restart = false;
            while(it.hasNext()) {
                IPSEMessage oldMsg = (IPSEMessage)it.next();
                // copy the message content into the new root, stamped with the current time
                newMsgsRoot.addMessage(oldMsg.getMessageId(),
                                       oldMsg.getSequenceNumber(),
                                       oldMsg.getMessageSize(),
                                       oldMsg.getExpiration(),
                                       new Date(System.currentTimeMillis()), 
                                       new String(oldMsg.getJMSMessageId()),
                                       oldMsg.getMessageBody());
                // The new message is looked up by id so the recipients can be attached to it.
                IPSEMessage newMsg = newMsgsRoot.get(oldMsg.getMessageId());
                // The old message's body reference is cleared before the old message is destroyed
                // below, since that same body was passed to addMessage.
                oldMsg.setMessageBodyNullNoDestroy();
                // A null recipients array simply copies no recipients.
                long[] recips = oldMsg.getRecipsArray();
                if (recips != null) {
                    for (int i = 0; i < recips.length; i++)
                        newMsg.addRecipient(recips[i]);
                }
                oldMsgsRoot.removingMsg(oldMsg);
                oldMsg.removeAllRecipients();
                // Removing through the iterator drops the message from the old tree, so the next
                // pass starts at the first message not yet moved.
                it.remove();
                ObjectStore.destroy(oldMsg);
                ct++;
                // With COMMIT_SIZE 20000, ct values 20000, 40000 and so on end the pass and set
                // restart.
                if ((ct % COMMIT_SIZE) == 0) {
                    m_dbctx.commit();
                    if (DEBUG) debug("UpgradeMessages: NumProcessed= " + ct + "; totmsgs= " + totmsgs);
                    if (listener != null) listener.upgradingSchema("UpgradeMessages: NumProcessed= " + ct + "; totmsgs= " + totmsgs);
                    restart = true;
                    break;
                }
            } // end while   
        } while(restart);

        // Every message is removed from the old tree as it is moved, so any remaining count means
        // the copy loop ended early.
        if (oldMsgsRoot.getCount() > 0)
            // something wrong
            throw new EAssertFailure("***Error: Not all Messages transformed");

        // remove the old messages tree
        db.destroyRoot("OldMessages");
        // The name is unregistered first, then the tree object itself is destroyed.
        ObjectStore.destroy(oldMsgsRoot);

        m_dbctx.commit();
        if (DEBUG) debug("UpgradeMessages complete: NumProcessed= " + ct);
        if (listener != null) listener.upgradingSchema("UpgradeMessages complete: NumProcessed= " + ct);
    }

    //-------------------------------------------------------------------------
    private void upgradeUndelMsgs() throws EDatabaseException {

        IStatusListener listener = m_schemadef.getStatusListener();
        Database db = m_dbctx.getDatabase();

        // get old client undel msgs set if any
        OSTreeSet oldClRoot = null;
        try {
            oldClRoot = (OSTreeSet)db.getRoot("OldClientUndelMsgs");
        }
        catch (DatabaseRootNotFoundException ex) {
            /* ignore */
        }
        
        // check if new root exists (old and new roots have same name)
        OSTreeSet newClRoot = null;
        try {
            // Old and new sets share this root name, so their type can only be told from the
            // elements.
            newClRoot = (OSTreeSet)db.getRoot("ClientUndelMsgs");
        }
        catch (DatabaseRootNotFoundException ex) {
            throw new EDatabaseException("Invalid pubsub db; ClientUndelMsgs root not found");
        }

        // An empty set gives no element to test; with no old root it is swapped for a fresh
        // new-format set keyed on getClientId(), and the empty one is destroyed. With an old root
        // present it is the empty set left by an interrupted run.
        if (newClRoot.isEmpty()) {
            if (oldClRoot == null) {
                // create empty set for new root
                OSTreeSet ts = new OSTreeSet(db, IPSEClientUndelMsgs.class, "getClientId()");
                db.setRoot("ClientUndelMsgs", ts);
                ObjectStore.destroy(newClRoot);
            }
        }
        else {
            // if new root contains old clients, then this is first time through
            Iterator it = newClRoot.iterator();
            // The set is known to be non-empty here, so next() returns an element.
            IPSEClientUndelMsgs clUndel = (IPSEClientUndelMsgs)it.next();
            // check first client
            if (clUndel instanceof PSEClientUndelMsgs) {
                // Old-type clients under ClientUndelMsgs alongside an existing OldClientUndelMsgs
                // root cannot come from an interrupted run.
                if (oldClRoot != null)
                    throw new EAssertFailure("OldClientUndelMsgs root not null; possibly corrupt schema");
                oldClRoot = newClRoot;
                db.createRoot("OldClientUndelMsgs", oldClRoot);
                // create new empty set for new root
                OSTreeSet ts = new OSTreeSet(db, IPSEClientUndelMsgs.class, "getClientId()");
                db.setRoot("ClientUndelMsgs", ts);
           }
        }
        
        // The rename is committed before copying, just as in upgradeMessages.
        m_dbctx.commit(); // commit root creations

        if (oldClRoot == null)
            return; // nothing to do

        oldClRoot = (OSTreeSet)db.getRoot("OldClientUndelMsgs");
        newClRoot = (OSTreeSet)db.getRoot("ClientUndelMsgs");
        if (DEBUG) debug("upgradeUndelMsgs: upgradingUndel; numClients= " + oldClRoot.size());
        
        boolean restart;
        int ct = 0;
        // Holds the client of the last record so that the "Starting client" debug line is not
        // repeated when a pass resumes the same client.
        long currentCid = -1; // for debugging
        do {
            oldClRoot = (OSTreeSet)db.getRoot("OldClientUndelMsgs");
            newClRoot = (OSTreeSet)db.getRoot("ClientUndelMsgs");
            // Looked up again each pass, because every undelivered entry takes its size,
            // expiration and message object from the migrated message.
            IPSEMessages newMsgsRoot = (IPSEMessages) db.getRoot("Messages");

            Iterator it = oldClRoot.iterator();
            restart = false;
            while(it.hasNext()) {
                IPSEClientUndelMsgs oldCl = (IPSEClientUndelMsgs)it.next();

                // Find the corresponding 702 ClientUndelMsgs object
                IPSEClientUndelMsgs newCl =
                    (IPSEClientUndelMsgs)newClRoot.getFromPrimaryIndex(new Long(oldCl.getClientId()));

                // If the 702 ClientUndel obj doesn't exist, create it
                if (newCl == null) {
                    // Null only the first time a client is seen; after a restart in the middle of
                    // a client, the index lookup finds the partly filled new object and adds to
                    // it.
                    newCl = new PSEClientUndelMsgs2(db, oldCl.getClientId());
                    newClRoot.add(newCl);
                }

                if (DEBUG && (currentCid != oldCl.getClientId()))
                    debug("Starting client= " + oldCl.getClientId() + "; ct= " + oldCl.getUndelCount() + "; size= " + oldCl.getUndelSize());
                currentCid = oldCl.getClientId();

                // now migrate the old undelivered messages
                Iterator itu = oldCl.getUndelIterator();
                while(itu.hasNext()) {
                    IPSEUndelMsg oldUndel = (IPSEUndelMsg)itu.next();
                    IPSEUndelMsg newUndel = null;
                    IPSEMessage msg = (IPSEMessage)newMsgsRoot.get(oldUndel.getMessageId());
                    // Messages were migrated first, so a missing id means the undelivered entry
                    // refers to a message that is not in the store.
                    if (msg == null)
                        throw new EAssertFailure("Message with id " + oldUndel.getMessageId() + " not found");
                    // The size is kept so the old client's running total can be reduced after the
                    // entry is removed.
                    int size = msg.getMessageSize();
                    newCl.addUndel(oldUndel.getMessageId(),
                                   oldUndel.getSequenceNumber(),
                                   msg.getMessageSize(),
                                   oldUndel.getRedelivery(),
                                   msg.getExpiration(), // the 'true' expiration of the message
                                   oldUndel.getFromRemoteBroker(),
                                   oldUndel.getPersistent(),
                                   oldUndel.getUndelSubjectIds(),
                                   msg);
                   
                    // The entry is taken out of the old client before it is destroyed, so a
                    // resumed pass does not see it again.
                    itu.remove();
                    oldCl.updateTotalSize(-size);
                    ObjectStore.destroy(oldUndel);

                    ct++;

                    // Commits every 20000 entries but reports progress only every 100000, which is
                    // every fifth commit.
                    if ((ct % COMMIT_SIZE) == 0) {
                        m_dbctx.commit();
                        if ((ct % 100000) == 0) {
                            if (DEBUG) debug("UpgradeUndelMsgs: NumProcessed= " + ct);
                            if (listener != null) listener.upgradingSchema("UpgradeUndelMsgs: NumProcessed= " + ct);
                        }
                        restart = true;
                        break;
                    }
                } // end while (itu)

                // Leaves the client in the old set when its entries span a batch boundary, so the
                // next pass resumes it.
                if (restart)
                    break;

                // Entire client undels map is processed - remove it
                it.remove();
                // Reached only once all of this client's entries are moved, so it is safe to drop
                // the old client.
                ObjectStore.destroy(oldCl);
                if (DEBUG) debug("Completed client= " + newCl.getClientId() + "; ct= " + newCl.getUndelCount() + "; size= " + newCl.getUndelSize());

            } // end while (it)
                
        } while(restart);


        // We should now be done - check that no old client is left
        if (!oldClRoot.isEmpty())
            // something wrong
            throw new EAssertFailure("***Error: Not all Clients transformed");

        // remove the old client undel tree
        db.destroyRoot("OldClientUndelMsgs");
        ObjectStore.destroy(oldClRoot);

        // Commits the last partial batch together with the removal of the old root.
        m_dbctx.commit();
        if (DEBUG) debug("UpgradeUndelMsgs complete: NumProcessed= " + ct);
        if (listener != null) listener.upgradingSchema("UpgradeUndelMsgs complete: NumProcessed= " + ct);
    }
}
