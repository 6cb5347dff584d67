/*
 * Holds a message's header fields (body type, type string, message id, correlation id, reply-to,
 * timestamp, routing path, GSA flag and a property table) and converts them to and from a
 * length-prefixed byte layout. Setters update a field and mark the cached buffer dirty. sync,
 * called by getSerializedLength, memoryLength, toByteArray, writeToStream and
 * getRawSidebandBuffer, rebuilds the buffer through getNewByteArray when it is dirty and not
 * read-only. Parsing with fromByteArray or readFromStream keeps string fields as encoded UTF
 * bytes, and the getters decode them into the String fields on first use. Routing is one string of
 * node names joined by "$$" or "::", which the routing methods split, prepend to and trim.
 */
package progress.message.msg.v25;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Hashtable;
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

public class SidebandData implements Cloneable, ISidebandData
{
    /**
     * Bits of the flags short written after the body type; each set bit means the matching field
     * follows, and the fields appear in the buffer in the same order as these bits, from TYPE up
     * to PROPERTIES.
     */
    static final short TYPE_FLAG                   = 0x0001;
    static final short MESSAGEID_FLAG              = 0x0002;
    static final short CORRELATION_ID_FLAG         = 0x0004;
    static final short REPLY_TO_FLAG               = 0x0008;
    static final short TIMESTAMP_FLAG              = 0x0010;
    static final short ROUTING_FLAG                = 0x0020;
    static final short PROPERTIES_FLAG             = 0x0040;

    /**
     * Unlike the bits above, no payload bytes follow for this one; the flag alone carries the
     * value.
     */
    static final short GSA_PUB_FLAG                = 0x0100;

    /**
     * Indicates that sideband data in the form of a byte buffer is either null or out-of-date
     */
    private boolean m_sidebandDirty = true;
    
    /**
     * The buffer containing message sideband data, both raw and in-use
     * null if no or invalid sideband data exists
     */
    private byte[]  m_sidebandBuffer  = null;

    /**
     * Used to indicate what type of message body this message contains.
     */
    short m_bodyType;

    /**
     * Used to indicate the type of a message
     */
    String m_type;
    /**
     * Encoded form of m_type, kept in the length-prefixed layout that getUTFStringLength measures;
     * either this or the String may be set alone, and getType fills the String from it on demand.
     */
    byte[] m_typeUTF = null;

    /**
     * Used to specify a message correlation token
     */
    String m_correlationID;
    byte[] m_correlationIDUTF = null;
    
    /**
     * Used to specify the reply-to destination of a message
     */
    String m_replyTo;
    byte[] m_replyToUTF = null;
    
    /**
     * Used to specify the Timetamp of a message
     */
    long m_timestamp;

    /**
     * Used to specify the routing of a message
     */
    String m_routing;
    byte[] m_routingUTF;
    
    boolean m_isGSAPublication = false;
    
    /**
     * The id of the broker that assigned the message id, the message id itself and
     * the UTF encoded id prefix.
     */
    long m_brokerID;
    long m_messageID;
    /**
     * When null, getNewByteArray writes an empty UTF string in its place, so the message-ID block
     * still starts with a string.
     */
    byte[] m_brokerMessageIDPrefixUTF = null;

    /**
     * Decides whether the message-ID block is written; it is set by setMessageID and by parsing a
     * buffer whose MESSAGEID bit is set, so ids of zero do not suppress the block.
     */
    boolean m_hasMessageID = false;
    
    /**
     * Total bytes of the serialized form including its 4-byte length header; it is only current
     * while the buffer is not dirty, which is why readers call sync first.
     */
    int m_serializedLength = 0;
    
    private boolean m_isReadOnly = false;
    
    /**
     * The properteis associated with this message.
     */
    private Hashtable m_properties;
    
    /**
     * Estimated size of one instance without its buffers, computed once when the class loads;
     * memoryLength adds the serialized bytes to it.
     */
    private static int s_sbMemLength = MemoryUtil.estimateBaseSize(SidebandData.class);

