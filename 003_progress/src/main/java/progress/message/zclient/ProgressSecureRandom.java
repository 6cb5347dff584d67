package progress.message.zclient;

public class ProgressSecureRandom
{
    public static int theSecureRandom()
    {
        return 0;
    }
}
