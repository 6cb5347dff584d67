package progress.message.msg.v26;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.ISidebandData;


/**
 * The SidebandData class provides the components of a message's body that are
 * not stored as part of the JMS header.
 */
public class SidebandData implements Cloneable, ISidebandData
{
  /**
   * Starts dirty so that the first sync builds the buffer from the fields.
   */
  private boolean m_sidebandDirty     = true;
  private byte[] m_sidebandBuffer     = null;


  /**
   * Bits of the flags short written after the body type. Each set bit means its field is present
   * in the buffer, in the order that getNewByteArray writes them.
   */
  static final short TYPE_FLAG                  = 0x01;
  static final short MESSAGEID_FLAG             = 0x02;
  static final short CORRELATION_ID_FLAG        = 0x04;
  static final short REPLY_TO_FLAG              = 0x08;
  static final short TIMESTAMP_FLAG             = 0x10;
  static final short ROUTING_FLAG               = 0x20;
  static final short PROPERTIES_FLAG            = 0x40;
  static final short GSA_PUB_FLAG               = 0x100;

  short m_bodyType;

  String m_type;
  byte[] m_typeUTF = null;

  String m_correlationID;
  byte[] m_correlationIDUTF = null;

  String m_replyTo;
  byte[] m_replyToUTF = null;

  long m_timestamp;
  
  long m_brokerID;
  long m_messageID;
  byte[] m_brokerMessageIDPrefixUTF = null;

  boolean m_hasMessageID = false;

  /**
   * Total buffer size, including the leading 4-byte size field.
   */
  int m_serializedLength = 0;

  private boolean m_isReadOnly = false;
  private Hashtable m_properties;

  private static int s_sbMemLength = MemoryUtil.estimateBaseSize(SidebandData.class);
  
  public SidebandData()
  {
  }

 /**
  * Copies all fields of the given sideband; the buffer and the properties
  * table are shared, not copied.
  * */
  SidebandData( SidebandData source_ )
  {
    // The UTF arrays are shared, but this class only ever replaces them and never writes into
    // them. Sharing is therefore fine unless the buffer is modified in place.
    this.m_sidebandDirty     = source_.m_sidebandDirty;
    this.m_sidebandBuffer    = source_.m_sidebandBuffer;
    this.m_bodyType          = source_.m_bodyType;
    this.m_type              = source_.m_type;
    this.m_typeUTF           = source_.m_typeUTF;
    this.m_correlationID     = source_.m_correlationID;
    this.m_correlationIDUTF  = source_.m_correlationIDUTF;
    this.m_replyTo           = source_.m_replyTo;
    this.m_replyToUTF        = source_.m_replyToUTF;
    this.m_timestamp         = source_.m_timestamp;

    this.m_brokerID          = source_.m_brokerID;
    this.m_messageID         = source_.m_messageID;
    this.m_brokerMessageIDPrefixUTF = source_.m_brokerMessageIDPrefixUTF;
    this.m_hasMessageID      = source_.m_hasMessageID;

    this.m_serializedLength  = source_.m_serializedLength;
    this.m_isReadOnly        = source_.m_isReadOnly;
    this.m_properties        = source_.m_properties;
  }


 /**
  * The contents of the sideband should be deep cloned.
  *
  * @return A clone of the current object
  */
  @Override
  public Object clone()
  {
    SidebandData clone = clonePropertiesToSidebandData();

    // A dirty clone rebuilds its buffer on its next sync, so only a clean buffer needs its own
    // copy.
    if ( !m_sidebandDirty )
    {
      clone.m_sidebandBuffer = new byte[ m_sidebandBuffer.length ];
      System.arraycopy( m_sidebandBuffer, 0, clone.m_sidebandBuffer, 0, m_sidebandBuffer.length );
    }

    return clone;
  }


 /**
  * Only part of the contents of the sideband should be cloned. Namely the properties of the sideband.
  *
  * @return A clone of the current object
  */
  @Override
  public Object shallowClone() 
  {
    return clonePropertiesToSidebandData();
  }


 /**
  * Used internally for cloning to get a new sideband instance with the properties cloned.
  *
  * @return A clone of the properties
  */
  private SidebandData clonePropertiesToSidebandData()
  {
    SidebandData clone = new SidebandData( this ); // don't call clone otherwise you'll get a circular call

    if ( m_properties != null )
    {
      // Only the table is copied. Keys and values stay shared with this instance.
      clone.m_properties = (Hashtable)( m_properties.clone() );
    }
    
    return clone;
  }


