package progress.message.zclient;

public class HandlerIHandlerContainer
{
}
