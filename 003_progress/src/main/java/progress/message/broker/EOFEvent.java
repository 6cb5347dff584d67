package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Marks the end of the data in one recovery-log file; reading continues in the other file.
 */
public class EOFEvent extends LogEvent
{

    EOFEvent()
    {
    }

    public short type()
    {
        return EOF_TYPE;
    }

    protected int memSizeBody()
    {
        // The body is empty, so the event fits whenever maxbytes is not negative.
        return 0;
    }

    protected int serializedSizeBody()
    {
        return memSizeBody();
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBody(os);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        // no body
    }

    /**
     * There is no body to read; the event is its type code alone.
     */
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
    }

    /**
     * Replaying this event changes no state.
     */
    public void redo(RecoveryMgr rm)
    {
        // nothing to redo
    }

    public String toString()
    {
        return super.toString() + "";
    }
}
