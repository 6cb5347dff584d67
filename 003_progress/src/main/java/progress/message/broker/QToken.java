/*
 * A fixed marker queue element. Its payload, payload-size and tracking setters are overridden to
 * do nothing, so the values passed to the QElement constructor never change, and it prints as
 * QToken.
 */
package progress.message.broker;

final class QToken extends QElement
{
    public QToken()
    {
        super(null, 0, -1, 0);
    }

    @Override
    public final synchronized void setPayload(Object obj)
    {
    }

    @Override
    public final synchronized void setPayloadSize(long sz)
    {
    }

    @Override
    public synchronized void setTracking(long tracking)
    {
    }

    @Override
    public String toString()
    {
        return "QToken";
    }
}
