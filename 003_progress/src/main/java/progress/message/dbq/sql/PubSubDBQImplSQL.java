/*
 * Stores durable publish/subscribe state in SQL tables through JDBC: message bodies in Messages,
 * one row per client and message in UndelMsgs holding delivery state and subject ids, and running
 * totals in Counters. init must run before anything else; it opens an autocommit connection, a
 * transaction connection with autocommit off and a second autocommit connection for body reads,
 * and prepares most statements on them. Methods that call checkTxLock (most end in Tx) work on the
 * transaction connection under m_dbqLock, which is taken on demand and released by commit or
 * rollback. Methods that call checkAutoAccess throw if that lock is held, then run on an
 * autocommit connection, mostly holding m_dbqLock for that one statement. Tracking and sequence
 * numbers arrive as longs and are bound as strings from m_db.convertTrackingString.
 */
package progress.message.dbq.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.MgramSerializer;
import progress.message.broker.MsgRestorePos;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.jdbc.SyncLock;
import progress.message.dbq.IDbMsgDeleteListener;
import progress.message.dbq.IPubSubDBQ;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbRef;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.dbsc.data.impl.DbUndelMsg;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * One instance serves one JDBCDatabase; table and index names come from m_db.table, so the SQL
 * text is built per instance in init rather than held in static constants.
 */
public class PubSubDBQImplSQL extends DebugObject implements IPubSubDBQ {

   /**
    * Every statement prepared on this connection is run only after checkAutoAccess, so a thread
    * with an open transaction on m_txConn cannot also issue autocommit work through it.
    */
   private Connection m_autoConn;   // for access when not in a transaction (e.g. auto commit is on)
   /**
    * All inserts, updates and deletes made by the transactional methods accumulate here until
    * commit() or rollback(); because its statements share one transaction, they are only run while
    * m_dbqLock is held.
    */
   private Connection m_txConn;  // connection, inTx
   /**
    * Used for message body reads by getMgram; access to it is serialized through m_shortConn1Lock
    * instead of m_dbqLock, so body reads do not wait for a transaction that holds m_dbqLock.
    */
   private Connection m_shortConn1;
   private JDBCDatabase m_db;
   /**
    * Set from bit 0x40 of debugFlags in the constructor; it gates the extra debug lines for
    * implicit transactions, serialized-size mismatches and counter updates.
    */
   boolean DEBUG1;
   /**
    * True only while the current hold on m_dbqLock was taken by checkTxLock rather than by an
    * explicit acquireLock; commit and rollback clear it and release the lock, so an explicitly
    * taken lock survives commit and must be released by the caller.
    */
   private boolean m_implicitTx;
   /**
    * Guards m_getMessageBody, whose bound parameter and open result set are shared state that two
    * threads must not use at the same time.
    */
   private Object m_shortConn1Lock = new Object();
   private IDbMsgDeleteListener m_dbMsgDeleteListener;

   /**
    * Each statement is bound to one connection in init, and that choice, not the field name,
    * decides whether it runs inside the transaction; for example m_getMsgCountAndSize and
    * m_delAllUndelMsgs run on m_txConn although their names lack the Tx suffix.
    */
   private PreparedStatement m_getMessageSizeTx;
   private PreparedStatement m_getMessageBody;
   private PreparedStatement m_getMessageBodyTx;
   private PreparedStatement m_getMsgRefCount;
   private PreparedStatement m_getMsgRefCountBatch;
   private PreparedStatement m_getUndelExpCidsBatch;
   private PreparedStatement m_getUndelClientsByMsg;
   private PreparedStatement m_getUndelClientsByMsgTx;
   private PreparedStatement m_getAllUndelMessageIDs;
   private PreparedStatement m_getJmsRedelivered;
   private PreparedStatement m_getMsgCountAndSize;
   private PreparedStatement m_getMsgIds;
   private PreparedStatement m_getMsgIdsGT;
   private PreparedStatement m_getUndelExpIdsBatch;
   private PreparedStatement m_delUndelMsg;
   private PreparedStatement m_delAllUndelMsgs;
   private PreparedStatement m_getIndividualMessageCountTx;
   /**
    * Prepared on m_shortConn1, the same autocommit connection that getMgram reads bodies from.
    */
   private PreparedStatement m_updateRedelivery; // autocommit Stmt
   private PreparedStatement m_updateRedeliveryTx;
   private PreparedStatement m_addMsg;
   /**
    * Its SQL writes a literal null for Expiration, so it takes five parameters instead of six;
    * addMessageTx picks it when the message has no TTE and m_db.m_dbdatenull is set.
    */
   private PreparedStatement m_addMsgNullExp;
   private PreparedStatement m_addUndeliveredMsg;
   /**
    * Same arrangement as m_addMsgNullExp for UndelMsgs: Expiration is a literal null, leaving
    * eight parameters, and addUndelMsgTx picks it when no expiration is given and m_dbdatenull is
    * set.
    */
   private PreparedStatement m_addUndeliveredMsgNullExp;
   private PreparedStatement m_delMessage;
   private PreparedStatement m_delSavedMsg;
   private PreparedStatement m_delSavedMsgs;
   private PreparedStatement m_delSavedMsgsLEtrk;
   private PreparedStatement m_updateDeliveryInfo;
   /**
    * The literal null for Expiration removes one parameter, so parameters after MessageSize shift
    * down by one; updateDeliveryInfoTx relies on this when it numbers the remaining parameters.
    */
   private PreparedStatement m_updateDeliveryInfoNullExp;
   private PreparedStatement m_updateUndelSubjectIdsTx;
   private PreparedStatement m_getUndelSubjectIdsTx;
   private PreparedStatement m_getRedelMultiSubjectTx;
   /**
    * Selects rows whose MessageId lies in an inclusive range and whose Persistent column matches
    * the bound flag, ordered by MessageId so getSyncUndelMessagesTx can keep all rows of one
    * message together.
    */
   private PreparedStatement m_getSyncUndelGELETrkTx;
   private PreparedStatement m_getMgramInfoFromJMSMessageID;
   private PreparedStatement m_getClientInfoFromJMSMessageID;
   /**
    * The Counters update has no where clause, so it rewrites every row; updateCountersInternal
    * inserts the first row when this update changes nothing.
    */
   private PreparedStatement m_updateCounters;
   private PreparedStatement m_updateCountersTx;


//*****************************************************
// Some new statements to support sender-owns-durables
//*****************************************************

   /**
    * We cannot have static string variables, as this will be used for multiple
    * databases, and the table prefix may vary.
    */

   // undelivered messages for this client
   private String m_SgetUndelClientMsgs;
   // undelivered messages for this client - legacy queries
   private String m_SgetUndelClientMsgsGTTrkOrGTSeq;
   /**
    * Parameters are the client id, an exclusive lower MessageId bound and the current time for the
    * expiration filter; buildRestoreQueryForSMODurable also uses it when both positions carry only
    * a tracking number.
    */
   private String m_SgetUndelClientMsgsGTTrk;
   // undelivred messages without expiration - batch
   private String m_SgetUndelClientMsgsNoExp;
   /**
    * No expiration filter; parameters are client id, tracking bound and sequence bound, and a row
    * qualifies when it is past either of them.
    */
   private String m_SgetUndelClientMsgsGTTrkOrGTSeqNoExp;
   /**
    * Selects the half-open MessageId range (lower, upper] for a client without an expiration
    * filter; getCountSizeFromPosTx binds the caller's offset and target ids to it.
    */
   private String m_SgetUndelClientMsgsGTTrkAndLTEqTrkNoExp;
   private String m_SgetUndelClientMsgsGTTrkNoExp;
   
   // queries to support resynch after create or connect
   private String m_SgetUndelClientRemoteMsgsforSMODurable;
   /**
    * Remote-only variants: besides the client id, the first flag parameter is bound to true so
    * only rows with FromRemoteBroker set are returned, and the time parameter comes last.
    */
   private String m_SgetUndelClientRemoteMsgsGTTrkforSMODurable;
   private String m_SgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable;
   /**
    * Parameter order is client id, the origin flag whose rows are all returned, the origin flag
    * whose rows must be past the tracking or sequence bound, tracking, sequence, then current
    * time.
    */
   private String m_SgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable;
   /**
    * Parameter order is client id, origin flag with a tracking-only bound, that tracking, the
    * other origin flag, its tracking and sequence bounds, then current time.
    */
   private String m_SgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable;
   /**
    * Holds the same SQL text as the field above; buildRestoreQueryForSMODurable binds its two
    * origin flags in the opposite order, so here remote rows are unrestricted and local rows are
    * bounded.
    */
   private String m_SgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable;
   /**
    * Same SQL shape as m_SgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable; the binder
    * gives the tracking-only bound to remote rows and the tracking-or-sequence bound to local
    * rows.
    */
   private String m_SgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable;
   /**
    * Eight parameters: client id, then flag, tracking and sequence for one origin, the same three
    * for the other origin, and current time last.
    */
   private String m_SgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable;
   
   // Client info from JMS Message Id
   private String m_SgetClientInfoFromJMSMessageID;
   // Mgram info from JMS Message Id
   private String m_SgetMgramInfoFromJMSMessageID;
   // expired messages first time
   private String m_SgetExpMsgs;
   // expired messages restart after good tracking number
   private String m_SgetExpMsgsGT;
   /**
    * Package-visible copy of the redelivery update SQL that both m_updateRedelivery and
    * m_updateRedeliveryTx were prepared from.
    */
   String m_SupdateRedelivery;
   /**
    * Package-visible copy of the body select used by m_getMessageBody and m_getMessageBodyTx.
    */
   String m_SgetMessage;

//****************************************************

   /**
    * Each DBQ implementation needs its own SyncLock instance
    * to synchronize access to the upper level of the DBQ
    *
    */
   private SyncLock m_dbqLock = new SyncLock();
   private SyncLock m_autoLock = new SyncLock();

   /**
    * Only records the database and the debug flag; no connection exists until init() runs, so
    * every data method depends on init having been called first.
    */
   public PubSubDBQImplSQL(JDBCDatabase db) {
      if (DebugState.GLOBAL_DEBUG_ON)
      {
         debugName("PubSubDBQImplSQL ");
      }
      // Example: debugFlags 0x41 gives 0x41 & 0x40 = 0x40, which is greater than zero, so DEBUG1
      // becomes true.
      DEBUG1 = (debugFlags & 0x40) > 0;
      m_db = db;
   }

