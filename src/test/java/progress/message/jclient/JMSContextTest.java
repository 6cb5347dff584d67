package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.Session;
import org.junit.jupiter.api.Test;

class JMSContextTest
{
    @Test
    void theConnectionIsClosedEvenWhenClosingTheSessionFails() throws Exception
    {
        javax.jms.Connection connection = mock(javax.jms.Connection.class);
        Session session = mock(Session.class);
        when(connection.createSession(anyInt())).thenReturn(session);
        // Closing the session fails.
        doThrow(new JMSException("connection dropped")).when(session).close();
        JMSContext context = new JMSContext(connection, JMSContext.AUTO_ACKNOWLEDGE);
        // Creating a message makes the context open its session, so close has a session to fail
        // on.
        context.createTextMessage();
        assertThrows(JMSRuntimeException.class, context::close);
        // The connection is still closed, although the session failure comes out of close as a
        // JMSRuntimeException.
        verify(connection).close();
    }
}
