// Stand-in for the form framework's EditRule (outside code we do not have).
package modelobjects.framework;

/**
 * Decides whether a view adapter may be edited in the current edit.
 */
public abstract class EditRule
{
    /** Always editable. */
    public static final EditRule ALWAYS = new EditRule()
    {
        public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter, ModelEditMediator modelEditMediator)
        {
            return true;
        }
    };

    /** Never editable. */
    public static final EditRule NEVER = new EditRule()
    {
        public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter, ModelEditMediator modelEditMediator)
        {
            return false;
        }
    };

    /** Editable only while a new model is being created. */
    public static final EditRule FOR_INIT = new EditRule()
    {
        public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter, ModelEditMediator modelEditMediator)
        {
            return modelEditMediator != null && modelEditMediator.isNew();
        }
    };

    public abstract boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter, ModelEditMediator modelEditMediator);

    /**
     * Compares a current aspect value with a wanted one; an empty string counts as null.
     */
    static boolean valueMatches(Object current, Object wanted)
    {
        if ("".equals(current))
        {
            current = null;
        }
        if ("".equals(wanted))
        {
            wanted = null;
        }
        if (wanted == null)
        {
            return current == null;
        }
        return wanted.equals(current) || (current != null && wanted.toString().equals(current.toString()));
    }
}
