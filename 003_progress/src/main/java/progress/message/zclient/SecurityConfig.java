package progress.message.zclient;

public class SecurityConfig
{
    public static int KNOWN_SECRET;
}