 /**
  * @return body type
  */
  @Override
  public short getBodyType( )
  {
    return m_bodyType;
  }


 /**
  *
  * @param bodyType_ the bodyType to set
  */
  @Override
  public void setBodyType(short bodyType_)
  {
    checkReadOnly();
    m_bodyType = bodyType_;
    m_sidebandDirty = true;
  }


 /**
  * Accessor function for the type of the body
  * @see ISidebandData#getType
  *
  * @return  message type
  */
  @Override
  public String getType( )
  {
    // Decoded lazily from the UTF form read by fromByteArray. If decoding fails, null is returned
    // and the next call tries again.
    if (m_type == null && m_typeUTF != null)
    try
    {
      m_type = StringUtil.UTFToString (m_typeUTF, 0 );
    }
    catch (UTFDataFormatException e)
    {
      // ignored; the type stays unset
    }


    return m_type;
  }


 /**
  * Accessor function for the type of the body
  * @see ISidebandData#setType
  *
  * @param type_  The body type
  */
  @Override
  public void setType( String type_ )
  {
    checkReadOnly();
    m_type = type_;
    // An empty string keeps its String value but has no UTF form. createFlags then leaves the
    // field out, so it reads back as null.
    if (type_ == null || "".equals(type_))
    {
      m_typeUTF = null;
    }
    else
    {
      try
      {
        m_typeUTF = StringUtil.stringToUTF( type_ );
      }
      catch (UTFDataFormatException e)
      {
        // ignored; the UTF form is left as it was
      }
    }
    m_sidebandDirty = true;
  }


 /**
  * Sets the parts of the message ID; a null prefix clears the stored prefix.
  *
  * @param brokerID            the brokerID
  * @param messageID           the messageID
  * @param brokerIDPrefix      the prefix
  */
  @Override
  public void setMessageID(long brokerID, long messageID, String brokerIDPrefix)
  {
    checkReadOnly();
    try
    {
      m_brokerID      = brokerID;
      m_messageID     = messageID;
      if (brokerIDPrefix != null)
      {
        m_brokerMessageIDPrefixUTF = StringUtil.stringToUTF(brokerIDPrefix);
      }
      else
      {
        m_brokerMessageIDPrefixUTF = null;
      }
    }
    catch (UTFDataFormatException e)
    {
      // ignored; the prefix is left as it was
    }
    // This is set even if encoding the prefix failed. The ID is then written with the previous
    // prefix.
    m_hasMessageID  = true;
    m_sidebandDirty = true;
  }


 /**
  * Accessor function for the brokerID
  * @see ISidebandData#getBrokerID
  * @return brokerID 
  */
  @Override
  public long getBrokerID()
  {
    return m_brokerID;
  }


 /**
  * Accessor function for the connectionAndLocalID
  * @see ISidebandData#getConnectionAndLocalID
  * @return connectionAndLocalID 
  */
  @Override
  public long getConnectionAndLocalID()
  {
    return m_messageID;
  }


 /**
  * Accessor function for the correlation ID
  * @see ISidebandData#getCorrelationID
  * @return correlation id
  */
  @Override
  public String getCorrelationID()
  {
    if ( m_correlationID == null && m_correlationIDUTF != null)
    try
    {
      m_correlationID = StringUtil.UTFToString( m_correlationIDUTF, 0 );
    }
    catch (UTFDataFormatException e)
    {
      // ignored; the correlation ID stays unset
    }
    return m_correlationID;
  }


 /**
  * Accessor function for the correlation ID: Sets the correlation id of the
  * body.
  * @see ISidebandData#setCorrelationID
  *
  * @param correlationID_  correlation ID
  */
  @Override
  public void setCorrelationID( String correlationID_ )
  {
    checkReadOnly();
    m_correlationID = correlationID_;

    if (correlationID_ == null || "".equals(correlationID_))
    {
      m_correlationIDUTF = null;
    }
    else
    {
      try
      {
        m_correlationIDUTF = StringUtil.stringToUTF( correlationID_ );
      }
      catch (UTFDataFormatException e)
      {
        // ignored; the UTF form is left as it was
      }
    }
    m_sidebandDirty = true;
  }


