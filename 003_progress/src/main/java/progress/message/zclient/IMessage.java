package progress.message.zclient;

/**
 * What an envelope needs of the message it carries: the subject and the
 * body bytes.
 */
public interface IMessage
{
    ISubject getSubject();

    boolean isSubjectSet();

    /** @return the body buffer; only the first getRawBodyLength() bytes count */
    byte[] getRawBody();

    /**
     * Message returns the same count here as from length().
     */
    int getRawBodyLength();

    /** @return the length of the body */
    int length();
}
