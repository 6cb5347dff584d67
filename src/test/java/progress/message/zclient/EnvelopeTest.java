package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnvelopeTest
{
    @Test
    void aLabelChangedAfterADeepCloneLeavesTheEarlierProtectedCloneAlone()
    {
        Envelope env = new Envelope(new Message("a"), new Label());
        Envelope sent = (Envelope) env.protectedClone();
        env.deepClone();
        env.getLabel().setPriority((byte) 9);
        assertEquals(4, sent.getLabel().getPriority());
    }
}
