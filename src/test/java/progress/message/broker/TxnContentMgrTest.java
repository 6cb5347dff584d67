package progress.message.broker;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;

class TxnContentMgrTest
{
    @Test
    void aRecommitSkipsTheMessagesAlreadyDeliveredAndNumbersTheRestOnFromThem() throws Exception
    {
        Transaction txn = mock(Transaction.class);
        TxMsg first = mock(TxMsg.class);
        TxMsg second = mock(TxMsg.class);
        TxMsg third = mock(TxMsg.class);
        TxnContentMgr mgr = new TxnContentMgr(txn) { };
        mgr.addMsg(first);
        mgr.addMsg(second);
        mgr.addMsg(third);

        mgr.commitMsgs(2, true);

        verify(first, never()).deliverMsg(anyInt(), anyBoolean(), any());
        verify(second, never()).deliverMsg(anyInt(), anyBoolean(), any());
        verify(third).deliverMsg(3, true, txn);
    }
}
