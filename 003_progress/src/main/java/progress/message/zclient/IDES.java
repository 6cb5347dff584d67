package progress.message.zclient;

public interface IDES
{
    void init(int arg0, byte[] arg1);

    void doFinal(byte[] arg0, int arg1, int arg2, byte[] arg3, int arg4);
}
