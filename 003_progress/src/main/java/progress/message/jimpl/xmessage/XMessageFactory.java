package progress.message.jimpl.xmessage;

public class XMessageFactory implements progress.message.jimpl.IXMessageFactory
{
}
