package progress.message.zclient;

public interface ISubjectMatchObject
{
    boolean isBatchable();

    boolean isBatchAtomic(boolean arg0);
}
