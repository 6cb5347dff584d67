package progress.message.broker;

// SKELETON
public interface ISecurityContextDisplayInfoFactory
{
}
