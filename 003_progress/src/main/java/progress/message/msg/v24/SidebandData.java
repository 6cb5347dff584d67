/*
 * Keeps the header fields that travel beside a message body and converts them to and from a
 * compact byte layout. The fields are body type, type, message ID, correlation ID, reply-to,
 * timestamp, routing path, a GSA publication mark and user properties. Setters store each string
 * together with a cached UTF encoding and mark the object dirty, while getters decode UTF bytes
 * lazily. sync() rebuilds the buffer through getNewByteArray only when the object is dirty and not
 * read-only. fromByteArray, readFromStream and setSidebandBuffer install a buffer and clear the
 * dirty mark. The layout is a 4-byte total length, a 2-byte body type and 2-byte flags, followed
 * by each flagged field in a fixed order.
 */
package progress.message.msg.v24;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.ISidebandData;

/**
 * Serializable header holder; string fields live in two forms (String and UTF bytes), and either
 * may be null while the other is set, so every reader checks both.
 */
public class SidebandData implements Cloneable, ISidebandData
{

  /**
   * Bits of the flags short that follows the body type; each set bit means its field is present in
   * the buffer, in the order getNewByteArray writes them.
   */
  static final short TYPE_FLAG           = (short)0x0001;
  static final short MESSAGEID_FLAG      = (short)0x0002;
  static final short CORRELATION_ID_FLAG = (short)0x0004;
  static final short REPLY_TO_FLAG       = (short)0x0008;
  static final short TIMESTAMP_FLAG      = (short)0x0010;
  // message routing information
  static final short ROUTING_FLAG        = (short)0X0020;
  static final short PROPERTIES_FLAG     = (short)0X0040;
  /**
   * Carries no payload; the bit alone records m_isGSAPublication.
   */
  static final short GSA_PUB_FLAG        = (short)0X0100;

  /**
   * True when fields have changed since m_sidebandBuffer was built or installed. It starts true so
   * the first sync serializes.
   */
  private boolean     m_sidebandDirty    = true;
  /**
   * Serialized form; only the first m_serializedLength bytes are used by toByteArray and
   * writeToStream.
   */
  private byte[]      m_sidebandBuffer   = null;

  short               m_bodyType;

  String              m_type;
  /**
   * Cached UTF encoding of m_type; after fromByteArray only this form is set until getType decodes
   * it.
   */
  byte[]              m_typeUTF          = null;

  String              m_correlationID;
  byte[]              m_correlationIDUTF = null;

  String              m_replyTo;
  byte[]              m_replyToUTF       = null;

  long                m_timestamp;


  /**
   * routing string specifies the route of this message should follow
   */
  String              m_routing;
  /**
   * UTF form of the full routing string, including every separator.
   */
  byte[]              m_routingUTF;
  
  boolean	      m_isGSAPublication = false;
  long                m_brokerID;
  long                m_messageID;
  /**
   * Written whenever m_hasMessageID is true; a null prefix is written as an empty UTF string.
   */
  byte[]              m_brokerMessageIDPrefixUTF = null;
  boolean             m_hasMessageID             = false;

  private Hashtable   m_properties;

  /**
   * Total byte count taken from the leading int of the current buffer.
   */
  int                 m_serializedLength         = 0;
  /**
   * When true, checkReadOnly throws and sync skips rebuilding, so a dirty object keeps serving its
   * old buffer.
   */
  private boolean     m_isReadOnly               = false;
  
  /**
   * Fixed per-object base added by memoryLength.
   */
  private static int s_sbMemLength = MemoryUtil.estimateBaseSize(SidebandData.class);


  public SidebandData()
  {
  }

