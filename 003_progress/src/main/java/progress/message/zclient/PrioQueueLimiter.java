package progress.message.zclient;

public class PrioQueueLimiter
{
    public boolean hasRoom(int arg0, int arg1)
    {
        return false;
    }

    public void add(int arg0, int arg1)
    {
    }

    public boolean hasRoom(int arg0, byte arg1)
    {
        return false;
    }

    public void add(int arg0, byte arg1)
    {
    }

    public void reset()
    {
    }

    public long size()
    {
        return 0;
    }
}
