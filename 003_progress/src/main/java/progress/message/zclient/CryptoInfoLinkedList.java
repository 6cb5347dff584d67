package progress.message.zclient;

public class CryptoInfoLinkedList
{
    public Object removeFirst()
    {
        return null;
    }

    public CryptoInfo getLast()
    {
        return null;
    }

    public Object listIterator()
    {
        return null;
    }
}
