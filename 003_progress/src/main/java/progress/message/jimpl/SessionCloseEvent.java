package progress.message.jimpl;

public class SessionCloseEvent extends java.util.EventObject
{
}
