/*
 * Checks the publish/subscribe store inside the caller's current transaction and writes every
 * finding to the supplied log. checkDb compares the counters root against sizes recomputed from
 * the Messages and ClientUndelMsgs roots. It then walks each client's undelivered entries, then
 * walks the messages by message id and by JMS id, and finally commits. Problems are logged with a
 * ***** prefix and counted rather than thrown, so one bad object does not stop a pass. The client
 * pass removes undelivered entries whose message cannot be loaded, and the final commit makes that
 * removal stick.
 */
package progress.message.dbsc.pse;

import com.odi.Database;
import com.odi.ObjectNotFoundException;
import com.odi.Session;
import com.odi.util.IndexIterator;
import com.odi.util.OSTreeSet;

import java.util.Iterator;

import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSECounters;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessages;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.EAssertFailure;

public class DbSchemaCheckPubSub {

  /**
   * m_db supplies the named roots that every check reads; m_logger receives all output.
   */
  Database m_db;
  ILog m_logger;

  // -------------------------------------------------------------------------
  public DbSchemaCheckPubSub(Database db, ILog log) {
    m_db = db;
    m_logger = log;
  }

  // -------------------------------------------------------------------------
  public void checkDb() {

    Session sess = Session.getCurrent();
    // A session bound to this thread and an open transaction are both required, since roots are
    // read and the transaction is committed at the end; without them an EAssertFailure is thrown
    // before anything is logged.
    if (sess == null) throw new EAssertFailure("No current Session");
    if (sess.inTransaction() == false) throw new EAssertFailure("No current Transaction");

    m_logger.logln("\nChecking PubSub Schema...");

    // Counters are summed before checkClientsWithUndel may remove undelivered entries, so the size
    // comparison sees the store as it was found; the message passes run after that removal, so a
    // removed entry for a recipient shows up there as a missing PSEUndelMsg.
    checkCounters();
    checkClientsWithUndel();
    checkMessagesUsingMidIndex();
    checkMessagesUsingJMSIdIndex();

    // Commits the caller's transaction, which persists any entries removed in checkUndelMsgs; an
    // exception escaping a check skips both this commit and the completion line.
    sess.currentTransaction().commit();
    m_logger.logln("\nCompleted Checking PubSub Schema.");
  }

