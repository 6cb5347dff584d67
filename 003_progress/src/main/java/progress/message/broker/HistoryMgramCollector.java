/*
 * Keeps a fixed-size ring of the most recent mgrams seen on one connection and writes them to the
 * broker log at INFO level on demand. Each entry holds a description and a copy of the input
 * stream's buffer. collectMgramHistory overwrites the oldest slot once the ring is full, and dump
 * walks backwards from the newest entry.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.msg.IMgram;
import progress.message.util.ExtendedBufferedInputStream;
import progress.message.util.Hex;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Keeps a ring buffer of recently received mgrams for diagnostic dumps.
 */
public class HistoryMgramCollector {
    BaseConnection m_connection;
    MgramHistoryEntry[] mgramHistory;
    int mgramHistoryIdx;
    
    /**
     * size must be at least 1; with a ring of 0 slots, the first collect throws
     * ArrayIndexOutOfBoundsException.
     */
    HistoryMgramCollector(int size, BaseConnection conn){
        m_connection = conn;
        mgramHistory = new MgramHistoryEntry[size];
        mgramHistoryIdx = 0;
    }
    
    void collectMgramHistory(IMgram m, ExtendedBufferedInputStream eb){
        MgramHistoryEntry me = new MgramHistoryEntry(m, m_connection, eb);
        // mgramHistoryIdx always points at the next slot to write, which is also the oldest entry
        // once the ring has wrapped. For example, with size 3 after four collects, the index is 1
        // and slot 0 holds the newest entry.
        mgramHistory[mgramHistoryIdx++] = me;
        if (mgramHistoryIdx >= mgramHistory.length) 
                mgramHistoryIdx = 0;
    }
    
    public void dump(){
        // Starting one slot before the write index gives newest-first order: with size 3 and index
        // 1 the loop visits slots 0, 2, 1. Slots still null before the ring first fills are
        // skipped.
        int i = mgramHistoryIdx;
        for(int cnt = 0; cnt < mgramHistory.length; cnt++){
            --i;
            if (i < 0) i = mgramHistory.length - 1;
            MgramHistoryEntry h = mgramHistory[i];
            if (h == null) continue;
            BrokerComponent.getComponentContext().logMessage(h.getDescr(), Config.INFO);
            BrokerComponent.getComponentContext().logMessage(" pos: " + h.pos +
                        " " + Hex.dumpString(h.lastBytes, 0, h.count), Config.INFO);
        }
    }
    
    public static class MgramHistoryEntry {
        String descr;
        byte[] lastBytes;
        int pos, count;
        
        public MgramHistoryEntry(IMgram m, BaseConnection c, ExtendedBufferedInputStream eb){
            // Any Throwable from MgramTrace is caught and its text stored as the description, so a
            // failure to describe an mgram does not stop it being recorded.
            if (m == null) descr = "null Mgram";
            else {
                try{
                descr = MgramTrace.diagnosticString("Mgram ", c, m);
                } catch(Throwable e) {
                    descr = "failed to describe mgram " + e.toString();
                }
            }
            if (eb != null){
                // Copies the whole buffer, not just up to count, so the entry keeps its bytes
                // after the stream reuses its buffer; pos and count record the stream's read
                // position and fill level at that moment.
                lastBytes = new byte[eb.getBufferSize()];
                pos = eb.getPos();
                count = eb.getCount();
                System.arraycopy(eb.getBuffer(), 0, lastBytes, 0, eb.getBufferSize());
            }
        }
        
        public String getDescr() {
            return descr;
        }
    }
}
