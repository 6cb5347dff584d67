package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.ft.ReplicationManager;
import progress.message.ft.TxnFileReplicationMgr;
import progress.message.ft.TxnFileReplicationOutputStream;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.LinkedList;
import progress.message.util.StreamUtil;
import progress.message.util.server.LongHolder;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * Defines an object that can be used to manage buffering the contents
 * of a transaction to a file on disk.
 *
 */
public class TxnContentMgrFile extends TxnContentMgr {

	// This field is used as a token to indicate whether the broker
	// has made a decision to use file buffering, as opposed to
	// buffering in memory.  Once the decision has been made to go
	// to file, it is irreversible; the txn will be buffered and
	// persisted in a file on disk.
    private boolean m_txnFile = false;
    /**
     * True while a flush requested from addMsg is pending; cleared in the finally block of flush,
     * which also wakes any waiters.
     */
    private boolean m_flushing = false;
    private LogStreamFile m_msgFile;
    private File m_msgFileName;
    private OutputStream m_os;
    private TransactionMgr t_mgr;

    /**
     * With XOnce processing, we need a record of each message
     * that is stored, so the correct storage acks can be sent
     * to consumers.
     */
	private Vector m_storageAcks = null;
    
	/**
	 * The first flush after the single-argument constructor writes a savepoint marker, so the file
	 * starts with one even if no flush asks for it.
	 */
	private boolean m_insertSavePointOnNextFlush = false;
	
	/**
	 * Framing byte written before each entry; unserialize reads and ignores it.
	 */
	public static final byte VERSION = 0;

    TxnContentMgrFile(Transaction t) {
    	super(t);
        this.configSTxnMgr(t);
        m_insertSavePointOnNextFlush = true;
        if(DEBUG) {
            debug("contructed ");
        }
    }

    /**
     * Used when switching an existing in-memory queue to file buffering; no initial savepoint is
     * forced here.
     */
    TxnContentMgrFile(Transaction t, LinkedList msgQueue, int size) {
    	super(t, msgQueue, size);
        this.configSTxnMgr(t);
        if(DEBUG) {
            debug("contructed with msgQueue");
        }
    }

    private void configSTxnMgr(Transaction t) {
		if (DebugState.GLOBAL_DEBUG_ON) {
			this.debugName("TxnContentMgrFile "+t.getTid());
		}
        t_mgr = t.getTransactionMgr();

        m_storageAcks = new Vector();
    }

    /**
     * Adds a message to the queue where transaction messages
     * are temporarily stored. After adding this message to queue, 
     * it checks if the memory queue size exceeds the transaction's
     * buffer size. If yes, a flush of the transaction is requested.
     * 
     * @param m Transactional message that is to be added.
     */
    void addMsg(TxMsg m) {
        synchronized (this) {
	        super.addMsg(m);
			
			// m_flushing stops repeated flush requests while one is still pending, however many
			// more messages arrive.
			if (!m_flushing && this.getMemoryQsize() >  this.getTxn().getBufferSize() ) {
			        // since the flush will be async, we need to detect now the 
			        // the condition which will later lead to a flush to force
			        // buffering of any messages in the txn beg to temp file:
				if (DEBUG) {
				    debug("flush in TxnContentMgrFile.addMsg tid: " + this.getTxn().getTid());
				}
                // The flush is requested before m_flushing is set; both happen inside this
                // monitor, so flush itself cannot run its finally block in between on another
                // thread.
                t_mgr.flush(this.getTxn());
		        m_flushing = true;
				// Once set, file buffering is never switched back off.
				m_txnFile = true;
	        }
        } // end synchronized block
    }
    
    /**
     * Finalize all messages before transaction is flushed,
     * by propogating any changes to the underlying file system.
     * @throws IOException
     */
    void finalizeMsgsBeforeEventFlush()
	throws IOException {
		if (DEBUG) {
			debug("finalizeMsgs:");
		}
    	synchronized (this) {
    		// A pending asynchronous flush must finish before writing here, or two flushes would
    		// interleave entries in the file.
    		this.waitAsynchronousFlushComplete();
    		// Writes the remaining queue plus an EOF marker; the queue is kept, since clearQ is
    		// false.
    		flush(false, false, true);
            m_os.flush();
			// Forcing the file to disk is skipped in evaluation mode or when forced log sync is
			// off.
			if (!Config.EVALUATION_MODE && Config.LOG_FORCE_SYNC) {
			    m_msgFile.sync();
			    if(DEBUG) {
			        debug("Synced message file for txn "+this.getTxn().getTid());
			    }
			}
    	} // synchronized block
    }

