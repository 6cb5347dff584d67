package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a serialized Java object. The body holds the
 * object's Java serialization; a message without an object has an empty
 * body.
 */
public class ObjectMessage extends Message implements javax.jms.ObjectMessage
{
    public ObjectMessage() {
        super(OBJECT_MESSAGE_TYPE);
    }

    public ObjectMessage(Envelope envelope) {
        super(envelope);
    }

    private progress.message.zclient.Message body() {
        return (progress.message.zclient.Message)m_zenvelope.getMessage();
    }

    public void setObject(Serializable object) throws JMSException {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("OBJ_MSG_READ_ONLY"));
        // A null object empties the body, and getObject then returns null.
        if (object == null) {
            body().setBody(null);
            return;
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(object);
            // Closing flushes the object stream, so toByteArray holds the whole serialization.
            out.close();
            // The object is serialized now, so changes made to it after setObject are not in the
            // message.
            body().setBody(bout.toByteArray());
        } catch (IOException e) {
            throw new MessageFormatException(e.toString());
        }
    }

    /**
     * @return a copy of the object, or null if none was set
     */
    public Serializable getObject() throws JMSException {
        try {
            byte[] bytes = body().getBody();
            // A null or empty body means no object. A serialized object is never empty because the
            // stream header is always written.
            if (bytes == null || bytes.length == 0)
                return null;
            // Each call deserializes the body again, so every call returns a new copy.
            ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return (Serializable)in.readObject();
            } finally {
                in.close();
            }
        } catch (ClassNotFoundException e) {
            // A missing class gives a JMSException; an unreadable body gives a
            // MessageFormatException.
            throw JMSExceptionUtil.createJMSException(e);
        } catch (IOException e) {
            throw new MessageFormatException(e.toString());
        }
    }

    /**
     * Resolves classes through the thread's context class loader first, so
     * that application classes are found.
     */
    private static final class ContextObjectInputStream extends ObjectInputStream {
        ContextObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                try {
                    // The class is loaded without being initialized.
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException e) {
                    // fall back to the default resolution
                }
            }
            return super.resolveClass(desc);
        }
    }
}
