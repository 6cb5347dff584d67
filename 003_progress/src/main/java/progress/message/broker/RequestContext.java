package progress.message.broker;

import java.util.Hashtable;

import progress.message.zclient.DebugObject;

/** Represents the context for a particular request,
 *  specifically information about the current request that
 *  the broker is processing.
 */
public class RequestContext extends DebugObject
{
  /** The table of contexts per thread */
  private static Hashtable m_contexts = new Hashtable();

  /** Uniquely identifies the request */
  private int m_requestId;

  /** Current xonce mode */
  private boolean m_xonce = false;

  private boolean m_chained = false;

  /** The reply status */
  private short m_replyStatus = 0;

  /** Constructor, creates an object with the given
   *  request info
   */
  public RequestContext(boolean xonce, int requestId, boolean chained)
  {
    m_xonce = xonce;
    m_requestId = requestId;
    m_chained = chained;
  }

  
  /** Push a request context
   */
  public static void push(boolean xonce, int requestId, boolean chained)
  {
    // Contexts are keyed by thread, so a second push on the same thread replaces the first instead
    // of nesting, and pop then leaves no context at all. Every push needs a matching pop or the
    // entry stays in the shared table.
    m_contexts.put(Thread.currentThread(), new RequestContext(xonce, requestId, chained));
  }

  
  /** Get the request context
   */
  private static RequestContext get()
  {
    return (RequestContext)m_contexts.get(Thread.currentThread());
  }

  
  /** Pop request context
   */
  public static RequestContext pop()
  {
    return (RequestContext)m_contexts.remove(Thread.currentThread());
  }

  
  /** Set the reply status
   */
  public static void setReplyStatus(short replyStatus)
  {
    RequestContext rc = get();
    // With no context pushed on this thread the status is discarded.
    if (rc != null)
      rc.m_replyStatus = replyStatus;
  }

  
  /** Get the request id
   */
  public static int getRequestId()
  {
    RequestContext rc = get();
    if (rc == null)
      return 0;

    return rc.m_requestId;
  }

  
  /** Get the request id as long (unsigned int)
   */
  public static long getRequestIdAsLong()
  {
    int req = 0;
    
    RequestContext rc = get();
    if (rc != null)
      req = rc.m_requestId;

    // Masking reads the id as unsigned: -1 becomes 4294967295. No context gives 0.
    return req & 0xFFFFFFFFL;
  }

  
  /** Get the xonce mode.
   */
  public static boolean getXonce()
  {
    
    RequestContext rc = get();
    if (rc == null)
      return false;
    else
      return rc.m_xonce;
  }

  
  /** Get the chained mode.
   */
  public static boolean getChained()
  {
    
    RequestContext rc = get();
    if (rc == null)
      return false;
    else
      return rc.m_chained;
  }

  
  /** Get the reply status
   */
  public static short getReplyStatus()
  {
    RequestContext rc = get();
    if (rc == null)
      return 0;

    return rc.m_replyStatus;
  }
}