    /**
     *  Flushes in memory msgs to the file and clears the memory queue.
     * @throws IOException
     */
    void flushMsgs()
    throws IOException {
		flush(true, false, false);
    }
	
	void flush(boolean clearQ, boolean addSavePoint,
	           boolean addEOF ) throws IOException {
		flush(clearQ, addSavePoint, addEOF, false);
	}

	/**
	 *  Flushes in memory msgs to the file.
	 * clearQ indicates the memory queue is cleared after the flush
	 * addSavePoint indicates a savepoint entry needs to be added
	 * addEOF indicates an EOF entry needs to be added
	 * noreplicate indicates live replication is suppressed
	 * @throws IOException
	 */
	void flush(boolean clearQ, boolean addSavePoint,
		   boolean addEOF, boolean noreplicate) throws IOException {
		if(DEBUG) {
			debug("flushing tid = " + getTxn().getTid() + " clearQ = " + clearQ
				+ " addSavePoint = " + addSavePoint + " addEOF = " + addEOF
				+ " addSavePoint = " + addSavePoint
				+ " noreplicate = " + noreplicate);
		}
		boolean xoClient = false;
		boolean replicate = false;
		// All file writes happen under this monitor, so entries of different flushes never
		// interleave.
		synchronized (this) {
			try {
				this.openMsgStore();
				Enumeration enu = m_msgQueue.elements();
				IClientContext owner = getTxn().getOwnerCC();
				// A null owner, for example when the client is gone, counts as a client without
				// XOnce.
				xoClient = (owner != null && owner.isXOnce());
				// for txn o link replication
				replicate = (xoClient && !noreplicate &&
						Config.REPLICATED && !getTxn().getDoNotReplicateLive());
				if (DEBUG) {
					debug("flushing m_tid: " + getTxn().getTid()
							+ " replicate: " + replicate);
				}
				while (enu.hasMoreElements()) {
					TxMsg m = (TxMsg)enu.nextElement();
					// Entries are written in queue order; each carries the message's original
					// tracking.
					serialize(m_os, m.getOrigTracking(), m.getMsg());
					if (replicate) {
						handleLiveReplication(m.getOrigTracking(), m.getMsg());
					}
					if (xoClient) {
					    // Trackings are only recorded here; the acks are sent after the monitor is
					    // released.
					    m_storageAcks.add(new Long(m.getOrigTracking()));
					}
				}
				// Markers are written with tracking -1, which is never read back as a message.
				if (addSavePoint || this.m_insertSavePointOnNextFlush) {
					IMgram savemark = MgramFactory.getMgramFactory().buildTxnSavePointMarker();
					serializeAndHandleLiveReplication(savemark, replicate);
					this.m_insertSavePointOnNextFlush = false;
				}
				if (addEOF) {
					// mark end of file
					IMgram eofmark = MgramFactory.getMgramFactory().buildTxnEOFMarker();
					serializeAndHandleLiveReplication(eofmark, replicate);
				}
				// Synced before any storage ack is released below, so an acked message is already
				// on disk.
				if (xoClient || replicate  || Config.REPLICATED) {
				    this.m_os.flush();
				    this.m_msgFile.sync();
					if (DEBUG) {
						debug("flushed m_os and synced m_msgFlie for tid: " + getTxn().getTid());
					}
				}
				if (replicate) {
					flushLiveReplication();
				}
				if (clearQ) {
					this.cleanupMemoryQ();
				}
				t_mgr.incFlushCount();
			} finally {
				// Cleared even when writing fails, so threads in waitFlush are never left waiting.
				m_flushing = false;
				this.notifyAll();
			} // finally block
		} // synchronized block
		// Sent outside the monitor; releaseStorageAcks locks only m_storageAcks.
		if (xoClient) {
		    this.releaseStorageAcks();
		}
	}

	private void serializeAndHandleLiveReplication(
					IMgram eofmark, boolean replicate) throws IOException  {
		serialize(m_os, -1L, eofmark);

		if (replicate) {
			handleLiveReplication(
					-1L, eofmark);
		}
	}

	/**
	 * Framing of each entry in the file:
	 *
	 *   <
	 *     Framing type (1 byte) (currently 0x0)
	 *     original tracking (long)
	 *   > header
	 *
	 *   < serialized mgram > (body)
	 */


