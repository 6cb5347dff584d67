package progress.message.jimpl.xmessage;

public class Header
{
}
