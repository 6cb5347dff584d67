package progress.message.jimpl;

import progress.message.zclient.Envelope;

/**
 * A message that was not built by the JMS client (body type 0); its body is
 * kept as it came.
 */
public class NativeMessage extends Message
{
    public NativeMessage() {
        super(NATIVE_MESSAGE_TYPE);
    }

    /**
     * The envelope's body is left as it came, without conversion.
     */
    public NativeMessage(Envelope envelope) {
        super(envelope);
    }
}
