package progress.message.broker;

abstract class MsgRestorer extends progress.message.zclient.DebugThread
{
}
