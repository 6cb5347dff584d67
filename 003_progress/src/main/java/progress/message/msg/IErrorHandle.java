package progress.message.msg;

/**
 * The fields of an error mgram.
 */
public interface IErrorHandle
{
    /**
     * The error code and its extra information are separate int fields.
     */
    int getErrCode();
    int getErrInfo();
    void setErrCode(int errCode);
    void setErrInfo(int errInfo);
}