    /**
     * Copies the buffer only when it is current; a dirty clone may share the old buffer reference,
     * which its next sync replaces. The property table is copied but its values and the encoded
     * string arrays are shared; the shown setters replace those arrays rather than writing into
     * them. The read-only state is copied along with the other fields.
     */
    public Object clone()
    {
        try
        { 
            SidebandData clone = (SidebandData)super.clone();
            if (m_properties != null)
                clone.m_properties = (Hashtable)m_properties.clone();
            
            // if the sideband buffer exists and is valid then clone it
            if (m_sidebandDirty == false)
            {
                clone.m_sidebandBuffer = new byte[ m_sidebandBuffer.length];
                System.arraycopy( m_sidebandBuffer, 0, clone.m_sidebandBuffer, 0, m_sidebandBuffer.length);
            }

            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString(), e);
        }
    }
    
    /**
     * Same as clone except the buffer array stays shared with the original, so writing into it
     * through one object changes what the other serializes.
     */
    public Object shallowClone()
    {
        try
        { 
            SidebandData clone = (SidebandData)super.clone();
            if (m_properties != null)
                clone.m_properties = (Hashtable)m_properties.clone();
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString(), e);
        }
    }
    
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
    
    public String getType()
    {
        // Decodes lazily from bytes left by fromByteArray; if decoding fails the exception is
        // dropped, null is returned and the next call tries again.
        if (m_type == null && m_typeUTF != null)
        {
            
            try
            {
                m_type = StringUtil.UTFToString(m_typeUTF, 0);
            } 
            catch (UTFDataFormatException e)
            {
            }
        }
        return m_type;
    }

    public void setType(String type)
    {
        checkReadOnly();
        m_type = type;
        
        // An empty type is treated like null: no encoded bytes are kept and createFlags leaves the
        // TYPE bit clear, so neither is written to the buffer.
        if (type == null || "".equals(type))
        {
            m_typeUTF = null;
        }
        else
        {
            try
            {
                // Cached so getNewByteArray can write these bytes directly instead of encoding the
                // String again.
                m_typeUTF = StringUtil.stringToUTF(type);
            } catch (UTFDataFormatException e)
            {
            }
        }


        m_sidebandDirty = true;
    }

    public void setMessageID(long brokerID, long messageID, String prefix)
    {
        checkReadOnly();
        try
        {
            m_brokerID = brokerID;
            m_messageID = messageID;
            if (prefix != null)
            {
                m_brokerMessageIDPrefixUTF = StringUtil.stringToUTF(prefix);
            }
            else
            {
                m_brokerMessageIDPrefixUTF = null;
            }
        } catch (UTFDataFormatException e)
        {
        }
        // From here on the MESSAGEID block is part of the serialized form.
        m_hasMessageID = true;
        m_sidebandDirty = true;
    }
    
    public long getBrokerID()
    {
        return m_brokerID;
    }
    
    public long getConnectionAndLocalID()
    {
        return m_messageID;
    }

    public String getCorrelationID()
    {
        if (m_correlationID == null && m_correlationIDUTF != null)
        {
            
            try
            {
                m_correlationID = StringUtil.UTFToString(m_correlationIDUTF, 0);
            } 
            catch (UTFDataFormatException e)
            {
            }
        }
        return m_correlationID;
    }
    
    public void setCorrelationID(String correlationID)
    {
        checkReadOnly();
        m_correlationID = correlationID;
        
        // Same rule as setType: null and empty both drop the encoded bytes, so the field is left
        // out of the buffer.
        if (correlationID == null || "".equals(correlationID))
        {
            m_correlationIDUTF = null;
        }
        else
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
    
    public String getReplyTo()
    {
        if (m_replyTo == null && m_replyToUTF != null)
        {
            
            try
            {
                m_replyTo = StringUtil.UTFToString(m_replyToUTF, 0);
            } 
            catch (UTFDataFormatException e)
            {
            }
        }
        return m_replyTo;
    }

    public void setReplyTo(String replyTo)
    {
        checkReadOnly();
        m_replyTo = replyTo;
        
        if (replyTo == null || "".equals(replyTo))
        {
            m_replyToUTF = null;
        }
        else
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

    public String getRouting()
    {
        if (m_routing == null && m_routingUTF != null)
        {
            
            try
            {
                m_routing = StringUtil.UTFToString(m_routingUTF, 0);
            } 
            catch (UTFDataFormatException e)
            { }
        }
        
        if (m_routing==null)
            return null;
        
        // Returns only the first node of the routing path, not the full routing string
        
        int pos = -1;
        // "::" is searched before "$$", so for "x$$y::z" the result is "x$$y", while for "a$$b" it
        // is "a".
        if ((pos = m_routing.indexOf("::"))!=-1)
        {
            return m_routing.substring(0, pos);
        }
        if ((pos = m_routing.indexOf("$$"))!=-1)
        {
            return m_routing.substring(0, pos);
        }
        
        return m_routing;
    }
    
    public boolean isGSAPublication()
    {
        return m_isGSAPublication;
    }
    
    public void setGSAPublication(boolean b)
    {
        checkReadOnly();
        m_isGSAPublication = b;
        m_sidebandDirty = true;
    }

    public void setRouting(String routing)
    {
        checkReadOnly();
        m_routing = routing;
        
        // Unlike the other strings, an empty routing still sets the ROUTING bit, because
        // createFlags only tests m_routing for null; the empty string is then written with
        // writeUTF.
        if (m_routing == null || "".equals(m_routing))
        {
            m_routingUTF = null;
        }
        else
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

    /**
     * Sets the SONIC_ROUTING field by adding node to the beginning of the field
     * routing path.
     *
     * @param node
     *            The name of the host to add to the routing path.
     */
    public void addNodeToPath(String node)
    {
        checkReadOnly();
        // Compares against the first node only; getRouting also decodes m_routing from its bytes
        // before the path is extended.
        String r = getRouting();
        
        // When the first node is null or empty the whole path is replaced by node, so "$$b"
        // becomes just the new node.
        if (r == null || "".equals(r))
        {
            m_routing = node;
        }
        else if (node != null && !"".equals(node) && !node.equals(r))
        {
            m_routing = node + "$$" + m_routing;
        }

        // Re-encodes so the cached bytes match the new path, since writeObject prefers the bytes
        // over the String.
        if (m_routing == null || "".equals(m_routing))
        {
            m_routingUTF = null;
        }
        else
        {
            try
            {
                m_routingUTF = StringUtil.stringToUTF(m_routing);
            } catch (UTFDataFormatException e)
            { }
        }

        m_sidebandDirty = true;
    }

    /**
     * Gets all of the nodes stored in the message source route header
     * 
     * @return the nodes of the routing path
     */
    public Vector getAllRouting()
    {
        Vector allNodes = new Vector();
        if (m_routing == null && m_routingUTF != null)
        {
            
            try
            {
                m_routing = StringUtil.UTFToString(m_routingUTF, 0);
            } 
            catch (UTFDataFormatException e)
            { }
        }
        
        if (m_routing != null)
        {
            int i;
            final String SEP1 = "$$";
            final String SEP2 = "::";
            String separator = null;
            // "$$" wins over "::" here, the reverse of getRouting, and only the chosen separator
            // splits: "a::b$$c" yields ["a::b", "c"].
            if (m_routing.indexOf(SEP1) != -1)
            {
                separator = SEP1;
            }
            else if (m_routing.indexOf(SEP2) != -1)
            {
                separator = SEP2;
            }

            // no separator so the routing consists of a single node
            if (separator == null)
            {
                allNodes.add(m_routing);
            }
            else
            {
                String routingString = m_routing;
                // The loop stops once the remainder is empty, so a trailing separator adds no
                // empty node ("a$$" gives ["a"]), while a leading one does ("$$a" gives ["",
                // "a"]).
                while (routingString != null && routingString.length() > 0)
                {
                    i = routingString.indexOf(separator);
                    if (i == -1)
                    {
                        allNodes.add(routingString);
                        routingString = null;
                    }
                    else
                    {
                        allNodes.add(routingString.substring(0, i));
                        routingString = routingString
                                .substring(i + separator.length());
                    }
                }
            }
        }
        
        return allNodes;
    }

    public String getAllRoutingString()
    {
        // Called only to decode m_routing from the stored bytes; its first-node result is
        // discarded and the full path is returned.
        getRouting();
        return m_routing;
    }

    /**
     * Determines if the given node name is in the routing path. The check for inclusion is done by seeing if the string is equal to a node name
     * in the routing path.
     * @param n
     *            The nodename to look for.
     * @return True if node is in the routing path, otherwise false.
     */
    public boolean isNodeInPath(String n)
    {
        boolean nodeInPath = false;

        // Null and empty names are reported as absent, even though getAllRouting can return an
        // empty node.
        if (n == null || "".equals(n))
        {
            return nodeInPath;
        }

        Vector nodes = this.getAllRouting();
        if (nodes != null && nodes.contains(n))
        {
            nodeInPath = true;
        }

        return nodeInPath;
    }

    /**
     * Determines if the routing path contains the multi-hop separator "::".
     *
     * @return True if this is a multiroute message otherwise false.
     */
    public boolean isMultiHopRouting()
    {
        boolean isMulticast = false;
        // getRouting is used here only to decode m_routing; the scan then covers the whole path,
        // so "::" anywhere counts.
        getRouting();
        if (m_routing != null)
        {
            if (m_routing.indexOf("::") != -1)
            {
                isMulticast = true;
            }
        }

        return isMulticast;
    }

    /**
     * If the next hop of the source route does not match the given
     * next hop then nothing happens to the message. Otherwise the component
     * up to the separator is removed and the remaining routing path is set
     * to the new routing path.
     * 
     * @param nextHop
     *            The node expected as the next hop of the routing path.
     */
    public void removeNextRouting(String nextHop)
    {
        if (nextHop == null || nextHop.length() == 0)
        {
            return;
        }
        
        String r = getRouting();
        // Only the first node is compared; when it is null or empty, as for path "::b", the cut
        // still goes ahead.
        if (r != null && r.length() > 0 && !r.equals(nextHop))
        {
            return;
        }

        // This skips the first hop plus the 2-character separator. For "a::b" with nextHop "a",
        // the result is "b". A route holding only the hop itself, or none, ends up empty.
        int cut = 2 + (r!=null ? r.length() : 0);
        // Both separators are two characters, so "a$$b" with nextHop "a" likewise gives "b", and
        // "::b" with an empty first node gives "b".
        String newRouting = (m_routing == null || m_routing.length() < cut) ? null : m_routing.substring(cut);

        m_routing = newRouting;
        
        if (m_routing == null || "".equals(m_routing))
        {
            m_routingUTF = null;
        }
        else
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
    
    public String getSourceRoutingNode()
    {
        if (m_routing == null && m_routingUTF != null)
        {
        	try
            {
        	    m_routing = StringUtil.UTFToString(m_routingUTF, 0);
            } 
            catch (UTFDataFormatException e)
            { }
        }
        
        // A missing path yields null; otherwise lastIndexOf picks the node after the final "$$",
        // so "a$$b$$c" gives "c", and a path joined only by "::" or holding one node gives null.
        if (m_routing==null)
            return null;
        
        // Note: We need to parse the last node installed into source route.
        
        int pos = m_routing.lastIndexOf("$$");
        if (pos==-1) //only 1 nodes
            return null;

        //Extract last entry (node name) is sourceroute
        return m_routing.substring(pos + 2);
    }
 
    public long getTimestamp()
    {
        return m_timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        checkReadOnly();
        m_timestamp = timestamp;
        m_sidebandDirty = true;
    }

    /**
     * Marks the buffer dirty because the caller gets the live table and may change it. This also
     * works on a read-only object, but there sync will not rebuild the buffer.
     */
    public Hashtable getProperties()
    {
        if (m_properties == null)
        {
            m_properties = new Hashtable();
        }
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
        // Stores a copy, so later changes to the caller's table are not seen; a null argument
        // throws NullPointerException.
        m_properties = (Hashtable)properties.clone();
        m_sidebandDirty = true;
    }
    
    public int getSerializedLength()
    {
        sync();
        return m_serializedLength;
    }

    /**
     * Calculate the number of bytes to represent this object in memory
     * 
     * @return The number of bytes
     */
    public int memoryLength()
    {
        sync();
        // Serialized bytes are counted twice, e.g. a 100-byte form gives the base estimate plus
        // 200.
        return s_sbMemLength + 
        		m_serializedLength * 2;
    }
	
    public byte[] toByteArray()
    {
        sync();
        // Copies only the first m_serializedLength bytes, the count from the header, not the whole
        // backing array.
        byte[] result = new byte[m_serializedLength];
        System.arraycopy(m_sidebandBuffer, 0, result, 0, m_serializedLength);
        return result;
    }
    
    public int fromByteArray(byte[] buffer, int offset)
    {
        checkReadOnly();
        int size = 0;
        int count = 0;

        try
        {
            // The leading int is the total length including these four bytes; it becomes the
            // serialized length and the return value.
            size = ArrayUtil.readInt(buffer, 0);
            count += 4;
            
            m_bodyType = ArrayUtil.readShort(buffer, count);
            count += 2;
            
            short flags = ArrayUtil.readShort(buffer, count);
            count += 2;
            
            // GSA has no payload, so it is taken from the flags alone.
            m_isGSAPublication = (flags & GSA_PUB_FLAG) != 0;
            
            // Optional fields are read in the same order getNewByteArray writes them; each string
            // is copied as encoded bytes and decoded only when a getter asks.
            if ((flags & TYPE_FLAG) != 0)
            {
                int usize = ArrayUtil.getUTFStringLength(buffer, count);
                m_typeUTF = new byte[usize];
                System.arraycopy(buffer, count, m_typeUTF, 0, usize);
                count += usize;
            }

            // Layout of this block: encoded prefix string, then the broker id and message id as
            // 8-byte longs.
            if ((flags & MESSAGEID_FLAG) != 0)
            {
                m_hasMessageID = true;
                int usize = ArrayUtil.getUTFStringLength(buffer, count);
                m_brokerMessageIDPrefixUTF = new byte[usize];
                System.arraycopy(buffer, count, m_brokerMessageIDPrefixUTF, 0, usize);
                count += usize;
                
                m_brokerID = ArrayUtil.readLong(buffer, count);
                count += 8;
                m_messageID = ArrayUtil.readLong(buffer, count);
                count += 8;
            }

            if ((flags & CORRELATION_ID_FLAG) != 0)
            {
                int usize = ArrayUtil.getUTFStringLength(buffer, count);
                m_correlationIDUTF = new byte[usize];
                System.arraycopy(buffer, count, m_correlationIDUTF, 0, usize);
                count += usize;
            }
            
            if ((flags & REPLY_TO_FLAG) != 0)
            {
                int usize = ArrayUtil.getUTFStringLength(buffer, count);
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
                int usize = ArrayUtil.getUTFStringLength(buffer, count);
                m_routingUTF = new byte[usize];
                System.arraycopy(buffer, count, m_routingUTF, 0, usize);
                count += usize;
            }
            
            if ((flags & PROPERTIES_FLAG) != 0)
            {
                int nProperties = ArrayUtil.readInt(buffer, count);
                count += 4;
                // Each entry takes at least one byte, so a count above the bytes left cannot be
                // valid; the check also bounds the Hashtable's initial capacity.
                if (nProperties < 0 || nProperties > buffer.length - count)
                    throw new IOException("Invalid property count: " + nProperties);
                m_properties = new Hashtable(nProperties);
                for (int i = 0; i < nProperties; i++)
                {
                    // The key's encoded size is measured before getUTFString decodes it so count
                    // can step past it; the value is handled the same way through getObjectSize.
                    int stringLength = ArrayUtil.getUTFStringLength(buffer, count);
                    String key = ArrayUtil.getUTFString(buffer, count);
                    count += stringLength;
                    
                    int objectLength = ArrayUtil.getObjectSize(buffer, count);
                    Object object = ArrayUtil.readObject(buffer, count);
                    count += objectLength;
                    
                    m_properties.put(key, object);
                }
            }
        }
        catch (Exception e)
        {
            // Fields read before the failure keep their new values, so the buffer is marked stale
            // and the next sync rebuilds it from them.
            m_sidebandDirty = true;
            throw new IllegalArgumentException("Invalid sideband data", e);
        }
        
        m_serializedLength = size;
        // The caller's array is kept, not copied, and becomes the current buffer; later writes
        // into it change what toByteArray and writeToStream produce.
        m_sidebandBuffer = buffer;
        m_sidebandDirty = false;

        return size;
    }
    
    public boolean isDirty()
    {
        return m_sidebandDirty;
    }
    
    public void writeToStream(OutputStream out) throws IOException
    {
        sync();
        // The length header goes out with the fields, so the bytes can be read back by
        // readFromStream.
        out.write(m_sidebandBuffer, 0, m_serializedLength);
    }
    
    public int readFromStream(InputStream in) throws IOException
    {
        checkReadOnly();
        
        int sidebandSize = StreamUtil.readInt(in);
        // The size counts its own four bytes, so a value below 4 cannot even hold the header.
        if (sidebandSize < 4)
            throw new IOException("Invalid sideband size: " + sidebandSize);
        
        // readSideband puts the size back at the front, so the buffer has the layout fromByteArray
        // expects.
        m_sidebandBuffer = readSideband(in, sidebandSize);
        
        try
        {
            fromByteArray(m_sidebandBuffer, 0);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Invalid sideband data", e);
        }
        
        return sidebandSize;
    }
    
    private static byte[] readSideband(InputStream in, int sidebandSize) throws IOException
    {
        // Starts at no more than 8192 bytes and doubles only after each chunk is filled, so a
        // large declared size is not allocated in one step. For 20000: 8188 bytes fill the first
        // 8192, the copy to 16384 takes 8192 more, and the copy to 20000 takes the last 3616.
        byte[] buffer = new byte[Math.min(sidebandSize, 8192)];
        ArrayUtil.writeInt(buffer, 0, sidebandSize);
        int filled = 4;
        while (true)
        {
            StreamUtil.readBytes(in, buffer, filled, buffer.length - filled);
            filled = buffer.length;
            if (filled == sidebandSize)
                return buffer;
            // The long arithmetic keeps filled * 2 from overflowing int before it is capped at
            // sidebandSize.
            buffer = Arrays.copyOf(buffer, (int)Math.min((long)sidebandSize, (long)filled * 2));
        }
    }
    
    public void sync() 
    {
        // A read-only object keeps whatever buffer it has even when dirty, so its serialized form
        // does not show later changes made through getProperties.
        if (isDirty() && !m_isReadOnly)
        {
            byte[] bytes = getNewByteArray();
            m_sidebandBuffer = bytes;
            // The length comes from the header written by getNewByteArray rather than from
            // bytes.length; toByteArray and writeToStream use only that many bytes.
            m_serializedLength = ArrayUtil.readInt(m_sidebandBuffer, 0);
            m_sidebandDirty  = false;
        }
    }
    
    /**
     * Creates a new byte array based on the values of the object
     * @return the serialized sideband data, prefixed with its length
     */
    public byte[] getNewByteArray()
    {
        EnhancedByteArrayOutputStream byteStream = new EnhancedByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(byteStream);
        
        try
        {
            // Space for length
            s.writeInt(0);
            
            // message body type
            s.writeShort(m_bodyType);
            
            // Flags are computed first because they decide which optional fields follow, and the
            // same bits are written so a reader can tell which fields are present.
            short flags = createFlags();
            s.writeShort(flags);
            
            writeObject(flags, TYPE_FLAG, m_typeUTF, m_type, s);
            
            if ((flags & MESSAGEID_FLAG) != 0)
            {
                // A missing prefix is written as an empty UTF string, so the two longs always
                // follow a well-formed string.
                if (m_brokerMessageIDPrefixUTF != null)
                    s.write(m_brokerMessageIDPrefixUTF);
                else
                    s.writeUTF("");
                s.writeLong(m_brokerID);
                s.writeLong(m_messageID);
            }

            writeObject(flags, CORRELATION_ID_FLAG, m_correlationIDUTF, m_correlationID, s);

            writeObject(flags, REPLY_TO_FLAG, m_replyToUTF, m_replyTo, s);
            
            if ((flags & TIMESTAMP_FLAG) != 0)
                s.writeLong(m_timestamp);
            
            writeObject(flags, ROUTING_FLAG, m_routingUTF, m_routing, s);
         
            writeProperties(flags, s);
            
            byteStream.flush();
        }
        catch (IOException e)
        {
            throw new EAssertFailure(e.toString(), e);
        }
        
        // The placeholder int at offset 0 is replaced by the total byte count; a buffer holding
        // only body type and flags gives 4 + 2 + 2 = 8.
        byte[] bytes = byteStream.getBuffer();
        // Write the length into the byte array
        ArrayUtil.writeInt(bytes, 0, byteStream.getBufferSize());   
        return bytes;
    }
    
    private short createFlags()
    {
        short flags = 0;
        
        // Non-empty strings set their bit; null and empty ones leave it clear.
        if (m_type != null && !m_type.isEmpty())
            flags |= TYPE_FLAG;
        
        if (m_hasMessageID)
        {
            flags |= MESSAGEID_FLAG;
        }

        if (m_correlationID != null && !m_correlationID.isEmpty())
        {
            flags |= CORRELATION_ID_FLAG;
        }
        
        if (m_replyTo != null && !m_replyTo.isEmpty())
        {
            flags |= REPLY_TO_FLAG;
        }

        // A timestamp of 0 is treated as absent and is not written.
        if (m_timestamp != 0)
            flags |= TIMESTAMP_FLAG;

        if (m_routing != null)
            flags |= ROUTING_FLAG;
        
        if (m_properties != null && !m_properties.isEmpty())
            flags |= PROPERTIES_FLAG;
        

        // A string not yet decoded (String null, bytes present, as after fromByteArray) still
        // counts as present, so parsing and rebuilding keep these fields.
        if ((flags & TYPE_FLAG) == 0 && (m_type == null) && (m_typeUTF != null))
        {
            flags |= TYPE_FLAG;

        }

        if ((flags & REPLY_TO_FLAG) == 0 && (m_replyTo == null) && (m_replyToUTF != null))
        {
            flags |= REPLY_TO_FLAG;
        }

        if ((flags & ROUTING_FLAG) == 0 && (m_routing == null) && (m_routingUTF != null))
        {
            flags |= ROUTING_FLAG;
        }
        
        if ((flags & CORRELATION_ID_FLAG) == 0 && (m_correlationID == null) && (m_correlationIDUTF != null))
        {
            flags |= CORRELATION_ID_FLAG;
        }
        
        if (m_isGSAPublication)
            flags |= GSA_PUB_FLAG;

        
        return flags;
    }

    /**
     * Writes the cached encoded bytes when present, else encodes the String with writeUTF; the
     * cached bytes are in the length-prefixed form fromByteArray copied. writeUTF throws
     * UTFDataFormatException above 65535 encoded bytes, which getNewByteArray turns into
     * EAssertFailure.
     */
    private static void writeObject(short flags, short objectFlag, byte[] utfObject, String object, DataOutputStream dataStream) throws IOException
    {
        if ((flags & objectFlag) != 0)
        {
            if (utfObject==null)
                dataStream.writeUTF(object);
            else
                dataStream.write(utfObject);
        }
    }
    
    private void writeProperties(Short flags, DataOutputStream s) throws IOException
    {
        if ((flags & PROPERTIES_FLAG) != 0)
        {
            // Hashtable methods lock on the table itself, so holding its monitor keeps other
            // threads from changing it while the entries are iterated, and the count written first
            // matches the entries that follow.
            synchronized (m_properties)
            {
                s.writeInt(m_properties.size());
                if (!m_properties.isEmpty())
                {
					TypedOutputStream typedStream = new TypedOutputStream(s);
					Set<Map.Entry<String, Object>> entries = m_properties.entrySet();
					for (Map.Entry<String, Object> entry : entries) 
                    {
                        // Each entry is a writeUTF key followed by the typed value, matching the
                        // reads in fromByteArray.
                        s.writeUTF(entry.getKey());
                        typedStream.writeObject(entry.getValue());
                    }
                }
            }
        }
    }
    
    /**
     * Returns the internal array, not a copy; its meaningful bytes end at getSerializedLength().
     */
    public byte[] getRawSidebandBuffer()
    {
        sync();
        return m_sidebandBuffer;
    }
    
    /**
     * Adopts the bytes without parsing them, so the field values stay as they were; the length is
     * taken from the array, not from its header.
     */
    public void setSidebandBuffer(byte[] sideband)
    {
        checkReadOnly();
        m_sidebandBuffer = sideband;
        m_sidebandDirty = false;
        m_serializedLength = sideband.length;
    }

    public void setReadOnly()
    {
        m_isReadOnly = true;
    }
    
    /**
     * Lets setters work and sync rebuild again; a buffer left dirty while read-only is rebuilt on
     * the next sync.
     */
    public void disableReadOnly()
    {
        m_isReadOnly = false;
    }
    
    private void checkReadOnly()
    {
        if (m_isReadOnly)
            throw new EAssertFailure("Sideband data is read-only");
    }
}
