package progress.message.jimpl;

public interface ChannelAdmin
{
}
