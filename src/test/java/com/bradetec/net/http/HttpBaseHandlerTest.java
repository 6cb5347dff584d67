package com.bradetec.net.http;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentRegistrar;

class HttpBaseHandlerTest
{
    private static void set(Class<?> c, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    void aFailedConnectionIdRequestOnRollOverGivesNoMessageId() throws Exception
    {
        // the admin connection has no default session, so the getConnectionID request fails
        AgentRegistrar reg = mock(AgentRegistrar.class);
        when(reg.getAdminConnection()).thenReturn(mock(AgentAdminConnection.class));
        set(AgentRegistrar.class, "s_reg", reg);
        set(HttpBaseHandler.class, "s_connectionID", 0x12L);
        set(HttpBaseHandler.class, "s_lastLocalID", 0xFFFFL);
        HttpBaseHandler handler = new HttpBaseHandler(null) {};

        // without a new connection ID, local ID 0x10000 would spill into the connection bits
        assertThrows(IllegalStateException.class, handler::getNextMessageID);
    }
}
