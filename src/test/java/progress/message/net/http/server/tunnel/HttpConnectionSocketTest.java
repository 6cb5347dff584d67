package progress.message.net.http.server.tunnel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HttpConnectionSocketTest
{
    @Test
    void aPollingReadKeepsTheConnectionActive()
    {
        HttpConnectionSocket socket = new HttpConnectionSocket(null, 1);
        socket.setLastReqTime(System.currentTimeMillis() - 10L * HttpConnectionSocket.getClientIdleTimeout());
        socket.setLastReqTime(0); // as clientRead does while it waits for data
        assertTrue(socket.isActive());
    }

    @Test
    void closingTheSocketAfterItsOutputStreamMarksItClosedByTheBroker() throws Exception
    {
        HttpConnectionSocket socket = new HttpConnectionSocket(null, 1);
        socket.getOutputStream().close();
        socket.close();
        assertTrue(socket.m_closedByBroker);
    }
}