  // -------------------------------------------------------------------------
  private void checkCounters() {

    m_logger.logln("\nChecking Counters");
    // Recomputes the topic database size and compares it with the stored TopicDBSize; a missing
    // Counters root skips the whole comparison.
    IPSECounters ctr = (IPSECounters) m_db.getRoot("Counters");
    if (ctr == null) {
      m_logger.logln("No Counters available");
      return;
    }

    // The reported size is captured once here and is the value compared at the end.
    long topicdbsize = ctr.getTopicDBSize();
    ctr.getSequenceNumber();
    ctr.getMessageId();
    m_logger.logln("TopicDbSize= " + ctr.getTopicDBSize());
    m_logger.logln("Seqno= " + ctr.getSequenceNumber());
    m_logger.logln("MsgId= " + ctr.getMessageId());

    long calcMsgSize = 0L;
    long calcMaxSeqno = 0L;
    long calcMaxMid = 0L;
    long calcUndelSize = 0L;
    long calcUndelCt = 0L;

    IPSEMessages msgs = (IPSEMessages) m_db.getRoot("Messages");
    // Each message costs its body size plus 124, so messages of 100 and 200 bytes give 224 + 324 =
    // 548.
    IndexIterator it = msgs.getIterator();
    while (it.hasNext()) {
      it.advance();
      Long midL = null;
      IPSEMessage message = null;
      midL = (Long) it.currentKey();
      message = (IPSEMessage) it.currentValue();
      // message size plus fixed per-message overhead
      calcMsgSize += (message.getMessageSize() + 124);
    }

    m_logger.logln("\nCalculated size of messages in IPSEMessages= " + calcMsgSize + " count= " + msgs.getCount());

    OSTreeSet ts = (OSTreeSet) m_db.getRoot("ClientUndelMsgs");
    // Each undelivered entry is costed at a flat 87 whatever its message's size, so a client with
    // 3 entries adds 261.
    IndexIterator itx = ts.getPrimaryIndex().iterator();
    while (itx.hasNext()) {
      itx.advance();
      Long cidL = (Long) itx.currentKey();
      IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs) itx.currentValue();
      calcUndelCt += cmsgs.getUndelCount();
      // fixed size per undelivered message entry
      calcUndelSize += (cmsgs.getUndelCount() * 87);
    }
    m_logger.logln("\nCalculated size of UndelMsgs= " + calcUndelSize + " Ct of UndelMsgs= " + calcUndelCt);
    // Continuing the examples, 548 + 261 = 809 must equal the stored TopicDBSize; a difference is
    // logged but not corrected.
    long calcDbSize = calcMsgSize + calcUndelSize;
    if (calcDbSize != topicdbsize) {
      m_logger.logln("*****TopicDbSize is incorrect reported size= " + topicdbsize + " calculated size= " + calcDbSize);
    } else {
      m_logger.logln("TopicDbSize is correct --- reported size = calculated size = " + topicdbsize);
    }
    m_logger.logln("Completed checking Counters");

  }

  // ------------------------------------------------------------------------
  private void checkMessagesUsingMidIndex() {

    // Walks messages in message-id order. For each one it probes the JMSMessageId field and checks
    // that every recipient has a ClientUndelMsgs entry holding an undelivered record under this
    // message's id.
    IPSEMessages msgs = (IPSEMessages) m_db.getRoot("Messages");
    m_logger.logln("\nChecking Messages using MessageId index; size= " + msgs.getCount());

    Long lastMidL = null;
    IPSEMessage lastMessage = null;
    int ct = 0;
    int ctOk = 0;
    int ctErr = 0;
    int nullBody = 0;

    // The outer catch ends the walk if the iterator itself fails; the inner catches let the walk
    // carry on past one bad message, recipient or field.
    try {
      IndexIterator it = msgs.getIterator();
      while (it.hasNext()) {
        it.advance();
        Long midL = null;
        IPSEMessage message = null;

        boolean hasError = false;
        try {
          // ct is bumped before anything is read, so it counts attempts, including the ones that
          // fail.
          ct++;
          midL = (Long) it.currentKey();
          message = (IPSEMessage) it.currentValue();
          try {
            message.getJMSMessageId();  // test retrieval of field
          } catch (ObjectNotFoundException ex) {
            hasError = true;
            m_logger.logln("*****Error retrieving JMSMessageId for IPSEMessage; mid= " + midL);
          }

          Iterator recips = null;
          int recipsError = 0;
          int recipsCt = 0;
          try {
            recips = message.getRecipients();
            if (recips != null) {
              while (recips.hasNext()) {
                recipsCt++;
                try {
                  // A failure on one recipient id is counted in recipsError, and the loop moves on
                  // to the next recipient.
                  Long idL = (Long) recips.next();
                  // check if each client has the IPSEUndelMsg
                  OSTreeSet clients = (OSTreeSet) m_db.getRoot("ClientUndelMsgs");
                  IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs) clients.getFromPrimaryIndex(idL);
                  if (cmsgs == null) {
                    hasError = true;
                    m_logger.logln("*****No PSEClientUndelMsgs for PSEMessage recipient; mid= " + midL + " recip= " + idL);
                    // just emit error and continue
                  } else {
                    IPSEUndelMsg undelmsg = cmsgs.getUndelMsg(midL);
                    if (undelmsg == null) {
                      hasError = true;
                      m_logger.logln("*****No PSEUndelMsg for PSEMessage recipient; mid= " + midL + " recip= " + idL.longValue());
                      // just emit error and continue
                    }
                  }
                } catch (ObjectNotFoundException ex) {
                  hasError = true;
                  recipsError++;
                  m_logger.logln("*****Error retrieving recips for PSEMessage; mid= " + midL + " ct= " + ct + " recipsErrors= " + recipsError
                          + " recipsCt= " + recipsCt);
                }
              }
            }
          } catch (ObjectNotFoundException ex) {
            hasError = true;
            m_logger.logln("*****Error retrieving recipients  for PSEMessage; ct= " + ct + " mid= " + midL + " lastMid= " + lastMidL);
          }

          // A missing body is tallied separately and does not mark the message as in error.
          if (message.hasBody() == false) {
            nullBody++;
            m_logger.logln("*****PSEMessage has null body; mid= " + midL + " recipsCt= " + recipsCt);
          }
          if (hasError) {
            ctErr++;
          } else {
            // lastMidL tracks only the last error-free message, which gives context for the next
            // failure's log line.
            lastMidL = midL;
            lastMessage = message;
            ctOk++;
          }
        } catch (ObjectNotFoundException ex) {
          ex.printStackTrace();
          m_logger.logln("*****Error retrieving PSEMessage; ct= " + ct + " thisMid= " + midL + " lastMid= " + lastMidL);
          ctErr++;
        }

        // Logs progress after every 1000 messages attempted.
        if ((ct > 0) && ((ct % 1000) == 0)) m_logger.logln("Processed " + ct + " PSEMessage; totalCt= " + msgs.getCount());

      }
    } catch (ObjectNotFoundException ex) {
      ex.printStackTrace();
      m_logger.logln("*****Error during Iteration " + ex.getMessage());
    }

    m_logger.logln("Completed checking Messages using MessageId index; totct = " + ct + " ctOk= " + ctOk + " ctErr= " + ctErr +
            " ctNullBody= " + nullBody);
  }

  // ------------------------------------------------------------------------
  private void checkMessagesUsingJMSIdIndex() {

    // Walks the JMS id index and reads each message's id to confirm that the indexed object can be
    // loaded.
    IPSEMessages allMsgs = (IPSEMessages) m_db.getRoot("Messages");
    m_logger.logln("\nChecking Messages using JMSMessageId index");

    String lastJMSId = null;
    long lastMid = -1L;
    IPSEMessage lastMessage = null;
    int ct = 0;
    int ctOk = 0;
    int ctErr = 0;

    try {
      IndexIterator it = allMsgs.getJMSIdIterator(null);
      while (it.hasNext()) {
        it.advance();
        String JMSId = null;
        IPSEMessage message = null;

        try {
          ct++;
          JMSId = (String) it.currentKey();
          message = (IPSEMessage) it.currentValue();
          long mid = message.getMessageId();

          // check for duplicate-- shouldnt be any
          // in a real test, we could track the JMSIds and check that it doesnt already exist in the database
          if (lastJMSId != null) {
            // Only the key just before is compared, so a duplicate is reported only when equal JMS
            // ids come out of the iterator next to each other.
            if (JMSId.equals(lastJMSId)) m_logger.logln("*****Duplicate JMSId= " + JMSId + " ct= " + ct + " thisMid= " + mid + " lastMid= " + lastMid);
          }

          lastJMSId = JMSId;
          lastMid = mid;
          lastMessage = message;
          ctOk++;
        } catch (ObjectNotFoundException ex) {
          m_logger.logln("*****Error retrieving PSEMessage using JMSMsgId Index; ct= " + ct + " thisJMSId= " + JMSId + " lastJMSid= " + lastJMSId);
          ctErr++;
        }
      }
    } catch (ObjectNotFoundException ex) {
      ex.printStackTrace();
      m_logger.logln("*****Error during Iteration " + ex.getMessage());
    }

    m_logger.logln("Completed checking Messages using JMSMessageId index; totct = " + ct + " ctOk= " + ctOk + " ctErr= " + ctErr);
  }

  // ------------------------------------------------------------------------
  private void checkClientsWithUndel() {
    // Walks every client's undelivered set by client id and hands each set to checkUndelMsgs.
    OSTreeSet ts = (OSTreeSet) m_db.getRoot("ClientUndelMsgs");
    m_logger.logln("\nChecking Clients with UndelMsgs; ClientCount = " + ts.size());

    Long lastCidL = null;
    IPSEClientUndelMsgs lastCmsgs = null;
    int ct = 0;
    int ctOk = 0;
    int ctErr = 0;

    try {
      IndexIterator it = ts.getPrimaryIndex().iterator();
      while (it.hasNext()) {
        it.advance();
        Long cidL = null;
        IPSEClientUndelMsgs cmsgs = null;

        try {
          ct++;
          cidL = (Long) it.currentKey();
          cmsgs = (IPSEClientUndelMsgs) it.currentValue();
          lastCidL = cidL;
          lastCmsgs = cmsgs;
          // A client counts as OK once it is loaded, before its entries are checked; errors inside
          // checkUndelMsgs are counted and logged there, not here.
          ctOk++;

          // check all Undel associated with clients
          checkUndelMsgs(cmsgs);

        } catch (ObjectNotFoundException ex) {
          m_logger.logln("*****Error retrieving PSEClientUndelMsgs; ct= " + ct + " thisCid= " + cidL + " thisPSEClientUndelMsgs= " + cmsgs + " lastCid= " + lastCidL
                  + " lastPSEClientUndelMsgs= " + lastCmsgs);
          ctErr++;
        }
      }
    } catch (ObjectNotFoundException ex) {
      ex.printStackTrace();
      m_logger.logln("*****Error during Iteration " + ex.getMessage());
    }

    m_logger.logln("\nCompleted checking Clients with UndelMsgs; totct = " + ct + " ctOk= " + ctOk + " ctErr= " + ctErr);

  }

  // -------------------------------------------------------------------------
  private void checkUndelMsgs(IPSEClientUndelMsgs cmsgs) {

    // Checks that each undelivered entry of one client still points to a loadable message, and
    // drops the entries that do not.
    m_logger.logln("\nChecking UndelMsgs for Client cid= " + cmsgs.getClientId() + " count = " + cmsgs.getUndelCount() + " size= " + cmsgs.getTotalSize());

    Long lastMidL = null;
    IPSEUndelMsg lastUndel = null;
    int ct = 0;
    int ctOk = 0;
    int ctErr = 0;

    try {
      OSTreeSet ts = cmsgs.getAllUndel();
      IndexIterator it = ts.getPrimaryIndex().iterator();
      while (it.hasNext()) {
        it.advance();
        Long midL = null;
        IPSEUndelMsg undel = null;

        try {
          ct++;
          midL = (Long) it.currentKey();
          undel = (IPSEUndelMsg) it.currentValue();

          IPSEMessage msg = null;
          try {
            // get Message referenced by PSEUndelMsg
            msg = undel.getMessage();
            // Reading the size forces the referenced message to be fetched, so a dangling
            // reference fails here.
            msg.getMessageSize();  // just examine value retrieved
            ctOk++;
          } catch (ObjectNotFoundException ex) {
            // get Message referenced by PSEUndelMsg failed!
            m_logger.logln("*****Error retrieving PSEMessage from PSEUndelMsg; ct= " + ct + " Mid= " + midL + " PSEUndelMsg= " + undel);
            // Removes the entry through the iterator so the walk can carry on; the removal lasts
            // only once checkDb commits.
            it.remove();
            ctErr++;
          }

          // The last entry is recorded even when its message failed to load, unlike the message-id
          // pass, which records only error-free messages.
          lastMidL = midL;
          lastUndel = undel;

        } catch (ObjectNotFoundException ex) {
          m_logger.logln("*****Error retrieving PSEUndelMsg; ct= " + ct + " thisMid= " + midL + " thisPSEUndelMsg= " + undel + " lastMid= " + lastMidL);
          ctErr++;
        }
      }
    } catch (ObjectNotFoundException ex) {
      ex.printStackTrace();
      m_logger.logln("*****Error during Iteration " + ex.getMessage());
    }

    m_logger.logln("Completed checking UndelMsgs for cid= " + cmsgs.getClientId() + " totct= " + ct + " ctOk= " + ctOk + " ctErr= " + ctErr);
  }
}
