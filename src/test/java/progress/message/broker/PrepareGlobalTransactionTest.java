package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Date;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

class PrepareGlobalTransactionTest
{
    @Test
    void aPrepareRequestWhoseXidIsNotAnXidIsRefusedUnread() throws Exception
    {
        AgentRegistrar reg = mock(AgentRegistrar.class);
        TransactionMgr txnMgr = mock(TransactionMgr.class);
        when(reg.getTransactionMgr()).thenReturn(txnMgr);
        ISubject subject = mock(ISubject.class);
        when(subject.getMatchVector()).thenReturn(new int[] { 0, 0, 7, 0 });
        Message req = new Message();
        req.writeObject(new Date(0L)); // a serialized object that is not a transaction id
        req.writeInt(5);
        Envelope env = mock(Envelope.class);
        when(env.getMessage()).thenReturn(req);
        when(env.getSubject()).thenReturn(subject);
        Session session = mock(Session.class);

        new PrepareGlobalTransaction(reg).handleMessage(session, env);

        verify(txnMgr, never()).prepareTxn(anyInt(), any(), anyLong());
        ArgumentCaptor<Message> reply = ArgumentCaptor.forClass(Message.class);
        verify(session).reply(reply.capture(), eq(env));
        assertEquals(Config.TXN_PARAM_ERR, reply.getValue().readShort());
    }
}
