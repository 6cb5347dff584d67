package progress.message.broker.stomp.agent;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.zclient.Connection;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

class StompAgentTopicSubscriptionTest
{
    /** A message published right after subscribing must find the handler bound once delivery starts. */
    @Test
    void handlerIsBoundBeforeDeliveryStarts() throws Exception
    {
        Connection consumer = mock(Connection.class);
        MessageHandler handler = mock(MessageHandler.class);
        when(consumer.getDefaultMessageHandler()).thenReturn(handler);
        when(handler.getSession()).thenReturn(mock(Session.class));
        StompAgentSession session = mock(StompAgentSession.class, RETURNS_DEEP_STUBS);

        new StompAgentTopicSubscription("0", new StompDestination("/topic/T1", false), session, consumer,
                StompAck.AUTO).subscribe();

        InOrder order = inOrder(handler, session);
        order.verify(handler).bind(any(ISubject.class), any(IMessageHandler.class));
        order.verify(session).startStopConnection(consumer, false);
    }
}
