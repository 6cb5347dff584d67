package progress.message.broker;

public class MgramURLHelper
{
}
