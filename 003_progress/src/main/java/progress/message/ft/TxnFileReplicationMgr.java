/*
 * Keeps one TxnFileHandle per transaction id in m_txns, created on first use by getTxnFileHandle.
 * onReplicatedMgram is the entry point: when a batch carries both the sync and first-message flags
 * it first deletes the tid's file, then appends every mgram of the batch to that file,
 * acknowledges the replication tracking number, and closes the file when the sync flag is set.
 * deleteAllDiskResidentTxnFiles closes every handle and then removes the files whose names start
 * with Txn from the configured txn directory.
 */
package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.LogInputStream;
import progress.message.broker.LogOutputStream;
import progress.message.broker.LogStreamFile;
import progress.message.broker.TxnContentMgrFile;
import progress.message.broker.prAccessor;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.util.IndexedList;
import progress.message.util.server.LongHolder;
import progress.message.zclient.DebugObject;

/**
 * Writes replicated txn file contents to the local txn files.
 */
public class TxnFileReplicationMgr extends DebugObject
{

    /**
     * Entries are added by getTxnFileHandle and dropped by closeReplicatedFile, deleteTxnFile and
     * closeAllReplicatedFiles.
     */
    private IndexedList m_txns = new IndexedList();    // table of TxnFileHandles, indexed by tid

    /**
     * Bits tested in onReplicatedMgram. Flags 0x0003 delete the old file, append and close; 0x0001
     * appends and closes; 0x0002 alone only appends and leaves the file open.
     */
    public final static short SYNC_REPLICATION_FLAG = 0x0001;
    public final static short FIRST_MESSAGE_FLAG = 0x0002;

    TxnFileReplicationMgr()
    {
        super("TxnFileReplicationMgr");
    }

    /*
     * Closes all replicated files and deletes all disk resident txn files
     */
    public void deleteAllDiskResidentTxnFiles()
    {
        // Every handle is closed and forgotten before the directory scan deletes the files.
        closeAllReplicatedFiles();

        File dir = new File(Config.TXN_FILE_PATH);
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // deleted.
        File[] files = dir.listFiles();
        String txnFilenamePrefix = "Txn";

        if (files != null)
        {
            File f = null;
            boolean rc = false;
            int i = 0,
                    size = files.length;

            for (i = 0; i < size; i++)
            {
                f = files[i];
                // Only names starting with Txn are removed; a failed delete is reported only under
                // DEBUG and the loop continues.
                if (f.getName().startsWith(txnFilenamePrefix))
                {
                    if (DEBUG)
                        debug("deleting f.getName(): " + f.getName() + " f.length " + f.length());

                    rc = f.delete();
                    if (!rc && DEBUG)
                    {
                        debug("delete " + f.getName() + " failed.");
                    }
                }
            }
        }
    }

    public void closeReplicatedFile(int tid)
    {
        // The file stays on disk; an unknown tid only leads to the remove below.
        TxnFileHandle file = (TxnFileHandle) m_txns.get(tid);
        if (file != null)
            file.closeMsgFile();
        removeTxnFileHandle(tid);
    }

    public void closeAllReplicatedFiles()
    {
        Enumeration e = m_txns.elements();
        TxnFileHandle f = null;

        while (e.hasMoreElements())
        {
            f = (TxnFileHandle) e.nextElement();
            f.closeMsgFile();
        }

        m_txns.clearList();
    }

    public void deleteTxnFile(int tid)
    {
        try
        {
            // getTxnFileHandle creates a handle when tid has none, so an unknown tid still reaches
            // delete(), which removes any file on disk under that tid's name.
            TxnFileHandle file = getTxnFileHandle(tid);

            file.closeMsgFile();
            file.delete();
        }
        finally
        {
            // The handle is dropped even if closing or deleting throws, so a later call for tid
            // starts with a fresh handle.
            removeTxnFileHandle(tid);
        }
    }

    /**
     * Appends the replicated messages of a txn to its txn file.
     */
    public void onReplicatedMgram(int tid,
                                  short flags,
                                  IOperationHandle handle,
                                  long replicationGuarTrk)
    {
        TxnFileHandle file = null;

        // Both flags together mark the first batch of a sync replication: the old file is removed
        // so the batch starts a new file instead of being appended to earlier content.
        if ((flags & SYNC_REPLICATION_FLAG) == SYNC_REPLICATION_FLAG &&
            (flags & FIRST_MESSAGE_FLAG) == FIRST_MESSAGE_FLAG)
        {
            deleteTxnFile(tid);
        }

        try
        {
            file = getTxnFileHandle(tid);
            file.onReplicatedMgram(handle);
        }
        catch (IOException ioe)
        {
            try
            {
                ioe.printStackTrace();
                // An IOException while writing aborts the broker at once; if abort throws
                // EBrokerAborted the method returns, but the finally block below still runs first.
                BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR259"), ioe, BrokerComponent.STOP_IMMEDIATE);
            }
            catch (EBrokerAborted eba)
            {
                return;
            }
        }
        finally
        {
            // -1 means no acknowledgement is wanted; any other tracking number is acknowledged
            // even after a write failure, because this runs in finally.
            if (replicationGuarTrk != -1)
            {
                AgentRegistrar.getAgentRegistrar().getReplicationManager().acknowledge(replicationGuarTrk);
                if (DEBUG)
                    debug("onReplicatedMgram acknowledged: " + replicationGuarTrk);
            }

            // file stays null only when getTxnFileHandle throws; with the sync flag the handle is
            // closed and removed, so the next batch opens the file again.
            if ((flags & SYNC_REPLICATION_FLAG) == SYNC_REPLICATION_FLAG &&
                file != null)
            {
                if (DEBUG)
                    debug("onReplicatedMgram closing the file for tid : " + tid);

                closeReplicatedFile(tid);
            }
        }
    }

