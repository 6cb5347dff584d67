package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a set of named, typed values. The values are kept
 * in memory and written into the body by marshal() as a count followed by
 * each name and value (in StreamMessage's value encoding).
 */
public class MapMessage extends Message implements javax.jms.MapMessage
{
    /**
     * Never holds a null value or a null or empty name; put enforces both.
     */
    private Hashtable m_map = new Hashtable();

    public MapMessage() {
        super(MAP_MESSAGE_TYPE);
    }

    public MapMessage(Envelope envelope) throws IOException {
        super(envelope);
        progress.message.zclient.Message zmsg = body();
        // Only a body with content is parsed; otherwise the map stays empty.
        if (zmsg.cap() != 0 && zmsg.getRawBodyLength() > 0) {
            zmsg.gotoByte(0);
            // The layout is an int count, then count pairs of UTF name and value, as marshal
            // writes them.
            int count = zmsg.readInt();
            for (int i = 0; i < count; i++) {
                String name = zmsg.readUTF();
                Object value = StreamMessage.readValue(zmsg);
                // Null values are dropped, so the map, like put, never stores null.
                if (value != null)
                    m_map.put(name, value);
            }
        }
    }

    private progress.message.zclient.Message body() {
        return (progress.message.zclient.Message)m_zenvelope.getMessage();
    }

    private Object get(String name) {
        return m_map.get(name);
    }

    private void put(String name, Object value) throws JMSException {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MAP_MSG_BODY_READ_ONLY"));
        // JMS requires IllegalArgumentException for a null or empty name, not a JMSException.
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("Map names cannot be null or empty strings");
        // Setting null removes the entry, so itemExists becomes false and the getters see null.
        if (value == null)
            m_map.remove(name);
        else
            m_map.put(name, value);
    }

    public boolean getBoolean(String name) throws JMSException { return StreamMessage.toBoolean(get(name)); }
    public byte getByte(String name) throws JMSException { return StreamMessage.toByte(get(name)); }
    public short getShort(String name) throws JMSException { return StreamMessage.toShort(get(name)); }
    public char getChar(String name) throws JMSException { return StreamMessage.toChar(get(name)); }
    public int getInt(String name) throws JMSException { return StreamMessage.toInt(get(name)); }
    public long getLong(String name) throws JMSException { return StreamMessage.toLong(get(name)); }
    public float getFloat(String name) throws JMSException { return StreamMessage.toFloat(get(name)); }
    public double getDouble(String name) throws JMSException { return StreamMessage.toDouble(get(name)); }
    public String getString(String name) throws JMSException { return StreamMessage.toStringValue(get(name)); }

    public byte[] getBytes(String name) throws JMSException {
        byte[] b = StreamMessage.toBytes(get(name));
        // Returns a copy so the caller cannot change the stored array.
        return (b == null) ? null : (byte[])b.clone();
    }

    public Object getObject(String name) throws JMSException {
        Object v = get(name);
        // Byte arrays are copied here too; other value types are returned as stored.
        return (v instanceof byte[]) ? ((byte[])v).clone() : v;
    }

    public Enumeration getMapNames() throws JMSException {
        // Enumerates a copy, so later set or clear calls do not disturb the enumeration.
        return ((Hashtable)m_map.clone()).keys();
    }

    public boolean itemExists(String name) throws JMSException {
        return m_map.containsKey(name);
    }

    public void setBoolean(String name, boolean value) throws JMSException { put(name, Boolean.valueOf(value)); }
    public void setByte(String name, byte value) throws JMSException { put(name, Byte.valueOf(value)); }
    public void setShort(String name, short value) throws JMSException { put(name, Short.valueOf(value)); }
    public void setChar(String name, char value) throws JMSException { put(name, Character.valueOf(value)); }
    public void setInt(String name, int value) throws JMSException { put(name, Integer.valueOf(value)); }
    public void setLong(String name, long value) throws JMSException { put(name, Long.valueOf(value)); }
    public void setFloat(String name, float value) throws JMSException { put(name, Float.valueOf(value)); }
    public void setDouble(String name, double value) throws JMSException { put(name, Double.valueOf(value)); }
    public void setString(String name, String value) throws JMSException { put(name, value); }

    public void setBytes(String name, byte[] value) throws JMSException {
        // Stores a copy, so later changes to the caller's array are not seen.
        put(name, value == null ? null : value.clone());
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
        // Copies only the slice: offset 2 and length 3 of a 10-byte array store 3 bytes. A bad
        // range throws from System.arraycopy before the read-only check.
        byte[] b = new byte[length];
        System.arraycopy(value, offset, b, 0, length);
        put(name, b);
    }

    public void setObject(String name, Object value) throws JMSException {
        // checkValue limits the values to the types the encoding can write.
        put(name, StreamMessage.checkValue(value));
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        // The values live only in this table until the next marshal writes them into the body.
        m_map = new Hashtable();
    }

    /**
     * Writes the values into the message body.
     */
    public void marshal() throws JMSException {
        progress.message.zclient.Message zmsg = body();
        try {
            // The body is set anew before writing, and the reading constructor starts at byte 0.
            zmsg.setBody(null);
            // Two entries are written as 2, then name, value, name, value. The order follows the
            // Hashtable's enumeration, not insertion.
            zmsg.writeInt(m_map.size());
            Enumeration keys = m_map.keys();
            while (keys.hasMoreElements()) {
                String name = (String)keys.nextElement();
                zmsg.writeUTF(name);
                StreamMessage.writeValue(zmsg, m_map.get(name));
            }
        } catch (IOException e) {
            // The IOException becomes a JMSException, with the IOException linked to it.
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public Object clone() {
        MapMessage msg = (MapMessage)super.clone();
        // The clone gets its own table, so puts on either message do not affect the other. The
        // values are shared, and byte arrays are copied on get and set.
        msg.m_map = (Hashtable)m_map.clone();
        return msg;
    }
}
