/*
 * Returns an untyped result for a given selector element.
 */
package progress.message.broker;

public interface ISelectable
{
    public Object select(SelectorElement selElem);
}
