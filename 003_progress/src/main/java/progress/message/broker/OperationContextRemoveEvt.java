/*
 * Log event that records the removal of one operation context by its key, so that recovery can
 * replay the removal. An event is built either from a live OperationContext or empty with a type
 * and then filled by readBodyFromStream. Its body is only the key in the form
 * StringUtil.stringToUTF produces. writeBody writes that body for both the log and the stream
 * paths, and serializedSizeBody counts the same bytes, so the size check in writeBodyToLog matches
 * what is actually written.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.OperationContextManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class OperationContextRemoveEvt extends LogEvent 
{
  /*----------------------------------------------------------------------*
   |                            Instance Data                             |
   *----------------------------------------------------------------------*/
  
  /**
   * The context of the id to remove
   */
  private String m_id;

  /**
   * The type associated with this log record
   */
  private short m_type = OPERATION_CONTEXT_REMOVE_EVT;

  /**
   * Constructor
   * 
   * @param type
   */
  OperationContextRemoveEvt(short type) 
  {
      // Leaves m_id null until readBodyFromStream sets it.
      m_type = type;
  }
  
  /**
   * Constructor.
   * 
   * @param oc
   *    The operation context.
   */
  public OperationContextRemoveEvt ( OperationContext oc )
  {
      // Only the context's key is kept, and it is the whole body of the event.
      m_id = oc.getKey();
  }
  
  /**
   * @return The ID.
   */
  public String getId()
  {
      return m_id;
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#type()
   */
  public short type ()
  {
    return ( 126 );
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#writeBodyToLog(java.io.OutputStream, long)
   */
  protected void writeBodyToLog(OutputStream os, long maxbytes) throws java.io.IOException,
                                                         ELogEventTooLong 
  {
      // The check runs before anything is written, so an oversized event throws ELogEventTooLong
      // without leaving partial bytes in os; for example maxbytes 10 with a serialized length of
      // 12 throws.
      if (maxbytes < serializedLength())
          throw new ELogEventTooLong(this);
      writeBody(os);
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#memSizeBody()
   */
  protected int memSizeBody()
  {
      // Counts UTF-16 characters, not encoded bytes: an id of "abc" gives 3.
      return m_id.length();
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#redo(progress.message.broker.RecoveryMgr)
   */
  public void redo(RecoveryMgr rm)
  {
      OperationContextManager ocm = OperationContextManager.getOperationContextManager();
      // Replays the removal through the manager returned by getOperationContextManager, using the
      // id restored by readBodyFromStream.
      ocm.redoRemove(this);
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#serializedSizeBody()
   */
  protected int serializedSizeBody()
  {
      byte[] id = null;
      try {
          id = StringUtil.stringToUTF( m_id );
      }
      catch( UTFDataFormatException e ) {
        if(DEBUG)
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
      }
      return id.length;
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#writeBodyToStream(java.io.OutputStream, boolean)
   */
  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException 
  {
      writeBody( os );
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#readBodyFromStream(java.io.InputStream, boolean)
   */
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException 
  {
      // Reads back the form writeBody writes; an empty id stays an empty string here and is not
      // turned into null.
      m_id = StreamUtil.readUTF( in );
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.LogEvent#streamSizeBody()
   */
  protected int streamSizeBody()
  {
      // The stream and log bodies are the same bytes, so they share one size.
      return serializedSizeBody();
  }

  /*----------------------------------------------------------------------*
   |                          Private Methods                             |
   *----------------------------------------------------------------------*/
  
  /**
   * Write the log event.
   * 
   * @param os   The stream.
   * @throws IOException
   */
  private void writeBody( OutputStream os ) throws IOException
  {
      byte[] id = StringUtil.stringToUTF( m_id );
      // Nothing else is written, so readBodyFromStream must read exactly this encoding back.
      os.write( id, 0, id.length );
  }
}
