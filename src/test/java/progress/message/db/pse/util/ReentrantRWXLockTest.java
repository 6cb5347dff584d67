package progress.message.db.pse.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ReentrantRWXLockTest
{
    private static boolean hangs(Runnable r) throws InterruptedException
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        t.join(5000);
        return t.isAlive();
    }

    @Test
    void theUpdateHolderUpgradesWhileHoldingItsOwnReadLock() throws Exception
    {
        ReentrantRWXLock lock = new ReentrantRWXLock();
        assertFalse(hangs(() -> {
            lock.acquireUpdateLock();
            lock.acquireReadLock();
            lock.acquireExclusiveLock();
            lock.releaseExclusiveLock();
            lock.releaseReadLock();
            lock.releaseUpdateLock();
        }));
        assertFalse(hangs(lock::acquireExclusiveLock));
    }
}
