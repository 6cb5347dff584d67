package progress.message.gr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import com.bradetec.mq.components.BrokerComponent;

class RouteRequestTest
{
    /** A payload that declares two infos but carries one is dropped, not taken in part. */
    @Test
    void aTruncatedPayloadLeavesNoRequest() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(RouteRequest.ADVERTISE);
        out.writeLong(5L);
        out.writeInt(2);
        RouteInfo ri = new RouteInfo();
        ri.setNodeName("node");
        ri.setGlobalName("queue");
        ri.setBrokerName("broker");
        ri.writeToStream(out, (short)-1);

        RouteRequest rr = new RouteRequest();
        try (MockedStatic<BrokerComponent> log = Mockito.mockStatic(BrokerComponent.class, Answers.RETURNS_MOCKS)) {
            rr.fromIMgramPayload(bytes.toByteArray(), (short)-1);
        }
        assertEquals(0, rr.getRequestType());
        assertEquals(0, rr.getInfoCount());
    }
}
