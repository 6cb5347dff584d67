package progress.message.broker;

import java.util.Iterator;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.msg.IMgram;

/**
 * Message selector which handles selection based on the message group id property defined for the message group table.
 */
public class MessageGroupSelector extends MessageSelector
{
  private long m_uid = -1;
  private String m_groupIdPropertyName = null;
  private String m_groupSeqPropertyName = null;
  private MessageGroupTable m_groupMappingTable = null;

  /**
   * Selector in which the property names for the group ID and group sequence are passed in as parameters so different groups can be used for different queues.
   */
  public MessageGroupSelector(long uid, MessageGroupTable table, String groupID, String groupSeq)
  {
    super(0);
    m_uid = uid;
    m_groupIdPropertyName = groupID;
    m_groupSeqPropertyName = groupSeq;
    m_groupMappingTable = table;
  } // end of MessageGroupSelector-constructor

  /** If the on-msg has group ID, check the group's mapping against this table's owner queue */
  public boolean match(IMgram msg) throws EvalException
  {
    // Get the potential group ID
    String groupID = getGroupID(msg, m_groupIdPropertyName);

    // If no group ID, the message is accepted
    if (groupID == null) return true;

    // Get the group sequence number (if applicable)
    boolean last = false;
    long tracking = -1L;
    Object groupSeq = getGroupSeq(msg, m_groupSeqPropertyName);
    if (groupSeq != null)
    {
      try
      {
        // An Integer value is cast directly, and a String value that does not parse leaves the
        // message treated as not last with tracking -1.
        int seq = -2;
        if (groupSeq instanceof String)
          seq = Integer.parseInt((String)groupSeq);
        else
          seq = ((Integer)groupSeq).intValue();
        // A sequence of 0 or -1 marks the last message of the group.
        if (seq == 0)
        {
          last = true;
        }
        else if (seq == -1)
        {
          last = true;
          // if on message is discardable, then create an internal sequence number for that msg
          if (msg.isDiscardable())
          {
            // The allocated number is masked to its low 48 bits, e.g. 0x1_0000_0000_0005 stays
            // 0x1_0000_0000_0005 while any higher bits are cleared.
            tracking = AgentRegistrar.getAgentRegistrar().getLogManager().allocSeqNo() & 0xFFFFFFFFFFFFL;
            msg.setGuarenteed(tracking);
          }
          else
          {
            tracking = msg.getGuarenteedTrackingNum();
          }
        }
      }
      catch (NumberFormatException nfe)
      { /* do nothing */
      }
    }

    // Check the message group's current mapping
    return m_groupMappingTable.match(groupID, m_uid, last, tracking);
  }

  /** Get the group ID off the message (if applicable) */
  static String getGroupID(IMgram msg, String groupPropertyName)
  {
    String groupID = null;
    IMgram msgToCheck = findMsgToCheck(msg);
    if (msgToCheck != null)
    {
      if (msgToCheck.hasSidebandData())
      {
        Object property = msgToCheck.getSidebandDataReadOnly().getProperty(groupPropertyName);
        // Only String values count as a group id. Anything else means the message is not grouped
        // and is accepted.
        if (property != null && (property instanceof String))
          groupID = (String)property;
      }
    }
    return groupID;
  }

  /** Get group sequence number from message (if applicable) */
  private static Object getGroupSeq(IMgram msg, String seqPropertyName)
  {
    IMgram msgToCheck = findMsgToCheck(msg);
    if (msgToCheck != null)
    {
      if (msgToCheck.hasSidebandData())
      {
        Object property = msgToCheck.getSidebandDataReadOnly().getProperty(seqPropertyName);
        if (property != null && (property instanceof String || property instanceof Integer))
          return property;
      }
    }
    return null;
  }

  /**
   * Figure out which message we want to be checking, get the first message if a batch.
   */
  private static IMgram findMsgToCheck(IMgram msg)
  {
    IMgram msgToCheck = msg;
    // type 27 is a batch of messages
    if (msg.getType() == 27)
    {
      // For an empty batch the batch message itself is checked.
      Iterator it = msg.getBatchHandle().getBatchIterator();
      if (it.hasNext()) msgToCheck = (IMgram)it.next();
    }
    return msgToCheck;
  }
}
