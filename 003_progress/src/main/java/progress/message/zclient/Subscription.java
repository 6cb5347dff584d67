package progress.message.zclient;

public class Subscription extends Job
{
    private int m_status;
    private Label m_deliveryLabelInternal;
    private String m_messageSelector;
    private boolean m_selectorAtBroker;
    private String m_subscriptionName;
    private boolean m_durableStrictMessageOrder;
    private int m_flowToDisk;
    private boolean m_jMSDurable;
    private Label m_deliveryLabel;
    private Connection m_ctorArg0;
    private ISubject m_ctorArg1;

    public Subscription(Connection arg0, ISubject arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public boolean cancel()
    {
        return false;
    }

    public void setStatus(int arg0)
    {
        m_status = arg0;
    }

    public void setDeliveryLabelInternal(Label arg0)
    {
        m_deliveryLabelInternal = arg0;
    }

    public void setMessageSelector(String arg0)
    {
        m_messageSelector = arg0;
    }

    public void setSelectorAtBroker(boolean arg0)
    {
        m_selectorAtBroker = arg0;
    }

    public void setSubscriptionName(String arg0)
    {
        m_subscriptionName = arg0;
    }

    public void setDurableStrictMessageOrder(boolean arg0)
    {
        m_durableStrictMessageOrder = arg0;
    }

    public void setFlowToDisk(int arg0)
    {
        m_flowToDisk = arg0;
    }

    public int decrementCount()
    {
        return 0;
    }

    public void incrementCount()
    {
    }

    public void getSubject()
    {
    }

    public boolean cancel(boolean arg0)
    {
        return false;
    }

    public void setJMSDurable(boolean arg0)
    {
        m_jMSDurable = arg0;
    }

    public void setDeliveryLabel(Label arg0)
    {
        m_deliveryLabel = arg0;
    }

    public int getStatus()
    {
        return m_status;
    }

    public void start()
    {
    }
}
