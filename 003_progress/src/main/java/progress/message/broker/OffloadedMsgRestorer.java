package progress.message.broker;

class OffloadedMsgRestorer extends progress.message.zclient.DebugThread
{
}