   /**
    * Builds every SQL string for this database's table prefix and prepares the long-lived
    * statements; queries whose text depends on which positions a caller supplies are kept as
    * strings and prepared per call.
    */
   public void init() throws EDatabaseException {

      try {
         /* Obtain an autocommit connection and a connection for
          * use in a transaction.
          */
         m_autoConn = m_db.newConnection();
         // With autocommit on, each statement on this connection commits by itself, so reads made
         // through it do not join the transaction on m_txConn.
         m_autoConn.setAutoCommit(true);
         m_txConn = m_db.newConnection();
         // Autocommit off makes the Tx methods' changes one unit that becomes visible to other
         // connections only at commit().
         m_txConn.setAutoCommit(false);
         m_shortConn1 = m_db.newConnection();
         m_shortConn1.setAutoCommit(true);

         // Six parameters in column order; MessageSize receives the tracked size and Expiration
         // either a date, a timestamp or the null sentinel.
         String aMsg = "insert into " + m_db.table("Messages") +
                       " ( MessageId, SequenceNumber, MessageSize, Expiration, JMSMessageID, MessageBody ) " +
                       " values (?, ?, ?, ?, ?, ?)";

         // Five parameters: MessageId, SequenceNumber, MessageSize, JMSMessageID and MessageBody,
         // because Expiration is written as literal null.
         String aMsgNullExp = "insert into " + m_db.table("Messages") +
                 " ( MessageId, SequenceNumber, MessageSize, Expiration, JMSMessageID, MessageBody ) " +
                 " values (?, ?, ?, null, ?, ?)";

         // Nine parameters in column order, matching the numbering in addUndelMsgTx when an
         // expiration value is bound.
         String aUdm = "insert into " + m_db.table("UndelMsgs") +
                       " ( ClientId, MessageId, SequenceNumber, MessageSize, Redelivery, Expiration, FromRemoteBroker, Persistent, UndelSubjectIds  ) " +
                       " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

         String aUdmNullExp = "insert into " + m_db.table("UndelMsgs" ) +
                 " ( ClientId, MessageId, SequenceNumber, MessageSize, Redelivery, Expiration, FromRemoteBroker, Persistent, UndelSubjectIds  ) " +
                 " values (?, ?, ?, ?, ?, null, ?, ?, ?)";
         
         String gMsg = "select b.MessageBody from " + m_db.table("Messages")
                       + " b where b.MessageId = ? ";


         String gMsz = "select b.MessageSize from " + m_db.table("Messages")
                       + " b where b.MessageId = ? ";

          // Used by mgamExistsTx, which treats any count above zero as the message existing.
          String gMsc = "select count(*) from " + m_db.table("Messages")
                        + " b where b.MessageId = ? ";

       m_SgetMessage = gMsg;

         String gAllIds =
            "select MessageId from " + m_db.table("Messages");

        // Returns one row per client referencing a message; getUndelClientsByMsgInternal reads its
        // columns by position 1 to 8 in exactly this order, so reordering the select list breaks
        // that reader.
        String gUmcg = "select ClientId, SequenceNumber, Redelivery, Expiration, MessageSize, FromRemoteBroker, Persistent, UndelSubjectIds from " +
                       m_db.table("UndelMsgs") +
                       " where MessageId = ?";

        // client info from jmsMessageID
        String gUmcgReconnect = null;
        // When m_db.DB_NAME contains this marker, the query carries that database's index and
        // join-strategy hint clauses; the same branch recurs below for several statements, and
        // each hinted form keeps the parameters and result columns of its plain form.
        if (m_db.DB_NAME.indexOf("Cloudscape") != -1) {
          gUmcgReconnect = "select b.ClientId, b.SequenceNumber, b.Redelivery, b.Expiration, b.MessageId"
                            + " from " + m_db.table("Messages") + " a " + " properties  index = " +
                            m_db.table("MsgIdx2") + " , "
                            + m_db.table("UndelMsgs") + " b "
                            + " properties  index = " +
                            m_db.table("UnDlMsgIdx2") + " ,joinStrategy=NESTEDLOOP "
                            + " where a.JMSMessageID = ? and b.ClientID = ? and a.MessageId = b.MessageId";

        } else {
          // Joins on MessageId; the first parameter matches JMSMessageID on Messages and the
          // second ClientId on UndelMsgs, and getClientInfofromJMSMessageIDTx reads the five
          // columns by position.
          gUmcgReconnect = "select b.ClientId, b.SequenceNumber, b.Redelivery, b.Expiration, b.MessageId"
                            + " from " + m_db.table("Messages") + " a, "
                            + m_db.table("UndelMsgs") + " b "
                            + " where a.JMSMessageID = ? and b.ClientID = ? and a.MessageId = b.MessageId";
        }

        // mgram info from jmsMessageID
        String gMgrminfo = "select MessageId, SequenceNumber, MessageSize from " + m_db.table("Messages") +
                " where JMSMessageID = ?";

        m_SgetClientInfoFromJMSMessageID = gUmcgReconnect;
        m_SgetMgramInfoFromJMSMessageID = gMgrminfo;

        // remote messages only
        String gUcli = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from " +
                       m_db.table("UndelMsgs") +
                       " where ClientId = ? and FromRemoteBroker = ? and (Expiration > ? or Expiration is null) " +
                       " order by ClientId, MessageId";

        // remote messages after the given tracking number
        String gUcliGTTrk = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from " +
                            m_db.table("UndelMsgs") +
                            " where ClientId = ? and FromRemoteBroker = ? and MessageId > ? and (Expiration > ? or Expiration is null)" +
                            " order by ClientId, MessageId";

        // remote messages after the given tracking or sequence number
        String gUcliGTTrkOrGTSeq = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from " +
                                   m_db.table("UndelMsgs") +
                                   " where ClientId = ? and FromRemoteBroker = ? and (MessageId > ? or SequenceNumber > ?) and (Expiration > ? or Expiration is null) " +
                                   " order by ClientId, MessageId";

        // all messages of one origin, or messages of the other origin
        // after the given tracking or sequence number
        String gUcliRemoteGTTrkOrGTSeqLocalSMODurable = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from "
                                       + m_db.table("UndelMsgs") + " where ClientId = ? "
                                       + " and (FromRemoteBroker = ? or (FromRemoteBroker = ? and (MessageId > ? or SequenceNumber > ?)) )"
                                       + " and (Expiration > ? or Expiration is null) " + " order by ClientId, MessageId";

        // messages of one origin after the given tracking number, or messages
        // of the other origin after the given tracking or sequence number
        String gUcliRemoteGTTrkOrGTSeqLocalGTTrkSMODurable = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from "
                                       + m_db.table("UndelMsgs") + " where ClientId = ? "
                                       + " and ((FromRemoteBroker = ? and MessageId > ?) or (FromRemoteBroker = ? and (MessageId > ? or SequenceNumber > ?)) )"
                                       + " and (Expiration > ? or Expiration is null) " + " order by ClientId, MessageId";

        // Same condition and parameter order as gUcliRemoteGTTrkOrGTSeqLocalSMODurable; the two
        // are kept in separate fields so each branch of buildRestoreQueryForSMODurable has its own
        // string.
        String gUcliRemoteLocalGTTrkOrGTSeqSMODurable = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from "
                                       + m_db.table("UndelMsgs") + " where ClientId = ? "
                                       + " and (FromRemoteBroker = ? or (FromRemoteBroker = ? and (MessageId > ? or SequenceNumber > ?)) )"
                                       + " and (Expiration > ? or Expiration is null) " + " order by ClientId, MessageId";

        // Same condition shape as gUcliRemoteGTTrkOrGTSeqLocalGTTrkSMODurable; which origin gets
        // the tracking-only bound is decided by the order in which the flags are bound.
        String gUcliRemoteGTTrkLocalGTTrkOrGTSeqSMODurable = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from "
                                       + m_db.table("UndelMsgs") + " where ClientId = ? "
                                       + " and ((FromRemoteBroker = ? and MessageId > ?) or (FromRemoteBroker = ? and (MessageId > ? or SequenceNumber > ?)) )"
                                       + " and (Expiration > ? or Expiration is null) " + " order by ClientId, MessageId";

        // messages of either origin after their own tracking or sequence number
        String gUcliRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqSMODurable = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from "
                                       + m_db.table("UndelMsgs") + " where ClientId = ? "
                                       + " and ((FromRemoteBroker = ? and (MessageId > ? or SequenceNumber > ?))"
                                       + " or (  FromRemoteBroker = ? and (MessageId > ? or SequenceNumber > ?))) "
                                       + " and (Expiration > ? or Expiration is null) " + " order by ClientId, MessageId";

        m_SgetUndelClientRemoteMsgsforSMODurable = gUcli;
        m_SgetUndelClientRemoteMsgsGTTrkforSMODurable = gUcliGTTrk;
        m_SgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable = gUcliGTTrkOrGTSeq;
        m_SgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable = gUcliRemoteGTTrkOrGTSeqLocalSMODurable;        
        m_SgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable = gUcliRemoteGTTrkOrGTSeqLocalGTTrkSMODurable;
        m_SgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable = gUcliRemoteLocalGTTrkOrGTSeqSMODurable;
        m_SgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable = gUcliRemoteGTTrkLocalGTTrkOrGTSeqSMODurable;
        m_SgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable = gUcliRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqSMODurable;

        // Expired bodies are found through Messages.Expiration against a time bound at run time;
        // ordering by MessageId lets callers page with gExpMsgsGT, passing the last id they saw.
        String gExpMsgs = "select MessageId from " + m_db.table("Messages")
                          + " where Expiration < ? order by MessageId";

        String gExpMsgsGT = "select MessageId from " + m_db.table("Messages")
                            + " where MessageId > ? and Expiration < ? order by MessageId";

        if(m_db.DB_NAME.indexOf("Cloudscape") != -1){
          gExpMsgs = "select MessageId from " + m_db.table("Messages")
                     + " properties index = " + m_db.table("MsgIdx")
                     + " where Expiration < ?" + " order by MessageId" ;

          gExpMsgsGT = "select MessageId from " + m_db.table("Messages")
                       + " properties index = " + m_db.table("MsgIdx")
                       + " where MessageId > ? and Expiration < ? order by MessageId";
        }
        m_SgetExpMsgs = gExpMsgs;
        m_SgetExpMsgsGT = gExpMsgsGT;

        // Counts the UndelMsgs rows still pointing at one message; getMsgRefCount(long) returns
        // this count.
        String gSaveUndelmsSharedSql = "select count(*) from " + m_db.table("UndelMsgs")
                                       + " where MessageId = ?";
        // Distinct MessageIds within an inclusive range, with no expiration test;
        // getMsgRefCount(long, long) turns them into a table.
        String gSaveUndelmsUnique  = "select distinct MessageId from " + m_db.table("UndelMsgs")
                                     + " where MessageId >= ? and MessageId <= ? order by MessageId";
        // Distinct MessageIds in the inclusive range that have at least one row expiring before
        // the bound time.
        String gSaveUndelmsuExp = "select distinct MessageId from " + m_db.table("UndelMsgs")
                                  + " where MessageId >= ? and MessageId <= ? and Expiration < ? order by MessageId";

        // Per-row details of expired rows in the range; getUndelExpCIdsBatch reads the six columns
        // by position in this order.
        String gCdbgupExp =  "select ClientId, MessageId, SequenceNumber, Redelivery, Expiration, MessageSize from " +
                             m_db.table("UndelMsgs") +
                             " where MessageId >= ? and MessageId <= ? and Expiration < ?";


        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
          gSaveUndelmsSharedSql  = "select count(*) from " + m_db.table("UndelMsgs")
                                   + " properties index = " + m_db.table("UnDlMsgIdx1")
                                   + " where MessageId = ?";

          gSaveUndelmsUnique  = "select distinct MessageId from " + m_db.table("UndelMsgs")
                                + " properties index = " + m_db.table("UnDlMsgIdx1")
                                + " where MessageId >= ? and MessageId <= ? order by MessageId";

          gSaveUndelmsuExp = "select distinct MessageId from " + m_db.table("UndelMsgs")
                             + " properties index = " + m_db.table("UnDlMsgIdx1")
                             + " where MessageId >= ? and MessageId <= ? and Expiration < ? order by MessageId";


          gCdbgupExp =  "select ClientId, MessageId, SequenceNumber, Redelivery, Expiration, MessageSize from " +
                        m_db.table("UndelMsgs") +
                        " properties index = " +
                        m_db.table("UnDlMsgIdx1") +
                        " where MessageId >= ? and MessageId <= ? and Expiration < ?";

        }
        


        // Removes every row of one client up to and including a MessageId bound;
        // delUndelMsgsCidTx(long, long, int) picks the bound.
        String gCdsavmg = "delete from " + m_db.table("UndelMsgs") +
                          " where ClientId = ? and MessageId <= ?";

        String dMsg = "delete from " + m_db.table("Messages") + " where MessageId = ?";

        // Deletes at most the one row for a client and message, because both key columns are
        // bound.
        String dsMsg =  "delete from " + m_db.table("UndelMsgs") +
                        " where ClientId = ? and MessageId = ?";

       if(m_db.DB_NAME.indexOf("Cloudscape") != -1) {
        dsMsg =  "delete from " + m_db.table("UndelMsgs") + " properties index = "
                 + m_db.table("UnDlMsgIdx2") + " where ClientId = ? and MessageId = ?";
       }


        // Deletes all rows of one client regardless of message.
        String dmMsg = "delete from " + m_db.table("UndelMsgs") +
                       " where ClientId = ?";

       //delUndelmsg
        String delWhereMsgIdIsParam = " where MessageId = ?";

        // The hint is appended before the where clause is added, so the statement keeps the order:
        // table, hint, condition.
        String delDeleteUndel = "delete from " + m_db.table("UndelMsgs");

        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
          delDeleteUndel = delDeleteUndel + " properties index = "
                           + m_db.table("UnDlMsgIdx1");
        }

        String delUndelms = delDeleteUndel + delWhereMsgIdIsParam ;

        // Without a where clause this statement removes every UndelMsgs row.
        String delAllUndelms = delDeleteUndel;

        // Returns the row count and the sum of MessageSize for one client; with no rows the sum is
        // SQL NULL, which ResultSet.getLong reads as 0.
        String gSavedMessageClientCount = "select count(*), sum(MessageSize) from " +
                                          m_db.table("UndelMsgs") + " where ClientId = ?";

        // Three parameters in the order SequenceNumber, TopicDBSize, MessageId, matching
        // updateCountersInternal.
        String uCdel = "update " + m_db.table("Counters")
                       + " set SequenceNumber = ?, TopicDBSize = ?, MessageId = ? ";

