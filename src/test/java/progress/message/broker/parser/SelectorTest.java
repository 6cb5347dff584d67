package progress.message.broker.parser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import org.junit.jupiter.api.Test;
import progress.message.jimpl.TextMessage;
import progress.message.msg.IMgram;

class SelectorTest
{
    private static boolean matches(String selector, IMgram m) throws Exception
    {
        // Parses the selector and matches it against the mgram behind the message's envelope.
        return new Selector(new StringReader(selector)).MessageSelector().match(m);
    }

    private static IMgram withFloat(float value) throws Exception
    {
        TextMessage m = new TextMessage();
        m.setFloatProperty("price", value);
        return m.getEnvelope().getMgram();
    }

    @Test
    void aFloatPropertyIsComparedWithItsFraction() throws Exception
    {
        // 1.5 must not equal 1. The comparison keeps the fraction rather than truncating to an
        // integer.
        assertFalse(matches("price = 1", withFloat(1.5f)));
    }

    @Test
    void aFloatPropertyIsSubtractedWithItsFraction() throws Exception
    {
        // 1.5 - 1 = 0.5 > 0. Truncated first, it would be 1 - 1 = 0 and fail.
        assertTrue(matches("price - 1 > 0", withFloat(1.5f)));
    }
}
