package progress.message.broker;

// SKELETON
public class AgentRegistrar
{
 public static AgentRegistrar getAgentRegistrar(){return null;}
}
