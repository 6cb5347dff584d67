package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugThread;

/**
 * A thread that restores a client's saved pub/sub messages from the
 * database back into the client context. The managers it works with are
 * taken from the registrar when a restorer is made.
 */
abstract class MsgRestorer extends DebugThread
{
    /** throttles publishers while initial restores are running */
    static InitRestoreFlowController s_initRestoreFC;
    /** saves and deletes the pub/sub messages */
    static MsgSaver s_msgSaver;
    /** logs the begin and end of each restore */
    static MsgRestoreMgr s_msgRestoreMgr;
    /** the message store */
    static BrokerDatabase s_db;

    MsgRestorer(IClientContext cc)
    {
        super("MsgRestorer");
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        // Every new restorer overwrites these statics with the registrar's current managers, and
        // all restorers share them.
        s_initRestoreFC = reg.getInitRestoreFC();
        s_msgSaver = reg.getMsgSaver();
        s_msgRestoreMgr = reg.getMsgRestoreMgr();
        s_db = reg.getBrokerDatabase();
        // As a daemon thread it does not keep the JVM running.
        setDaemon(true);
        if (DEBUG)
        {
            // A null client context is allowed here and shows as "null".
            debug("created for client " + (cc != null ? String.valueOf(cc.getId()) : "null"));
        }
    }

    /** @return the client context whose messages are restored */
    abstract IClientContext getCC();

    /** Sets the highest database sequence number the restore may read. */
    abstract void setMaxDBSequenceNumber(long maxDBSequenceNumber);

    abstract long getMaxDBSequenceNumber();

    /** Records that a message was passed over, so the next query starts after it. */
    abstract void messageSkipped(long msgid, long seqno);

    /** Asks the restore to stop. */
    abstract void cancelRestore();

    /** @return true once the restorer itself has started disconnecting the client */
    abstract boolean isDisconnecting();

    /** Takes a restored message off the client's saved messages instead of delivering it. */
    abstract void acknowledge(IMgram m);
}
