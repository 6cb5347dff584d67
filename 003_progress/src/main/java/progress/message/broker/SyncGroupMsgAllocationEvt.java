/*
 * Records the message allocations of one group tracker at a syncpoint so recovery can rebuild
 * them. At construction the tracker fills two lists: every allocation, and the persistent subset.
 * The log receives only the persistent subset, while the stream receives every allocation. Reading
 * refills both lists by splitting records on each one's replicate-only flag. Replay hands the
 * whole event to the recovery manager.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

public class SyncGroupMsgAllocationEvt extends LogEvent
{
  private static final short m_eventType = SYNC_GROUP_MSG_ALLOCATE_EVT;
  /**
   * Bit set in a record's flag byte when the allocation is replicate-only; on read, such records
   * are kept out of the persistent list.
   */
  private static final byte REPLICATE_ONLY_FLAG = 1;
  
  private long m_groupId;  
  /**
   * On read, each record goes into m_allAllocations, and records without the replicate-only bit
   * also go here as the same object.
   */
  private final LinkedList m_persistentAllocations = new LinkedList();
  private final LinkedList m_allAllocations = new LinkedList();
  
  SyncGroupMsgAllocationEvt(GroupXOnceMsgAllocationTracker tracker)
  {
    m_groupId = tracker.getGroupId();
    
    tracker.getAllocations(m_allAllocations, m_persistentAllocations);        
  }
  
  SyncGroupMsgAllocationEvt()
  {    
  }
  
  public long getGroupId()
  {
    return m_groupId;
  }
  
  public Collection getAllocations()
  {
    return m_allAllocations;
  }
  
  public void redo(RecoveryMgr rm)
  {
   rm.redoSyncGroupMsgReallocationEvt(this);
  }
  
  protected int memSizeBody()
  {
    return serializedSizeInternal(false);
  }

  protected int serializedSizeBody()
  {
    return serializedSizeInternal(true);
  }
  
  private int serializedSizeInternal(boolean persistentOnly)
  {
        // Each record takes 25 bytes (one flag byte plus three longs) after a 12-byte header of
        // count and group id; for example, 3 records give 12 + 75 = 87 bytes.
        int numRecords = persistentOnly ? m_persistentAllocations.size() : 
          m_allAllocations.size();
        
        int size = 
          4 +                    // count of records
          8 +                    // group Id
          numRecords * 1 +       // replicate only flags
          numRecords * 8 +       // msg tracking
          numRecords * 8 +       // recipientIds
          numRecords * 8;        // recipient tracking
          
        return size;
  }

  protected int streamSizeBody()
  {
    return serializedSizeInternal(false);
  }

  public short type()
  {
    return m_eventType;
  }
  
  private void writeBody(OutputStream os, boolean persistentOnly) throws IOException
  {
    // The group id is written before the count, and readBodyFromStream reads them in that same
    // order.
    StreamUtil.writeLong(m_groupId, os); 
    
    Collection toWrite = persistentOnly ? m_persistentAllocations : 
      m_allAllocations;
          
    // An empty list still writes a zero count, so the reader knows to stop after the header.
    if ((toWrite == null) || toWrite.isEmpty())
    {
      StreamUtil.writeInt(0, os);  // no allocations
      return;
    }
    
    StreamUtil.writeInt(toWrite.size(), os);
    
    Iterator allocations = toWrite.iterator();
    
    while (allocations.hasNext())
    {    
      GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma = 
        (GroupXOnceMsgAllocationTracker.GroupMsgAllocation)allocations.next();
    
      byte flags = 0;
      
      if (gma.replOnly) flags |= REPLICATE_ONLY_FLAG;
      
      StreamUtil.writeByte(flags, os);
      StreamUtil.writeLong(gma.recipientId, os);
      StreamUtil.writeLong(gma.msgTracking.longValue(), os);
      StreamUtil.writeLong(gma.recipientTracking.longValue(), os);
    }    
    
    if (DEBUG) debug("Wrote sync allocations: " + m_allAllocations.size() +
      "/" + m_persistentAllocations.size() + " persistentOnly: " + persistentOnly);
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
    throws IOException, EMgramFormatError 
  {
    m_groupId = StreamUtil.readLong(in);
    
    int count = StreamUtil.readInt(in);
    
    // A zero or negative count leaves both lists empty.
    if (count <= 0) return;
    
    for (int i = 0 ; i < count; i++)
    {
      byte flags = StreamUtil.readByte(in);
      long recipientId = StreamUtil.readLong(in);
      long msgTracking = StreamUtil.readLong(in);
      long recipientTracking = StreamUtil.readLong(in);
      boolean replOnly = (REPLICATE_ONLY_FLAG & flags) > 0;
      GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma = 
        new GroupXOnceMsgAllocationTracker.GroupMsgAllocation(replOnly, 
          recipientId, msgTracking, recipientTracking);
      m_allAllocations.add(gma);
      if (!replOnly) m_persistentAllocations.add(gma);
    }
    
    if (DEBUG) debug("Read sync allocations: " + m_allAllocations.size() +
      "/" + m_persistentAllocations.size());    
  }

  protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException,
    ELogEventTooLong 
  {
    // The check uses the persistent-only size because only persistent records go to the log.
    if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);
      
    writeBody(os, true);
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws IOException 
  {
    writeBody(os, false);
  }

}
