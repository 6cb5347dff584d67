package progress.message.zclient;

public interface ILabelVisitor 
{
}