    private TxnFileHandle getTxnFileHandle(int tid)
    {
        // The handle is built and registered only when no entry exists for tid.
        TxnFileHandle file = (TxnFileHandle) m_txns.get(tid);

        if (file == null)
        {
            file = new TxnFileHandle(tid);
            m_txns.appendNoDup(tid, file);
        }

        return file;
    }

    private void removeTxnFileHandle(int tid)
    {
        m_txns.remove(tid);
    }

    /**
     * handle to the on disk txn file of one transaction
     */
    class TxnFileHandle
    {
        int m_tid = -1;
        /**
         * Null means the file is not open; closeMsgFile resets it and openMsgFile tests it.
         */
        private LogStreamFile m_msgFile = null;
        private File m_msgFileName = null;
        private OutputStream m_os = null;

        TxnFileHandle(int tid)
        {
            m_tid = tid;
        }

        void onReplicatedMgram(IOperationHandle handle)
                throws IOException
        {
            IMgram m = null;
            IMgram txwrapper = null;
            IOperationHandle txwrapperop = null;
            long origTracking = -1;

            Iterator it = handle.getMgramList().iterator();

            // Append mode places the stream after the last stored mgram before this batch is
            // written.
            openMsgFile(true);

            while (it.hasNext())
            {
                // Each outer mgram carries the replicated message as the first entry of its own
                // operation list, and its payload begins with the original tracking number, which
                // is stored with the message.
                txwrapper = (IMgram) it.next();
                txwrapperop = txwrapper.getOperationHandle();
                m = (IMgram) txwrapperop.getMgramList().getFirst();
                m = m.getReplicatedMgramHandle().getReplicatedMgram();

                ObjectInput oi = txwrapper.getPayloadInputStreamHandle();
                origTracking = oi.readLong();

                if (DEBUG)
                    debug("onReplicatedMgram tid = " + m_tid + " type " + m.getType());

                TxnContentMgrFile.serialize(m_os, origTracking, m); //append data to m_msgFileName
            }

            try
            {
                m_os.flush();
                // Flush then sync so a batch counts as written once it is on disk; failures here
                // are printed and passed to the caller.
                m_msgFile.sync();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                throw ioe;
            }
        }

        void delete()
        {
            if (DEBUG)
                debug("delete tid = " + m_tid);

            // Closes and deletes under the handle's lock.
            synchronized (this)
            {
                if (m_msgFile != null)
                {
                    try
                    {
                        m_msgFile.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The name is rebuilt from the prefix and tid when this handle never opened the
                // file, so the file on disk is still found.
                if (m_msgFileName == null)
                {
                    m_msgFileName = new File(Config.TXN_FILE_FULLPATH_PREFIX + m_tid);
                }

                if (m_msgFileName.exists())
                {
                    m_msgFileName.delete();
                }

                if (DEBUG)
                    debug("Deleted ");
            }
        }

        /**
         * closes the txn file if it is open.
         */
        private void closeMsgFile()
        {
            if (DEBUG)
                debug("closeMsgFile tid = " + m_tid);

            // A second close returns here, so closing twice does no harm.
            if (m_msgFile == null)
            {
                return;
            }

            try
            {
                m_msgFile.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Cleared even when close failed, so the next openMsgFile builds a new LogStreamFile.
            m_msgFile = null;
        }

        /**
         * Opens on disk storage for this txn if not yet open.
         * When appending, reads the stored mgrams to position the output
         * stream after the last one.
         */
        private void openMsgFile(boolean append) throws IOException
        {
            IMgram m;
            InputStream is;
            LongHolder origTrackingHolder = new LongHolder(-1);

            // If the file is already open nothing happens, so later batches for the tid keep
            // writing through the same stream.
            if (m_msgFile == null)
            {
                m_msgFileName = new File(Config.TXN_FILE_FULLPATH_PREFIX + m_tid);
                m_msgFile = new LogStreamFile(Config.TXN_FILE_FULLPATH_PREFIX + m_tid);
                m_os = m_msgFile.getOutputStream();

                if (append)
                {
                    // pos moves to the end of each record that is not the EOF marker; starting at
                    // 0, records of 40 and 60 bytes followed by the marker leave pos at 100, the
                    // marker's start, so new records are written from there.
                    long pos = 0;
                    try
                    {
                        // read through the file to find the position after the last stored mgram
                        is = m_msgFile.getInputStream();

                        pos = ((LogInputStream) is).getFilePointer();
                        while (true)
                        {
                            m = TxnContentMgrFile.unserialize(is, origTrackingHolder);
                            if (m.getBrokerHandle().isTxnEOFMarker())
                            {
                                break; // we're there
                            }

                            pos = ((LogInputStream) is).getFilePointer();
                        }
                    }
                    catch (IOException e1)
                    {
                        // we'll start with the current pos
                    }
                    catch (Throwable re)
                    {
                        // Any other Throwable is printed and keeps pos as it stands, the same way
                        // an IOException does without printing.
                        re.printStackTrace();
                    }
                    finally
                    {
                        // close and reopen for write, then continue at pos
                        closeMsgFile();
                        // With append false the call only creates a new LogStreamFile and stream,
                        // so it does not recurse further; writing then resumes at pos.
                        openMsgFile(false);
                        ((LogOutputStream) m_os).seek(pos);
                    }
                }
            }
        }
    }

}
