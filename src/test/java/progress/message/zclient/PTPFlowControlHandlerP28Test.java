package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

/** Producer flow control of a client connection: blocks and resumes from the broker. */
class PTPFlowControlHandlerP28Test
{
    private final PriorityQueue m_out = new PriorityQueue(10);
    private final PrioQueueLimiter m_limiter = new PrioQueueLimiter(null);
    private final PTPFlowControlHandlerP28 m_handler = new PTPFlowControlHandlerP28(
        stub(IFlowControllableOutputQueue.class, "getOutputQueue", m_out, "getOutputQueueLimiter", m_limiter),
        stub(IOutboundContext.class, "getSyncObj", new Object()));

    /** An object of the interface answering the named methods with the values given, the others with 0/false/null. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object... nameValues)
    {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            values.put((String) nameValues[i], nameValues[i + 1]);
        }
        Map<Class<?>, Object> zeros = Map.of(boolean.class, false, byte.class, (byte) 0, int.class, 0, long.class, 0L);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (p, m, a) -> values.containsKey(m.getName()) ? values.get(m.getName()) : zeros.get(m.getReturnType()));
    }

    private void flowControl(int subType, String subject, boolean pubSub)
    {
        m_handler.handlePTPFlowControlMgram(stub(IMgram.class, "getType", (byte) 37, "getPTPFlowControlHandle",
            stub(IPTPFlowControlHandle.class, "getSubType", (byte) subType, "getFlowSubject", new Subject(subject), "isPubSub", pubSub)));
    }

    @Test
    void aDiscardableMessageDroppedOnBlockGivesBackItsRoomInTheOutputQueue()
    {
        m_out.enqueue(stub(INackable.class, "getSubject", new Subject("Q"), "isDiscardable", true, "getPriority", (byte) 4,
                           "getLimiterSize", 100), 4);
        m_limiter.add(100, 4);
        flowControl(1, "Q", false);
        assertTrue(m_out.isEmpty());
        assertEquals(0, m_limiter.size());
    }

    @Test
    void aTopicStaysBlockedWhenAnotherTopicResumes()
    {
        flowControl(1, "A", true);
        flowControl(1, "B", true);
        flowControl(2, "A", true);
        flowControl(4, "A", true);
        assertTrue(m_handler.interceptBlocked(stub(INackable.class, "getSubject", new Subject("B"), "isPubSub", true)));
    }
}
