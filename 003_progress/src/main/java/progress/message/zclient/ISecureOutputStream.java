package progress.message.zclient;

public interface ISecureOutputStream 
{
}
