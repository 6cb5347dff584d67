package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;

/**
 * The header of a part of a multipart message: the content type, the
 * content id, the kind of content object (the x-type) and further named
 * fields, in the order they were set.
 * <p>
 * Marshalled form: content type, content id and x-type as UTF strings (an
 * empty string for none), then the number of further fields and each name
 * and value.
 */
public class Header implements progress.message.jclient.Header
{
    private String m_contentType;
    private String m_contentId;
    private String m_xType;
    /**
     * m_names and m_values are parallel: index i of one belongs to index i of the other. Every
     * change adds, sets or removes at both.
     */
    private final Vector m_names = new Vector();
    private final Vector m_values = new Vector();
    /**
     * Read-only blocks only the public setters and removers; setXType, unpack and clone ignore it.
     */
    private boolean m_readOnly = false;
    private Part m_parentPart;

    public Header() {
    }

    /**
     * @param contentType the MIME type of the content
     * @param contentId the content id, or null
     * @param xType the kind of content object
     */
    public Header(String contentType, String contentId, String xType) {
        m_contentType = contentType;
        m_contentId = contentId;
        m_xType = xType;
    }

    void setParentPart(Part part) {
        m_parentPart = part;
    }

    void setReadOnly(boolean readOnly) {
        m_readOnly = readOnly;
    }

    private void checkWrite() throws JMSException {
        if (m_readOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
    }

    String getXType() {
        return m_xType;
    }

    void setXType(String xType) {
        m_xType = xType;
    }

    public String getContentType() {
        return m_contentType;
    }

    public void setContentType(String type) throws JMSException {
        checkWrite();
        m_contentType = type;
    }

    public String getContentId() {
        return m_contentId;
    }

    /**
     * Sets the content id; within a multipart message it must be unique.
     */
    public void setContentId(String cid) throws JMSException {
        checkWrite();
        // Re-setting the current id or setting null skips the uniqueness check. So does a header
        // with no part, or one whose part is in no multipart message.
        if (cid != null && !cid.equals(m_contentId) && m_parentPart != null) {
            MultipartMessage mm = m_parentPart.getParentMM();
            if (mm != null && mm.doesPartExist(cid))
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CID_ALREADY_EXISTS") + cid, null);
        }
        m_contentId = cid;
    }

    /**
     * @return true if the content is a JMS message (its type is one of the
     * message types in TypeConstants)
     */
    boolean isSonicmqMessageType() {
        String t = m_contentType;
        return TypeConstants.BASE_MESSAGE_TYPE.equals(t)
            || TypeConstants.BYTES_MESSAGE_TYPE.equals(t)
            || TypeConstants.MAP_MESSAGE_TYPE.equals(t)
            || TypeConstants.MULTIPART_MESSAGE_TYPE.equals(t)
            || TypeConstants.OBJECT_MESSAGE_TYPE.equals(t)
            || TypeConstants.STREAM_MESSAGE_TYPE.equals(t)
            || TypeConstants.TEXT_MESSAGE_TYPE.equals(t)
            || TypeConstants.XML_MESSAGE_TYPE.equals(t);
    }

    public Enumeration getHeaderFieldNames() {
        // The enumeration is over a copy, so adding or removing fields while enumerating does not
        // disturb it.
        return ((Vector)m_names.clone()).elements();
    }

    public String getHeaderField(String name) {
        int i = m_names.indexOf(name);
        // A field set to a null value reads as null, the same as an absent field.
        return (i < 0) ? null : (String)m_values.elementAt(i);
    }

    public String getHeaderField(String name, String defaultValue) {
        String v = getHeaderField(name);
        return (v == null) ? defaultValue : v;
    }

    public void setHeaderField(String name, String value) throws JMSException {
        checkWrite();
        int i = m_names.indexOf(name);
        // A new name goes at the end; setting an existing name keeps its position.
        if (i < 0) {
            m_names.addElement(name);
            m_values.addElement(value);
        } else {
            m_values.setElementAt(value, i);
        }
    }

    public void removeHeaderField(String name) throws JMSException {
        checkWrite();
        int i = m_names.indexOf(name);
        if (i >= 0) {
            m_names.removeElementAt(i);
            m_values.removeElementAt(i);
        }
    }

    public void removeAllHeaders() throws JMSException {
        checkWrite();
        m_names.removeAllElements();
        m_values.removeAllElements();
    }

    void marshal(ObjectOutput out) throws JMSException {
        try {
            // Null is written as "", and unpack reads "" back as null, so a content type, id or
            // x-type set to "" comes back null. A string longer than 65535 UTF-8 bytes makes
            // writeUTF fail, and the failure becomes a JMSException.
            out.writeUTF(m_contentType == null ? "" : m_contentType);
            out.writeUTF(m_contentId == null ? "" : m_contentId);
            out.writeUTF(m_xType == null ? "" : m_xType);
            // The count is written before the fields so that unpack reads exactly that many name
            // and value pairs.
            out.writeInt(m_names.size());
            for (int i = 0; i < m_names.size(); i++) {
                out.writeUTF((String)m_names.elementAt(i));
                String v = (String)m_values.elementAt(i);
                // A null value is written as "". Unpack does not convert values, so the value
                // comes back as "", not null.
                out.writeUTF(v == null ? "" : v);
            }
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    void unpack(ObjectInput in) throws JMSException {
        try {
            m_contentType = emptyToNull(in.readUTF());
            m_contentId = emptyToNull(in.readUTF());
            m_xType = emptyToNull(in.readUTF());
            // A negative count reads no fields, since the loop does not run.
            int n = in.readInt();
            // Existing fields are dropped first, so unpack replaces the fields rather than adding
            // to them.
            m_names.removeAllElements();
            m_values.removeAllElements();
            for (int i = 0; i < n; i++) {
                m_names.addElement(in.readUTF());
                m_values.addElement(in.readUTF());
            }
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    private static String emptyToNull(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }

    public Object clone() {
        // The parent part is not copied. The clone checks no content id for uniqueness until
        // setParentPart is called on it.
        Header h = new Header(m_contentType, m_contentId, m_xType);
        // The clone has its own vectors, so later field changes on either header do not affect the
        // other. The strings themselves are shared.
        h.m_names.addAll(m_names);
        h.m_values.addAll(m_values);
        h.m_readOnly = m_readOnly;
        return h;
    }
}