 /**
  * Accessor function for the reply destination.
  * @see ISidebandData#getReplyTo
  *
  * @return  reply destination
  */
  @Override
  public String getReplyTo( )
  {
    if (m_replyTo == null && m_replyToUTF != null)
    try
    {
      m_replyTo = StringUtil.UTFToString(m_replyToUTF, 0); 
    }
    catch (UTFDataFormatException e)
    {
      // ignored; the reply destination stays unset
    }

    return m_replyTo;
  }


 /**
  * Accessor function for the reply destination.
  * @see ISidebandData#setReplyTo
  *
  * @param replyTo_  reply destination
  */
  @Override
  public void setReplyTo( String replyTo_ )
  {
    checkReadOnly();
    m_replyTo = replyTo_;
    if (replyTo_ == null ||
    "".equals(replyTo_))
    {
      m_replyToUTF = null;
    }
    else try
    {
      m_replyToUTF = StringUtil.stringToUTF(replyTo_);
    }
    catch (UTFDataFormatException e)
    {
      // ignored; the UTF form is left as it was
    }
    m_sidebandDirty = true;
  }


 /**
  * Accessor function for the timestamp of the message
  * @see ISidebandData#getTimestamp
  *
  * @return  message timestamp
  */
  @Override
  public long getTimestamp( )
  {
    return m_timestamp;
  }


 /**
  * Accessor function for the timestamp of the message
  * @see ISidebandData#setTimestamp
  *
  * @param timestamp_  message timestamp
  */
  @Override
  public void setTimestamp( long timestamp_ )
  {
    checkReadOnly();
    m_timestamp = timestamp_;
    m_sidebandDirty = true;
  }


 /**
  * This method gets the properties attached to the body
  * @see ISidebandData#getProperties
  *
  * @return  properties
  */
  @Override
  public Hashtable getProperties()
  {
    if ( m_properties == null )
      m_properties = new Hashtable();

    // The caller may change the returned table, so the buffer is treated as stale. This happens
    // even in read-only mode, where sync still skips the rebuild.
    m_sidebandDirty = true;

    return m_properties;
  }


 /**
  * This method gets a property attached to the body
  * @see ISidebandData#getProperty
  *
  * @param property_   property
  *
  * @return          the property
  */
  @Override
  public Object getProperty(String property_)
  {
    if ( m_properties == null)
      return null;

    return m_properties.get(property_);
  }


 /**
  * This method sets the properties attached to the body
  * @see ISidebandData#setProperties
  *
  * @param properties_  external properties for the body
  */
  @Override
  public void setProperties(Hashtable properties_)
  {
    checkReadOnly();
    // The incoming table is copied so that later changes to it by the caller don't reach this
    // sideband unnoticed. A null argument throws.
    m_properties = (Hashtable) properties_.clone();
    m_sidebandDirty = true;
  }


 /**
  * This method will synchronize the serialization buffer with the local data
  * and then return the size of the array containing the serialized object.
  * NOTE: this is not the size of the object in memory
  * @return  size of sideband
  */
  @Override
  public int getSerializedLength()
  {
    sync();
    return m_serializedLength;
  }



 /**
  * This method approximates the object's in memory size.
  *
  * @return  the estimated length of the sideband object in bytes
  */
  @Override
  public int memoryLength()
  {
    sync();
    // Example: with 100 serialized bytes this returns the base size plus 200.
    return s_sbMemLength + m_serializedLength * 2;
  }


 /**
  * This method will synchronize the serialization buffer with the local data
  * and then return a byte array containing the serialized object.
  * @return the data in byte array form
  */
  @Override
  public byte[] toByteArray()
  {
    sync();

    byte[] retVal = new byte[m_serializedLength];
    // Copies exactly the serialized length, so the caller never gets the internal buffer.
    System.arraycopy(m_sidebandBuffer, 0, retVal, 0, m_serializedLength );

    return retVal;
  }


