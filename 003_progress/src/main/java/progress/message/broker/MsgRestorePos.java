package progress.message.broker;

public class MsgRestorePos
{
}