	public static IMgram
	unserialize(InputStream is, LongHolder origTrackingHolder)
	throws IOException, EMgramFormatError {

		// The framing byte is skipped without checking its value.
		StreamUtil.readByte(is);
		long originalTracking = StreamUtil.readLong(is);
		origTrackingHolder.set(originalTracking);
		IMgram m = MgramSerializer.getMgramSerializer().
			unserializeTransacted(is);
		return m;
	}

	public static void
	serialize(OutputStream os, long origTracking, IMgram m)
	throws IOException {

		StreamUtil.writeByte(VERSION, os);
		StreamUtil.writeLong(origTracking, os);
		// Each entry is: 1 framing byte, 8 bytes of tracking, then the serialized mgram;
		// unserialize reads back the same order.
		MgramSerializer.getMgramSerializer().serialize(os, m, false);
	}

	TxnFileReplicationOutputStream m_liveReplicationStream = null;

	private void handleLiveReplication(long origTracking, IMgram m) {

		// Created lazily and kept for later flushes; replicate() resets it to null.
		if (m_liveReplicationStream == null) {
			m_liveReplicationStream = new TxnFileReplicationOutputStream(
			                    getTxn().getTid(), false);
		}
		m_liveReplicationStream.write(origTracking, m);
	}

	private void flushLiveReplication()
	{
		if (m_liveReplicationStream != null)
			m_liveReplicationStream.flush();
	}

	/**
	 * This method sends storage acks for the messages stored in
	 * the file through the transaction, and clears the pending list.
	 */
	private void releaseStorageAcks() {
	    // The list is copied and cleared under its own lock, so each tracking is acked only once
	    // even if flushes overlap.
	    long[] backTrackings = null;
	    synchronized (m_storageAcks) {
	        backTrackings = new long[m_storageAcks.size()];
	        for (int i = 0; i < m_storageAcks.size(); i++) {
	            backTrackings[i] = ((Long)m_storageAcks.elementAt(i)).longValue();
	        }
	        m_storageAcks.clear();
	    }
	    getTxn().sendStorageAcks(backTrackings, true);
	}

	/**
	 * Messages in the file need no per-message cancel; deleting the store discards them.
	 */
	void cancelMsgs() {
	    if(DEBUG) {
	        debug("cancelMsgs tid = " + getTxn().getTid());
	    }
	}

	/*
	 * Deletes the message store by closing and deleting the open/current file(s).
	 */
	void deleteMsgStore() {
	    if(DEBUG) {
	        debug("deleteMsgStore tid = " + getTxn().getTid());
	    }
		synchronized(this) {
			// Closing the file while a flush is still writing to it would corrupt the flush.
			this.waitAsynchronousFlushComplete();  // Wait for flush in progress to finish
			// close the file before deleting it
			if (m_msgFile != null) {
				try {
					m_msgFile.close();
				}
				catch (IOException e) {
					BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
				}
			}
			// On txn complete, delete the message file and notify the replication manager
			// so that the replicated file is closed as well.
			this.configMsgFilenameCheckingNull();
			ReplicationManager replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
			if (replMgr != null)
			{
			    TxnFileReplicationMgr txnFileReplMgr = replMgr.getTxnFileReplicationMgr();
			    if (txnFileReplMgr != null) {
			        txnFileReplMgr.closeReplicatedFile(this.getTxn().getTid());
			    }
			}

			if (m_msgFileName.exists()) {
				m_msgFileName.delete();
			}
	        if(DEBUG) {
		        debug("Deleted ");
		    }
		}
		// Runs outside the monitor; cleanupMemoryQ takes its own lock.
		this.cleanupMemoryQ();
	}

