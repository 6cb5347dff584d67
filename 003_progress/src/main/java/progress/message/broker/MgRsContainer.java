package progress.message.broker;

import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.List;

import progress.message.client.EUnsupportedMgramException;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;

/**
 * One batch of a client's saved messages, as returned by a restore query
 * (a list of undelivered-message records). getNextMgram reads the message
 * of each record from the store in turn and gives it the state saved for
 * this client: sequence number, redelivered flag, origin and, for a message
 * with several subjects, the subjects still undelivered to the client.
 * A record whose message is no longer in the store is passed over and the
 * restorer is told, so its position moves past it.
 */
class MgRsContainer
{
    private final IClientContext m_cc;
    private List m_undels;
    private int m_next = 0;
    private MsgRestorerBase m_restorer;

    /** number of records in the batch */
    final int s_length;

    MgRsContainer(IClientContext cc, List undels)
    {
        m_cc = cc;
        m_undels = undels;
        // Fixed at construction and kept after close(). length() gives the query's count, not the
        // number of records left.
        s_length = (undels == null) ? 0 : undels.size();
    }

    void setMsgRestorer(MsgRestorerBase restorer)
    {
        m_restorer = restorer;
    }

    /** @return the number of records the query returned */
    int length()
    {
        return s_length;
    }

    /**
     * @return the next restored message, or null when the batch is used up
     *         or closed
     */
    IMgram getNextMgram(IQueryCancelCheck cancel)
        throws EDatabaseException, EUnsupportedMgramException,
               InterruptedException, InterruptedIOException
    {
        while (true)
        {
            IDbUndelData undel;
            synchronized (this)
            {
                // m_undels is null after close(), so a closed batch returns null.
                if (m_undels == null || m_next >= m_undels.size())
                {
                    return null;
                }
                undel = (IDbUndelData) m_undels.get(m_next);
                // the record is dropped once read, so its message can be collected
                m_undels.set(m_next++, null);
            }
            // The record has already been taken at this point. A cancelled record is not returned
            // by a later call.
            if (cancel != null && cancel.cancelQuery())
            {
                throw new InterruptedException();
            }

            // The store read runs outside the lock, so close() and other callers are not held up
            // by it.
            IMgram m = MsgRestorer.s_db.getMgram(cancel, undel.getDbRef(),
                                                 undel.getSequenceNumber(),
                                                 undel.getMessageId(),
                                                 undel.getMgram());

            if (m == null)
            {
                // deleted since the query ran: move the position past it
                if (m_restorer != null)
                {
                    m_restorer.messageSkipped(undel.getMessageId(), undel.getSequenceNumber());
                }
                // The loop moves on to the next record. A batch whose records are all gone returns
                // null after reporting each one.
                continue;
            }

            m.getBrokerHandle().setSequenceNumber(undel.getSequenceNumber());
            m.getBrokerHandle().setFromRemoteBroker(undel.getFromRemoteBroker());
            // The redelivered flag is only ever set here, never cleared.
            if (undel.getRedelivery() && !m.isSuccessor())
            {
                m.setSuccessor(true);
            }
            HashSet undelSubjectIds = undel.getUndelSubjectIds();
            // The subject filter is added only for multi-subject messages that have a saved set of
            // undelivered subjects.
            if (undelSubjectIds != null && m.hasSubject() && m.getSubject().isMultiSubject())
            {
                m.getBrokerHandle().addSubjectFilter(m_cc.getId(),
                                                     new TrackedSubjectFilter(undelSubjectIds));
            }
            if (m.isGuarenteed())
            {
                // removed again by the restorer when the client does not take it
                m_cc.getGuarDoubtManager().addRestoredFromDb(m.getGuarenteedTrackingNum());
            }
            return m;
        }
    }

    /** Drops the records not read yet. */
    synchronized void close()
    {
        m_undels = null;
    }
}