  /**
   * Deep copy: the properties table is copied (its values stay shared, as Hashtable.clone is
   * shallow), and a current buffer is copied so the clone and the original don't share an array
   * installed by fromByteArray.
   */
  public Object clone()
  {
    try
    {
      SidebandData clone = (SidebandData)super.clone();
      if (m_properties != null)
      {
        clone.m_properties = (Hashtable)m_properties.clone();
      }

      // if we only have a buffer, let's go ahead and copy it into new storage
      if ( !m_sidebandDirty )
      {
        clone.m_sidebandBuffer = new byte[m_sidebandBuffer.length];
        System.arraycopy(m_sidebandBuffer, 0, clone.m_sidebandBuffer, 0,
                         m_sidebandBuffer.length);
      }
      return clone;
    } catch (CloneNotSupportedException e)
    {
      throw new EAssertFailure(e.toString(), e);
    }
  }

  /**
   * Like clone, but the clone keeps sharing the buffer and UTF arrays with the original; only the
   * properties table is copied.
   */
  public Object shallowClone()
  {
    try
    {
      SidebandData clone = (SidebandData)super.clone();
      if (m_properties != null)
      {
        clone.m_properties = (Hashtable)m_properties.clone();
      }
      return clone;
    } catch (CloneNotSupportedException e)
    {
      throw new EAssertFailure(e.toString(), e);
    }
  }

  //
  //  Content type methods
  //

  public short getBodyType()
  {
    return m_bodyType;
  }

  public void setBodyType(short bodyType)
  {
    checkReadOnly();

    m_bodyType = bodyType;
    m_sidebandDirty = true;
  }

  //
  // type methods
  //

  public String getType()
  {
    // Decodes the cached UTF bytes on first use and keeps the result; if decoding fails the result
    // stays null.
    if (m_type == null)
    {
      if (m_typeUTF != null)
      {
        try
        {
          m_type = StringUtil.UTFToString(m_typeUTF, 0);
        } catch (UTFDataFormatException e)
        {
        }
      }
    }
    return m_type;
  }

  public void setType(String type)
  {
    checkReadOnly();

    m_type = type;
    // An empty type drops the UTF form, and createFlags skips empty strings, so an empty type is
    // not serialized at all.
    if ((type == null) || "".equals(type))
    {
      m_typeUTF = null;
    } else
    {
      try
      {
        m_typeUTF = StringUtil.stringToUTF(type);
      } catch (UTFDataFormatException e)
      {
      }
    }
    m_sidebandDirty = true;
  }

  //
  // brokerID/m_messageID
  //
  public void setMessageID(long brokerID, long messageID, String prefix)
  {
    checkReadOnly();

    try
    {
      m_brokerID  = brokerID;
      m_messageID = messageID;
      if (prefix != null)
        m_brokerMessageIDPrefixUTF = StringUtil.stringToUTF(prefix);
      else
        m_brokerMessageIDPrefixUTF = null;
    } catch (UTFDataFormatException e)
    {}

    m_hasMessageID = true;
    m_sidebandDirty = true;
  }

  public long getBrokerID()
  {
    return m_brokerID;
  }

  /**
   * Returns the second long of the pair stored by setMessageID or read by fromByteArray.
   */
  public long getConnectionAndLocalID()
  {
    return m_messageID;
  }

  //
  // correlationID methods
  //
  public String getCorrelationID()
  {
    if (m_correlationID == null)
    {
      if (m_correlationIDUTF != null)
      {
        try
        {
          m_correlationID = StringUtil.UTFToString(m_correlationIDUTF, 0);
        } catch (UTFDataFormatException e)
        {
        }
      }
    }
    return m_correlationID;
  }

  public void setCorrelationID(String correlationID)
  {
    checkReadOnly();

    m_correlationID = correlationID;
    if ((correlationID == null) || "".equals(correlationID))
    {
      m_correlationIDUTF = null;
    } else
    {
      try
      {
        m_correlationIDUTF = StringUtil.stringToUTF(correlationID);
      } catch (UTFDataFormatException e)
      {
      }
    }
    m_sidebandDirty = true;
  }

  //
  // replyTo methods
  //
  public String getReplyTo()
  {
    if (m_replyTo == null)
    {
      if (m_replyToUTF != null)
      {
        try
        {
          m_replyTo = StringUtil.UTFToString(m_replyToUTF, 0);
        } catch (UTFDataFormatException e)
        {
        }
      }
    }
    return m_replyTo;
  }

