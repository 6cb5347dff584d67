package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.mail.util.ByteArrayDataSource;

import progress.message.jimpl.JMSExceptionUtil;

/**
 *<code>Part</code> is the class to implement message part of an mm BodyPart.
 */

class Part implements progress.message.jclient.Part, progress.message.jclient.Header, Cloneable
{

    // user content string type character set property
    private static final String DEF_CHARSET =
        initDefaultCharset();

    private static final boolean AUTO_ADD_CHARSET =
        initAutoAddCharset();

    protected Header m_header;
    protected Object m_contentObj;
    protected byte[]  m_contentBytes;
    protected DataHandler m_dataHandler;
    protected boolean m_readOnly = false;
    protected ByteArrayInputStream m_bis;
    protected ByteArrayOutputStream m_bos = new ByteArrayOutputStream();

    protected int m_contentFormat;
    private static final int BYTES_CONTENT = 1;
    private static final int OBJ_CONTENT = 2;
    private static final int DH_CONTENT = 3;

    private static final String BYTES_CONTENT_TYPE = "java.lang.ByteArray";
    private static final String STRING_CONTENT_TYPE = "java.lang.String";
    private static final String FILE_CONTENT_TYPE = "java.io.File";

    // content type for user's object
    private static final String USER_CONTENT_TYPE = "user_content_type";
    private MultipartMessage m_parentMM;

    private boolean MM_DEBUG = false;

    /**
     * Creates an empty <code>Part</code> object
     */
    public Part()
    {
        m_header = new Header();
        m_header.setParentPart(this);
    }

    /**
     * Creates an <code>Part</code> object specified java object content.
     *
     * @param obj The java object associated with
     * 			   the content of this <code>Part</code>
     * @param type The MIME type of associated object.
     */
    public Part(Object obj, String type)
    {
        createHeader(obj, type, null);
        m_contentFormat = OBJ_CONTENT;
        m_contentObj = obj;
        m_header.setParentPart(this);
    }

    /**
     * Creates an <code>Part</code> object specified with given
     * DataHandler.
     *
     * @param  dataHandler The <code>DataHandler</code> associated with
     *               the content of this <code>Part</code>
     */
    public Part(DataHandler dataHandler) throws JMSException
    {
        // save content object.
        Object contentObj = null;

        // do not marshal out content Object for DataSource of
        // FileDataSource instance.
        DataSource ds = dataHandler.getDataSource();
        // File contents are not loaded here. The file is read only when the part is marshalled or
        // streamed.
        if (ds != null && ds instanceof FileDataSource)
        {
            contentObj = null;
        }
        else {
            contentObj = getContentObjectData(dataHandler);
        }
        createHeader(contentObj, dataHandler.getContentType(), dataHandler.getName());

        m_contentFormat = DH_CONTENT;
        m_dataHandler = dataHandler;

        m_header.setParentPart(this);
    }

    /**
     * create header.
     */
    private void createHeader(Object obj, String type, String name)
    {
        // for usual case, directly check content object
        if (obj == null)
        {
            // this part is a FileDataSource instance
            // since file content object is null, bodypart content type
            // must be "java.io.File", and contentId contains filename
            if (name != null && !name.equals(""))
            {
                m_header = new Header(type, name,
                                      FILE_CONTENT_TYPE);
            }
        }
        else if (obj instanceof String)
        {
            m_header = new Header(type, name,
                                  STRING_CONTENT_TYPE);
        }
        else if (obj instanceof byte[])
        {
            m_header = new Header(type, name, BYTES_CONTENT_TYPE);
        }
        else
        {
            m_header = new Header(type, name, USER_CONTENT_TYPE);
        }

        if (m_header == null)
        {
            m_header = new Header();
        }
    }

    public progress.message.jclient.Header getHeader()
    {
        return this.m_header;
    }

