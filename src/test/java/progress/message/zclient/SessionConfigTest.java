package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SessionConfigTest
{
    @Test
    void theConnectIdOfAControlChannelQueueReceiverEndsBeforeItsMark()
    {
        assertEquals("Broker1$Container1$admin:default@[127.0.0.1]:2112#2129",
                     SessionConfig.getConnectIDFromQueueReceiverAppid("Broker1$Container1$admin:default@[127.0.0.1]:2112#2129$CC$$QR$_0$1M"));
    }
}