  public void setReplyTo(String replyTo)
  {
    checkReadOnly();

    m_replyTo = replyTo;
    if ((replyTo == null) || "".equals(replyTo))
    {
      m_replyToUTF = null;
    } else
    {
      try
      {
        m_replyToUTF = StringUtil.stringToUTF(replyTo);
      } catch (UTFDataFormatException e)
      {
      }
    }
    m_sidebandDirty = true;
  }

  //
  // routing methods
  //
  public String getRouting()
  {
        
    if (m_routing == null)
    {
      if (m_routingUTF != null)
      {
        try
        {
          m_routing = StringUtil.UTFToString(m_routingUTF, 0);
        } catch (UTFDataFormatException e)
        {
        }
      }
    }
    
    // Only the first node is returned. "::" is checked before "$$": "A$$B$$C" gives "A", "A::B"
    // gives "A", and "A$$B::C" gives "A$$B".
    if( m_routing == null )
    {
      return null;
    }
    
    int pos = -1;
    
    if( (pos = m_routing.indexOf("::")) != -1 )
    {
      return m_routing.substring(0, pos);
    }
    else
    if( (pos = m_routing.indexOf("$$")) != -1 )
    {
      return m_routing.substring(0, pos);
    }
    else
      return m_routing;
  }
  
  public boolean isGSAPublication(){
		return m_isGSAPublication;
	}
  
  public void setGSAPublication(boolean b){
		checkReadOnly();
		
		m_isGSAPublication = b;
		m_sidebandDirty = true;
	}

  /**
   * An empty routing clears the UTF form, yet createFlags still sets ROUTING_FLAG for a non-null
   * m_routing, so an empty UTF string is written.
   */
  public void setRouting(String routing)
  {
    checkReadOnly();

    m_routing = routing;
    if ((m_routing == null) || "".equals(m_routing))
    {
      m_routingUTF = null;
    } else
    {
      try
      {
        m_routingUTF = StringUtil.stringToUTF(m_routing);
      } catch (UTFDataFormatException e)
      {
      }
    }
    m_sidebandDirty = true;
  }
  
  // add this node into the front of current routing string (local|remote)
  public void addNodeToPath(String node)
  {
    checkReadOnly();
    
    String r = getRouting();
    if( r == null || "".equals(r) )
    {
        m_routing = node;
    }
    else
    if( node != null && !"".equals(node) && !node.equals(r) )
    {
      // Prepends to the full m_routing, not just the first node returned by getRouting.
      m_routing = node + "$$" + m_routing;
    }
    
    // Re-encodes the UTF form so the serialized routing matches the new string.
    if ((m_routing == null) || "".equals(m_routing))
    {
      m_routingUTF = null;
    } else
    {
      try
      {
        m_routingUTF = StringUtil.stringToUTF(m_routing);
      } catch (UTFDataFormatException e)
      {
      }
    }
    m_sidebandDirty = true;
  }
  
  // returns a vector of Strings, empty when no routing exists.
  public Vector getAllRouting()
  {
    Vector allNodes = new Vector();
    
    if (m_routing == null)
    {
      if (m_routingUTF != null)
      {
        try
        {
          m_routing = StringUtil.UTFToString(m_routingUTF, 0);
        } catch (UTFDataFormatException e)
        {
        }
      }
    }
    
    if( m_routing != null )
    {
      String SEP1 = "$$";
      String SEP2 = "::";
      String separator = null;
      if( m_routing.indexOf(SEP1) != -1 ) separator = SEP1;
      else if( m_routing.indexOf(SEP2) != -1 ) separator = SEP2;
      
      if( separator == null ) // one node in the path
      {
        allNodes.add(m_routing);
      }
      else
      {
        String routingString = m_routing;

        while( routingString != null && routingString.length() > 0 )
        {
          int i = routingString.indexOf(separator);
          if( i != -1 )
          {
            allNodes.add(routingString.substring(0, i));
            routingString = routingString.substring(i+separator.length());
          }
          else
          {
            allNodes.add(routingString);
            routingString = null;
          }
        }
      }
    }
     
    return allNodes; 
  }
  
