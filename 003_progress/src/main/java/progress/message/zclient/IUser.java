package progress.message.zclient;

/**
 * Callers must handle null, which is returned for an unknown name.
 */
public interface IUser
{
    /** @return the user of that name, null if there is none */
    ProgressPasswordUser getUser(String name);
}
