package progress.message.jimpl;

public class MapMessage extends Message implements javax.jms.MapMessage
{
}
