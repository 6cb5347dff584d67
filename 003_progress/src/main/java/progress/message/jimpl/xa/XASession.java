package progress.message.jimpl.xa;

public class XASession implements javax.jms.XASession
{
}