 /**
  * Reads the sideband fields from a serialized buffer starting at its
  * beginning and keeps the buffer as the serialization buffer.
  *
  * @return the serialized size stored in the buffer
  */
  @Override
  public int fromByteArray( byte[] bytes_, int pos_ )
  {
    // Parsing always starts at offset 0 because the first int is the size. The fields must be read
    // in the same order that getNewByteArray writes them.
    checkReadOnly();
    int size  = 0;
    int count = 0;

    size = ArrayUtil.readInt( bytes_, 0 );
    count += 4;

    m_bodyType = ArrayUtil.readShort( bytes_, count );
    count += 2;

    short flags = ArrayUtil.readShort( bytes_, count );
    count += 2;

    //our first UTF string
    if ( (flags & TYPE_FLAG) != 0 )
    {
      int usize = ArrayUtil.getUTFStringLength( bytes_, count );

      m_typeUTF = new byte[usize];
      // The copied length includes the UTF length prefix, so these arrays can be written back as
      // they are.
      System.arraycopy(bytes_, count, m_typeUTF, 0, usize);

      count += usize;
    }


    if ( (flags & MESSAGEID_FLAG) != 0 )
    {
      m_hasMessageID  = true;

      int usize = ArrayUtil.getUTFStringLength( bytes_, count );
      m_brokerMessageIDPrefixUTF = new byte[usize];
      System.arraycopy(bytes_, count, m_brokerMessageIDPrefixUTF, 0, usize);
      count += usize;

      m_brokerID = ArrayUtil.readLong( bytes_, count );
      count += 8;

      m_messageID = ArrayUtil.readLong( bytes_, count );
      count += 8;
    }


    if ( (flags & CORRELATION_ID_FLAG) != 0 )
    {
      int usize = ArrayUtil.getUTFStringLength( bytes_, count );

      m_correlationIDUTF = new byte[usize];
      System.arraycopy(bytes_, count, m_correlationIDUTF, 0, usize);

      count += usize;
    }


    if ( (flags & REPLY_TO_FLAG) != 0 )
    {
      int usize = ArrayUtil.getUTFStringLength( bytes_, count );

      m_replyToUTF = new byte[usize];
      System.arraycopy(bytes_, count, m_replyToUTF, 0, usize);

      count += usize;
    }


    if ( (flags & TIMESTAMP_FLAG) != 0 )
    {
      m_timestamp = ArrayUtil.readLong( bytes_, count );
      count += 8;
    }


    if ( (flags & PROPERTIES_FLAG) != 0 )
    {
      int nProperties = ArrayUtil.readInt(bytes_, count );
      count += 4;

      if ( nProperties > 0 )
      {
        // The initial capacity is capped by the bytes left, so a large count read from the buffer
        // doesn't allocate a huge table up front.
        m_properties = new Hashtable(Math.min(nProperties, bytes_.length - count));

        for(int i = 0; i < nProperties; i++)
        {
          int stringLength 	 = ArrayUtil.getUTFStringLength( bytes_, count );
          String key	 	 = ArrayUtil.getUTFString( bytes_, count );
          count += stringLength;

          int objectLength 	 = ArrayUtil.getObjectSize( bytes_, count );
          Object object  	 = ArrayUtil.readObject( bytes_, count );
          count += objectLength;

          m_properties.put( key, object );
        }
      }
    }

    // The size is taken from the header, not from bytes_.length. The array is kept by reference,
    // so the caller must not change it afterwards.
    m_serializedLength = size;
    m_sidebandBuffer   = bytes_;
    m_sidebandDirty    = false;

    return size;
  }


 /**
  * This is a simple little accessor. If the sideband data has been changed it returns true.
  * See the setSidebandBuffer method.
  * 
  * @return If the sideband might be dirty it returns true.
  */
  @Override
  public boolean isDirty()
  {
    return m_sidebandDirty;
  }


 /**
  * This method will write the Contents of the sideband data as well as the length
  * to an output stream.
  * @param  os  The output stream the serialized message will be written to
  */
  @Override
  public void writeToStream(OutputStream os) throws IOException
  {
    sync();
    os.write( m_sidebandBuffer, 0, m_serializedLength );
  }


 /**
  * Reads a length-prefixed sideband from the stream and parses it.
  *
  * @return the size of the sideband including its length field
  */
  @Override
  public int readFromStream(InputStream is) throws IOException
  {
    checkReadOnly();
    int sidebandSize = StreamUtil.readInt(is);

    // size field, body type and flags are always present
    if ( sidebandSize < 8 )
      throw new IOException("Invalid sideband size: " + sidebandSize);

    m_sidebandBuffer = readSidebandBytes( is, sidebandSize );

    // fromByteArray sets the same buffer again and clears the dirty flag.
    fromByteArray( m_sidebandBuffer, 0 );

    // The size field is counted, because getNewByteArray stores the full buffer size there.
    return sidebandSize;
  }


