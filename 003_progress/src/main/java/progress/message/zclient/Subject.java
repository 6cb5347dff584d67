package progress.message.zclient;

public class Subject implements ISubject
{
}
