package progress.message.zclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public interface ISidebandData
{
    Object getProperty(String arg0);

    void setTimestamp(long arg0);

    short getBodyType();

    void setBodyType(short arg0);

    String getType();

    void setType(String arg0);

    void setMessageID(long arg0, long arg1, String arg2);

    long getBrokerID();

    long getConnectionAndLocalID();

    long getTimestamp();

    String getCorrelationID();

    void setCorrelationID(String arg0);

    String getReplyTo();

    void setReplyTo(String arg0);

    Hashtable getProperties();

    void setProperties(Hashtable arg0);

    int fromByteArray(byte[] arg0, int arg1);

    byte[] getNewByteArray();

    /** @return the serialized form, brought up to date first */
    byte[] toByteArray();

    int getSerializedLength();

    /**
     * clone and shallowClone are separate calls, so a copy may share parts with the original.
     */
    Object clone();

    Object shallowClone();

    int readFromStream(InputStream arg0) throws IOException;

    byte[] getRawSidebandBuffer();

    /**
     * toByteArray syncs before it returns bytes, while getRawSidebandBuffer gives the buffer as it
     * stands.
     */
    void sync();

    void writeToStream(OutputStream arg0) throws IOException;

    boolean isDirty();

    void setSidebandBuffer(byte[] arg0);

    /**
     * Read-only mode is switched on and off through this pair of calls.
     */
    void setReadOnly();

    void disableReadOnly();

    int memoryLength();
}
