/*
 * Base class for events that go through the logging pipeline but carry no body. The type is fixed
 * to NON_LOGGABLE_EVT, every body read or write does nothing, and both body sizes are zero. Redo
 * does nothing, and the event cannot be delayed. Subclasses may override redo and canBeDelayed,
 * but not the final body hooks.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a non-loggable record.
 */
public abstract class NonLoggableEvt extends LogEvent
{

    @Override
    protected int serializedSizeBody()
    {
        return 0;
    }

    @Override
    public final short type()
    {
        return NON_LOGGABLE_EVT;
    }

    @Override
    protected final void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        return;
    }

    @Override
    protected final void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        return;
    }

    @Override
    protected final void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        return;
    }

    /**
     * Returns the size of stream represented this event
     */

    @Override
    protected final int streamSizeBody()
    {
        return 0;
    }

    /**
     * Used during redo not normal processing.
     */
    @Override
    public void redo(RecoveryMgr rm)
    {
        return;
    }

    /**
     * Not delayable
     */
    @Override
    public boolean canBeDelayed()
    {
        // Returning false makes each such event report itself as not delayable.
        return false;
    }

}
