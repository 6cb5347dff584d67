package progress.message.zclient;

/**
 * Label.visit calls these three setters in order: guaranteed, persistent, route limit.
 */
public interface ILabelVisitor
{
    void setGuaranteed(boolean arg0);

    void setPersistent(boolean arg0);

    void setRouteLimit(int arg0);
}
