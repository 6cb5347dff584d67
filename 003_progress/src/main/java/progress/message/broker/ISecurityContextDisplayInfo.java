package progress.message.broker;

// SKELETON
public interface ISecurityContextDisplayInfo
{
}
