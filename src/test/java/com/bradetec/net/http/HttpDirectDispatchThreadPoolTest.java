package com.bradetec.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import progress.message.broker.Config;
import progress.message.gr.RemoteBrokerHelper;

class HttpDirectDispatchThreadPoolTest
{
    private static int alive(HttpDirectDispatchThreadPool pool)
    {
        int n = 0;
        for (Object t : pool.m_dispatchThreads) {
            if (((Thread) t).isAlive())
                n++;
        }
        return n;
    }

    private static void waitAllWaiting(HttpDirectDispatchThreadPool pool) throws InterruptedException
    {
        for (int tries = 0; tries < 500; tries++) {
            boolean all = true;
            for (Object t : pool.m_dispatchThreads) {
                Thread.State st = ((Thread) t).getState();
                if (st != Thread.State.WAITING && st != Thread.State.TERMINATED)
                    all = false;
            }
            if (all)
                return;
            Thread.sleep(10);
        }
    }

    @Test
    void loweringTheMaximumWhileAllThreadsWaitLeavesTheNewNumberOfThreads() throws Exception
    {
        RemoteBrokerHelper rbh = mock(RemoteBrokerHelper.class);
        when(rbh.getHttpRemoteBrokers()).thenReturn(new ArrayList<HttpRemoteBroker>());
        Config.HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS = 40;
        Config.HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS = 0;
        HttpDirectDispatchThreadPool pool = new HttpDirectDispatchThreadPool(rbh);
        pool.start();
        try {
            for (int round = 0; round < 20; round++) {
                pool.setConfigMaxPoolSize(40);
                waitAllWaiting(pool);
                pool.setConfigMaxPoolSize(2);
                for (int tries = 0; tries < 500 && alive(pool) > 2; tries++)
                    Thread.sleep(10);
                Thread.sleep(100);
                assertEquals(2, alive(pool), "dispatch threads left in round " + round);
            }
        } finally {
            pool.stopThreads();
        }
    }
}
