package progress.message.util.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReOrderBufferTest
{
    @Test
    void anEarlierObjectTakesTheRoomOfAllLaterOnes()
    {
        ReOrderBuffer rob = new ReOrderBuffer(100);
        rob.buffer("m5", 5, 30);
        rob.buffer("m6", 6, 30);
        assertTrue(rob.buffer("m1", 1, 80));
        assertEquals(1, rob.getCount());
        assertEquals(80, rob.getSize());
        assertEquals("m1", rob.remove());
    }

    @Test
    void clearingPastTheLastEntryEmptiesTheCount()
    {
        ReOrderBuffer rob = new ReOrderBuffer(100);
        rob.buffer("m2", 2, 10);
        rob.buffer("m3", 3, 10);
        rob.clearTo(10);
        assertEquals(0, rob.getCount());
        assertEquals(0, rob.getSize());
    }
}