  // returns the raw routing string
  public String getAllRoutingString()
  {
    // Called for its side effect of decoding m_routing from the UTF form.
    getRouting();// make sure m_routing gets populated.
  
    return m_routing;
  }
 
  // check if the node string is in the routing path
  public boolean isNodeInPath(String targetNode)
  {
    boolean result = false;
    
    if( targetNode == null || "".equals(targetNode) )
      result = false;
    else 
    {
      Vector nodes;
      
      if( (nodes = getAllRouting()) != null )
      {
        if( nodes.contains(targetNode) ) result = true;
      }
    }
    
    return result;
  }

  // check if the message has multi-hop routing
  // returns true if the routing string contains a "::" separator, otherwise false
  public boolean isMultiHopRouting()
  {
    boolean result = false;
    
    // ensure that m_routing is populated
    getRouting();
    
    if( m_routing != null )
    {
      int pos = m_routing.indexOf("::");
      
      if( pos != -1 )
        result = true;
    }
    
    return result;
  }

  // assume the current node string is also the one of the following one
  // if not then ignore
  public void removeNextRouting(String targetNode)
  {
    if( targetNode == null || targetNode.length() == 0 ) return;
    
    String r = getRouting();
    if( r != null && r.length() > 0 && !r.equals(targetNode) ) return;
    
    int cut = 2+(r!=null?r.length():0);
    String newRouting = (m_routing == null || m_routing.length() < cut) ? null : m_routing.substring(cut);
    
    // A result of "" (for example from "A$$") clears the UTF form, but m_routing stays non-null,
    // so ROUTING_FLAG is still written.
    m_routing = newRouting;
    
    if ((m_routing == null) || "".equals(m_routing))
    {
      m_routingUTF = null;
    } else
    {
      try
      {
        m_routingUTF = StringUtil.stringToUTF(m_routing);
      } catch (UTFDataFormatException e)
      {
      }
    }
    m_sidebandDirty = true;
  }  

  // returns the node after the last "$$" separator,
  // or null if the routing string has no such separator.
  public String getSourceRoutingNode()
  {
    if (m_routing == null)
    {
      if (m_routingUTF != null)
      {
        try
        {
          m_routing = StringUtil.UTFToString(m_routingUTF, 0);
        } catch (UTFDataFormatException e)
        {
        }
      }
    }
    
    if( m_routing == null ) return null;
    
    int pos = m_routing.lastIndexOf("$$");
    
    if( pos == -1 ) return null;
    else
      return m_routing.substring(pos+2);
  }

  //
  // timestamp methods
  //
  public long getTimestamp()
  {
    return m_timestamp;
  }

  /**
   * A timestamp of 0 is treated as absent by createFlags and is not serialized.
   */
  public void setTimestamp(long timestamp)
  {
    checkReadOnly();

    m_timestamp = timestamp;
    m_sidebandDirty = true;
  }

  //
  // user properties methods
  //
  public Hashtable getProperties()
  {
    // Creates the table on first use and marks the object dirty, because the caller may change the
    // returned table directly.
    if (m_properties == null)
      m_properties = new Hashtable();
    m_sidebandDirty = true;
    return m_properties;
  }

  public Object getProperty(String property)
  {
    if (m_properties == null)
      return null;
    return m_properties.get(property);
  }

  public void setProperties(Hashtable properties)
  {
    checkReadOnly();

    // Stores a shallow copy so later changes to the argument don't reach this object; a null
    // argument throws from clone().
    m_properties = (Hashtable)properties.clone();
    m_sidebandDirty = true;
  }

  //
  // misc methods
  //

  public int getSerializedLength()
  {
    sync();
    return m_serializedLength;
  }

  /**
   * Estimate: the class base size plus twice the serialized length, after sync makes that length
   * current.
   */
  public int memoryLength()
  {
    sync();
    return (s_sbMemLength + (m_serializedLength * 2));
  }

