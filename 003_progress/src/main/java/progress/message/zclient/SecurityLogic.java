package progress.message.zclient;

public class SecurityLogic
{
    public static byte AttribsFromPublic(byte arg0, byte arg1)
    {
        return (byte) 0;
    }

    public static Object getQueryAttribs()
    {
        return null;
    }

    public static Object AttribsFromPrivate(byte arg0, byte arg1)
    {
        return null;
    }

    public static boolean isMKeyEncryption(byte arg0)
    {
        return false;
    }

    public static boolean isMKeyDigest(byte arg0)
    {
        return false;
    }

    public static boolean isMKeyMacHeader(byte arg0)
    {
        return false;
    }

    public static int getPubAttr(byte arg0)
    {
        return 0;
    }

    public static Object debugStringPrivate(byte arg0)
    {
        return null;
    }

    public static boolean isQuery(byte arg0)
    {
        return false;
    }

    public static boolean verifyQuery(byte arg0)
    {
        return false;
    }

    public static boolean isSKeyDigest(byte arg0)
    {
        return false;
    }

    public static boolean isSKeyEncryption(byte arg0)
    {
        return false;
    }

    public static void debugPrintPrivate(byte arg0)
    {
    }

    public static boolean isNoProtection(byte arg0)
    {
        return false;
    }
}
