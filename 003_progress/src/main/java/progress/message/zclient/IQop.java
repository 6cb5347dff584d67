package progress.message.zclient;

/**
 * Gives only the protection setting, as a single byte.
 */
public interface IQop
{
    byte getProtection();
}