  /**
   * Returns a fresh copy of exactly m_serializedLength bytes, so callers can't alter the internal
   * buffer.
   */
  public byte[] toByteArray()
  {
    sync();

    byte[] retval = new byte[m_serializedLength];
    System.arraycopy(m_sidebandBuffer, 0, retval, 0, m_serializedLength);
    return retval;
  }

  /**
   * Reads from index 0 of buffer, in the same field order getNewByteArray writes. Strings are kept
   * as raw UTF bytes for lazy decoding. Returns the total size from the leading int.
   */
  public int fromByteArray(byte[] buffer, int offset)
  {
    checkReadOnly();
    int size = 0;

    try
    {
      int count = 0;
      size = ArrayUtil.readInt(buffer, 0);
      count += 4;
      m_bodyType = ArrayUtil.readShort(buffer, count);
      count += 2;
      short flags = ArrayUtil.readShort(buffer, count);
      count += 2;
      
      // The GSA bit is read for every buffer; the other fields are read only when their bit is
      // set.
      m_isGSAPublication = (flags & GSA_PUB_FLAG) != 0;      

      int usize;
      if ((flags & TYPE_FLAG) != 0)
      {
        usize = ArrayUtil.getUTFStringLength(buffer, count);
        m_typeUTF = new byte[usize];
        System.arraycopy(buffer, count, m_typeUTF, 0, usize);
        count += usize;
      }

      if ((flags & MESSAGEID_FLAG) != 0)
      {
        m_hasMessageID = true;
        usize = ArrayUtil.getUTFStringLength(buffer, count);
        m_brokerMessageIDPrefixUTF = new byte[usize];
        System.arraycopy(buffer, count, m_brokerMessageIDPrefixUTF, 0, usize);
        count += usize;
        // Message ID layout: UTF prefix, then broker ID, then the second long, 8 bytes each.
        m_brokerID = ArrayUtil.readLong(buffer, count);
        count += 8;
        m_messageID = ArrayUtil.readLong(buffer, count);
        count += 8;
      }

      if ((flags & CORRELATION_ID_FLAG) != 0)
      {
        usize = ArrayUtil.getUTFStringLength(buffer, count);
        m_correlationIDUTF = new byte[usize];
        System.arraycopy(buffer, count, m_correlationIDUTF, 0, usize);
        count += usize;
      }

      if ((flags & REPLY_TO_FLAG) != 0)
      {
        usize = ArrayUtil.getUTFStringLength(buffer, count);
        m_replyToUTF = new byte[usize];
        System.arraycopy(buffer, count, m_replyToUTF, 0, usize);
        count += usize;
      }

      if ((flags & TIMESTAMP_FLAG) != 0)
      {
        m_timestamp = ArrayUtil.readLong(buffer, count);
        count += 8;
      }

      if ((flags & ROUTING_FLAG) != 0)
      {
        usize = ArrayUtil.getUTFStringLength(buffer, count);
        m_routingUTF = new byte[usize];
        System.arraycopy(buffer, count, m_routingUTF, 0, usize);
        count += usize;
      }

      if ((flags & PROPERTIES_FLAG) != 0)
      {
        int nProperties = ArrayUtil.readInt(buffer, count);;
        count += 4;
        // Rejects negative counts and counts larger than the remaining bytes before sizing the
        // Hashtable.
        if (nProperties < 0 || nProperties > buffer.length - count)
          throw new IOException("Invalid property count: " + nProperties);
        m_properties = new Hashtable(nProperties);
        for (int i = 0; i < nProperties; i++)
        {
          int stringLength = ArrayUtil.getUTFStringLength(buffer, count);
          String key = ArrayUtil.getUTFString(buffer, count);
          count += stringLength;
          int objectLength = ArrayUtil.getObjectSize(buffer, count);;
          Object object = ArrayUtil.readObject(buffer, count);;
          count += objectLength;
          m_properties.put(key, object);
        }
      }
    } catch (Exception e)
    {
      // Any parse failure leaves the object dirty, so a later sync rebuilds from fields instead of
      // trusting the partial buffer.
      m_sidebandDirty = true;
      throw new IllegalArgumentException("Invalid sideband data", e);
    }

    m_serializedLength = size;
    // The array is kept by reference, not copied, so the caller must not change it afterwards.
    m_sidebandBuffer = buffer;
    m_sidebandDirty = false;
    return size;
  }

