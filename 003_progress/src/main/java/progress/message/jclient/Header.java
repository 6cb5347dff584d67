package progress.message.jclient;

import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * The header of a part of a MultipartMessage: MIME-like named fields, among
 * them the content type and the content id.
 */
public interface Header
{
    public String getContentType();

    public String getContentId();

    /**
     * cid becomes the value that getContentId returns.
     */
    public void setContentId(String cid) throws JMSException;

    /**
     * The names given here can be passed to getHeaderField.
     */
    public Enumeration getHeaderFieldNames();

    public String getHeaderField(String name);

    public void setHeaderField(String name, String value) throws JMSException;
}
