package progress.message.broker;

/**
 * <p><b>PUBLIC</b></p>
 * 
 * <p>SavableQueueContext is an implementation of ISavableQueueContext</p>
 * @see progress.message.broker.ISavableQueueContext
 *
 */
public class SavableQueueContext implements ISavableQueueContext
{
	/**
	 * Holds the collaborators a savable queue needs, passed once at construction and never
	 * replaced.
	 */
	private AgentQueueProcessor m_aqp		= null;
	private AgentRegistrar m_ar 			= null;
	private FlowControlManager m_fcm		= null;
	private QueueMsgSaver m_qms				= null;

	public SavableQueueContext( AgentQueueProcessor aqp,
			AgentRegistrar ar,
			FlowControlManager fcm,
			QueueMsgSaver qms )
	{
		m_aqp = aqp;
		m_ar = ar;
		m_fcm = fcm;
		m_qms = qms;
	}
	
	/**
	 * <p>Gets the agent queue processor context item</p>
	 */
	public AgentQueueProcessor getAgentQueueProcessor()
	{
		return m_aqp;
	}
	
	/**
	 * <p>Gets the agent registrar context item</p>
	 */
	public AgentRegistrar getAgentRegistrar()
	{
		return m_ar;
	}
	
	/**
	 * <p>Gets the flow control manager context item</p>
	 */
	public FlowControlManager getFlowControlManager()
	{
		return m_fcm;
	}
	
	/**
	 * <p>Gets the queue message saver context item</p>
	 */
	public QueueMsgSaver getQueueMsgSaver()
	{
		return m_qms;
	}
}
