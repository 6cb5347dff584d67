package progress.message.zclient.xonce;

public class MgramTraceCallback
{
    public static void clearCaptureBuffer()
    {
    }

    public static Object getCaptureBuffer()
    {
        return null;
    }
}
