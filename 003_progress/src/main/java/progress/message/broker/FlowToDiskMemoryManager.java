package progress.message.broker;

public class FlowToDiskMemoryManager
{
}
