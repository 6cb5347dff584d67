package progress.message.jimpl.xmessage;

public class XMLdomMessageImpl implements XMLdomMessage
{
}
