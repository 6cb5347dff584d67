package progress.message.broker;

import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.OperationContextManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Log event recording the addition of an operation context. Redo replays it through
 * OperationContextManager.
 */
public class OperationContextAddEvt extends LogEvent 
{
  /*----------------------------------------------------------------------*
   |                            Instance Data                             |
   *----------------------------------------------------------------------*/
  
  /**
   * The unique id of this context
   */
  private String m_id = null;
  
  /**
   * The reply policy
   */
  private String m_replyPolicy = null;
  
  /**
   * The key store alias
   */
  private String m_keyStoreAlias = null;
  
  /**
   * The key password
   */
  private String m_keyPassword = null;
  
  /**
   * The JMSCorrelationID
   */
  private String m_jmsCorrelationID = null;
  
  
  /*----------------------------------------------------------------------*
   |                       Accessor Methods                               |
   *----------------------------------------------------------------------*/
  
  /**
   * @return
   * The unique id of this context.
   */
  public String getId()
  {
      return m_id;
  }
  
  /**
   * @return
   * The reply policy
   */
  public String getReplyPolicy()
  {
      return m_replyPolicy;
  }
  
  /**
   * @return
   * The key store alias
  */
  public String getKeyStoreAlias()
  {
      return m_keyStoreAlias;
  }
  
  /**
   * @return
   * The key password
   */
  public String getKeyPassword()
  {
      return m_keyPassword;
  }
  
  /**
   * @return
   * The JMSCorrelationID
   */
  public String getJMSCorrelationID()
  {
      return m_jmsCorrelationID;
  }
  
  /*----------------------------------------------------------------------*
   |                       Private Data Members                           |
   *----------------------------------------------------------------------*/
  
  /**
   * The type of this log event.
   */
  private short m_type = OPERATION_CONTEXT_ADD_EVT_V7_5;
  
  /**
   * Constructor. Used by sub classes.
   */
  OperationContextAddEvt(short type)
  {
    // type() reports 134, the code of the five fields writeBody writes, whatever m_type
    // holds. m_type only decides how many fields readBodyFromStream expects.
    m_type = type;
  }
  
  /**
   * Constructor.
   */
  public OperationContextAddEvt ( OperationContext oc )
  {
    // Any of these values may be null. Null is written as an empty string and read back as null.
    m_id = oc.getKey();
    m_replyPolicy = oc.getResponsePolicy();
    m_keyStoreAlias = oc.getSigningCertAlias();
    m_keyPassword = oc.getSigningCertPassword();
    m_jmsCorrelationID = oc.getJMSCorrelationID();
  }

  public short type ()
  {
    return ( 134 );
  }
  
  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#writeBodyToLog()
   */
  protected void writeBodyToLog( OutputStream os, long maxbytes) 
    throws java.io.IOException, ELogEventTooLong
  {
    // Size is checked before anything is written, so an oversized event leaves the stream
    // untouched.
    if (maxbytes < serializedLength())
      throw new ELogEventTooLong(this);
    writeBody(os);
  }
  
  private int memSize(String s) 
  {
    if(s == null) 
      return 0;
    // Counts characters, not encoded bytes. Null counts as 0.
    return s.length();
  }
  
  protected int memSizeBody() 
  {
    return memSize(m_id) + 
           memSize(m_replyPolicy) + 
           memSize(m_keyStoreAlias) +
           memSize(m_keyPassword) +
           memSize(m_jmsCorrelationID);
  }

  /**
   * Redo this action.
   */
  public void redo(RecoveryMgr rm) 
  {
    OperationContextManager ocm = OperationContextManager.getOperationContextManager();
    ocm.redoAdd(this);
  }

  protected int serializedSizeBody() 
  {
    // Must match what writeBody emits: each field as its UTF encoding, with null encoded like "".
    return serializedSizeNullOrUTF(m_id) +
                serializedSizeNullOrUTF(m_replyPolicy) +
                serializedSizeNullOrUTF(m_keyStoreAlias) +
                serializedSizeNullOrUTF(m_keyPassword) +
                serializedSizeNullOrUTF(m_jmsCorrelationID);
  }

  protected void writeBodyToStream( OutputStream os,
                                    boolean tteTTLConvert)
       throws IOException
  {
    writeBody(os);
  }
  
  protected void readBodyFromStream( InputStream in,
                                     boolean tteTTLConvert)
      throws IOException
  {
    m_id = readNullOrUTF(in);
    // Field order must match writeBody.
    m_replyPolicy = readNullOrUTF(in);
    // events of type 125 and 127 carry only the id and the reply policy
    if ((m_type == OPERATION_CONTEXT_ADD_EVT) ||
        (m_type == SYNC_OPERATION_CONTEXT_EVT))
      return;
    
    // For the other types these three fields follow. For 125 and 127 they stay null.
    m_keyStoreAlias = readNullOrUTF(in);
    m_keyPassword = readNullOrUTF(in);
    m_jmsCorrelationID = readNullOrUTF(in);
  }

  protected int streamSizeBody()
  {
    // The stream and log paths both use writeBody, so they share one size.
    return serializedSizeBody();
  }
  
  
  
  /*----------------------------------------------------------------------*
   |                         Private Methods                              |
   *----------------------------------------------------------------------*/
  
  /**
   * Helper method writing out a String to a stream without any delim
   * operations.  If the String is null, an empty string length UTF string
   * is written.
   */
  private void writeNullOrUTF(String s, OutputStream os) throws IOException {
    // Null and "" produce the same bytes, so the two cannot be told apart after a round trip.
    byte[] b = StringUtil.stringToUTF(""); // just get a null UTF
      
    if(s == null) {
      os.write(b, 0, b.length);
    }
    else {
      b = StringUtil.stringToUTF(s);
      os.write(b, 0, b.length);
    }
  }
  
  /**
   * Return the total serialized length of UTF string.
   * 
   * @param s  the string
   * @return  the total serialized size of the string
   */
  private int serializedSizeNullOrUTF(String s) {
    try {
      byte[] b = StringUtil.stringToUTF(""); 
      if (s != null)  {
        b = StringUtil.stringToUTF(s);
      }
      return b.length;
    }
    catch (Exception e) {
      // don't know what value to return here, return 0
      return 0;
    }
  }
  
  /**
   * We read a UTF string, and if it has zero length we are going to
   * return null
   * @param is   stream to read from
   * @return    the String
   * @throws IOException
   */
  private String readNullOrUTF(InputStream is) throws IOException
  {
    String s = StreamUtil.readUTF(is);
    // Any empty field reads back as null, including one written as "".
    if(s.length() == 0) 
      return null;
    else 
      return s;
  }
  
  /**
   * Write the String instance variables to the Stream.  Used for both
   * methods that write out, so it prevents having to maintain
   * different versions of the same code.
   */
  private void writeBody(OutputStream os) throws IOException
  {
    // Order must match readBodyFromStream: id, reply policy, key store alias, key password,
    // correlation id.
    writeNullOrUTF(m_id, os);
    writeNullOrUTF(m_replyPolicy, os);
    writeNullOrUTF(m_keyStoreAlias, os);
    writeNullOrUTF(m_keyPassword, os);
    writeNullOrUTF(m_jmsCorrelationID, os);
  }
}