  public boolean isDirty()
  {
    return m_sidebandDirty;
  }

  public void writeToStream(OutputStream os) throws IOException
  {
    sync();
    os.write(m_sidebandBuffer, 0, m_serializedLength);
  }

  /**
   * Returns the sideband size read from the stream.
   */
  public int readFromStream(InputStream is) throws IOException
  {
    checkReadOnly();
    int sidebandSize = StreamUtil.readInt(is);
    // 8 is the fixed header: 4-byte length, 2-byte body type and 2-byte flags.
    if (sidebandSize < 8)
      throw new IOException("Invalid sideband size: " + sidebandSize);
    m_sidebandBuffer = new byte[sidebandSize];
    // The length is written back at index 0 so the buffer has the same layout fromByteArray
    // expects; the remaining sidebandSize - 4 bytes follow.
    ArrayUtil.writeInt(m_sidebandBuffer, 0, sidebandSize);
    StreamUtil.readBytes(is, m_sidebandBuffer, 4, sidebandSize - 4);
    try
    {
      fromByteArray(m_sidebandBuffer, 0);
    } catch (IllegalArgumentException e)
    {
      // Converts parse errors into IOException for stream callers.
      throw new IOException("Invalid sideband data", e);
    }
    return sidebandSize;
  }

  public void sync()
  {
    if (!isDirty() || m_isReadOnly)
      return;

    byte[] buffer = getNewByteArray();
    m_sidebandBuffer = buffer;
    // The length comes from the int that getNewByteArray patched into the first four bytes.
    m_serializedLength = ArrayUtil.readInt(buffer, 0);
    m_sidebandDirty = false;
  }

  /**
   * Serializes every field into a new buffer without touching the cached one; sync installs the
   * result.
   */
  public byte[] getNewByteArray()
  {
    EnhancedByteArrayOutputStream bos = new EnhancedByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try
    {
      // Placeholder for the total length, patched at the end once the size is known.
      dos.writeInt(0);
      dos.writeShort(m_bodyType);
      // Flags are computed once and used for both the header and each field write, so the header
      // always matches the payload.
      short flags = createFlags();
      dos.writeShort(flags);
      writeObject(flags, TYPE_FLAG, m_typeUTF, m_type, dos);
      if ((flags & MESSAGEID_FLAG) != 0)
      {
        if (m_brokerMessageIDPrefixUTF != null)
          dos.write(m_brokerMessageIDPrefixUTF);
        else
          dos.writeUTF("");
        dos.writeLong(m_brokerID);
        dos.writeLong(m_messageID);
      }
      writeObject(flags, CORRELATION_ID_FLAG, m_correlationIDUTF, m_correlationID, dos);
      writeObject(flags, REPLY_TO_FLAG, m_replyToUTF, m_replyTo, dos);
      if ((flags & TIMESTAMP_FLAG) != 0)
        dos.writeLong(m_timestamp);
      writeObject(flags, ROUTING_FLAG, m_routingUTF, m_routing, dos);
      writeProperties(flags, dos);
      bos.flush();
    } catch (IOException e)
    {
      // IOException here can come from writeUTF on a string whose encoding exceeds its 65535-byte
      // limit.
      throw new EAssertFailure(e.toString(), e);
    }
    byte[] buffer = bos.getBuffer();
    // For example, a header with only a timestamp is 4 + 2 + 2 + 8 = 16 bytes, so 16 is written at
    // index 0.
    ArrayUtil.writeInt(buffer, 0, bos.getBufferSize());
    return buffer;
  }

