package progress.message.zclient;

public class SessionSubjectTable
{
}
