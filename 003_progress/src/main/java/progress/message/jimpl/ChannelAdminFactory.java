package progress.message.jimpl;

public final class ChannelAdminFactory
{
}