    /**
     * Gets the data handler for this object.
     *
     * @return the data handler
     * @exception JMSException if the jms implementation fails while reading the message due
     * 						   to some internal error.
     */
    public javax.activation.DataHandler getDataHandler() throws JMSException
    {
        if (m_dataHandler != null)
            return m_dataHandler;

        Object obj = null;

        if (m_contentBytes != null)
            obj = m_contentBytes;
        else
            if (m_contentObj != null)
                obj = m_contentObj;

        if (obj != null)
        {
            return new DataHandler(obj, getContentType());
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the data handler for this object.
     *
     * @param dataHandler The data handler
     * @exception JMSException if the jms implementation fails while reading the message due
     * 						   to some internal error.
     * @exception MessageNotWriteableException if the object is in a read-only state
     */
    public void setDataHandler(javax.activation.DataHandler dataHandler)
        throws JMSException
    {
        checkReadOnly();

        Object contentObj = null;

        // do not marshal out content Object for DataSource of
        // FileDataSource instance.
        DataSource ds = dataHandler.getDataSource();
        // For a file, only the header is updated and the content object is cleared. Other data
        // sources go through setContent, which sets the x-type and MIME type from the loaded
        // content.
        if (ds != null && ds instanceof FileDataSource)
        {
            m_contentObj = null;
            m_contentBytes = null;
            m_bos.reset();
            m_header.setXType(FILE_CONTENT_TYPE);
            m_header.setContentType(dataHandler.getContentType());
            m_header.setContentId(dataHandler.getName());
        }
        else
        {
            contentObj = getContentObjectData(dataHandler);
            setContent(contentObj, dataHandler.getContentType());
        }
        m_dataHandler = dataHandler;
        m_contentFormat = DH_CONTENT;

        configDirtyToTrue();
    }

    private Object getContentObjectData(DataHandler dataHandler)
        throws JMSException
    {
        Object contentObj = null;
        try
        {
            contentObj = dataHandler.getContent();
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        return contentObj;
    }

    /**
     * Gets the input stream, if any, associated with the object.
     *
     * @return The input stream associated with the object, or <code>null</code> if no input
     * 	       stream is associated with the object.
     * @exception JMSException if the jms implementation encounters some internal error
     */
    public InputStream getInputStream() throws JMSException
    {
        DataHandler l_dh;
        DataSource ds;
        Object obj;
        // After unpackContent this stream is returned as-is, so it is shared between callers and
        // is not rewound.
        if (m_bis != null)
            return m_bis;

        // Bytes written through getOutputStream take priority over the stored content, matching
        // marshalPart.
        if (m_bos.size() > 0)
            return new ByteArrayInputStream(m_bos.toByteArray());

        try
        {
            switch(m_contentFormat)
            {
                case BYTES_CONTENT:
                    return new ByteArrayInputStream(m_contentBytes);

                // Deliberately falls through. The new handler is also kept in m_dataHandler, so
                // later calls go straight to the DH_CONTENT path.
                case OBJ_CONTENT:
                    m_dataHandler = new DataHandler(m_contentObj,
                                                    getContentType());
                    // enter OBJ_CONTENT and DH_CONTENT
                case DH_CONTENT:
                    l_dh = m_dataHandler;
                    obj = null;

                    // do not marshal out content Object for DataSource of
                    // FileDataSource instance.
                    ds = l_dh.getDataSource();
                    if (ds != null && ds instanceof FileDataSource)
                        obj = null;
                    else
                        obj = l_dh.getContent();

                    if (obj != null && obj instanceof String)
                        return new ByteArrayInputStream(encodeStringContent((String)obj));
                    else if (obj != null && obj instanceof byte[])
                        return new ByteArrayInputStream((byte[])obj);
                    else
                        return l_dh.getInputStream();

                default:
                    // not set yet.
                    return null;
            }
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Gets the output stream associated with the object.
     *
     * @return The output stream associated with the object.
     * @exception JMSException if the jms implementation encounters some internal interal error
     * @exception MessageNotWriteableException if the object is in a read-only state
     */
    public OutputStream getOutputStream() throws JMSException
    {
        checkReadOnly();
        return m_bos;
    }

    /**
     * Gets the contents of this <code>Part</code>. The object will either be the Java
     * object provided to the <code>Part</code> constructor or a Java object parsed from
     * the {@link #getInputStream}.<br>
     * The implementation will be as follows:<br>
     * <li> if java object is provided, then return the java object with no parsing.
     * <li> if no java object is provided, then use DataHandler
     *                   to parse the InputStream and produce Java object and return the java object.
     *
     * @return The java object associated with this <code>Part</code>, or
     * 	<code>null</code> if no associated java object is created.
     */
    public Object getContent()
    {
        // Content set as a byte array lives in m_contentBytes, not here, so this returns null for
        // such a part unless it was unpacked.
        if (m_contentObj != null)
        {
            return m_contentObj;
        }
        else
        {
            // should get a DataHandler
            if (m_dataHandler != null)
            {
                try {
                    return m_dataHandler.getContent();
                } catch (IOException e) {
                    return null;
                }
            }
            else
                return null;
        }
    }


    public byte[] getContentBytes()
    {
        if (m_contentBytes != null)
            return m_contentBytes;

        Object obj = getContent();
        if (obj == null)
            return null;

        if (obj instanceof byte[])
            return (byte[])obj;
        else if (obj instanceof String)
            try
            {
                return encodeStringContent((String)obj);
            }
            catch (UnsupportedEncodingException e)
            {
                // If the named charset is unsupported, this falls back to the platform default
                // instead of failing.
                return ((String)obj).getBytes();
            }
        else
            return null; // Other object type is not supported.
    }

    /**
     * Sets the content of this part.
     * The content is stored internally as Object and referenced
     * in getContent method.
     *
     * @param object A String, byte array or a Java object which
     * 			      has appropriate DataHandler to handle this
     * 			      kind of object.
     * @param type The MIME type of the object.
     * 					For String: "text/plain".
     * 					For byte[]: as application stated.
     * @exception MessageNotWriteableException if message in read-only mode
     * @exception JMSException if the jms implementation encounters some internal interal error
     */
    public void setContent(Object object, String type)
        throws JMSException, MessageNotWriteableException
    {
        checkReadOnly();

        m_contentObj = object;
        m_contentBytes = null;
        m_bos.reset();
        if (object instanceof String)
            m_header.setXType(STRING_CONTENT_TYPE);
        else
            if (object instanceof byte[])
                m_header.setXType(BYTES_CONTENT_TYPE);
            else
                m_header.setXType(USER_CONTENT_TYPE);

        m_header.setContentType(type);

        m_contentFormat = OBJ_CONTENT;

        configDirtyToTrue();
    }

    /**
     * Sets the content of this part specifying a byte array.
     *
     * @param content a array of byte
     */
    public void setContent(byte[] content)
        throws JMSException, MessageNotWriteableException
    {
        checkReadOnly();

        m_contentBytes = content;
        m_bos.reset();
        m_header.setXType(BYTES_CONTENT_TYPE);

        m_contentFormat = BYTES_CONTENT;

        configDirtyToTrue();
    }

    private void checkReadOnly() throws MessageNotWriteableException
    {
        if (m_readOnly)
            throw new MessageNotWriteableException("");
    }

    /**
     * Gets the contentId that identifies this part.
     *
     * @return String  The content ID of the BodyPart.
     */
    public String getContentId()
    {
        return m_header.getContentId();
    }

    /**
     * Sets the contentId for this part.
     *
     * @param cid The contentId.
     * @exception MessageNotWriteableException if message in read-only mode
     * @exception JMSException if the jms implementation encounters some internal interal error
     */
    public void setContentId(String cid) throws JMSException, MessageNotWriteableException
    {
        m_header.setContentId(cid);
        configDirtyToTrue();
    }

    /**
     * Sets the content-type for this part.
     *
     * @param type The contentType.
     * @exception MessageNotWriteableException if message in read-only mode
     * @exception JMSException if the jms implementation encounters some internal interal error
     */
    public void setContentType(String type) throws JMSException, MessageNotWriteableException
    {
        m_header.setContentType(type);
    }

    /**
     * Gets type of the content.
     *
     * @return The content type
     */
    public String getContentType()
    {
        return m_header.getContentType();
    }

    public Enumeration getHeaderFieldNames()
    {
        return m_header.getHeaderFieldNames();
    }

    /**
     * Gets the value of the named field.
     *
     * @param name
     * @return The value of the named field or null if it does not exist.
     */
    public String getHeaderField(String name)
    {
        return m_header.getHeaderField(name);
    }

    /**
     * Gets the value of the named field.
     * If the named field does not exist in headers,
     * return the defaultValue.
     *
     * @param name The name of the field.
     * @param defaultValue The default value of the field.
     * @return The value of the named field or defaut if no exist.
     */
    public String getHeaderField(String name, String defaultValue)
    {
        return m_header.getHeaderField(name, defaultValue);
    }

    /**
     * Sets the value of the named field.
     * If the field already exists with same name, the value
     * will be overwritten.
     *
     * @param name The field name.
     * @param value The value to be set to the field.
     * @exception MessageNotWriteableException if message in read-only mode
     * @exception JMSException if the jms implementation encounters some internal interal error
     */
    public void setHeaderField(String name, String value)
        throws JMSException, MessageNotWriteableException
    {
        m_header.setHeaderField(name, value);

        configDirtyToTrue();
    }

    /**
     * Removes the named field from this <CODE>Header</CODE>.
     *
     * @param  name  the name of the field
     */
    public void removeHeaderField(String name) throws JMSException
    {
        m_header.removeHeaderField(name);
        configDirtyToTrue();
    }

    /**
     * Removes all headers include default header from this BodyPart.
     */
    public void removeAllHeaders() throws JMSException
    {
        m_header.removeAllHeaders();
        configDirtyToTrue();
    }

    /**
     * Marks the parent message for re-marshal, and does nothing when the part has not been
     * attached to a message.
     */
    private void configDirtyToTrue()
    {
        if (m_parentMM != null)
            m_parentMM.setDirty(true);
    }

    void marshalHeader(ObjectOutput out) throws JMSException
    {
        addDefaultCharsetHeader();
        m_header.marshal(out);
    }

    /**
     * Writes one part body as a four-byte length followed by that many bytes, and the reader in
     * unpackContent expects exactly this framing. Bytes written through getOutputStream win over
     * any content set another way.
     */
    void marshalPart(ObjectOutput out) throws JMSException
    {
        try {
            byte[] bytes = null;

            // Anything written to the output stream replaces the stored content. Once this buffer
            // is non-empty, every later marshal sends the same bytes until the content is set again.
            if (m_bos.size() > 0)
            {
                out.writeInt(m_bos.size());
                out.write(m_bos.toByteArray());
                return;
            }

            switch(m_contentFormat)
            {
                case BYTES_CONTENT:
                    if (m_contentBytes == null)
                    {
                        out.writeInt(0);
                        return;
                    }
                    out.writeInt(m_contentBytes.length);
                    out.write(m_contentBytes);
                    return;

                // Deliberately falls through to DH_CONTENT, so plain object content is written by
                // the same code as a data handler.
                case OBJ_CONTENT:
                    // need to create DataHandler
                    m_dataHandler = new DataHandler(m_contentObj, getContentType());

                case DH_CONTENT:
                    break;

                // The format is still zero when no content setter has run, for example on a part
                // from the empty constructor.
                default:
                    // m_contentFormat is not set by either content Get or Set;
                    if (m_contentBytes != null) {
                        int len = m_contentBytes.length;
                        out.writeInt(len);
                        if (len > 0)
                            out.write(m_contentBytes);
                    }
                    else {
                        out.writeInt(0);
                    }
                    return;
            }

            Object contentObj = null;

            // do not marshal out content Object for DataSource of
            // FileDataSource instance.
            DataSource ds = m_dataHandler.getDataSource();
            // A FileDataSource is streamed with writeTo rather than loaded through getContent, so
            // the file is read only at marshal time.
            contentObj = null;
            if (ds != null && ds instanceof FileDataSource)
                contentObj = null;
            else
            {
                contentObj = m_dataHandler.getContent();
                if (contentObj == null)
                {
                    out.writeInt(0);
                    return;
                }
            }

            // This writeTo appends into m_bos, so after this call the buffer is non-empty and the
            // early return above serves later marshals and getInputStream until the content is set again.
            if (contentObj == null)
            {
                m_dataHandler.writeTo(m_bos);
                out.writeInt(m_bos.size());
                out.write(m_bos.toByteArray());
                if (MM_DEBUG)
                    System.out.println("marshal out DH size  = " + m_bos.size());

                return;
            }

            if (contentObj instanceof String)
            {
                bytes = encodeStringContent((String) contentObj);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            else if (contentObj instanceof byte[])
            {
                bytes = (byte[]) contentObj;
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            else
            {
                // Any other object type is written through its data handler, which needs a handler
                // for the MIME type. The bytes also stay in m_bos, as they do for file content.
                m_dataHandler.writeTo(m_bos);
                out.writeInt(m_bos.size());
                out.write(m_bos.toByteArray());
                if (MM_DEBUG)
                    System.out.println("marshal out DH size  = " + m_bos.size());
            }
        }
        catch ( IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }

    }    // end marshalPart()


    /**
     * Uses the system property if set, otherwise the platform default encoding. This can be null
     * if both lookups fail, which turns off the charset handling.
     */
    private static final String initDefaultCharset() {
        String defCharset = null;
        try
            // if system property is specified, then get that back first.
        {
            defCharset = System.getProperty("SonicMQ.DEFAULT_MULTIPART_TEXT_CHARSET");
        }
        catch (SecurityException se)
        {
            // running on security manager that prevents access
            // to system properties; in that case just get the
            // platform default encoding charset
        }

        if (defCharset == null) {
            try
            {
                OutputStreamWriter writer =
                    new OutputStreamWriter(new ByteArrayOutputStream());
                defCharset = writer.getEncoding();
            }
            catch(Throwable t)
            {
            }
        }
        return defCharset;
    }


    /**
     * The default is false when the property is absent. The initial true value is kept only when
     * property access is denied.
     */
    private static final boolean initAutoAddCharset() {
        boolean autoAddCharset = true;
        try
        {
            String autoAdd = System.getProperty(
                                 "SonicMQ.ADD_MULTIPART_CHARSET_HEADER", "false");
            autoAddCharset = (new Boolean(autoAdd)).booleanValue();
        }
        catch (SecurityException se)
        {
            // running on security manager that prevents access
            // to system properties; keep the default
        }
        return autoAddCharset;
    }

    /**
     * Adds the charset header only when enabled by system property and only for String content. A
     * charset the caller already set is never overwritten. It runs before the header is marshalled
     * so the receiver decodes with the same charset used by encodeStringContent.
     */
    private final void addDefaultCharsetHeader() throws JMSException {
        if (AUTO_ADD_CHARSET && DEF_CHARSET != null) {
            Object obj = getContent();
            if (obj != null && obj instanceof String) {
                if (m_header.getHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET) == null) {
                    m_header.setHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET, DEF_CHARSET);
                }                        
            }
        }
    }

    /**
     * The charset header comes first. DEF_CHARSET is used only when auto-add is on, matching the
     * header that addDefaultCharsetHeader would write. Otherwise the platform default is used.
     */
    private final byte[] encodeStringContent(String content)
        throws UnsupportedEncodingException
    {
        String charset = m_header.getHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET);

        byte[] bytes;

        if (charset != null) {
            bytes = content.getBytes(charset);
        }
        else {
            if (AUTO_ADD_CHARSET && DEF_CHARSET != null) {
                bytes = content.getBytes(DEF_CHARSET);
            }
            else {
                bytes = content.getBytes();
            }
        }
        return bytes;
    }

    private final String decodeStringContent(byte[] content)
        throws UnsupportedEncodingException
    {
        String charset = m_header.getHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET);

        if (charset != null) {
            return new String(content, charset);
        }
        else {
            return new String(content);
        }
    }

    void unpackHeader(ObjectInput in) throws JMSException
    {
        m_header.unpack(in);
    }

    /**
     * Reads the length-prefixed body written by marshalPart. The x-type from the already unpacked
     * header decides how the bytes become content, so unpackHeader must run first.
     */
    void unpackContent(ObjectInput in) throws JMSException
    {
        try {
            int size = in.readInt();
            m_contentBytes = readContentBytes(in, size);

            // The string content is encoded as byte array
            // we need to convert the byte array here.
            if (STRING_CONTENT_TYPE.equals(getXType())) {
                // String content is decoded with the charset header if one is present, otherwise
                // with the platform default. This can differ from the charset the sender used when
                // the header was not added.
                internalSetContent(decodeStringContent(m_contentBytes), null);
            }
            else if (USER_CONTENT_TYPE.equals(getXType())) {  // usr obj type
                decodeUserContent();
            }
            else { // must be java.lang.ByteArray defaultly
                internalSetContent(m_contentBytes, null);
            }

            // make bis ready
            m_bis = new ByteArrayInputStream(m_contentBytes);
        }
        catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * A negative size is rejected. Memory grows only as bytes actually arrive, in chunks of up to
     * 8192, so a huge declared size cannot allocate up front. For example, size 20000 is read as
     * 8192, 8192, then 3616 bytes.
     */
    private static byte[] readContentBytes(ObjectInput in, int size)
        throws IOException
    {
        if (size < 0)
            throw new IOException("Invalid part content size: " + size);

        // grow the buffer only as content actually arrives
        byte[] buf = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
        int remaining = size;
        while (remaining > 0)
        {
            int n = Math.min(remaining, buf.length);
            in.readFully(buf, 0, n);
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Tries to rebuild the user object through a data handler for the content type. If the handler
     * only yields an InputStream, or reading fails, the part keeps the raw bytes as BYTES_CONTENT.
     */
    private void decodeUserContent()
    {
        try
        {
            // now we need to set content object
            DataSource ds = new ByteArrayDataSource(m_contentBytes,
                                                    getContentType());
            DataHandler dataHandler = new DataHandler(ds);
            Object content = dataHandler.getContent();
            if (!(content instanceof InputStream))
            {
                internalSetContent(content, dataHandler);
                return;
            }
        }
        catch (IOException e)
        {}

        // fall back to the raw bytes
        internalSetContent(m_contentBytes, null);
    }

    void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
        m_header.setReadOnly(readOnly);
    }

    void setHeader(Header header)
    {
        m_header = header;
    }

    /**
     * check whether this javax.jms.Part is an MM instance.
     */
    public boolean isMessagePart()
    {
        return m_header.isSonicmqMessageType();
    }

    /**
     * The output buffer is copied so the clone and the original do not append into the same
     * stream. The header is cloned and re-pointed at the new part. Other fields, including the
     * data handler, are shared.
     */
    public Object clone()
    {
        try
        {
            Part part = (Part) super.clone();
            // Without setParentPart, the cloned header would still refer to the original part.
            part.m_header = (Header) m_header.clone();
            part.m_header.setParentPart(part);
            part.m_bos = new ByteArrayOutputStream();
            if (m_bos.size() > 0)
                part.m_bos.write(m_bos.toByteArray());

            return part;
        }
        catch (IOException e)
        {
            throw new InternalError(e.getMessage());
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.getMessage());
        }
    }

    String getXType()
    {
        return m_header.getXType();
    }


    /**
     * Checks whether the parent message already holds a part with the given contentId.
     */
    boolean isContentIdAlreadyExist(String contentId)
    {
        // A lookup failure counts as "not present".
        if (m_parentMM == null)
            return false;

        Part part = null;

        try
        {
            part = (Part)m_parentMM.getPart(contentId);
        }
        catch (JMSException e)
        {
            return false;
        }

        if (part != null)
            return true;

        return false;
    }

    MultipartMessage getParentMM()
    {
        return m_parentMM;
    }

    void setParentMM(MultipartMessage mm)
    {
        m_parentMM = mm;
    }

    /**
     * set content for Part marshaling.
     * A byte array gives BYTES_CONTENT, a non-null data handler gives
     * DH_CONTENT, otherwise the content format is OBJ_CONTENT.
     */
    final void internalSetContent(Object object, DataHandler dataHandler)
    {
        m_contentObj  = object;

        if (object instanceof byte[]) {
            m_contentFormat = BYTES_CONTENT;
            if (MM_DEBUG )
                System.out.println("unpack get an obj of byte[] size  = " + ((byte[]) object).length);
        } else if (null != dataHandler) {
            m_dataHandler = dataHandler;
            m_contentFormat = DH_CONTENT;
        } else {
            m_contentFormat = OBJ_CONTENT;
        }
    }

}