 /**
  * Reads the remainder of a sideband of the given size from the stream,
  * growing the buffer as data arrives. The size is written at its start.
  */
  private static byte[] readSidebandBytes( InputStream is, int size ) throws IOException
  {
    // The buffer starts at no more than 8192 bytes, so a bogus size from the stream doesn't
    // allocate everything before any data arrives.
    byte[] buffer = new byte[ Math.min( size, 8192 ) ];
    // The size int was already read from the stream. It is written back here because fromByteArray
    // expects the buffer to start with it.
    ArrayUtil.writeInt( buffer, 0, size );
    int pos = 4;
    while ( pos < size )
    {
      if ( pos == buffer.length )
        buffer = Arrays.copyOf( buffer, (int) Math.min( (long) size, 2L * buffer.length ) );
      int n = is.read( buffer, pos, buffer.length - pos );
      // A stream that ends before size bytes have arrived is an error, never a short sideband.
      if ( n < 0 )
        throw new EOFException();
      pos += n;
    }
    return buffer;
  }


 /**
  * This method rebuilds the serialization buffer from the local data when
  * the sideband is dirty and not read-only.
  */
  @Override
  public void sync()
  {
    // A read-only sideband keeps its current buffer even when fields or properties were changed.
    if ( isDirty() && !m_isReadOnly )
    {
      byte[] newBuffer = getNewByteArray();
      m_sidebandBuffer = newBuffer;
      m_serializedLength = ArrayUtil.readInt( newBuffer, 0);
      m_sidebandDirty = false;
    }
  }


 /**
  * Serializes the sideband into a new buffer whose first int holds its size.
  */
  @Override
  public byte[] getNewByteArray()
  {
    EnhancedByteArrayOutputStream bs = new EnhancedByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bs);

    try
    {
      // This is a placeholder. The real size is patched in at offset 0 once everything is written.
      out.writeInt(0); //size

      out.writeShort( m_bodyType );

      short flags = createFlags();
      out.writeShort( flags );

      writeObject( flags, TYPE_FLAG, m_typeUTF, m_type, out );
      writeId( flags, out );
      writeObject( flags, CORRELATION_ID_FLAG, m_correlationIDUTF, m_correlationID, out );
      writeObject( flags, REPLY_TO_FLAG, m_replyToUTF, m_replyTo, out );

      if ( (flags & TIMESTAMP_FLAG) != 0 )
      {
        out.writeLong(m_timestamp);
      }

      writeProperties( flags, out );
      bs.flush();
    }
    catch(IOException e)
    {
      // These writes go to an in-memory stream. An IOException here, for example from writeUTF on
      // a string over 65535 encoded bytes, is reported as an assertion failure.
      throw new EAssertFailure(e.toString(), e);
    }

    byte[] retVal = bs.getBuffer();
    // The stored size includes these 4 bytes. sync reads it back as the serialized length.
    ArrayUtil.writeInt( retVal, 0, bs.getBufferSize() );
    return retVal;
  }

