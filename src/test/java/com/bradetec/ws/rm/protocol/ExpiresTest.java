package com.bradetec.ws.rm.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.axis.message.MessageElement;
import org.junit.jupiter.api.Test;

class ExpiresTest
{
    @Test
    void anExpiresGivenInMillisecondsIsWrittenAsADuration() throws Exception
    {
        MessageElement element = new Expires(90001L).getSoapElement();
        assertEquals("Expires", element.getName());
        assertEquals("PT1M31S", element.getValue());
    }
}
