package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EUnusableConnection;

/**
 * Builds the JMS exceptions that the client hands to applications from the
 * client's internal exceptions. The internal exception is kept as the linked
 * exception (and as the cause), and an internal error id becomes the JMS
 * error code.
 */
public final class JMSExceptionUtil
{
  /**
   * error code given when the connection to the broker was dropped
   * (see progress.message.zclient.IErrorCodes.ERR_CONNECTION_DROPPED)
   */
  private static final String CONNECTION_DROPPED = "-5";

  private JMSExceptionUtil() {
  }

  /**
   * Creates a JMSException for an internal exception. A JMSException is
   * returned as it is.
   *
   * @param e the exception to report
   * @return the JMSException, with <code>e</code> linked to it
   */
  public static JMSException createJMSException(Exception e) {
    // An existing JMSException is returned as it is, so its error code and linked exception are
    // unchanged.
    if (e instanceof JMSException)
      return (JMSException)e;
    // A null e gives a JMSException with no reason, no code and nothing linked.
    return createJMSException(e == null ? null : getReason(e), getErrorCode(e), e);
  }

  /**
   * Creates a JMSException with the given reason.
   *
   * @param reason the text of the exception
   * @param e the exception to link, or null
   * @return the JMSException
   */
  public static JMSException createJMSException(String reason, Exception e) {
    // The error code is taken from e. A null e gives no code.
    return createJMSException(reason, getErrorCode(e), e);
  }

  /**
   * Creates a JMSException with the given reason and error code.
   *
   * @param reason the text of the exception
   * @param errorCode the JMS error code, or null
   * @param e the exception to link, or null
   * @return the JMSException
   */
  public static JMSException createJMSException(String reason, String errorCode, Exception e) {
    JMSException jmse = new JMSException(reason, errorCode);
    link(jmse, e);
    return jmse;
  }

  /**
   * Creates a JMSSecurityException for an internal exception.
   *
   * @param e the exception to report
   * @return the JMSSecurityException, with <code>e</code> linked to it
   */
  public static JMSSecurityException createJMSSecurityException(Exception e) {
    if (e instanceof JMSSecurityException)
      return (JMSSecurityException)e;
    // A plain JMSException is wrapped, and its error code is copied.
    return createJMSSecurityException(e == null ? null : getReason(e), e);
  }

  /**
   * Creates a JMSSecurityException with the given reason.
   *
   * @param reason the text of the exception
   * @param e the exception to link, or null
   * @return the JMSSecurityException
   */
  public static JMSSecurityException createJMSSecurityException(String reason, Exception e) {
    JMSSecurityException jmse = new JMSSecurityException(reason, getErrorCode(e));
    link(jmse, e);
    return jmse;
  }

  /**
   * Creates a JMSSecurityException with the given reason and error code.
   *
   * @param reason the text of the exception
   * @param errorCode the JMS error code
   * @param e the exception to link, or null
   * @return the JMSSecurityException
   */
  public static JMSSecurityException createJMSSecurityException(String reason, int errorCode, Exception e) {
    // The int becomes its decimal string, so -5 gives "-5".
    JMSSecurityException jmse = new JMSSecurityException(reason, String.valueOf(errorCode));
    link(jmse, e);
    return jmse;
  }

  private static void link(JMSException jmse, Exception e) {
    if (e == null)
      return;
    // The linked exception is always set. initCause fails if a cause was already set, and that
    // failure is ignored.
    jmse.setLinkedException(e);
    try {
      jmse.initCause(e);
    } catch (IllegalStateException ise) {
      // the cause was already set
    }
  }

  private static String getReason(Exception e) {
    String reason = e.getMessage();
    // Without a message, toString supplies the reason, which gives at least the class name.
    return (reason == null) ? e.toString() : reason;
  }

  /**
   * The error code of an internal exception: a lost connection gives -5, an
   * internal exception with an error id gives that id, anything else none.
   */
  private static String getErrorCode(Exception e) {
    if (e instanceof JMSException)
      return ((JMSException)e).getErrorCode();
    // Lost connections are checked before EGeneralException. If they are also EGeneralExceptions,
    // they still give -5 rather than their own id.
    if (e instanceof ENetworkFailure || e instanceof EUnusableConnection)
      return CONNECTION_DROPPED;
    if (e instanceof EGeneralException) {
      int id = ((EGeneralException)e).getErrorId();
      // An id of 0 means no code, so "0" is never reported.
      if (id != 0)
        return String.valueOf(id);
    }
    return null;
  }
}
