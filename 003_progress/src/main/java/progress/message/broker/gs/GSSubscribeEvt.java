package progress.message.broker.gs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.ELogEventTooLong;
import progress.message.broker.SubscribeEvtForSelector;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * Subscribe log event of a global (remote node) subscription: a selector subscribe that also
 * carries the virtual clock of the request that made it. Written as type 114, with the clock
 * after the selector subscribe's body; types 57 and 109 are read as older versions of it.
 */
public class GSSubscribeEvt extends SubscribeEvtForSelector
{
    private GSVirtualClock m_virtualClock;

    public GSSubscribeEvt(Envelope req, long id, ISubject subject, Label label,
                          String[] messageSelectors, boolean isSelectorAtBroker,
                          GSVirtualClock virtualClock)
    {
        super(req, id, subject, label, messageSelectors, isSelectorAtBroker);
        m_virtualClock = virtualClock;
    }

    /**
     * Used when reading from the log; the clock stays null until readBodyFromStream sets it.
     */
    public GSSubscribeEvt(short type)
    {
        super(type);
    }

    public GSVirtualClock getVirtualClock()
    {
        return m_virtualClock;
    }

    public short type()
    {
        return GS_SUBSCRIBE_TYPE;
    }

    protected int memSizeBody()
    {
        // Adds 16 bytes to the in-memory estimate for the clock.
        return super.memSizeBody() + 16;
    }

    public int serializedSizeBody()
    {
        return super.serializedSizeBody() + GSVirtualClock.serializedSize();
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Checks the full body, clock included, before anything is written.
        if (maxbytes < serializedSizeBody()) {
            throw new ELogEventTooLong(this);
        }
        writeBodyToStream(out, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        super.writeBodyToStream(os, tteTTLConvert);
        // The clock follows the selector subscribe's body; readBodyFromStream reads it in the same
        // order. A null clock throws here.
        m_virtualClock.serialize(os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        super.readBodyFromStream(in, tteTTLConvert);
        m_virtualClock = GSVirtualClock.unserialize(in);
    }

    public String toString()
    {
        return super.toString() + " vc=" + m_virtualClock;
    }
}