        // Parameters are Redelivery, ClientId, MessageId, matching the order bound by
        // updateRedeliveryInternal.
        String uMsg = "update " + m_db.table("UndelMsgs")
               + " set Redelivery = ?"
               + " where ClientId = ? and MessageId = ?";

        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
          uMsg = "update " + m_db.table("UndelMsgs")
                 + " properties index = " + m_db.table("UnDlMsgIdx2")
                 + " set Redelivery = ?"
                 + " where ClientId = ? and MessageId = ?";
        }

        String uRdel = uMsg;
        m_SupdateRedelivery = uRdel;

        String gJmsRedelivery = "select Redelivery from " + m_db.table("UndelMsgs") + " where ClientId = ? and MessageId = ?";

        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
          gJmsRedelivery = "select Redelivery from " + m_db.table("UndelMsgs")
                           + " properties index = " + m_db.table("UnDlMsgIdx2")
                           + " where ClientId = ? and MessageId = ?";

        }

        // All message ids in ascending order; gMsgIdsGT adds a strict lower bound so
        // getAllMessageIDs can continue after the last id it returned.
        String gMsgIds = "select MessageId from " + m_db.table("Messages") +
                         " order by MessageId";

        String gMsgIdsGT = "select MessageId from " + m_db.table("Messages")
                           + " where MessageId > ? order by MessageId";

        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
          gMsgIds = "select MessageId from " + m_db.table("Messages")
                    + " properties index = " + m_db.table("MsgIdx")
                    + " order by MessageId";


          gMsgIdsGT = "select MessageId from " + m_db.table("Messages")
                      + " properties index = " + m_db.table("MsgIdx")
                      + " where MessageId > ? order by MessageId";

        }

        // Parameters are the inclusive minimum and maximum MessageId and the Persistent flag;
        // getSyncUndelMessagesTx reads columns 1 to 8 by position.
        String gSyncUndelmgs = "select ClientId, MessageId, SequenceNumber, MessageSize, Redelivery, Expiration,"
                               + " FromRemoteBroker,Persistent, UndelSubjectIds "
                               + " from " + m_db.table("UndelMsgs")
                               + " where (MessageId >= ?) and (MessageId <= ?) and (Persistent = ?)"
                               + " order by MessageId";

        // Binds client id and current time; rows with a null Expiration are always kept. The NoExp
        // variants below drop the time parameter and the filter entirely.
        String gUndms = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from " +
                        m_db.table("UndelMsgs") + " where ClientId = ? and (Expiration > ? "
                        + " or Expiration is null)" + " order by ClientId, MessageId";

        String gUndmsNex  = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds  from " +
                            m_db.table("UndelMsgs") + " where ClientId = ? "
                            + " order by ClientId, MessageId";


        // Example with tracking 100 and sequence 7: a row with MessageId 90 and SequenceNumber 8
        // is returned, while a row with MessageId 90 and SequenceNumber 7 is not.
        String gUndmsTrkOrTrk = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds from " +
                                m_db.table("UndelMsgs") + " where ClientId = ? and (MessageId > ? "
                                + "or SequenceNumber > ?) and (Expiration > ? "
                                + " or Expiration is null)" + " order by ClientId, MessageId";

        String gUndmsTrk  = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds  from "
                            + m_db.table("UndelMsgs") + " where ClientId = ? and (MessageId > ?) "
                            + "and (Expiration > ? " + " or Expiration is null)" + " order by ClientId, MessageId";

        String gUndmsTrkNex = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds  from " +
                              m_db.table("UndelMsgs") + " where ClientId = ? and (MessageId > ?) "
                              + " order by ClientId, MessageId";


        String gUndmsTrkOrTrkNex = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds  from " +
                                   m_db.table("UndelMsgs") + " where ClientId = ? and (MessageId > ? "
                                   + "or SequenceNumber > ?) "
                                   + " order by ClientId, MessageId";

        // Example: bounds 10 and 12 return rows with MessageId 11 and 12 but not 10 or 13.
        String gUndmsTrkAndLtEqTrkNex = "select ClientId, MessageId, SequenceNumber, Redelivery, MessageSize, FromRemoteBroker, UndelSubjectIds  from " +
                                        m_db.table("UndelMsgs") + " where ClientId = ? and MessageId > ? and (MessageId <= ?)"
                                        + " order by ClientId, MessageId";

        m_SgetUndelClientMsgs = gUndms;
        m_SgetUndelClientMsgsNoExp = gUndmsNex;
        m_SgetUndelClientMsgsGTTrkOrGTSeq = gUndmsTrkOrTrk;
        m_SgetUndelClientMsgsGTTrkOrGTSeqNoExp = gUndmsTrkOrTrkNex;
        m_SgetUndelClientMsgsGTTrk = gUndmsTrk;
        m_SgetUndelClientMsgsGTTrkNoExp = gUndmsTrkNex;
        m_SgetUndelClientMsgsGTTrkAndLTEqTrkNoExp = gUndmsTrkAndLtEqTrkNex;

        String updateDeliveryInfoSql = null;

        // Nine parameters: Redelivery, SequenceNumber, MessageSize, Expiration, FromRemoteBroker,
        // Persistent, UndelSubjectIds, then ClientId and MessageId for the where clause.
        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
          updateDeliveryInfoSql = "update " + m_db.table("UndelMsgs") +
                                  " properties index = " + m_db.table("UnDlMsgIdx2") +
                                  " set Redelivery = ?, SequenceNumber = ?, MessageSize = ?, Expiration = ?, FromRemoteBroker = ?, Persistent = ?, UndelSubjectIds = ?"
                                  + " where ClientId = ? and MessageId = ?";
        } else {
          updateDeliveryInfoSql = "update " + m_db.table("UndelMsgs") +
           " set Redelivery = ?, SequenceNumber = ?, MessageSize = ?, Expiration = ?, FromRemoteBroker = ?, Persistent = ?, UndelSubjectIds = ?"
           + " where ClientId = ? and MessageId = ?";
        }

        
        // The literal null sits between SequenceNumber and MessageSize in the set list, but
        // placeholders are numbered by position, so MessageSize is still parameter 3 and the rest
        // shift down by one.
        String updateDeliveryInfoNullExpSql = null;
        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
          updateDeliveryInfoNullExpSql = "update " + m_db.table("UndelMsgs") +
                  " properties index = " + m_db.table("UnDlMsgIdx2") +
                  " set Redelivery = ?, SequenceNumber = ?, Expiration = null, MessageSize = ?, FromRemoteBroker = ?, Persistent = ?, UndelSubjectIds = ?"
                  + " where ClientId = ? and MessageId = ?";
        }
        else{
          updateDeliveryInfoNullExpSql = "update " + m_db.table("UndelMsgs") +
                  " set Redelivery = ?, SequenceNumber = ?, Expiration = null, MessageSize = ?, FromRemoteBroker = ?, Persistent = ?, UndelSubjectIds = ?"
                  + " where ClientId = ? and MessageId = ?";
        }
                      
        // subject acks for MultiSubject.setupConsumers

        String getUndelSubjectIdsSql = null;
        // Reads one row's subject ids for delUndelMsgSubjectCidTx.
        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
            getUndelSubjectIdsSql = "select UndelSubjectIds from " + m_db.table("UndelMsgs") +
                " properties index = " + m_db.table("UnDlMsgIdx2") +
                " where ClientId = ? and MessageId = ?";

        }
        else
        {
            getUndelSubjectIdsSql = "select UndelSubjectIds from " + m_db.table("UndelMsgs") +
                " where ClientId = ? and MessageId = ?";
        }

        // Rows of one client with the given Redelivery value that carry subject ids;
        // retrieveSubjectAckMappingsTx binds Redelivery to true.
        String getRedelMultiSubjectSql = "select MessageId, UndelSubjectIds from " + m_db.table("UndelMsgs") +
                        " where ClientId = ? and Redelivery = ? and UndelSubjectIds is not null";

        // Rewrites only the subject id column of one row; delUndelMsgSubjectCidTx calls it after
        // removing an id.
        String updateUndelSubjectIdsSql = null;
        if(m_db.DB_NAME.indexOf("Cloudscape") != -1)
        {
            updateUndelSubjectIdsSql = "update " + m_db.table("UndelMsgs") +
                " properties index = " + m_db.table("UnDlMsgIdx2") +
                " set UndelSubjectIds = ? " +
                " where ClientId = ? and MessageId = ?";
        }
        else
        {
            updateUndelSubjectIdsSql = "update " + m_db.table("UndelMsgs") +
                " set UndelSubjectIds = ?" +
                " where ClientId = ? and MessageId = ?";
        }

         // *********************  PreparedStatements  *************************
         m_addMsg   = m_txConn.prepareStatement(aMsg);
         // Statements prepared on m_txConn take part in the open transaction, so their effects and
         // reads include uncommitted changes of that transaction.
         m_addMsgNullExp = m_txConn.prepareStatement(aMsgNullExp);
         m_addUndeliveredMsg = m_txConn.prepareStatement(aUdm);
         m_addUndeliveredMsgNullExp = m_txConn.prepareStatement(aUdmNullExp);
         m_updateRedeliveryTx = m_txConn.prepareStatement(uRdel);
         m_delSavedMsg = m_txConn.prepareStatement(dsMsg);
         m_getClientInfoFromJMSMessageID   = m_txConn.prepareStatement(gUmcgReconnect);
         m_getMgramInfoFromJMSMessageID = m_txConn.prepareStatement(gMgrminfo);
         m_getMessageBodyTx = m_txConn.prepareStatement(gMsg);
         m_getMsgCountAndSize = m_txConn.prepareStatement(gSavedMessageClientCount);
         // These two use m_shortConn1, so body reads made by getMgram do not pass through
         // m_autoConn or m_txConn.
         m_updateRedelivery = m_shortConn1.prepareStatement(uRdel);
         m_getMessageBody = m_shortConn1.prepareStatement(gMsg);
         // The counters update is prepared on both connections: the transactional copy commits
         // with the caller's transaction, the autocommit copy commits immediately.
         m_updateCountersTx = m_txConn.prepareStatement(uCdel);
         m_updateCounters = m_autoConn.prepareStatement(uCdel);
         m_delMessage = m_txConn.prepareStatement(dMsg);
         m_getMessageSizeTx = m_txConn.prepareStatement(gMsz);
         m_getIndividualMessageCountTx = m_txConn.prepareStatement(gMsc);
         m_getSyncUndelGELETrkTx = m_txConn.prepareStatement(gSyncUndelmgs);

         m_delSavedMsgs = m_txConn.prepareStatement(dmMsg);
         m_delSavedMsgsLEtrk = m_txConn.prepareStatement(gCdsavmg);

         // Readers prepared on m_autoConn see only committed data and are run only after
         // checkAutoAccess.
         m_getMsgRefCount = m_autoConn.prepareStatement(gSaveUndelmsSharedSql);
         m_getMsgRefCountBatch = m_autoConn.prepareStatement(gSaveUndelmsUnique);
         m_getUndelExpIdsBatch = m_autoConn.prepareStatement(gSaveUndelmsuExp);
         m_getUndelExpCidsBatch = m_autoConn.prepareStatement(gCdbgupExp);
         m_getMsgIds = m_autoConn.prepareStatement(gMsgIds);
         m_getMsgIdsGT = m_autoConn.prepareStatement(gMsgIdsGT);
         m_getUndelClientsByMsg = m_autoConn.prepareStatement(gUmcg);
         // The same SQL as m_getUndelClientsByMsg, prepared on m_txConn so getUndelClientsByMsgTx
         // also sees rows inserted or changed in the current transaction.
         m_getUndelClientsByMsgTx = m_txConn.prepareStatement(gUmcg);
         m_delUndelMsg = m_txConn.prepareStatement(delUndelms);
         m_delAllUndelMsgs = m_txConn.prepareStatement(delAllUndelms);

         m_getJmsRedelivered = m_autoConn.prepareStatement(gJmsRedelivery);

         m_getAllUndelMessageIDs = m_autoConn.prepareStatement(gAllIds);

         m_updateDeliveryInfo = m_txConn.prepareStatement(updateDeliveryInfoSql);
         m_updateDeliveryInfoNullExp = m_txConn.prepareStatement(updateDeliveryInfoNullExpSql);

         m_updateUndelSubjectIdsTx = m_txConn.prepareStatement(updateUndelSubjectIdsSql);
         m_getUndelSubjectIdsTx = m_txConn.prepareStatement(getUndelSubjectIdsSql);
         m_getRedelMultiSubjectTx = m_txConn.prepareStatement(getRedelMultiSubjectSql);

      }
      catch(SQLException sqx) {
         // Any SQL failure during setup goes to m_db.handleSQLException; statements after the
         // failing one are not prepared.
         m_db.handleSQLException(sqx);
      }
   }

   /*
    * Transactional access methods will not acquire db lock - use
    * commit/rollback to control lock state.
    */
   /** commit **/
   public void commit() throws EDatabaseException {
      // checkTxLock runs first so that a commit issued while the lock is not held takes it
      // implicitly and the finally block then releases it again.
      checkTxLock();
      if (DEBUG)
      {
         debug("Commit starting " + Thread.currentThread());
      }
      try {
         m_txConn.commit();
      }
      catch (SQLException sqx) {
         m_db.handleSQLException(sqx);
      }
      finally {
         // Only an implicitly taken lock is released here; a lock taken through acquireLock stays
         // held across commit until releaseLock is called.
         if (m_implicitTx) {
            m_implicitTx = false;
            releaseLock();
            if (DEBUG1) {
               debug("Completed Implicit transaction (commit); Thread= " +
                     Thread.currentThread());
            }
         }
      }
   }

   /** rollback **/
   public void rollback() throws EDatabaseException {
      // Mirrors commit: the lock is taken implicitly if needed and released afterwards only when
      // it was taken implicitly.
      checkTxLock();
      if (DEBUG)
      {
         debug("Rollback starting " + Thread.currentThread());
      }

      try {
         m_txConn.rollback();
      }
      catch (SQLException sqx) {
         m_db.handleSQLException(sqx);
      }
      finally {
         if (m_implicitTx) {
            m_implicitTx = false;
            releaseLock();
            if (DEBUG1) {
               debug("Completed Implicit transaction (rollback); Thread= " +
                     Thread.currentThread());
            }
         }
      }
   }

   /*
    * Access lock control methods
    */

   public void acquireLock() {
      // Taking the lock explicitly lets a caller group several Tx calls and commit under one hold;
      // that caller must later call releaseLock itself.
      m_dbqLock.acquire();
      if (DEBUG)
      {
         debug("acquireLock: acquired; " + Thread.currentThread());
      }
   }

   public void releaseLock() {
      m_dbqLock.release();
      if (DEBUG)
      {
         debug("ReleaseLock: released; " + Thread.currentThread());
      }
   }

   /**
    * Takes the same m_dbqLock that transactions use, so autocommit statements and transactional
    * work share one lock.
    */
   private void acquireAutoLock() {
      m_dbqLock.acquire();
   }

   private void releaseAutoLock() {
      m_dbqLock.release();
   }

   /**
    * If the lock is not held yet, takes it and marks the transaction implicit, so the next commit
    * or rollback gives it back; later Tx calls in the same transaction find it held and do
    * nothing.
    */
   private void checkTxLock() {
      if (!m_dbqLock.hasLock()) {
         acquireLock();
         m_implicitTx = true;
         if (DEBUG1) {
            debug("Started Implicit transaction Thread= " + Thread.currentThread());
         }
      }
   }

   /**
    * Throws EAssertFailure instead of running autocommit work while m_dbqLock is held; the message
    * describes this as a possible deadlock with the open transaction.
    */
   private void checkAutoAccess() {
      if (m_dbqLock.hasLock()) {
         throw new EAssertFailure("Possible db deadlock; Thread " +
                                  Thread.currentThread() +
                                  " is currently in db transaction; can't use autoCommit Connection");
      }
   }


   // ********************  Data access methods *****************************

   public boolean addMessageTx(IMgram mgram, long tracking, long seq, Date expiration, String jmsMessageId) throws
      EDatabaseException, IOException {
      // Converts the numbers with m_db.convertTrackingString and delegates; the expiration written
      // comes from mgram.getTTE inside the private overload.
      return addMessageTx(mgram,
                          m_db.convertTrackingString(String.valueOf(tracking)),
                          m_db.convertTrackingString(String.valueOf(seq)),
                          expiration,
                          jmsMessageId);
   }

    /**
     * Inserts the serialized message into Messages within the transaction; returns false when the
     * row already exists and the database reports a unique constraint violation, true otherwise.
     */
    private boolean addMessageTx(IMgram mgram, String tracking, String seq, Date expiration, String jmsMessageId) throws
      EDatabaseException, IOException {
      if (DEBUG) {
         debug("addMessageTx starting; trk= " + tracking + " seq= " + seq);
      }

       PreparedStatement usePStmt;
       // The null-expiration statement is used only when the message has no TTE and the database
       // stores missing dates as SQL null.
       if (!mgram.isTTE() && m_db.m_dbdatenull){
           usePStmt = m_addMsgNullExp;
       } else {
           usePStmt = m_addMsg;
       }

       boolean result = true;
       checkTxLock();
       try {
           usePStmt.setString(1, tracking);
           usePStmt.setString(2, seq);

           // The tracked size is stored as MessageSize and also sizes the serialization buffer.
           int len = mgram.getBrokerHandle().getTrackedSize();

           usePStmt.setInt(3, len );

            // With a TTE the expiration is bound as a Timestamp or a java.sql.Date depending on
            // m_dbsettstamp; without one and without null-date support, the sentinel
            // m_null_timestamp or m_null_date is bound.
            if(mgram.isTTE()){
                if(m_db.m_dbsettstamp){
                    usePStmt.setTimestamp(4, new Timestamp(mgram.getTTE()));
                } else {
                    usePStmt.setDate(4, new java.sql.Date(mgram.getTTE()));
                }
            } else {
                 if(!m_db.m_dbdatenull){
                    if (DEBUG) {debug("set expire to m_null_timestamp/date");}
                    if(m_db.m_dbsettstamp){
                      usePStmt.setTimestamp(4, m_db.m_null_timestamp);
                    } else {
                      usePStmt.setDate(4, m_db.m_null_date);
                    }
                 }
            }

           // Example: with a TTE, or without a TTE when m_dbdatenull is false, parameter 4 was
           // bound and the JMS id goes to 5; without a TTE and with m_dbdatenull, the
           // null-expiration SQL is used and the JMS id goes to 4.
           int paramIndex = 4;
           // since we conditionally set #4, next param index may be 4 or 5
           if(mgram.isTTE() || !m_db.m_dbdatenull)paramIndex += 1;

           usePStmt.setString(paramIndex++, jmsMessageId);

           ByteBufferOutputStream bbos = null;
           try {
             // Serialization errors are printed and rethrown as IOException, so no row is inserted
             // for that message.
             bbos = new ByteBufferOutputStream(len);
             MgramSerializer.getMgramSerializer().serialize(bbos, mgram, false);
           }
           catch (IOException ioe) {
             ioe.printStackTrace();
             throw ioe;
           }
           // Debug output reports when the serialized form is longer than the tracked size passed
           // to the buffer.
           if (DEBUG1) {
             int serLen = bbos.size();
             if (len < serLen)debug(
             "message.serializedLength()= " + len +
             " ; written to Db " + serLen);
           }

           // m_dbsetbytes selects between binding the body as a byte array or as a binary stream
           // whose length is the whole buffer.
           if(m_db.m_dbsetbytes == true){
              usePStmt.setBytes(paramIndex++, bbos.getBuffer());
           } else{
              ByteArrayInputStream bais = new ByteArrayInputStream(bbos.getBuffer());
              bais.reset();
              int length = bais.available();   //byte array input stream specific method
              usePStmt.setBinaryStream(paramIndex++, bais, length);
              if (DEBUG){
            	 debug("length is: " + length);
              }
           }

           usePStmt.executeUpdate();
       } catch(SQLException stx){
          if (DEBUG) {
             debug("SQLState = " + stx.getSQLState());
             debug("DB_UNIQUE_CONSTRAINT_ERROR = " + m_db.DB_UNIQUE_CONSTRAINT_ERROR);
          }
          // A duplicate insert is not an error here: it turns into a false return, while every
          // other SQL error goes to m_db.handleSQLException.
          if (m_db.isUniqueConstraintException(stx)) {
             if (DEBUG) {
                debug("Ignoring unique constraint error");
             }

             result = false;
          }
          else {
             m_db.handleSQLException(stx);
          }
       }
       return result;
   }

   /**
    * Converts client id, tracking and sequence numbers to their string forms and delegates to the
    * private overload.
    */
   public boolean addUndelMsgTx(long clientId, long tracking, long seq, boolean redelivery, Date expiration, Date mgrExpiration, int msgSize, 
		                                                   boolean fromRemote, boolean persistent, Collection undelSubjectIds) throws EDatabaseException{
	  String cid = String.valueOf(clientId);
	  String trackingString = m_db.convertTrackingString(String.valueOf(tracking));
      String seqString = m_db.convertTrackingString(String.valueOf(seq));

      return addUndelMsgTx(cid, trackingString, seqString, redelivery, expiration, mgrExpiration, msgSize, fromRemote, persistent, undelSubjectIds);
   }

    /**
     * Inserts one client's undelivered row inside the transaction; returns false when a row for
     * the same key already exists and the database reports a unique constraint violation.
     */
    private boolean addUndelMsgTx(String cid, String tracking, String seq, boolean redelivery, Date expiration, Date mgrExpiration, int messageSize,
					                           boolean fromRemote, boolean persistent, Collection undelSubjectIds) throws EDatabaseException {
	   if (DEBUG) {
			debug("addUndelMsgTx starting; trk= " + tracking + " seq= " + seq);
	   }
	   PreparedStatement usePStmt ;
	   // A null expiration uses the statement with literal null only when the database supports
	   // null dates; otherwise the sentinel is bound below.
	   if (expiration == null && m_db.m_dbdatenull) {
	      usePStmt = m_addUndeliveredMsgNullExp;
	   } else {
	      usePStmt = m_addUndeliveredMsg;
	   }
	   boolean result = true;
	   checkTxLock();
	   try {
		   usePStmt.setString(1, cid);
	       usePStmt.setString(2, tracking);
	       usePStmt.setString(3, seq);
	       usePStmt.setInt(4, messageSize);
	       usePStmt.setBoolean(5, redelivery);

	       // Example: with an expiration the remote flag is parameter 7 and subject ids 9; with a
	       // null expiration on a null-date database the remote flag is 6 and subject ids 8.
	       int paramIndex = 6;
	       if (expiration != null) {
	         if(m_db.m_dbsettstamp){
	          usePStmt.setTimestamp(paramIndex++, new Timestamp(expiration.getTime()));
	         }else {
	        	 usePStmt.setDate(paramIndex++, new java.sql.Date(expiration.getTime()));
	         }
	       } else {
	         if (!m_db.m_dbdatenull) {
	            if (DEBUG) {debug("set expire to m_null_timestamp/date");}
	            if(m_db.m_dbsettstamp)
	            {
	             usePStmt.setTimestamp(paramIndex++, m_db.m_null_timestamp);
	            }else {
	          	 usePStmt.setDate(paramIndex++, m_db.m_null_date);
	            }
	         }
	       }
	       usePStmt.setBoolean(paramIndex++, fromRemote);
	       usePStmt.setBoolean(paramIndex++, persistent);
	       
	       // paramIndex++ passes the current index and then advances it, so subject ids land right
	       // after the Persistent flag.
	       addUndelSubjectIdsToStatement(undelSubjectIds, paramIndex++, usePStmt);
	       
	       usePStmt.executeUpdate();
	    }
	    catch (SQLException stx) {
	      if(m_db.isUniqueConstraintException(stx)) {
	         if (DEBUG) {
	            debug("Ignoring unique constraint error");
	         }
	         result = false;

	      } else {
	         m_db.handleSQLException(stx);
	      }
	   }
	   return result;
	}

   /**
    * Removes one subject id from a row's stored set. Returns false when the row is missing or ids
    * remain; returns true when the column is null or the set became empty. In the empty case the
    * row is not rewritten.
    */
   public boolean delUndelMsgSubjectCidTx(long clientId, long tracking, short subjectTrackingId) throws EDatabaseException {
      if (DEBUG) {
         debug("delUndelMsgSubjectCidTx, client_id is " +
               clientId + " tracking is " + tracking +
               " subject_tracking is " + subjectTrackingId);
      }

      checkTxLock();

      String trackingString = m_db.convertTrackingString(String.valueOf(tracking));

      boolean update = false;
      try {
         m_getUndelSubjectIdsTx.setString(1, String.valueOf(clientId));
         m_getUndelSubjectIdsTx.setString(2, trackingString);
         ResultSet res = m_getUndelSubjectIdsTx.executeQuery();
         boolean hasSubjectIds = res.next();
         if (!hasSubjectIds) {
            return false;
         }

         Collection undelSubjectIds = getUndelSubjectIdsFromResult(res, 1);
         if (undelSubjectIds == null) {
            return true;
         }

    	 // The boxed Short must equal the stored elements, which getUndelSubjectIdsFromResult
    	 // creates as Short, for remove to find a match.
    	 update = undelSubjectIds.remove(new Short(subjectTrackingId));
         if (undelSubjectIds.isEmpty() ) {
            return true;
         }
         if (update) {
            addUndelSubjectIdsToStatement(undelSubjectIds, 1, m_updateUndelSubjectIdsTx);
            m_updateUndelSubjectIdsTx.setString(2, String.valueOf(clientId));
            m_updateUndelSubjectIdsTx.setString(3, trackingString);
            m_updateUndelSubjectIdsTx.executeUpdate();
         }
         return false;
      } catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      return true;
   }
   
   
   /**
    * Builds a table for all redelivered rows of a client that carry subject ids, keyed by message
    * id plus subject id and mapping to the message id. Example: message 1000 with ids {2, 5} gives
    * keys 1002 and 1005, both mapping to 1000.
    */
   public LongHashTable retrieveSubjectAckMappingsTx(long clientId)  throws EDatabaseException {
      if (DEBUG) {
         debug("call into retrieveSubjectAckMappings; client_id= " + clientId);
      }

      LongHashTable result = new LongHashTable();
      PreparedStatement stmt;
      checkTxLock();
      try {
         stmt = m_getRedelMultiSubjectTx;
         stmt.setString(1, String.valueOf(clientId));
         stmt.setBoolean(2, true);

         ResultSet res = stmt.executeQuery();
         Long subjectIdValue;
         if (DEBUG) {
            debug("retrieveSubjectAckMappings; executed query");
         }

         while (res.next()) {
            subjectIdValue = new Long(Long.parseLong(res.getString(1))); // msg id

            HashSet undelSubjectIds = getUndelSubjectIdsFromResult(res, 2);
            if (undelSubjectIds == null || undelSubjectIds.isEmpty()) {
               continue;
            }
            Iterator it = undelSubjectIds.iterator();
            
            while (it.hasNext()) {
               long subjectTrackingId = ((Short)it.next()).shortValue();
               result.put(subjectIdValue.longValue() + subjectTrackingId, subjectIdValue);
            }
         }
          res.close();
         if (DEBUG) {
            debug("retrieveSubjectAckMappings; read " + result.size() + " subject ids");
         }
         return result;
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      return result;
   }

   /**
    * Returns the number of rows deleted for that client and message, 0 when none existed.
    */
   public int delUndelMsgCidTrkTx(long clientId, long tracking) throws EDatabaseException {
      String trackingString = m_db.convertTrackingString(String.valueOf(tracking));

      return delUndelMsgCidTrkTx(clientId, trackingString);
   }

   private int delUndelMsgCidTrkTx(long clientId, String trackingString) throws EDatabaseException {
      if (DEBUG) {
         debug("delUndelMsgCidTrkTx, client_id is" + clientId + " tracking_string is " + trackingString);
      }
      checkTxLock();

      // delete a single saved message for the client

      int count = 0;
      try {
         m_delSavedMsg.setString(1, String.valueOf(clientId));
         m_delSavedMsg.setString(2, trackingString);
         count = m_delSavedMsg.executeUpdate();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      return count;
   }

   /**
    * Deletes every client's row for one message inside the transaction and returns the row count.
    */
   public int delUndelMsgTrkTx(long tracking) throws EDatabaseException {
      return delUndelMsgTrkTx( m_db.convertTrackingString(String.valueOf(tracking)));
   }

   private int delUndelMsgTrkTx(String trackingString) throws EDatabaseException {
      if (DEBUG) {
         debug("call into delUndelMsgTrkTx; tracking_number is " + trackingString);
      }

      checkTxLock();

      int result = 0;
      try {
         m_delUndelMsg.setString(1, trackingString);
         result = m_delUndelMsg.executeUpdate();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      return result;
   }

   /**
    * Removes all undelivered rows of one client inside the transaction and returns the row count.
    */
   public int delUndelMsgsCidTx(long clientId) throws EDatabaseException {
      if (DEBUG) {
         debug("call into delUndelMsgsCidTx, clientId is" + clientId);
      }
      checkTxLock();

      // delete all saved messages for the client

      int count = 0;
      try {
         m_delSavedMsgs.setString(1, String.valueOf(clientId));
         count = m_delSavedMsgs.executeUpdate();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      return count;
   }

   /**
    * Deletes a client's rows up to a bound. With limit > 0 the bound becomes the id of the
    * limit-th row below tracking. Example: ids 10, 20, 30, 40, tracking 35, limit 2 deletes 10 and
    * 20; limit 5 reaches only 3 rows, so rows up to 35 are deleted.
    */
   public int delUndelMsgsCidTx(long clientId, long tracking, int limit) throws EDatabaseException {
       if (DEBUG) {
         debug("call into delUndelMsgsCidTx, clientId is " + clientId + " message_id is " + tracking);
      }
       int cnt = 0;

       String convert_tracking = m_db.convertTrackingString(String.valueOf(tracking));

       checkTxLock();
      try {

         // When no row lies below tracking, the method returns 0 without deleting, so a row whose
         // id equals tracking survives in that case; with limit <= 0 the scan is skipped and rows
         // up to and including tracking are deleted.
         if (limit > 0) {
            // find the tracking number to limit the deletion
            String sAry = "select ClientId, MessageId from " + m_db.table("UndelMsgs") +
                          " where ClientId = ? and MessageId < ? " +
                          " order by ClientId, MessageId";
            Connection curConn = m_txConn;
            PreparedStatement stmt = curConn.prepareStatement(sAry);

            stmt.setString(1, String.valueOf(clientId));
            stmt.setString(2, String.valueOf(convert_tracking));

            ResultSet res = stmt.executeQuery();

            int count = 0;
            while (res.next()) {

               count++;

               if (count == limit) {
                  convert_tracking = res.getString(2);
                  break;
               }
            }
            res.close();
            stmt.close();

            if (count == 0) {
               return 0;
            }
         }

         m_delSavedMsgsLEtrk.setString(1, String.valueOf(clientId));
         m_delSavedMsgsLEtrk.setString(2, String.valueOf(convert_tracking));
         cnt = m_delSavedMsgsLEtrk.executeUpdate();

      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }

      if (DEBUG1) {
         debug("delUndelMsgsCidTx, clientId is " + clientId + " message_id is " + tracking + " converted_message_id' " +
              convert_tracking + " deleted " + cnt);
      }

      return cnt;

   }


   // counts the number of undelivered messages referencing a message

   public int getMsgRefCount(long tracking) throws EDatabaseException {
      // Returns the number of undelivered rows referencing the message, 0 when none do.
      int result = 0;

      String convert_number = m_db.convertTrackingString(String.valueOf(tracking));

      checkAutoAccess();
      acquireAutoLock();
      try {
         m_getMsgRefCount.setString(1, convert_number);
         ResultSet res = m_getMsgRefCount.executeQuery();

         if (res.next()) {
            result = res.getInt(1);
         }
         res.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }

      return result;
   }

   /**
    * Keys are the distinct message ids in the inclusive range that still have undelivered rows,
    * and each value is the id's string form, not a count.
    */
   public LongHashTable getMsgRefCount(long msgRangeIdMin, long msgRangeIdMax) throws EDatabaseException {
      LongHashTable table = new LongHashTable();

      String minTracking = m_db.convertTrackingString(String.valueOf(msgRangeIdMin));
      String maxTracking = m_db.convertTrackingString(String.valueOf(msgRangeIdMax));

      String key;

      checkAutoAccess();
      acquireAutoLock();
      try {
         m_getMsgRefCountBatch.setString(1, minTracking);
         m_getMsgRefCountBatch.setString(2, maxTracking);
         ResultSet res = m_getMsgRefCountBatch.executeQuery();

         while (res.next()) {
            key = res.getString(1);
            table.put(Long.parseLong(key), key);
         }
         res.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }
      return table;
   }

   public BrokerDatabase.MessageIDClientDeliveryInfo getUndelExpCIdsBatch(long msgRangeIdMin,
   			                                               long msgRangeIdMax) throws EDatabaseException {
	   
	   return getUndelExpCIdsBatch( m_db.convertTrackingString(String.valueOf(msgRangeIdMin)),
			                        m_db.convertTrackingString(String.valueOf(msgRangeIdMax)) );   
   }
   
   
   /**
    * Collects rows in the range whose expiration is before the current time, grouping each
    * client's delivery info under its message id through addAssociation.
    */
   private BrokerDatabase.MessageIDClientDeliveryInfo getUndelExpCIdsBatch(String minTracking, String maxTracking) throws EDatabaseException{
      if (DEBUG) {
         debug("call into getUndelExpCIdsBatch, mintracking is" + minTracking +
               " maxTracking " + maxTracking);
      }

      checkAutoAccess();
      acquireAutoLock();

      BrokerDatabase.MessageIDClientDeliveryInfo result = new BrokerDatabase.MessageIDClientDeliveryInfo();

      try {
         m_getUndelExpCidsBatch.setString(1, minTracking);
         m_getUndelExpCidsBatch.setString(2, maxTracking);
         if(m_db.m_dbsettstamp)
         {
          m_getUndelExpCidsBatch.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
         } else {
        	 m_getUndelExpCidsBatch.setDate(3, new java.sql.Date(System.currentTimeMillis()));
         }
         ResultSet res = m_getUndelExpCidsBatch.executeQuery();
         BrokerDatabase.ClientDeliveryInfo dinfo;
         Timestamp expTime;

         while (res.next()) {
            dinfo = new BrokerDatabase.ClientDeliveryInfo();
            dinfo.cid = Long.parseLong(res.getString(1));
            dinfo.messageid = Long.parseLong(res.getString(2));
            dinfo.seqno = Long.parseLong(res.getString(3));
            dinfo.redelivered = res.getBoolean(4);

            expTime = res.getTimestamp(5);

             // When m_dbdatenull is set a null column means no expiration; otherwise the stored
             // sentinel m_null_timestamp stands for none and is mapped back to null.
             if (expTime != null) {
                 if(m_db.m_dbdatenull) {
                   dinfo.expiration = new Date(expTime.getTime() + expTime.getNanos()/1000000);
                 } else {
                   if (expTime.getTime() == m_db.m_null_timestamp.getTime()) {
                      dinfo.expiration = null;
                   } else {
                     dinfo.expiration =  new Date(expTime.getTime() + expTime.getNanos()/1000000);
                   }
                 }
             } else {
                 dinfo.expiration = null;
             }
             
            dinfo.size = res.getInt(6);

            result.addAssociation(new Long(dinfo.messageid),
                                  dinfo);
         }
         res.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }

      return result;
   }
   
   public Vector getUndelExpIdsBatch(long msgRangeIdMin, long msgRangeIdMax) throws EDatabaseException {
      return getUndelExpIdsBatch( m_db.convertTrackingString(String.valueOf(msgRangeIdMin)),
                                  m_db.convertTrackingString(String.valueOf(msgRangeIdMax)) );  	
   }
    
   /**
    * Returns distinct message ids in the inclusive range that have at least one row expired before
    * now, in ascending order, as a Vector of Long.
    */
   private Vector getUndelExpIdsBatch(String minTracking, String maxTracking) throws EDatabaseException{

      if (DEBUG) {
         debug("call into getUndelExpIdsBatch, mintracking is" + minTracking + " maxTracking " + maxTracking);
      }

      Vector undels = new Vector();

      checkAutoAccess();
      acquireAutoLock();

      try {
         m_getUndelExpIdsBatch.setString(1, minTracking);
         m_getUndelExpIdsBatch.setString(2, maxTracking);

         if(m_db.m_dbsettstamp)
         {
          m_getUndelExpIdsBatch.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
         } else {
             m_getUndelExpIdsBatch.setDate(3, new java.sql.Date(System.currentTimeMillis()));
         }

         ResultSet res = m_getUndelExpIdsBatch.executeQuery();

         String mid = null;
         while (res.next()) {
            mid = res.getString(1);
            undels.addElement( new Long(Long.parseLong(mid)));
         }
         res.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }
      return undels;

   }

   /**
    * Reads committed rows only, through the autocommit statement, holding m_dbqLock for the query.
    */
   public LongHashTable getUndelClientsByMsg(long tracking_number) throws EDatabaseException {

      String trk = m_db.convertTrackingString(String.valueOf(tracking_number));
      return getUndelClientsByMsg(trk);

   }

   private LongHashTable getUndelClientsByMsg(String trk) throws EDatabaseException {
      if (DEBUG) {
         debug("call into getUndelClientsByMsg, tracking is" + trk);
      }
      checkAutoAccess();
      acquireAutoLock();

      try {
         return getUndelClientsByMsgInternal(m_getUndelClientsByMsg, trk);
      }
      finally {
         releaseAutoLock();
      }
   }

   public LongHashTable getUndelClientsByMsgTx(long tracking_number) throws EDatabaseException {
      String trk = m_db.convertTrackingString(String.valueOf(tracking_number));
      return getUndelClientsByMsgTx(trk);
   }

   /**
    * Reads through the transaction connection, so the result includes rows the current transaction
    * added or changed.
    */
   private LongHashTable getUndelClientsByMsgTx(String trk) throws EDatabaseException {
      if (DEBUG) {
         debug("call into getUndelClientsByMsg, tracking is" + trk);
      }
      checkTxLock();
      return getUndelClientsByMsgInternal(m_getUndelClientsByMsgTx, trk);
   }

   /**
    * Builds a table keyed by client id with one ClientDeliveryInfo per row of the given message;
    * empty when no row matches.
    */
   private LongHashTable getUndelClientsByMsgInternal(PreparedStatement pStmt, String trk) throws EDatabaseException {
      LongHashTable cidTable = new LongHashTable();

      try {
         pStmt.setString(1, trk);

         ResultSet res = pStmt.executeQuery();
         BrokerDatabase.ClientDeliveryInfo dinfo = null;
         Timestamp expTime = null;

         while (res.next()) {
            dinfo = new BrokerDatabase.ClientDeliveryInfo();
            dinfo.cid = Long.parseLong(res.getString(1));
            dinfo.seqno = Long.parseLong(res.getString(2));
            dinfo.redelivered = res.getBoolean(3);
            // The select list has no MessageId column, so the id is parsed from the string that
            // was bound as the parameter.
            dinfo.messageid = Long.parseLong(trk);
            expTime = res.getTimestamp(4);

             if (expTime != null) {
                 if (m_db.m_dbdatenull) {
                    dinfo.expiration = new Date(expTime.getTime() + expTime.getNanos()/1000000);
                 } else {
                    if (expTime.getTime() == m_db.m_null_timestamp.getTime()) {
                        dinfo.expiration = null;
                    } else {
                        dinfo.expiration = new Date(expTime.getTime() + expTime.getNanos()/1000000);
                    }
                 }
             } else {
                 dinfo.expiration = null;
             }

            dinfo.size = res.getInt(5);
            dinfo.fromRemote = res.getBoolean(6);
            dinfo.persistent = res.getBoolean(7);
            // Subject ids are decoded from the binary column; null in the column becomes null
            // here.
            dinfo.undelSubjectIds = getUndelSubjectIdsFromResult(res, 8);
            cidTable.put(new Long(dinfo.cid), dinfo);
         }
        res.close(); 
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      return cidTable;
   }

   public void updateRedeliveryTx(long tracking, long clientId, boolean redelivery) throws EDatabaseException {
      String trk = m_db.convertTrackingString(String.valueOf(tracking));
      updateRedeliveryTx(trk, clientId, redelivery);
   }

   /**
    * Sets the Redelivery flag of one client's row inside the transaction; the updated row count is
    * only logged.
    */
   private void updateRedeliveryTx(String trk, long clientId, boolean redelivery) throws EDatabaseException {

      if (DEBUG) {
         debug("updateRedeliveryTx: Setting Redelivery_Flag for Client " + clientId
               + " MessageId is: " + trk);
      }

      checkTxLock();

      int res = updateRedeliveryInternal(m_updateRedeliveryTx, trk, clientId, redelivery);

      if (DEBUG) {
         debug("executed updateRedelivery, row count is: " + res);
      }
   }

   /**
    * A negative sequence or message id in pos means no position; the matching string stays null,
    * which makes buildRestoreQuery choose a query without that bound.
    */
   public List restoreMsgs(IQueryCancelCheck qCheck, long cid, MsgRestorePos pos, int count, boolean hideExpired, int limit) 
           throws EDatabaseException, InterruptedIOException, InterruptedException{

      String offsetTrk = null;
      String seqNo = null;
      long seqValue = pos.getSeqno();
      long trkValue = pos.getMessageId();

      if (seqValue >= 0) {
         seqNo = m_db.convertTrackingString(String.valueOf(seqValue));
      }
      
      if (trkValue >= 0) {
         offsetTrk = m_db.convertTrackingString(String.valueOf(trkValue));
      }
      
      return restoreMsgs(qCheck, cid, offsetTrk, seqNo, count, hideExpired, limit);
   }
   
   private List restoreMsgs(IQueryCancelCheck qCheck, long cid, String offsetTrk, String seqNo, 
		                    int count, boolean hideExpired, int limit) throws EDatabaseException, 
		                                                               InterruptedIOException, 
		                                                               InterruptedException{
	      
      if (DEBUG) {
         debug("restoreMsgs called: Client " + cid + " tracking= " +
               offsetTrk + " seq= " + seqNo + " count= " + count);
      }

      // checkAutoAccess runs before the lock is taken, so a thread already inside a transaction
      // fails fast instead of waiting on the lock it holds.
      checkAutoAccess();
      m_dbqLock.acquire();
      try {
         return restoreMsgsInternal(m_autoConn, qCheck, cid, offsetTrk, seqNo, count);
      }
      finally {
         m_dbqLock.release();
      }
   }
   
   // Sender Owns Durables: Restoring Saved Queue Messages
   public List restoreMsgsForSMODurable(IQueryCancelCheck qCheck, long cid, boolean doRemoteOnly, MsgRestorePos localLast, 
            MsgRestorePos remoteLast, int count, boolean hideExpired, int limit)         
   throws EDatabaseException, InterruptedIOException, InterruptedException{
       
      // Both positions are converted the same way: a negative value leaves the string null, which
      // the query builder reads as no position for that origin.
      String localOffsetTrk = null;
      String localSeqNo = null;
      long seqValue = localLast.getSeqno();
      long trkValue = localLast.getMessageId();

      if (seqValue >= 0) {
         localSeqNo = m_db.convertTrackingString(String.valueOf(seqValue));
      }
      
      if (trkValue >= 0) {
         localOffsetTrk = m_db.convertTrackingString(String.valueOf(trkValue));
      }
      
      String remoteOffsetTrk = null;
      String remoteSeqNo = null;
      seqValue = remoteLast.getSeqno();
      trkValue = remoteLast.getMessageId();

      if (seqValue >= 0) {
         remoteSeqNo = m_db.convertTrackingString(String.valueOf(seqValue));
      }
      
      if (trkValue >= 0) {
         remoteOffsetTrk = m_db.convertTrackingString(String.valueOf(trkValue));
      }
      
      return restoreMsgsForSMODurable(qCheck, cid, doRemoteOnly, localOffsetTrk, localSeqNo, remoteOffsetTrk, remoteSeqNo, 
               count, hideExpired, limit);
       
   }
   
   private List restoreMsgsForSMODurable(IQueryCancelCheck qCheck, long cid, 
                             boolean doRemoteOnly, String lastMsgTrking, String lastMsgSeqNo,  
                             String lastRemoteMsgTrking, String lastRemoteMsgSeqNo, int count, 
                             boolean hideExpired, int limit) throws EDatabaseException, 
                                                                InterruptedIOException, 
                                                                InterruptedException{
      if (DEBUG) {
         debug("restoreMsgsForSMODurable called: Client " + cid + " doRemoteOnly: " + doRemoteOnly + 
        		 " remoteTracking= " + lastRemoteMsgTrking + " remoteSeq= " + lastRemoteMsgSeqNo + 
         " localTracking= " + lastMsgTrking + " localSeq= " + lastMsgSeqNo +              
         " count= " + count);
      }
       
      // Same locking as restoreMsgs: assert no open transaction, then hold m_dbqLock for the
      // autocommit query.
      checkAutoAccess();
      m_dbqLock.acquire();
      try {
         return restoreMsgsInternalForSMODurable(m_autoConn, qCheck, cid, doRemoteOnly, lastMsgTrking, lastMsgSeqNo, lastRemoteMsgTrking, lastRemoteMsgSeqNo, count);
        }
        finally {
            m_dbqLock.release();
        }
   }
   
   /*
    * Returns at most count undelivered messages of the client, or null when none are found.
    */
   List restoreMsgsInternal(Connection conn, IQueryCancelCheck qCheck, long client_id,
                            String offsetTrk, String seqNo, int count) throws EDatabaseException, InterruptedIOException, InterruptedException {
      if (DEBUG) {
         debug("call into restoreMsgs, client_id is" + client_id);
      }

      Vector undels = new Vector(5, 10);
      List result = null;

      PreparedStatement stmt = null;
      try {

         // Cancellation is checked before the query, after executing it, before each row and after
         // the loop; each check throws InterruptedException so the caller stops without a partial
         // list.
         if (qCheck.cancelQuery()) {
            throw new InterruptedException();
         }

         ResultSet res = null;
         stmt = buildRestoreQuery(conn, client_id, offsetTrk, seqNo, true);

         res = stmt.executeQuery();


         String mid;
         long client_sn;

         if (qCheck.cancelQuery()) {
            res.close();
            throw new InterruptedException();
         }

         int found = 0;

         while (res.next()) {
            if (qCheck.cancelQuery()) {
                res.close();
                throw new InterruptedException();
            }

            // Column positions follow the select list shared by all restore queries.
            mid = res.getString(2); /** message_id **/
            client_sn = Long.parseLong(res.getString(3));
            boolean redelivered = res.getBoolean(4);
            int size = res.getInt(5);
            boolean fromRemote = res.getBoolean(6);
            long msgId = Long.parseLong(mid);            
            
            HashSet undelSubjectIds = getUndelSubjectIdsFromResult(res, 7);
          
            if (DEBUG) {
               debug("snum is " + client_sn + " mid is: " +
                     mid + " jms_redelivery is " + redelivered + " i is " + found);
            }

            // The restore select has no Expiration column, so each DbUndelMsg is created with a
            // null expiration.
            undels.addElement(new DbUndelMsg(client_id, msgId, client_sn, size, redelivered, null, fromRemote, undelSubjectIds));
            found += 1;

            // The check happens after incrementing, so count 0 or a negative count never matches
            // and every row is read.
            if(found == count){
                break;
            }
         }

         res.close();
         if (qCheck.cancelQuery()) {
            throw new InterruptedException();
         }

         if (DEBUG) {
            debug("length is: " + undels.size());
         }

         if(undels.size() != 0){
               result = undels;
         }

      }
      catch (SQLException stx) {
         // A SQL error whose message mentions InterruptedIOException is rethrown as an
         // InterruptedIOException; any other error goes to m_db.handleSQLException.
         if (stx.getMessage().indexOf("InterruptedIOException") != -1) {
            throw new InterruptedIOException(stx.toString());
         }

         m_db.handleSQLException(stx);
      }
      finally {
         try {
            // buildRestoreQuery prepares a fresh statement on each call, so it is closed here
            // whatever path the method takes.
            if (stmt != null) {
               stmt.close();
            }
         }
         catch (SQLException stx) {}
      }
      return result;
   }

   // reads the subject ids stored as a sequence of shorts
   private final HashSet getUndelSubjectIdsFromResult(ResultSet res, int column) throws SQLException {
      // A null column yields null rather than an empty set, so callers can tell a row without
      // subject ids from one whose set was emptied.
      byte[] bytes = res.getBytes(column);
      if (bytes == null) {
         return null;
      }
      ByteBufferInputStream in = new ByteBufferInputStream(bytes);
      // Each id takes two bytes; reading continues while two remain, so a trailing odd byte is
      // ignored. Example: 5 bytes give 2 ids. Duplicate ids collapse into one set entry.
      HashSet undelSubjectIds = new HashSet(in.available() / 2);
      while (in.available() >= 2) {
         try {
            undelSubjectIds.add(new Short(in.readShort()));
         }
         catch (IOException e) {
            SessionConfig.logMessage("Error reading undelSubjectIds", e, SessionConfig.SEVERE);
         }
      }
      return undelSubjectIds;
   }

   // writes the subject ids as a sequence of shorts, or null when there are none
   private final void addUndelSubjectIdsToStatement(Collection undelSubjectIds, int paramIndex, PreparedStatement pStmt)
         throws SQLException {
      // Example: two ids are written as four bytes. The same m_dbsetbytes switch as for message
      // bodies picks bytes or a stream.
      if (undelSubjectIds != null && undelSubjectIds.size() != 0) {
         ByteBufferOutputStream bbos = new ByteBufferOutputStream(undelSubjectIds.size() * 2);
         // The collection is cast unchecked; its elements must be Short or the loop throws
         // ClassCastException.
         for (Short subjectId : (Collection<Short>) undelSubjectIds) {
            bbos.writeShort(subjectId.shortValue());
         }
         if (m_db.m_dbsetbytes) {
            pStmt.setBytes(paramIndex, bbos.toByteArray());
         } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(bbos.toByteArray());
            bais.reset();
            pStmt.setBinaryStream(paramIndex, bais, bais.available());
         }
         return;
      }
      // An empty or null collection is stored as SQL NULL, so reading it back gives null, not an
      // empty set.
      pStmt.setNull(paramIndex, java.sql.Types.LONGVARBINARY);
   }

   /*
    * Like restoreMsgsInternal, with separate last positions for local and remote messages;
    * with doRemoteOnly only remote messages are returned.
    */
   List restoreMsgsInternalForSMODurable(Connection conn, IQueryCancelCheck qCheck, long client_id,
           boolean doRemoteOnly, String localMsgTracking, String localMsgSeq, String remoteMsgTracking, String remoteMsgSeq, int count) throws EDatabaseException, InterruptedIOException, InterruptedException {
      // Follows restoreMsgsInternal step for step; only the statement built differs.
      if (DEBUG) {
         debug("call into restoreMsgs, client_id is" + client_id);
      }
      Vector undels = new Vector(5, 10);
      List result = null;

      PreparedStatement stmt = null;
      try {
         if (qCheck.cancelQuery()) {
            throw new InterruptedException();
         }

         ResultSet res = null;
         // The statement is newly prepared for this call and is closed in the finally block below.
         stmt = buildRestoreQueryForSMODurable(conn, client_id, doRemoteOnly, localMsgTracking, localMsgSeq, remoteMsgTracking, remoteMsgSeq);
         res = stmt.executeQuery();

         String mid;
         long client_sn;

         if (qCheck.cancelQuery()) {
            res.close();
            throw new InterruptedException();
         }

         int found = 0;
         
         while (res.next()) {
            if (qCheck.cancelQuery()) {
                res.close();
                throw new InterruptedException();
            }

            mid = res.getString(2); /** message_id **/
            client_sn = Long.parseLong(res.getString(3));
            boolean redelivered = res.getBoolean(4);            
            int size = res.getInt(5);
            boolean fromRemote = res.getBoolean(6); // fromRemoteBroker
            HashSet undelSubjectIds = getUndelSubjectIdsFromResult(res, 7);
            long msgId = Long.parseLong(mid);
                        
            if (DEBUG) {
               debug("snum is " + client_sn + " mid is: " +
                     mid + " jms_redelivery is " + redelivered + " i is " + found);
            }            

            undels.addElement(new DbUndelMsg(client_id, msgId, client_sn, size, redelivered, null, fromRemote, undelSubjectIds));
            found += 1;

            if(found == count){
                  break;
            }  
         
         }

         res.close();
         if (qCheck.cancelQuery()) {
            throw new InterruptedException();
         }

         if (DEBUG) {
            debug("length is: " + undels.size());
         }

         if(undels.size() != 0){
               result = undels;
         }

      }
      catch (SQLException stx) {
         if (stx.getMessage().indexOf("InterruptedIOException") != -1) {
            throw new InterruptedIOException(stx.toString());
         }

         m_db.handleSQLException(stx);
      }
      finally {
         try {
            if (stmt != null) {
               stmt.close();
            }
         }
         catch (SQLException stx) {}
      }
      return result;
   }   
   
   /**
    * Negative offsetTrk or seqNo means no position; the rows are read inside the transaction and
    * without an expiration filter.
    */
   public Collection getMgramsFromPosTx(long cid, long offsetTrk, long seqNo, int count) throws InterruptedIOException, EDatabaseException{
      String convertedOffsetTrk = null;
      String convertedSeq = null;
      
      if (offsetTrk >= 0) {
         convertedOffsetTrk = m_db.convertTrackingString(String.valueOf(offsetTrk));
      }
      
      if (seqNo >= 0) {
         convertedSeq = m_db.convertTrackingString(String.valueOf(seqNo));
      }
      
      return (getMgramsFromPosTx(cid, convertedOffsetTrk, convertedSeq, count));
   }
   
   private Collection getMgramsFromPosTx(long cid, String offsetTrk, String seqNo, int count) 
                           throws InterruptedIOException, EDatabaseException {
       PreparedStatement stmt = null;
       checkTxLock();

       ArrayList result = new ArrayList();

       try {               
          // false omits the expiration filter, so expired rows are returned too.
          stmt = buildRestoreQuery(m_txConn, cid, offsetTrk, seqNo, false);
          ResultSet res = stmt.executeQuery();

          long msgId;
          long client_sn;
          int len;

          int found = 0;
          BrokerDatabase.MgramInfo mgInfo;

          // found < count means count <= 0 returns no rows, the same as in
          // PubSubDBQImplPSE.getMgramsFromPosTx.
          while (res.next() && found < count) {
             msgId = Long.parseLong(res.getString(2));
             client_sn = Long.parseLong(res.getString(3));
             // Only sequence number, id and size are taken from each row; the MgramInfo carries no
             // body.
             len = res.getInt(5);
             mgInfo = new BrokerDatabase.MgramInfo(client_sn, msgId, len, null);             
             result.add(mgInfo);
             found += 1;
            
             if(found == count){
                  break;
             }  
          }

       }
       catch (SQLException stx) {
          if (stx.getMessage().indexOf("InterruptedIOException") != -1) {
            throw new InterruptedIOException(stx.toString());
         }
         m_db.handleSQLException(stx);
       }
       finally {
          try {
             if (stmt != null) {
                stmt.close();
             }
          }
          catch (SQLException stx2) {}
       }
       return result;
    }

   /**
    * Converts the offset only when it is not negative; trk is converted later inside the private
    * overload.
    */
   public BrokerDatabase.CountSizeUpdateInfo getCountSizeFromPosTx(long cid, long offsetTrk, long trk, int count) throws InterruptedIOException, EDatabaseException {
      
      String convertedOffsetTrk = null;      
      if (offsetTrk >= 0) {
         convertedOffsetTrk = m_db.convertTrackingString(String.valueOf(offsetTrk));
      }
      
      return (getCountSizeFromPosTx(cid, convertedOffsetTrk, trk, count));
   }
   
   
   /**
    * Counts rows after the offset up to trk and sums their sizes, stopping at count. Example: rows
    * 11, 12, 13 with sizes 100, 200, 300, offset 10, trk 12, count 5 give size 300, 2 rows, the
    * short flag true and last id 12.
    */
   private BrokerDatabase.CountSizeUpdateInfo getCountSizeFromPosTx(long cid, String offsetTrk, long trk, int count) throws InterruptedIOException, EDatabaseException{
       PreparedStatement stmt = null;
       checkTxLock();

        try {            
           long senderIDFound = -1;
           
           // Without an offset the query has no upper bound, so the loop's msgId > trk test stops
           // it; with an offset the SQL already limits ids to trk.
           if(offsetTrk == null){
                 stmt = m_txConn.prepareStatement(m_SgetUndelClientMsgsNoExp);
                 stmt.setString(1, String.valueOf(cid));
           } else {
                 stmt = m_txConn.prepareStatement(m_SgetUndelClientMsgsGTTrkAndLTEqTrkNoExp);
                 stmt.setString(1, String.valueOf(cid));
                 stmt.setString(2, offsetTrk);
                 stmt.setString(3, m_db.convertTrackingString(String.valueOf(trk)));
           }

            ResultSet res = stmt.executeQuery();
            long msgId;
            long len = 0;
            int found = 0;
            // A break on an id past trk skips the loop's increment, so that row is neither counted
            // nor summed.
            for (; found < count && res.next(); found++) {
               msgId = Long.parseLong(res.getString(2));
               if (msgId > trk) {
                    break;
               }
               senderIDFound = msgId;
               len += res.getInt(5);
            }
            res.close();
            // true when fewer than count messages were counted
            if (found < count) {
               return new BrokerDatabase.CountSizeUpdateInfo(len, found, true, senderIDFound);
            }
          return new BrokerDatabase.CountSizeUpdateInfo(len, found, false, senderIDFound); 
        }
        catch (SQLException stx) {
            if (stx.getMessage().indexOf("InterruptedIOException") != -1) {
                throw new InterruptedIOException(stx.toString());
            }
            m_db.handleSQLException(stx);
            return null;
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException stx2) {}
        }
    }

    /**
     * Chooses among six SQL strings by whether a tracking offset exists, whether a sequence bound
     * exists and whether expired rows are filtered; a sequence number without a tracking offset is
     * ignored. The caller owns and must close the returned statement.
     */
    private PreparedStatement buildRestoreQuery(Connection conn, long cid, String offsetTrk,
                   String seqNo, boolean checkExpiration) throws SQLException{
                PreparedStatement ps = null;

                if (offsetTrk == null) {
                   // m_SgetUndelClientMsgs or m_SgetUndelClientMsgsNoExp depending on checkExp
                   String qu = (checkExpiration) ? m_SgetUndelClientMsgs : m_SgetUndelClientMsgsNoExp;
                   ps = conn.prepareStatement(qu);
                   ps.setString(1, String.valueOf(cid));
                   if(checkExpiration){
                        if(m_db.m_dbsettstamp){
                        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                        } else {
                        ps.setDate(2, new java.sql.Date(System.currentTimeMillis()));
                        }
                   }
                } else {
                    String qu = null;
                    
                    if (checkExpiration) {
                        qu = (seqNo != null) ? m_SgetUndelClientMsgsGTTrkOrGTSeq :
                                               m_SgetUndelClientMsgsGTTrk;
                    } else {
                        qu = (seqNo != null) ? m_SgetUndelClientMsgsGTTrkOrGTSeqNoExp :
                                               m_SgetUndelClientMsgsGTTrkNoExp;
                    }
                    
                    ps = conn.prepareStatement(qu);
                    ps.setString(1, String.valueOf(cid));
                    ps.setString(2, offsetTrk);
                    
                    // Example: with tracking, sequence and expiration check the parameters are
                    // client id, tracking, sequence and the current time at 4; without a sequence
                    // the time moves to 3.
                    int paramIndex = 3;
                    if (seqNo != null) {
                        ps.setString(paramIndex++, seqNo);
                   }
                    
                    if(checkExpiration){
                        if(m_db.m_dbsettstamp){
                           ps.setTimestamp(paramIndex, new Timestamp(System.currentTimeMillis()));
                        } else {
                           ps.setDate(paramIndex, new java.sql.Date(System.currentTimeMillis()));
                        }
                    }
                }
                return ps;
    }

   /**
    * Picks one of nine queries from which origin positions exist and which carry sequence numbers.
    * The remote-only branch binds FromRemoteBroker true. The mixed branch bounds each origin by
    * its own position, or leaves it unrestricted when that origin has none.
    */
   private PreparedStatement buildRestoreQueryForSMODurable(Connection conn, long cid, boolean doRemoteOnly,
           String localMsgTracking, String localMsgSeq, String remoteMsgTracking, String remoteMsgSeq) throws SQLException{
       
      PreparedStatement ps = null;
      String qu;
      
      if (DEBUG) {
         debug("buildRestoreQueryForSMODurable client_id: " + cid + " remoteMsgsOnly: " + doRemoteOnly + 
               " localMsgTracking: " + localMsgTracking + " localMsgSeq: " + 
               localMsgSeq + " remoteMsgTracking: " + remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);
      }
             
       
      if (doRemoteOnly) {
         if (remoteMsgTracking == null) {
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable SMO Query 1 client_id: " + cid + 
                       " using remote only query with no previous position");            
            }             
            qu = m_SgetUndelClientRemoteMsgsforSMODurable;            
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setBoolean(2, true);    

            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            }
            
         }
         else if (remoteMsgSeq == null) {         
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable Query 2 client_id: " + cid + 
                       " using remote only query with previous position remoteMsgTracking: " + remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);            
            }
            qu = m_SgetUndelClientRemoteMsgsGTTrkforSMODurable;
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setBoolean(2, true);
            ps.setString(3, remoteMsgTracking);
            
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            }
         }
         else {
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable Query 3 client_id: " + cid + 
                       " using remote only query with previous position remoteMsgTracking: " + remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);            
            }
          
            qu = m_SgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable;
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setBoolean(2, true);
            ps.setString(3, remoteMsgTracking);
            ps.setString(4, remoteMsgSeq);
            
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(5, new java.sql.Date(System.currentTimeMillis()));
            }
         }
      }
      else {
         // With no position for either origin, the plain per-client query returns every unexpired
         // row of the client.
         if (localMsgTracking == null && remoteMsgTracking == null) {        
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable Using NON-SMO Query 1 " + 
                       " client_id: " + cid + " using remote and local query with no previous remote or local position ");            
            }                 
            qu = m_SgetUndelClientMsgs;            
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            }
         }
         else if (localMsgTracking == null) {
            if (remoteMsgSeq == null) {
               // A remote position without a sequence number is rejected here with EAssertFailure
               // when no local position exists.
               throw new EAssertFailure("remoteMsgTracking != null and remoteMsgSeq == null cannot occur if localMsgTracking == null");
            } 
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable SMO Query 4"
                       + " client_id: " + cid + 
                       " using remote and local query with no previous local position. remoteMsgTracking: " + remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);            
            }
            qu = m_SgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable;          
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setBoolean(2, false);
            ps.setBoolean(3, true); // remote only
            ps.setString(4, remoteMsgTracking);
            ps.setString(5, remoteMsgSeq);
            
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(6, new java.sql.Date(System.currentTimeMillis()));
            }
         }
         else if (remoteMsgTracking == null) {
            if (localMsgSeq == null) {
               throw new EAssertFailure("localMsgTracking != null and localMsgSeq == null cannot occur if remoteMsgTracking == null");
            }    
            if (DEBUG) {              
               debug("buildRestoreQueryForSMODurable SMO Query 5"
                       + " client_id: " + cid + 
                       " using remote and local query with no previous remote position. localMsgTracking: " + localMsgTracking + " localMsgSeq: " + localMsgSeq);            
            }
            qu = m_SgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable;          
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setBoolean(2, true);   // remote only
            ps.setBoolean(3, false); // local
            ps.setString(4, localMsgTracking);
            ps.setString(5, localMsgSeq);
            
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(6, new java.sql.Date(System.currentTimeMillis()));
            }
         }
         else if (localMsgSeq == null && remoteMsgSeq == null) {            
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable using NON-SMO Query 3" +
                       " client_id: " + cid + " using remote and local query with localMsgTracking: " + localMsgTracking + 
                       " localMsgSeq: " + localMsgSeq + " remoteMsgTracking: " + remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);            
            }
            qu = m_SgetUndelClientMsgsGTTrk;            
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setString(2, localMsgTracking);
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            }
         }
         else if (localMsgSeq == null) {
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable using SMO Query 4a" +
                       " client_id: " + cid + " using remote and local query with localMsgTracking: " + localMsgTracking + 
                       " localMsgSeq: " + localMsgSeq + " remoteMsgTracking: " + remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);            
            }
                               
            qu = m_SgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable;        
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setBoolean(2, false);
            ps.setString(3, localMsgTracking);
            ps.setBoolean(4, true);   // remote only 
            ps.setString(5, remoteMsgTracking);
            ps.setString(6, remoteMsgSeq);
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(7, new java.sql.Date(System.currentTimeMillis()));
            }
         }
         else if (remoteMsgSeq == null) {
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable SMO Query 5a" +
                       " client_id: " + cid + " using remote and local query with localMsgTracking: " + localMsgTracking + 
                       " localMsgSeq: " + localMsgSeq + " remoteMsgTracking: " + remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);            
            }
                               
            qu = m_SgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable;        
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setBoolean(2, true); // remote only
            ps.setString(3, remoteMsgTracking); 
            ps.setBoolean(4, false);   // local only
            ps.setString(5, localMsgTracking);
            ps.setString(6, localMsgSeq);
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(7, new java.sql.Date(System.currentTimeMillis()));
            }
         }
         else {
            if (DEBUG) {
               debug("buildRestoreQueryForSMODurable SMO Query 6" +
                       " client_id: " + cid + " using remote and local query with localMsgTracking: " + localMsgTracking + 
                       " localMsgSeq: " + localMsgSeq + " remoteMsgTracking: " + remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);            
            }
                               
            qu = m_SgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable;        
            ps = conn.prepareStatement(qu);
            ps.setString(1, String.valueOf(cid));
            ps.setBoolean(2, false);  // local only
            ps.setString(3, localMsgTracking); 
            ps.setString(4, localMsgSeq); 
            ps.setBoolean(5, true); // remote only
            ps.setString(6, remoteMsgTracking); 
            ps.setString(7, remoteMsgSeq);
            if (m_db.m_dbsettstamp) {
               ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            } else {
               ps.setDate(8, new java.sql.Date(System.currentTimeMillis()));
            }
         }
         
      }
      
      return ps;      
    }
   
   /**
    * Returns the number of rows updated, 0 when the client has no row for that message.
    */
   int updateRedeliveryInternal(PreparedStatement pStmt, String trk, long clientId, boolean redelivery)throws EDatabaseException {
   
      /*** update undm set Redelivery = ? where ClientId = ? and MessageId = ? */
         int res = 0;

         try {
            pStmt.setBoolean(1, redelivery);
            pStmt.setString(2, String.valueOf(clientId));
            pStmt.setString(3, trk);
            res = pStmt.executeUpdate();
         }
         catch (SQLException stx) {
            m_db.handleSQLException(stx);
         }
         return res;

   }

   /**
    * Reads persistent rows in the inclusive id range in id order. Once limit rows are taken, only
    * rows with the last message id are still added. Example: limit 2 over (m5,c1), (m5,c2),
    * (m5,c3), (m6,c1) returns the three m5 rows. Limit 0 reads all.
    */
   public List getSyncUndelMessagesTx(long minTrk,
                                      long maxTrk,
                                      int limit) throws EDatabaseException, InterruptedIOException {

      checkTxLock();
      try {

         ArrayList result = new ArrayList();

         PreparedStatement stmt = m_getSyncUndelGELETrkTx;

         stmt.setString(1, m_db.convertTrackingString(String.valueOf(minTrk)));
         stmt.setString(2, m_db.convertTrackingString(String.valueOf(maxTrk)));
         stmt.setBoolean(3, true);

         ResultSet res = stmt.executeQuery();

         // once the limit is reached, only the remaining rows of the last message id are added
         int currentMessages = 0;
         boolean vetoLimitCheck = false;
         long lastid = -1;

         while (res.next()) {

            BrokerDatabase.ClientDeliveryInfo ddinfo = new BrokerDatabase.ClientDeliveryInfo();

            ddinfo.cid = Long.parseLong(res.getString(1));
            ddinfo.messageid = Long.parseLong(res.getString(2));
            ddinfo.seqno = Long.parseLong(res.getString(3));
            ddinfo.size = res.getInt(4);
            ddinfo.redelivered = res.getBoolean(5);
            Timestamp tmpsidate = res.getTimestamp(6);

            if (tmpsidate != null) {
                if(m_db.m_dbdatenull){
                    ddinfo.expiration = new Date(tmpsidate.getTime() + tmpsidate.getNanos() / 1000000);
                } else {
                    if (tmpsidate.getTime() == m_db.m_null_timestamp.getTime()) {
                        ddinfo.expiration = null;
                    } else {
                      ddinfo.expiration =  new Date(tmpsidate.getTime() + tmpsidate.getNanos() / 1000000);
                    }
                }
            } else {
                ddinfo.expiration = null;
            }

            ddinfo.fromRemote = res.getBoolean(7);
            ddinfo.persistent = res.getBoolean(8);

             // After the limit is reached, rows of the same message id are still accepted so all
             // clients of that message stay together; the first row of a new id ends the loop.
             if (vetoLimitCheck == false || lastid == ddinfo.messageid) {
                 currentMessages++;
                 result.add(ddinfo);
                 if (currentMessages == limit) {
                    vetoLimitCheck = true;
                 }
                 lastid = ddinfo.messageid;
              }
              else {
                 break;
              }

         }
         res.close();
         return result;
      }
      catch (SQLException stx) {
         if (stx.getMessage().indexOf("InterruptedIOException") != -1) {
            throw new InterruptedIOException(stx.toString());
         }
         m_db.handleSQLException(stx);
      }
      return null;
   }

   /**
    * Returns the id, sequence and size of the first Messages row with this JMS id, or null when
    * none exists.
    */
   public BrokerDatabase.MgramInfo getMgramInfoFromJMSMessageIDtx(String JMSMessageID) throws EDatabaseException, InterruptedIOException{
      if (DEBUG) {
         debug("getMgramInfoFromJMSMessageIDtx:  JMSMessageId is: " + JMSMessageID);
      }

      checkTxLock();

      PreparedStatement stmt = null;

      try {
        stmt = m_txConn.prepareStatement(m_SgetMgramInfoFromJMSMessageID);
        stmt.setString(1, JMSMessageID);
        ResultSet res = stmt.executeQuery();
        BrokerDatabase.MgramInfo mgrinfo = null;

        if (!res.next()) {
          res.close();
          return null;
        }
        else {
          long tracking = Long.valueOf(res.getString(1));
          long sn = Long.valueOf(res.getString(2));
          int bct = res.getInt(3);

          mgrinfo = new BrokerDatabase.MgramInfo(sn, tracking, bct, null);
        }
        return mgrinfo;
      }
      catch (SQLException stx) {
        if (stx.getMessage().indexOf("InterruptedIOException") != -1) {
          throw new InterruptedIOException(stx.toString());
        }
        m_db.handleSQLException(stx);
      }
      finally {
        try {
          if (stmt != null) {
            stmt.close();
          }
        }
        catch (SQLException stx2) {}
      }
      return null;
   }

   /**
    * Looks up the client's undelivered row for a JMS message id inside the transaction; null when
    * no such row exists.
    */
   public BrokerDatabase.ClientDeliveryInfo getClientInfofromJMSMessageIDTx(String JMSMessageID, long client_id) throws EDatabaseException,
      InterruptedIOException {
      if (DEBUG) {
         debug("getClientInfofromJMSMessageIDTx:  JMSMessageId is: " + JMSMessageID);
      }

      checkTxLock();

      PreparedStatement stmt = null;

      try {

         String qu = m_SgetClientInfoFromJMSMessageID;
         stmt = m_txConn.prepareStatement(qu);
         stmt.setString(1, JMSMessageID);
         stmt.setString(2, String.valueOf(client_id));
         ResultSet res = stmt.executeQuery();
         BrokerDatabase.ClientDeliveryInfo dinfo = null;

         if (!res.next()) {
            res.close();
            return null;
         }
         else {
            dinfo = new BrokerDatabase.ClientDeliveryInfo();
            dinfo.cid = Long.parseLong(res.getString(1));
            dinfo.seqno = Long.parseLong(res.getString(2));
            dinfo.redelivered = res.getBoolean(3);

            Timestamp expires_timestamp = null;

            expires_timestamp = res.getTimestamp(4);
            
            // Expiration is decoded as in the other readers: null, or the sentinel when null dates
            // are unsupported, becomes no expiration.
            if (expires_timestamp != null) {
                if(m_db.m_dbdatenull){
                    dinfo.expiration =  new Date(expires_timestamp.getTime() + expires_timestamp.getNanos() / 1000000);
                } else {
                    if (expires_timestamp.getTime() == m_db.m_null_timestamp.getTime()) {
                        dinfo.expiration = null;
                    } else {
                      dinfo.expiration =  new Date(expires_timestamp.getTime() + expires_timestamp.getNanos() / 1000000);
                    }
                }
            } else {
                 dinfo.expiration = null;
             }

             dinfo.messageid = Long.parseLong(res.getString(5));
         }

         res.close();

         return dinfo;
      }
      catch (SQLException stx) {
         if (stx.getMessage().indexOf("InterruptedIOException") != -1) {
            throw new InterruptedIOException(stx.toString());
         }
         m_db.handleSQLException(stx);
      }
      finally {
         try {
            if (stmt != null) {
               stmt.close();
            }
         }
         catch (SQLException e) {}
      }
      return null;
   }

   public void updateDeliveryInfoTx(long tracking, long client_id, boolean jms_redelivered,
                                    long seq, Date expires, Date mExpires, int messageSize, boolean fromRemote, 
                                    boolean persistent, Collection undelSubjectIds) throws EDatabaseException {
      String trk = m_db.convertTrackingString(String.valueOf(tracking));
      String numSeq = m_db.convertTrackingString(String.valueOf(seq));
      updateDeliveryInfoTx(trk, client_id, jms_redelivered, numSeq, expires, mExpires, messageSize, fromRemote, persistent, undelSubjectIds);
   }

   /**
    * Rewrites all delivery columns of one client's row inside the transaction; no row is created
    * when none matches.
    */
   private void updateDeliveryInfoTx(String messageid,
                                     long client_id,
                                     boolean redelivered, 
                                     String seq, 
                                     Date expires,
                                     Date mExpires,
                                     int messageSize,
                                     boolean fromRemote,
                                     boolean persistent,
                                     Collection undelSubjectIds) throws EDatabaseException {

      if (DEBUG) {
         debug("updateDeliveryInfo: Client " +
               client_id + " MessageId is: " + messageid);
      }
      checkTxLock();


      try {

         PreparedStatement usePStmt;
         // A null expiration on a null-date database uses the literal-null statement, which has
         // one parameter fewer.
         if (expires == null && m_db.m_dbdatenull) {
             usePStmt = m_updateDeliveryInfoNullExp;
         } else {
             usePStmt = m_updateDeliveryInfo;
         }

         // set Redelivery = ?, SequenceNumber = ?, MessageSize = ?, [Expiration = ?,] FromRemoteBroker = ?, Persistent = ?, UndelSubjectIds = ?
         // where ClientId = ? and MessageId = ?
         usePStmt.setBoolean(1, redelivered);
         usePStmt.setString(2, seq);
         usePStmt.setInt(3, messageSize);

         int paramIndex = 4;
         // the expiration parameter is set conditionally
         if (expires != null) {
            if(m_db.m_dbsettstamp)
            {
              usePStmt.setTimestamp(paramIndex++, new Timestamp(expires.getTime()));
            } else {
              usePStmt.setDate(paramIndex++, new java.sql.Date(expires.getTime()));
            }
         } else {
            if (!m_db.m_dbdatenull) {
               if(DEBUG) {debug("set expire to m_null_timestamp/date");}
               if(m_db.m_dbsettstamp)
               {
                usePStmt.setTimestamp(paramIndex++, m_db.m_null_timestamp);
               } else {
            	   usePStmt.setDate(paramIndex++, m_db.m_null_date);
               }
            }
         }
         usePStmt.setBoolean(paramIndex++, fromRemote);
         usePStmt.setBoolean(paramIndex++, persistent);
                  
         addUndelSubjectIdsToStatement(undelSubjectIds, paramIndex++, usePStmt);
                  
         usePStmt.setString(paramIndex++, String.valueOf(client_id));
         usePStmt.setString(paramIndex++, messageid);

         usePStmt.executeUpdate();

      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }

   }

    /**
     * Reads the Redelivery flag of one client row; a missing row throws EAssertFailure instead of
     * returning false.
     */
    public boolean getJmsRedelivered(long client_id, long tracking) throws EDatabaseException {
       String num = m_db.convertTrackingString(String.valueOf(tracking));

       if (DEBUG) {
          debug("getJMSRedelivered: Client " + client_id
                + " MessageId is: " + num);
       }

       boolean result = false;

       checkAutoAccess();
       acquireAutoLock();
       try {
          m_getJmsRedelivered.setString(1, String.valueOf(client_id));
          m_getJmsRedelivered.setString(2, num);
          ResultSet res = m_getJmsRedelivered.executeQuery();

          if (res.next()) {
             result = res.getBoolean(1);
          } else {
              throw new EAssertFailure("Assertion failure: undelivered  record not found for CID:"
                           + client_id + ", TRK:" + num);
          }
          res.close();
       }
       catch (SQLException stx) {
          m_db.handleSQLException(stx);
       }
       finally {
          releaseAutoLock();
       }
       return result;
    }

   /**
    * The query reads MessageId from the Messages table, so the table holds every stored message
    * id, keyed and valued by the id.
    */
   public LongHashTable getAllUndelMessageIDs() throws EDatabaseException {
      if (DEBUG) {
         debug("call into getAllUndelMessageIDs");
      }

      Long value;

      LongHashTable table = new LongHashTable();

      checkAutoAccess();
      acquireAutoLock();

      try {

         ResultSet res = m_getAllUndelMessageIDs.executeQuery();

         if (DEBUG) {
            debug("executed query getAllUndelMessageIDs");
         }

         while (res.next()) {
            value = new Long(res.getString(1));
            table.put(value.longValue(), value);
         }
         res.close();
         if (DEBUG) {
            debug("Retrived " + table.size() + " message IDs");
         }
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }
      return table;
   }

   /**
    * minTrk of 0 or more becomes an exclusive lower bound; -1 or below starts from the lowest id.
    */
   public Vector getAllMessageIDs(long minTrk, int limit) throws EDatabaseException {
       String minTracking = null;
       if (minTrk > -1) {
           minTracking = m_db.convertTrackingString(String.valueOf(minTrk));
       }
       return getAllMessageIDs(minTracking, limit);
   }
   
   /**
    * Returns ascending ids, stopping after limit; since found is at least 1 when compared, a limit
    * of 0 or less returns all ids.
    */
   private Vector getAllMessageIDs(String minTracking, int limit) throws EDatabaseException {
      if (DEBUG) {
         debug("call into getAllMessageIDs; messageId= " +
               minTracking + " count= " + limit);
      }

      Vector undels = new Vector(5, 10);

      checkAutoAccess();
      acquireAutoLock();

      try {

         PreparedStatement usePStmt;
         if (minTracking == null) {
            usePStmt = m_getMsgIds;
            if (DEBUG) {
               debug("getAllMessageIDs; about to execute m_getMsgIds");
            }
         } else {
            usePStmt = m_getMsgIdsGT;
            usePStmt.setString(1, minTracking);
            if (DEBUG) {
               debug("getAllMessageIDs; about to execute m_getMsgIdsGT");
            }
         }

         ResultSet res = usePStmt.executeQuery();
         String mid;
         if (DEBUG) {
            debug("getAllMessageIDs; executed query");
         }
         int found = 0;
         while (res.next()) {
            mid = res.getString(1);
            if (DEBUG) {
               debug("mid is " + mid);
            }
            undels.addElement(new Long(Long.parseLong(mid)));
            found += 1;
            if (found == limit) {
                break;
            }
         }
          res.close();
         if (DEBUG) {
            debug("getAllMessageIDs; read " + found + " messageIds");
         }

         return undels;
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }

      return undels;
   }

   /**
    * A negative minTrk means start from the lowest id; otherwise ids strictly above it are
    * returned.
    */
   public Vector getExpMessageIDs(long minTrk, int count) throws EDatabaseException {
       String minTracking = null;
       if (minTrk >= 0) {
          minTracking = m_db.convertTrackingString(String.valueOf(minTrk));
       }
       return getExpMessageIDs(minTracking, count);
   }
   
   /**
    * Get message IDs that have expired
    */

   private Vector getExpMessageIDs(String minTracking, int limit) throws EDatabaseException {
      if (DEBUG) {
         debug("call into getExpMessageIDs");
      }

      Vector undels = new Vector(5, 10);
      PreparedStatement stmt = null;

      checkAutoAccess();
      acquireAutoLock();
      try {

           // Parameters are numbered from 1: with a lower bound the id is 1 and the time 2,
           // without one the time is 1.
           int offset = 1;
           if (minTracking == null) {
               stmt = m_autoConn.prepareStatement(m_SgetExpMsgs);
           } else {
               stmt = m_autoConn.prepareStatement(m_SgetExpMsgsGT);
               stmt.setString(offset++, minTracking);
           }

           if(m_db.m_dbsettstamp)
           {
              stmt.setTimestamp(offset, new Timestamp(System.currentTimeMillis()));
           } else {
             stmt.setDate(offset, new java.sql.Date(System.currentTimeMillis()));
           }

         ResultSet res = stmt.executeQuery();
         String msgId;
         int found = 0;
         while (res.next()) {
            msgId = res.getString(1);

            if (DEBUG) {
               debug("mid is " + msgId);
            }
            undels.addElement(new Long(Long.parseLong(msgId)));
            found += 1;
             if (found == limit) {
                 break;
             }
         }
          res.close();
      }

      catch (SQLException sqx) {
         m_db.handleSQLException(sqx);
      }
      finally {
         try {
            if (stmt != null) {
               stmt.close();
            }
         }
         catch (SQLException stx) {}
         releaseAutoLock();
      }

      return undels;
   }

   /**
    * Returns true when at least one Messages row was deleted in the transaction.
    */
   public boolean delMessageTx(long tracking) throws EDatabaseException {
      String t = m_db.convertTrackingString(String.valueOf(tracking));
      return delMessageTx(t);
   }

   private boolean delMessageTx(String tracking) throws EDatabaseException {
      if (DEBUG) {
         debug("call into delMessage, tracking is " + tracking);
      }

      checkTxLock();

      int result = 0;

      try {
         m_delMessage.setString(1, tracking);
         result = m_delMessage.executeUpdate();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      return result > 0;
   }

   public int getMessageSizeTx(long tracking) throws EDatabaseException {
      String trk = m_db.convertTrackingString(String.valueOf(tracking));
      return getMessageSizeTx(trk);

   }

   /**
    * Returns 0 when no Messages row has this id.
    */
   private int getMessageSizeTx(String trk) throws EDatabaseException {
      if (DEBUG) {
         debug("call into getMessageSizeTx, tracking is " + trk);
      }

      checkTxLock();

      int result = 0;

      // PreparedStatement m_getMessageSizeTx for a single message
      try {
         m_getMessageSizeTx.setString(1, trk);
         ResultSet res = m_getMessageSizeTx.executeQuery();
         if (DEBUG) {debug("in getMessageSizeTx for messageid= " + trk);}

         if (res.next()) {
             result = res.getInt(1);
         }
        res.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      if (DEBUG) {debug("in getMessageSizeTx about to return message size = " + result + " for: " + trk);}
      return result;
   }

   public IMgram getMgram(long tracking) throws EDatabaseException, InterruptedIOException {
      return getMgram(m_db.convertTrackingString(String.valueOf(tracking)));
   }

    /**
     * Only IDbUndelData references are accepted; their message id is forwarded, and any other
     * reference type throws EAssertFailure.
     */
    public IMgram getMgram(IDbRef ref) throws EDatabaseException, InterruptedIOException {
   	 if (ref instanceof IDbUndelData) {
            return getMgram(((IDbUndelData)ref).getMessageId());
         } else {
            throw new EAssertFailure("getMgramTx (ref) -- unknown ref");
         }
    }
    
   private IMgram getMgram(String trk) throws EDatabaseException, InterruptedIOException {
      if (DEBUG) {
         debug("getMgram:  MessageId is: " + trk);
      }
      IMgram result = null;
 
      checkAutoAccess();
      // Serialized on m_shortConn1Lock instead of m_dbqLock, because the shared body statement
      // lives on m_shortConn1.
      synchronized(m_shortConn1Lock) {
         result = getMgramInternal(m_getMessageBody, trk);
      }
      return result;
   }

   public IMgram getMgramTx(long tracking) throws EDatabaseException, InterruptedIOException {
      return getMgramTx(m_db.convertTrackingString(String.valueOf(tracking)));
   }

    public IMgram getMgramTx(IDbRef ref) throws EDatabaseException, InterruptedIOException {
    	 
  	   if (ref instanceof IDbUndelData) {
            return getMgramTx(((IDbUndelData)ref).getMessageId());
         } else {
            throw new EAssertFailure("getMgramTx (ref) -- unknown ref");
         }
   }
    
   /**
    * Reads the body through the transaction connection, so a message inserted earlier in the same
    * transaction is found.
    */
   private IMgram getMgramTx(String trk) throws EDatabaseException, InterruptedIOException {
      if (DEBUG) {
         debug("getMgramTx:  MessageId is: " + trk);
      }
      IMgram result;

      checkTxLock();

      result = getMgramInternal(m_getMessageBodyTx, trk);
      return result;
   }


   /**
    * Returns null when no row exists, when the body column is null or when deserialization fails;
    * a failure is printed, not thrown.
    */
   IMgram getMgramInternal(PreparedStatement pStmt, String trk) throws EDatabaseException, InterruptedIOException {
      IMgram msg = null;

      /** pull out the message body */
      byte[] bytes = null;
      try {
         pStmt.setString(1, trk);
         ResultSet res_set = pStmt.executeQuery();

            if (DEBUG) {debug("in getMgram for messageid= " + trk);}
            if (!res_set.next()) {
               res_set.close();
            } else {
               bytes = res_set.getBytes(1);
               res_set.close();
            }

           if (bytes != null) {
               ByteBufferInputStream in = new ByteBufferInputStream(bytes);
            try{
                msg = MgramSerializer.getMgramSerializer().unserialize(in, false);
            }
            catch (IOException | progress.message.zclient.EMgramFormatError e){
                 e.printStackTrace();
            }
           }

      }
      catch (SQLException stx) {
        if (stx.getMessage().indexOf("InterruptedIOException") != -1) {
            throw new InterruptedIOException(stx.toString());
         }
         m_db.handleSQLException(stx);
      }
      if (DEBUG) {
         if (msg != null) {
           debug("in getMgram about to return mgram for: " + trk + " " + msg);
         } else {
           debug("in getMgram about to return NULL mgram for: " + trk);
         }
      }

      return msg;
   }


   /**
    * Counts all rows in Messages, preparing and closing a statement for this call.
    */
   public int getMessageCount() throws EDatabaseException {
      if (DEBUG) {
         debug("getMessageCount starting");
      }

      int result = 0;

      checkAutoAccess();

      acquireAutoLock();

      try {
         String sqlMsgl = "select count(*) from " + m_db.table("Messages");
         PreparedStatement pStmt = m_autoConn.prepareStatement(sqlMsgl);
         ResultSet res = pStmt.executeQuery();

         if (res.next()) {
            result = res.getInt(1);
         }
         res.close();
         pStmt.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }
      if (DEBUG) {debug("completed getMessageCount; count=" + result);}
      return result;

   }

    /**
     * Returns the MessageId of the first Counters row; null when the table is empty or that column
     * is null.
     */
    public Long getMaxIDFromCounters() throws EDatabaseException {
        if (DEBUG) {
            debug("getMaxIDFromCounters starting");
        }

        Long tracking = null;

        checkAutoAccess();

        acquireAutoLock();

        try {
            String s = "select MessageId from " + m_db.table("Counters");
            PreparedStatement pStmt = m_autoConn.prepareStatement(s);
            ResultSet res = pStmt.executeQuery();

            if (res.next()) {
                String trk = res.getString(1);
                if (trk != null) {
                    tracking = new Long(Long.parseLong(trk));
                }
            }
            res.close();
            pStmt.close();
        }
        catch (SQLException stx) {
            m_db.handleSQLException(stx);
        }
        finally {
            releaseAutoLock();
        }
        if (DEBUG1) {
            debug("completed getMaxIDFromCounters; result= " + tracking);
        }
        return tracking;
    }

    /**
     * max over an empty UndelMsgs table is SQL NULL, so the result is null then.
     */
    public Long getMaxValueInUndelMsgs() throws EDatabaseException {
        if (DEBUG) {
            debug("getMaxValuesInUndelMsgs starting");
        }

        Long maxTrk = null;

        checkAutoAccess();

        acquireAutoLock();

        try {
            String s = "select max(MessageId) from " + m_db.table("UndelMsgs");
            PreparedStatement pStmt = m_autoConn.prepareStatement(s);
            ResultSet res = pStmt.executeQuery();

            if (res.next()) {
                String trk = res.getString(1);
                if (trk != null) {
                    maxTrk = new Long(Long.parseLong(trk));
                    if (DEBUG) {
                        debug("getMaxValueInUndelMsgs; max MsgId=" + maxTrk);
                    }
                }
            }
            res.close();
            pStmt.close();
        }
        catch (SQLException stx) {
            m_db.handleSQLException(stx);
        }
        finally {
            releaseAutoLock();
        }
        if (DEBUG) {
            debug("completed getMaxValuesInUndelMsgs");
        }
        return maxTrk;
    }

   /**
    * Runs on the transaction connection under the Tx lock; with no rows the count is 0 and the
    * null sum reads as 0.
    */
   public BrokerDatabase.SavedMsgStats getMessageCountAndSize(long clientId) throws EDatabaseException {
      if (DEBUG) {
         debug("call into getMessageCountAndSize, cid is " + clientId);
      }
      BrokerDatabase.SavedMsgStats result = new BrokerDatabase.SavedMsgStats();

      checkTxLock();

      try {
         m_getMsgCountAndSize.setLong(1, clientId);
         ResultSet res = m_getMsgCountAndSize.executeQuery();

         if (res.next()) {
            result.count = res.getLong(1);
            result.size = res.getLong(2);
            if(DEBUG){
               debug("Count = " + result.count + ", Size = " + result.size);
            }
         }
        res.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }

      return result;
   }


    /**
     * Writes the counters as part of the open transaction, so they commit together with the
     * caller's other changes.
     */
    public void updateCountersTx(long seq, long size, long id) throws EDatabaseException {
        checkTxLock();
        updateCountersInternal(m_updateCountersTx, m_txConn, seq, size, id );
    }

    /**
     * Writes the counters through the autocommit connection, committing at once.
     */
    public void updateCounters(long seq, long size, long id) throws EDatabaseException {
        checkAutoAccess();
        acquireAutoLock();
        try {
            updateCountersInternal( m_updateCounters, m_autoConn, seq, size, id );
        }
        finally {
            releaseAutoLock();
    }
    }

    /**
     * Values are bound as decimal strings in the order sequence, storage size, last message id.
     */
    private void updateCountersInternal(PreparedStatement pStmt,
                        Connection conn,
                        long seq,
                        long durableStorageSize,
                        long lastMsgId) throws EDatabaseException {
    if (DEBUG) {
          debug("updateCounters: Setting seqno to " + seq
                + " Durable size to: " + durableStorageSize);
      }

      String nseq = String.valueOf(seq);
      String dsize = String.valueOf(durableStorageSize);
      String nlastMsgId = String.valueOf(lastMsgId);

      try {
          pStmt.setString(1, nseq);
          pStmt.setString(2, dsize);
          pStmt.setString(3, nlastMsgId);

          int rcnt = pStmt.executeUpdate();
          if (DEBUG1) {
               debug("updateCoutners: Updated seqno to " +
                        seq +
                        " Durable size to: " + durableStorageSize +
                        " MessageId to: " + lastMsgId);

          }
          /******** store an initial value into counters  */

          if (rcnt == 0) {
             // Used only when the update changed no row, meaning Counters was empty; the first row
             // is inserted with the same three values.
             String sCnt = "insert into " + m_db.table("Counters") +
               " ( SequenceNumber, TopicDBSize, MessageId ) " +
               " values (?,?,?)";

             conn.prepareStatement(sCnt);
             PreparedStatement sPstmt = conn.prepareStatement(sCnt);
             sPstmt.setString(1, nseq);
             sPstmt.setString(2, dsize);
             sPstmt.setString(3, nlastMsgId);
             sPstmt.executeUpdate();
             sPstmt.close();
             if (DEBUG1) {
               debug("updateCounters: Initialized seqno to " + seq +
                     " TopicDBSize to: " + durableStorageSize );
             }
          }
      }
      catch (SQLException stx) { m_db.handleSQLException(stx); }
    }

   /**
    * Returns 0 when Counters has no row; otherwise parses the first row's SequenceNumber.
    */
   public long getSeqnoCounter() throws EDatabaseException {
      if (DEBUG) {
         debug("entering getSeqnoCounter");
      }

      long result = 0;

      checkAutoAccess();

      acquireAutoLock();

      try {
         String sfetchSeqno = "select SequenceNumber from " + m_db.table("Counters");
         PreparedStatement pStmt = m_autoConn.prepareStatement(sfetchSeqno);
         ResultSet res = pStmt.executeQuery();


         if (res.next()) {
            result = Long.parseLong(res.getString(1));

         }
          res.close();
         pStmt.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }
      if (DEBUG) {debug("completed getSeqnoCounter; value= " + result);}
      return result;
   }

   /**
    * Returns 0 when Counters has no row; otherwise parses the first row's TopicDBSize.
    */
   public long getTopicDBSize() throws EDatabaseException {
      if (DEBUG) {
         debug("entering getTopicDBSize");
      }

      long result = 0;

      checkAutoAccess();

      acquireAutoLock();

      try {
         String sfetchSeqno = "select TopicDBSize from " + m_db.table("Counters");
         PreparedStatement pStmt = m_autoConn.prepareStatement(sfetchSeqno);
         ResultSet res = pStmt.executeQuery();


         if (res.next()) {
            result = Long.parseLong(res.getString(1));

         }
        res.close();
         pStmt.close();
      }
      catch (SQLException stx) {
         m_db.handleSQLException(stx);
      }
      finally {
         releaseAutoLock();
      }
      if (DEBUG) {debug("completed getTopicDBSize; value= " + result);}
      return result;

   }
   
   // *************** Used for resume the broker after crash *********
    public Vector getAllUndelClients() throws EDatabaseException{

	    if (DEBUG) {
	       debug("Entering getAllUndelClients()");
	    }
	
	    // Stays null when UndelMsgs has no rows, so callers get null rather than an empty Vector.
	    Vector uv = null;
	
	    String cliIds = "select distinct ClientId from " +
				        m_db.table("UndelMsgs");
	
	    checkAutoAccess();
	
	    acquireAutoLock();
	
	    try {
	      PreparedStatement pStmt = m_autoConn.prepareStatement(cliIds);
	      ResultSet res = pStmt.executeQuery();
	      long clientId = 0;
	
	      while (res.next()) {
	         clientId = Long.parseLong(res.getString(1));
	         if(uv == null) {
	            uv = new Vector();
	         }
	         uv.add(new Long(clientId));
	       }
	       res.close();
	       pStmt.close();
	    }
	    catch (SQLException stx) {
	       m_db.handleSQLException(stx);
	    }
	    finally {
	       releaseAutoLock();
	    }
	    if (DEBUG) {debug("Completed getAllUndelClients");}
	    return uv;
    }

    /**
     * A message exists when at least one Messages row has its id; the count runs inside the
     * transaction.
     */
    public boolean mgamExistsTx(long trk) throws EDatabaseException, IOException {
        int count = 0;
        String trkStr = m_db.convertTrackingString(String.valueOf(trk));
        checkTxLock();
        try {
            m_getIndividualMessageCountTx.setString(1, trkStr);
            ResultSet res = m_getIndividualMessageCountTx.executeQuery();
            if (res.next()) {
                count = res.getInt(1);
            }
            res.close();
        }
        catch (SQLException sqx) {
            m_db.handleSQLException(sqx);
        }

        return (count > 0);
    }

   public int delAllUndelMsgs(int chunk) throws EDatabaseException {

       if (DEBUG) {
          debug("call into delAllUndelMsgs...");
       }
	   
	   // Runs inside the transaction; the single statement deletes every UndelMsgs row and the row
	   // count is returned.
	   checkTxLock();
       
       int result = 0;
       try {
          result = m_delAllUndelMsgs.executeUpdate();
       }
       catch (SQLException stx) {
          m_db.handleSQLException(stx);
       }
       if (DEBUG) {
          debug("delAllUndelMsgs done.");
       }
       return result;
   }

   /**
    * IDbMsgDeleteListener implementation
    */
   public void setMsgDeleteListener(IDbMsgDeleteListener l) {
      m_dbMsgDeleteListener = l;
   }

    public long determineMaxMessageIdForTrimOpTx(long messageId, long diff) throws EDatabaseException {
	    throw new EDatabaseException("progress.message.dbq.sql.PubSubDBQImplSQL has not implemented determineMaxMessageIdForTrimOp");
    }
    
	public BrokerDatabase.SavedMsgStats trimUndelMsgsCidTx(long cid, long messageId, int limit) throws EDatabaseException {
		throw new EDatabaseException("progress.message.dbq.sql.PubSubDBQImplSQL has not implemented trimUndelMsgsCidTx");
    }

    /**
     * The undelivered rows with ids in [minTrk, maxTrk]; each row counts fixedSize against
     * maxSize, so at most maxSize / fixedSize rows are read (a message is never split).
     */
    public List getSyncUndelMessagesTx(long minTrk, long maxTrk, int fixedSize, int maxSize)
        throws EDatabaseException, InterruptedIOException {
        // Example: fixedSize 100 and maxSize 250 give limit 2; maxSize 50 gives max(1, 0) = 1;
        // fixedSize 0 gives limit 0, which getSyncUndelMessagesTx treats as no limit.
        int limit = (fixedSize > 0) ? Math.max(1, maxSize / fixedSize) : 0;
        return getSyncUndelMessagesTx(minTrk, maxTrk, limit);
    }

    public IMgram getMgram(IQueryCancelCheck cancelCheck, IDbRef ref)
        throws EDatabaseException, InterruptedException, InterruptedIOException {
        return getMgram(ref);
    }

    public LongHashTable retrieveSubjectAckMappingsTx(long delSubId, long deliveryId) throws EDatabaseException {
        throw new EDatabaseException("progress.message.dbq.sql.PubSubDBQImplSQL has not implemented retrieveSubjectAckMappingsTx(long, long)");
    }

    public IMgram getOffloadedMgram(long messageId, long clientId) throws EDatabaseException, InterruptedIOException {
        throw new EDatabaseException("progress.message.dbq.sql.PubSubDBQImplSQL has not implemented getOffloadedMgram");
    }
}
