package progress.message.zclient.xonce;

public class MgramTraceCallback 
{
}
