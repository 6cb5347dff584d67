package progress.message.jclient;

import javax.jms.JMSException;

/**
 * The error codes that the client puts into the JMSExceptions it throws (as
 * the decimal string of the code, see JMSException.getErrorCode), and a test
 * for them.
 */
public final class ErrorCodes
{
    /** the connection to the broker was dropped */
    public static final int ERR_CONNECTION_DROPPED = -5;

    private ErrorCodes() {
    }

    /**
     * Tells whether an exception carries the given error code.
     *
     * @param e the exception
     * @param errorCode the code to test for
     * @return true if the exception's error code is <code>errorCode</code>
     */
    public static boolean testException(JMSException e, int errorCode) {
        if (e == null)
            return false;
        // The code is held as a string, and whitespace around it is ignored, so " -5 " matches
        // ERR_CONNECTION_DROPPED.
        String code = e.getErrorCode();
        if (code == null)
            return false;
        try {
            return Integer.parseInt(code.trim()) == errorCode;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
}
