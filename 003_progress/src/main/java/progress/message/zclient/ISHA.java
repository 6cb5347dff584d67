package progress.message.zclient;

/**
 * Bytes go in through add, and digest then gives the result.
 */
public interface ISHA
{
    void add(byte[] arg0);

    byte[] digest();
}
