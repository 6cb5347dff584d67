package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

/*
 * This object models part of the dynamic portion of an mgram.
 *
<pre>
Message length
( 4 bytes )
</pre>
 *
 **/
public final class DefaultDynamicHeader extends DynamicHeader
{
	static final int s_dhMemSize = MemoryUtil.estimateBaseSize(DefaultDynamicHeader.class);

  /**
   * Cached length. Once the mgram's status reaches 3, each read replaces it with the payload
   * length.
   */
  private int        m_messageLen = 0;

   private static final int    DEFAULT_DYNAMIC_HEADER_LEN = 4;

		///////////////////////////////////////////////////////////////////////////
		//
		//  Debugging.
		//
		///////////////////////////////////////////////////////////////////////////

		void dump()
		  {
		    PrintStream log = SessionConfig.getLog();

		    synchronized (log)
		      {
			log.println("Message Length: " + getMessageLength());
		      }
		  }

    /**
     * Make a deep copy of this dynamic header.
     * The dynamic header is contextless.
     * @return The new dynamic header
     */
    public Object clone(Mgram newOwner) throws CloneNotSupportedException
    {
      return super.clone(newOwner);
    }

    public Object shallowClone(Mgram newOwner) throws CloneNotSupportedException
    {
      return super.shallowClone(newOwner);
    }

    public Object protectedClone(Mgram newOwner) throws CloneNotSupportedException
    {
      // Uses the full clone, not shallowClone. This class adds only an int field.
      return super.clone(newOwner);
    }

    /**
     * A default dynamic header has nothing to protect.
     */
    public void protect() { }

    public DefaultDynamicHeader(Mgram mgram)
    {
      super(mgram);
    }


		///////////////////////////////////////////////////////////////////////////
		//
		//  Initialization.
		//
		///////////////////////////////////////////////////////////////////////////
		//
		//  This method reads the dynamic portion of an mgram from the given
		//  input stream.
		//
		void initDynamicHeaderFromStream(InputStream is)
		  throws IOException
		  {
				m_messageLen = StreamUtil.readInt(is);
				m_mgram.setStatus(Mgram.DYNAMIC_HEADER_INITIALIZED);
		  }

		///////////////////////////////////////////////////////////////////////////
		//
		//  Accessor methods.
		//
		///////////////////////////////////////////////////////////////////////////
		public int getMessageLength()
		  {
				// Once the payload is expanded, the length comes from the payload
				if(m_mgram != null && m_mgram.getStatus() >= 3) {
					// This overwrites the cached value, so setMessageLength has no lasting effect
					// at this status.
					m_messageLen = m_mgram.getPayloadLength();
				}
				return m_messageLen;
		  }

    public byte[] toByteArray() {
      byte[] b = new byte[DEFAULT_DYNAMIC_HEADER_LEN];
      // Same rule as getMessageLength, except that the cached field is left unchanged.
      if(m_mgram != null && m_mgram.getStatus() >= 3) ArrayUtil.writeInt(b, 0, m_mgram.getPayloadLength());
      else ArrayUtil.writeInt(b, 0, m_messageLen);
      return b;
    }

    int length()
    {
      // Always 4 bytes, whatever the length value.
      return DEFAULT_DYNAMIC_HEADER_LEN;
    }

		//
		// This method sets the message length indicated in the dynamic
		// header.
		//
		public void setMessageLength(int len)
		  {
		    m_messageLen = len;
		  }

        public static void setMessageLength(int length, byte[] data)
        {
          // Writes into the first 4 bytes of data, which must hold at least 4 bytes.
          ArrayUtil.writeInt(data, 0, length);
        }

		////////////////////////////////
		//
		int memoryLength()
		  {
		    // There are no variable-size buffers, so memory use is the base estimate alone.
		    return s_dhMemSize;
		  }
    void writeToStream(OutputStream os)
    throws IOException
    {
      StreamUtil.writeInt(getMessageLength(), os);
    }

    /**
     * Nothing here is protected, so the protection arguments are ignored and the plain length is
     * written.
     */
    void writeToStream(OutputStream os, IMessageProtection nada)
    throws IOException
    {
      writeToStream(os);
    }

    public void writeToStream(OutputStream os, IMessageProtection nada,
      byte[] nada2, byte[] nada3)
    throws IOException
    {
      writeToStream(os);
    }
    /**
     * Nothing is cached apart from the length, so there is never anything to sync.
     */
    void sync() { }
    boolean isDirty() { return false; }

    DynamicHeader getSecureDynamicHeader(IMessageProtection messageProtection)
    {
      SecureDynamicHeader sdh;
      // Wraps this header. The non-secure view of a default header is the header itself.
      sdh = new SecureDynamicHeader(messageProtection, this);
      return sdh;
    }
    DynamicHeader getNonSecureDynamicHeader() { return this; }
}