	/**
	 * If a flush has not yet started, then this just returns;
	 * if there is a flush in progress, then it is essential to wait
	 * for that to complete before messing with the file where the
	 * txns are being flushed.  An interrupt received while waiting
	 * is restored on the current thread.
	 */
	private void waitAsynchronousFlushComplete() {
		boolean interrupted = false;
		interrupted = this.waitFlush(interrupted);
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Only closes the message store; doesn't deal with file replication
	 * or deleting the file.
	 */
	synchronized void closeMsgStore() {
	    if(DEBUG) {
	        debug("closeMsgStore tid = " + getTxn().getTid());
	    }

		// Safe to call again; a second call does nothing.
		if (m_msgFile == null) {
			return;
		}

		try {
			m_msgFile.close();
		}
		catch (IOException e) {
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}
		// Nulling it makes the next openMsgStore create a fresh file object.
		m_msgFile = null;
	}

   /**
    *
    * Commits the messages stored in the message file.
    * Parses through each message in the file up to the EOF marker,
    * skipping savepoint markers and the first lastMsgSeqNo messages,
    * and calls deliverMsg to get the message ready for delivery.
    * On retry, nothing is done if the file is missing or empty.
    *
    * @param lastMsgSeqNo int
    * @param retry boolean
    * @throws Exception
    */
   void commitMsgs(int lastMsgSeqNo, boolean retry)
	throws Exception {

	   if (DEBUG) {
		   debug("committing messages from disk startseq= " + lastMsgSeqNo);
	   }

	   try {
		   if (retry) {
				this.configMsgFilenameCheckingNull();

		       // A missing or empty file on retry means nothing was flushed before the crash, so
		       // there is nothing to replay.
		       if (!m_msgFileName.exists() || m_msgFileName.length() == 0) {
		    	       // scenario where a txn never flushed / or has no msgs at time of crash
			    if (this.checkDebugFlags(64)) {
					   debug("commitMsgs: retry; tid="+this.getTxn().getTid()+
							     " no messages to commit:  exists= "+
								 m_msgFileName.exists()+ " length= "+
								 m_msgFileName.length()+ " "+
								 m_msgFileName.getCanonicalPath());
			       }
			       return; // never wrote into file - no messages to replay yet
		       }
		   }

		   openMsgStore();
           InputStream is = m_msgFile.getInputStream();
		   LongHolder origTrackingHolder = new LongHolder(-1L);
		   int seq = 0;
		   // May be null when the owner is not registered.
		   IClientContext cc = retrieveCc();

		   int count = 0;
		   while (true) {
			   IMgram m = unserialize(is, origTrackingHolder);
			   long originalTracking = origTrackingHolder.get();

			   if (m.getBrokerHandle().isTxnEOFMarker()) {
				   break;
			   }

			   // Savepoints do not count toward seq, so numbering matches commitMsgs on the memory
			   // queue.
			   if (m.getBrokerHandle().isTxnSavePointMarker()) {
				   continue;
			   }

			   // Example: with lastMsgSeqNo 3, the first three messages are skipped and delivery
			   // starts at seq 4.
			   if (++seq <= lastMsgSeqNo) { continue; }

			   // we need a stateless message; could run into problems with
			   // any incorrectly initialized member variables
			   TxMsg msg = new TxMsg(this.getTxn().getTid(),
									 this.getTxn().getOwner(),
									 cc, m);
			   msg.setOrigTracking(originalTracking);
			   msg.deliverMsg(seq, retry, getTxn());
			   count++;
		   }
           if (DEBUG) {
              debug("Committed " + count + " messages");
           }
	   }
	   catch (IOException ex) {
		   throw ex;
	   }
    }

    private void configMsgFilenameCheckingNull() {
        if (m_msgFileName == null) {
		   m_msgFileName = Transaction.getTxnFileName(this.getTxn().getTid());
		}
    }

	/**
	 * Loads a txn file, and respects EOF and savepoint markers.
	 * For each message read, the XOnce handle of the owning client
	 * (if any) is told about the message's original tracking.
	 * 
	 * Afterwards the message store is reopened and the output stream
	 * is positioned after the last message read.  Any error while
	 * reading ends the load.
	 * 
	 * @return whether there was a savepoint marker in the file.
	 */
	boolean load()
        throws IOException {

		// Position just after the last fully read message; the output stream is moved here so new
		// writes replace anything past it.
		long pos = 0;
		long initialReadPos = 0;
        InputStream is = null;
		boolean valid = false;
		LongHolder origTrackingHolder = new LongHolder(-1L);


        if (DEBUG) {
           debug("loading messages from disk");
        }

        try {
			IClientContext cc = retrieveCc();
            openMsgStore();

            is = m_msgFile.getInputStream();
            pos = ((LogInputStream)is).getFilePointer();
            initialReadPos = pos;
            int count = 0;

            while (true) {
                IMgram m = unserialize(is, origTrackingHolder);
                long originalTracking = origTrackingHolder.get();
                if (m.getBrokerHandle().isTxnEOFMarker()) {
                    if(DEBUG) {
                        debug("Loaded " + count + " messages");
                    }
                    break;
                }

                // Records that at least one savepoint was read before the load ended.
                if (m.getBrokerHandle().isTxnSavePointMarker()) {

					// we dont want to put the savepoint into the queue
					valid = true;
                    continue;  // dont want to re-enqueue it
                }

                if (m != null && cc != null) {
					IXOnceHandle xoh = null;
					if ( (xoh = cc.getXOnceHandle()) != null ) {
						cc.getWindowAckManager().receivedTxnMsg(this.getTxn().getTid(),
								originalTracking);
						xoh.addGuarUGA(originalTracking);
					} // end if
                }

                // Updated only after a message is fully handled, so a half-read entry is
                // overwritten by later writes.
                pos = ((LogInputStream)is).getFilePointer();
                count++;
            }
        } catch (Throwable t) {
			debug("Good savepoint present status: " + valid,t);
        } finally {
			// Reopening gives a fresh output stream, which is then positioned at pos.
			try {
				this.closeMsgStore();
				this.openMsgStore();
				((LogOutputStream)m_os).seek(pos);
			} catch (IOException e) { }
		}
		return valid;
    }

	private IClientContext retrieveCc() {

        IClientContext cc = null;
        try {
            cc = AgentRegistrar.getAgentRegistrar().getClient(getTxn().getOwner());
        } catch (EClientNotRegistered ecnr) { }

		return cc;
	}

    void openMsgStore()
    throws IOException {
        // Opening is lazy and happens once; the name and the output stream come from the same
        // tid-based path.
        if (m_msgFile == null) {
            m_msgFileName = new File(Config.TXN_FILE_FULLPATH_PREFIX + getTxn().getTid());
            m_msgFile = new LogStreamFile(Config.TXN_FILE_FULLPATH_PREFIX + getTxn().getTid());
            m_os = m_msgFile.getOutputStream();
        }
    }

    /**
     * For file based transactions which support replication, this
     * method replicates the whole content of the txn file
     * synchronously.
     */
    void replicate() throws IOException {
	    LongHolder origTrackingHolder = new LongHolder(-1L);
	    if (DEBUG) {
	    	debug("replicate");
	    }

		boolean interrupted = false;
		// Waits out any pending flush so the file is complete before it is copied.
		synchronized (this) {
			interrupted = this.waitFlush(interrupted);

			// in case live replication died for some reason part way through
			// this time we want to ensure a clean slate
			m_liveReplicationStream = null;
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}

	    long pos = 0;
	    long initialReadPos = 0;
        InputStream is = null;
		if (DEBUG) {
			debug("replicate tid: " + getTxn().getTid());
		}
		// A separate file object, so the store's own stream position is left untouched.
		LogStreamFile msgFile = new LogStreamFile(
				Config.TXN_FILE_FULLPATH_PREFIX + getTxn().getTid());

		boolean valid = false;
		TxnFileReplicationOutputStream dynamicSyncReplicationStream =
		    new TxnFileReplicationOutputStream(this.getTxn().getTid(), true);

		int count = 0;
		try {
			is = msgFile.getInputStream();

			while (true) {
				IMgram m = unserialize(is, origTrackingHolder);
				long originalTracking = origTrackingHolder.get();
			    // Every entry, markers included, is sent, so the copy keeps the same framing.
			    dynamicSyncReplicationStream.write(originalTracking, m);
				if (DEBUG) {
					debug("replicate tid: " + getTxn().getTid() +
							" m.getType(): " + m.getType());
				}
				if (m.getBrokerHandle().isTxnEOFMarker()) {
					flushAndDebug(dynamicSyncReplicationStream, count);
					break;
				}
				count++;
			}
        } catch (EOFException e) {
			flushAndDebug(dynamicSyncReplicationStream, count);
        } catch (IOException e) {
        	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        } catch(EMgramFormatError e) {
        	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		} finally {
        	try {
        		msgFile.close();
        	} catch(IOException ioex) {
        		BrokerComponent.getComponentContext().logMessage(ioex, Config.WARNING);
        	}
        }
    }

	private void flushAndDebug(TxnFileReplicationOutputStream
	                   dynamicSyncReplicationStream, int count) {
		dynamicSyncReplicationStream.flush();

		if(DEBUG) {
			debug("Replicated " + count + " messages tid: " + getTxn().getTid());
		}
	}

	/**
	 * Loops because a wakeup does not prove the flush has ended; an interrupt is only remembered
	 * so the caller can restore it.
	 */
	private boolean waitFlush(boolean interruptedParam) {
		boolean interrupted = interruptedParam;

        while (m_flushing) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				interrupted = true;
			}
		}

		return interrupted;
	}
}
