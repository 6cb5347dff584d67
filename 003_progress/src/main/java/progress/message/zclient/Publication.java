package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EMessageNotSent;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnauthorizedClient;

/**
 * A guaranteed publication waiting for the broker's acknowledgement; the
 * ack's error code becomes its final status.
 */
public class Publication extends Job
{
    private final Connection m_connection;
    private final ISubject m_subject;
    private Envelope m_envelope;
    /** the request this publication carries, if any */
    private Request m_request;

    public Publication(Connection connection, Object subject, IJobResolver resolver)
    {
        super(resolver);
        m_connection = connection;
        // A subject that is not an ISubject is wrapped by its string form; null stays null.
        m_subject = (subject instanceof ISubject) ? (ISubject) subject
            : (subject == null ? null : new Subject(subject.toString()));
    }

    public Publication(Connection connection, Object subject)
    {
        this(connection, subject, null);
    }

    /**
     * @return the exception that reports the error code of a failed
     *         publication on the subject
     */
    public static EGeneralException buildException(int status, ISubject subject, String message)
    {
        String where = (subject == null) ? "" : subject.getSubjectString();
        // A message that is given is used as the text. Otherwise the text is built, e.g. status
        // -12 on subject "a.b" gives "error -12 on a.b".
        String text = (message != null) ? message : ("error " + status + (where.length() > 0 ? " on " + where : ""));
        switch (status)
        {
            case -3:
                return new EIntegrityCompromised(text);
            case -5:
            case -27:
                return new ENetworkFailure(104, text);
            case -6:
            case -10:
            case -24:
                return new ESecurityPolicyViolation(text);
            case -12:
                return new ENoSubscribersFound(text);
            case -25:
                return new EUnauthorizedClient(text);
            case -18:
            case -23:
                return new EMessageNotSent(text);
            case -30:
                return new ETransactionFailure(status, text);
            case -44:
                return new ETimeout(text);
            case -45:
                return new EInterrupted(text);
            // Status codes not listed here give a general exception that keeps the code.
            default:
                return new EGeneralException(status, text);
        }
    }

    /** Waits for the broker's acknowledgement; a failed publication throws. */
    public void join() throws EGeneralException
    {
        waitComplete();
        EGeneralException e = statusException(m_subject);
        if (e != null)
            throw e;
    }

    /** Waits at most millis for the broker's acknowledgement. */
    public void joinMillis(long millis) throws ETimeout, EGeneralException
    {
        waitComplete(millis);
        EGeneralException e = statusException(m_subject);
        if (e != null)
            throw e;
    }

    public void setStatus(int status, String message)
    {
        super.setStatus(status, message);
        // The field is read once, so a request that is replaced during the call is not used half
        // way through. Only failures (negative statuses) are passed on to the request.
        Request r = m_request;
        if (r != null && status < 0)
            r.setStatus(status, message);
    }

    void setRequest(Request request)
    {
        m_request = request;
    }

    public void setEnvelope(Envelope envelope)
    {
        m_envelope = envelope;
    }

    public Envelope getEnvelope()
    {
        return m_envelope;
    }

    public Connection getConnection()
    {
        return m_connection;
    }

    /** @return the subject string of the publication */
    public String getSubject()
    {
        return (m_subject == null) ? null : m_subject.getSubjectString();
    }

    /** @return the message given with the final status */
    public String getMessage()
    {
        return getStatusMessage();
    }
}
