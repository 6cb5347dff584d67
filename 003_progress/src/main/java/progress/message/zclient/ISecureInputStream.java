package progress.message.zclient;

public interface ISecureInputStream 
{
}
