package progress.message.zclient;

public class ConnectHandshaker extends DebugObject
{
}