  /**
   * Only non-empty strings, a set message ID, a non-zero timestamp, a non-null routing and
   * non-empty properties count as present.
   */
  private short createFlags()
  {
    short flags = 0;
    if (m_type != null && !m_type.isEmpty())
      flags |= TYPE_FLAG;
    if (m_hasMessageID)
      flags |= MESSAGEID_FLAG;
    if (m_correlationID != null && !m_correlationID.isEmpty())
      flags |= CORRELATION_ID_FLAG;
    if (m_replyTo != null && !m_replyTo.isEmpty())
      flags |= REPLY_TO_FLAG;
    if (m_timestamp != 0)
      flags |= TIMESTAMP_FLAG;
    if (m_routing != null)
      flags |= ROUTING_FLAG;
    if (m_properties != null && !m_properties.isEmpty())
      flags |= PROPERTIES_FLAG;

    // Indicate the presence of utf objects if they haven't been indicated
    // elsewhere.
    if ((flags & TYPE_FLAG) == 0 && m_type == null && m_typeUTF != null)
    {
      flags |= TYPE_FLAG;
    }
    if ((flags & REPLY_TO_FLAG) == 0 && m_replyTo == null &&
        m_replyToUTF != null)
    {
      flags |= REPLY_TO_FLAG;
    }
    if ((flags & ROUTING_FLAG) == 0 && m_routing == null &&
        m_routingUTF != null)
    {
      flags |= ROUTING_FLAG;
    }
    if ((flags & CORRELATION_ID_FLAG) == 0 && m_correlationID == null &&
        m_correlationIDUTF != null)
    {
      flags |= CORRELATION_ID_FLAG;
    }
    if(m_isGSAPublication){
    	flags |= GSA_PUB_FLAG;
    } 

    return flags;
  }

  /**
   * Writes nothing unless objectFlag is set in flags.
   */
  private static void writeObject(short flags, short objectFlag,
                                  byte[] utfObject, String object,
                                  DataOutputStream dos) throws IOException
  {
    if ((flags & objectFlag) != 0)
    {      
      // Without a cached utf form, encode the string directly into the stream.
      if (utfObject == null)
      {
        dos.writeUTF(object);        
      }
      else
      {
        // The cached UTF bytes already include what writeUTF would produce, so they are copied as
        // they are.
        dos.write(utfObject);
      }
    }
  }

  /**
   * Writes the entry count, then for each entry a UTF key (keys must be Strings) and a typed
   * value, matching the loop in fromByteArray.
   */
  private void writeProperties(short flags, DataOutputStream dos)
      throws IOException
  {
    if ((flags & PROPERTIES_FLAG) != 0)
    {
      // Locks the table, as Hashtable's own methods do, so other threads can't change it while it
      // is being iterated.
      synchronized (m_properties)
      {
        dos.writeInt(m_properties.size());
        if (!m_properties.isEmpty())
        {
          TypedOutputStream tos = new TypedOutputStream(dos);
          Set keys = m_properties.entrySet();
          for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
          {
            Map.Entry entry = (Map.Entry)iterator.next();
            dos.writeUTF((String)entry.getKey());
            tos.writeObject(entry.getValue());
          }
        }
      }
    }
  }

  /**
   * Returns the internal array itself, not a copy; changes to it alter this object's serialized
   * form.
   */
  public byte[] getRawSidebandBuffer()
  {
    sync();
    return m_sidebandBuffer;
  }

  /**
   * Installs the array without parsing it and takes its full length as the serialized length.
   * Fields keep their prior values while serialization emits this buffer until a setter marks the
   * object dirty.
   */
  public void setSidebandBuffer(byte[] sideband)
  {
    checkReadOnly();
    m_sidebandBuffer = sideband;
    m_sidebandDirty = false;
    m_serializedLength = sideband.length;
  }

  /**
   * After this, most setters throw and sync stops rebuilding until disableReadOnly is called.
   */
  public void setReadOnly()
  {
    m_isReadOnly = true;

  }

  public void disableReadOnly()
  {
    m_isReadOnly = false;
  }

  /**
   * Guard called first by most mutators and by the buffer-loading methods.
   */
  private void checkReadOnly()
  {
    if (m_isReadOnly)
    {
      throw new EAssertFailure("Sideband data is read-only");
    }
  }

}