//-------------------------------------------------------------------------


  private short createFlags()
  {
    short flags = 0;

    // The type flag is set when the type string is non-empty,
    //   or when only its UTF form is present
    String type = m_type;
    // The UTF-only case covers fields read by fromByteArray that were never decoded. An empty
    // string is never written.
    if ( (type != null && !type.isEmpty())
       || (type == null && m_typeUTF != null) )
    {
      flags |= TYPE_FLAG; 
    }
    // MESSAGEID gets written out whenever one was set, regardless of the prefix
    if ( m_hasMessageID )
    {
      flags |= MESSAGEID_FLAG;
    }

    // Repeat logic for correlation ID
    String corrid = m_correlationID;
    if ( (corrid != null && !corrid.isEmpty())
       || (corrid == null && m_correlationIDUTF != null) )
    {
      flags |= CORRELATION_ID_FLAG; 
    }
    // Repeat logic for replyTo
    String replyTo = m_replyTo;
    if ( (replyTo != null && !replyTo.isEmpty())
       || (replyTo == null && m_replyToUTF != null) )
    {
      flags |= REPLY_TO_FLAG;
    }

    // A timestamp of 0 is not written, so it can't be told apart from an unset timestamp.
    if (m_timestamp != 0)
    {
      flags |= TIMESTAMP_FLAG;
    }

    // An empty table writes no flag, so reading back leaves the properties as they were.
    if (m_properties != null && !m_properties.isEmpty())
    {
      flags |= PROPERTIES_FLAG;
    }

    return flags;
  }


  /* Write a String to an output stream. If the UTF-8 array is non-null then 
   * use that; otherwise turn the String into a UTF-8 string.
   */
  private static void writeObject( short flags, short objectFlag,
                                    byte[] utfObject, String object,
                                    DataOutputStream dataOut )
     throws IOException
  {
    if ( (flags & objectFlag) != 0 )
    {
      // If we don't have the UTF-8 string yet, then produce it
      if (utfObject == null)
      {
        dataOut.writeUTF(object);
      }
      else
      {
        dataOut.write(utfObject);
      }
    }
  }


  private void writeId(short flags, DataOutputStream dataOut) throws IOException
  {
    if ( (flags & MESSAGEID_FLAG) != 0 )
    {
      // The prefix is always written so that the reader finds a UTF string before the two longs.
      // The empty form is stored so that later writes reuse it.
      if (m_brokerMessageIDPrefixUTF == null)
      {
        m_brokerMessageIDPrefixUTF = StringUtil.getEmptyUTF();
      }
      dataOut.write(m_brokerMessageIDPrefixUTF);

      dataOut.writeLong(m_brokerID);
      dataOut.writeLong(m_messageID);
    }
  }


  private void writeProperties(short flags, DataOutputStream dataOut) throws IOException
  {
    if ( (flags & PROPERTIES_FLAG) != 0 )
    {
      // The table is handed out by getProperties. Iterating an entrySet is not guarded by
      // Hashtable itself, so the lock keeps the written count and the written entries consistent.
      synchronized (m_properties)
      {
        dataOut.writeInt( m_properties.size() );

        if ( !m_properties.isEmpty() )
        {
          TypedOutputStream typedOutStream = new TypedOutputStream(dataOut);

          Set keySet = m_properties.entrySet();
          for (Iterator i = keySet.iterator(); i.hasNext(); )
          {
            Map.Entry property = (Map.Entry) i.next();
            // A key that is not a String throws ClassCastException here.
            dataOut.writeUTF( (String) property.getKey() );
            typedOutStream.writeObject( property.getValue() );
          }
        }
      }
    }
  }

//---------------------------------------------------------------------

 /**
  * This is a simple little accessor in case an outside process uses setSidebandBuffer,
  * you can get the data safely after calling sync().
  * 
  * @return The internal buffer used for containing the sideband.
  */
  @Override
  public byte[] getRawSidebandBuffer()
  {
    sync();
    return m_sidebandBuffer;
  }


 /**
  * This is a simple little accessor where an outside process can simply set the whole buffer at once.
  * Use isDirty to be safe.
  * 
  * @param sideband_ The buffer to use for containing the sideband.
  */
  @Override
  public void setSidebandBuffer( byte[] sideband_ )
  {
    checkReadOnly();
    // The array is used as given, and its full length is taken as the serialized length without
    // checking the size in its header.
    m_sidebandBuffer   = sideband_;
    m_sidebandDirty    = false;
    m_serializedLength = sideband_.length;
  }


 /**
  * We want to set the readOnly flag in places where the sideband data
  * can only be read, but if the data is needed again, clients can disable
  * the readOnly flag.
  *
  */
  @Override
  public void setReadOnly()
  {
    // Setters, fromByteArray, readFromStream and setSidebandBuffer then throw, and sync stops
    // rebuilding the buffer.
    m_isReadOnly = true;
  }


 /**
  * Clients can disable the readOnly flag with this method.
  *
  */
  @Override
  public void disableReadOnly()
  {
    m_isReadOnly = false;
  }


 /**
  * We want to raise an exception if the Read only flag is set AND the
  * caller tries to alter the sideband data. Several methods call this
  * base method, which then raises an EAssertFailure if m_isReadOnly is true
  *
  */
  private void checkReadOnly()
  {
    if ( m_isReadOnly )
      throw new EAssertFailure("Sideband data is read-only");
  }


} /*end class SidebandData*/
