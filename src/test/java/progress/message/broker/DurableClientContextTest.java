package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class DurableClientContextTest
{
    @Test
    void aRemoteRestoreDoneBeforeTheWaitStartsDoesNotBlockTheWaiter() throws Exception
    {
        IClientContext delegate = mock(IClientContext.class);
        IClientContextWrapper delegator = mock(IClientContextWrapper.class);
        when(delegator.getId()).thenReturn(7L);
        when(delegator.getCWADSActiveBroker()).thenReturn(delegator);
        // restore done clears the restoring broker just after the first look at it
        when(delegator.getCWADSRestoringBroker()).thenReturn(mock(IClientContext.class), (IClientContext) null);
        DurableClientContext dcc = new DurableClientContext(delegate, delegator);

        assertTimeoutPreemptively(Duration.ofSeconds(5), dcc::waitForRemoteRestoreDone);
        verify(delegate).waitForRemoteRestoreDone();
    }
}
