package progress.message.broker;

class FlowControllerP28 implements IFlowController
{
}
