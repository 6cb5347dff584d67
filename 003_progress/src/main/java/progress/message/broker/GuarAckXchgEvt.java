/*
 * Log event that batches many guaranteed-message tracking numbers into one record. addTracking
 * appends each number as an 8-byte long to an in-memory buffer; the serialized body is a 4-byte
 * length followed by those bytes. On recovery redo walks the buffer 8 bytes at a time and calls
 * redoGuarAckDone for each number, giving the same effect as logging each acknowledgement
 * separately.
 */
package progress.message.broker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;

/**
 *
 * Log event holding a list of guaranteed message tracking numbers; on recovery
 * each of them is redone as an acknowledged guaranteed message.
 */
public final class GuarAckXchgEvt extends LogEvent
{
  private ByteArrayOutputStream m_trackingBuf = new ByteArrayOutputStream();
  /**
   * Longs written through m_trackDos land straight in m_trackingBuf, so m_trackingBuf.size()
   * always counts every number added.
   */
  private DataOutputStream m_trackDos = new DataOutputStream(m_trackingBuf);


  public GuarAckXchgEvt()
  {
    super();
  }

  public void addTracking(long tracking)
  {
    try {
      m_trackDos.writeLong(tracking);
    }
    catch(IOException e) {
        // Writing to an in-memory ByteArrayOutputStream does not produce I/O errors, so any
        // IOException here is treated as an assertion failure.
        String mf37 = progress.message.interbroker.prAccessor.getString("STR008");
        Object[] ob37 = { e };
        throw new EAssertFailure(
           MessageFormat.format(mf37, ob37), e);
    }
  }

  public short type()
  {
    return IB_GUAR_ACK_XCHG_TYPE;
  }

  protected int memSizeBody()
  {
    return 16 + m_trackingBuf.size(); // XXX need to add ds, bos sizes
  }
  
  protected int streamSizeBody()
  {
    return serializedSizeBody();
  }

  protected int serializedSizeBody()
  {
    // Four bytes for the length prefix plus eight per tracking number; three numbers give 4 + 24 =
    // 28.
    return 4+ m_trackingBuf.size();
  }

  protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
  {
 
   if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);
   writeBody(out);
  }
  
  private void writeBody(OutputStream os) throws IOException{
    int bufSize = m_trackingBuf.size();
    StreamUtil.writeInt(bufSize,os);
    os.write(m_trackingBuf.toByteArray(),0, bufSize);    
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
  {
    writeBody(os);
  }
  
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException{
    // The length prefix says how many bytes follow; the buffer is reset before those bytes are
    // copied in, so reading into an event replaces rather than appends to earlier content.
    int len = StreamUtil.readInt(in);
    byte[] data = new byte[len];
    StreamUtil.readBytes(in,data,0,len);
    m_trackingBuf.reset();
    m_trackingBuf.write(data,0,len);
  }
  
  
  public void redo(RecoveryMgr rm)
  {
    byte[] data = m_trackingBuf.toByteArray();
    // Each tracking number occupies 8 bytes, so a 24-byte buffer yields offsets 0, 8 and 16.
    for ( int i = 0; i < data.length; i+=8) {
      rm.redoGuarAckDone(ArrayUtil.readLong(data, i));
    }
  }

    public String toString() {
        String mf120 = progress.message.interbroker.prAccessor.getString("STR009");
        Object[] ob120 = { super.toString() };
        return MessageFormat.format(mf120, ob120);
    }
}
