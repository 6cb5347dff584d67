package progress.message.zclient;

public interface IExpireCheck
{
    /**
     * The test applies to INackable messages, the ones flow control may queue again.
     */
    boolean isMsgExpired(INackable arg0);
}
