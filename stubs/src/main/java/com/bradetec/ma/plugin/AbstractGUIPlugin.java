// Stand-in for the management console's AbstractGUIPlugin (outside code we do not have).
package com.bradetec.ma.plugin;

import java.util.Enumeration;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.RefreshPluginAction;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.JBasicMenuItem;

/**
 * Base of the console's plugins: a tree node with a name, attributes and a context. Its path is
 * its parent's path and its name, unless one was given; children come from expand(), once.
 */
public abstract class AbstractGUIPlugin extends DefaultMutableTreeNode implements IPlugin
{
    /** Attribute naming the path a plugin is known by, when it is not its parent's path and name. */
    public static final String PLUGIN_PATH = "PLUGIN_PATH";

    private final IPluginContext m_pluginContext;
    private String m_pluginName;
    private final PluginAttributes m_attributes;
    private IContentPane m_contentPane;
    private boolean m_expanded;
    private boolean m_displayable = true;
    private String m_dummyParentPath;

    protected AbstractGUIPlugin(IPluginContext pluginContext, String pluginName, Map attributes)
    {
        m_pluginContext = pluginContext;
        m_pluginName = pluginName;
        m_attributes = attributes instanceof PluginAttributes ? (PluginAttributes)attributes : new PluginAttributes(attributes);
        setUserObject(pluginName);
    }

    public IPluginContext getPluginContext()
    {
        return m_pluginContext;
    }

    public PluginAttributes getAttributes()
    {
        return m_attributes;
    }

    public String getPluginName()
    {
        return m_pluginName;
    }

    public void setPluginName(String pluginName)
    {
        String oldPath = getPluginPath();
        m_pluginName = pluginName;
        setUserObject(pluginName);
        Object given = m_attributes.get(PLUGIN_PATH);
        if (given != null && given.equals(oldPath))
        {
            int slash = oldPath.lastIndexOf('/');
            m_attributes.put(PLUGIN_PATH, oldPath.substring(0, slash + 1) + pluginName);
        }
    }

    public String getPluginPath()
    {
        Object given = m_attributes.get(PLUGIN_PATH);
        if (given != null)
        {
            return (String)given;
        }
        TreeNode parent = getParent();
        String parentPath = parent instanceof IPlugin ? ((IPlugin)parent).getPluginPath()
            : m_dummyParentPath != null ? m_dummyParentPath : "";
        return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + m_pluginName;
    }

    public void setPluginPath(String path)
    {
        m_attributes.put(PLUGIN_PATH, path);
    }

    /**
     * The path a plugin that is not (yet) in the tree counts as its parent's, for its own path.
     */
    public void setDummyParentPath(String parentPath)
    {
        m_dummyParentPath = parentPath;
    }

    /** Lets go of a plugin that was made for a while only: its children and content. */
    public void dispose()
    {
        removeAllChildren();
        m_contentPane = null;
        m_dummyParentPath = null;
    }

    /** The name of what the plugin stands for in its store; the plugin name unless overridden. */
    public String _getPluginName()
    {
        return getPluginName();
    }

    /** The path of what the plugin stands for in its store; the plugin path unless overridden. */
    public String _getPluginPath()
    {
        return getPluginPath();
    }

    public boolean isDisplayable()
    {
        return m_displayable;
    }

    public void setDisplayable(boolean displayable)
    {
        m_displayable = displayable;
    }

    /** Whether the plugin is shown among its parent's rows; asked by filtering table models. */
    public boolean canDisplay(Object controller)
    {
        return m_displayable;
    }

    public boolean canDisplay()
    {
        return m_displayable;
    }

    public abstract Object getModel();

    /** Adds a child plugin at the end. */
    public void insert(IPlugin child)
    {
        add(child);
    }

    /** The child plugin with the given name, expanding first, or null. */
    public IPlugin findChildNode(String name)
    {
        ensureExpanded();
        for (Enumeration e = children(); e.hasMoreElements();)
        {
            Object child = e.nextElement();
            if (child instanceof IPlugin && name.equals(((IPlugin)child).getPluginName()))
            {
                return (IPlugin)child;
            }
        }
        return null;
    }

    /** Runs expand() the first time children are wanted. */
    public void ensureExpanded()
    {
        if (!m_expanded)
        {
            m_expanded = true;
            expand();
        }
    }

    public boolean isExpanded()
    {
        return m_expanded;
    }

    public boolean expand()
    {
        return true;
    }

    public boolean isLeaf()
    {
        return m_expanded && getChildCount() == 0;
    }

    /**
     * Drops the children and the content pane, so both are made again when next wanted, and has
     * the console show the plugin again.
     */
    public void refresh()
    {
        removeAllChildren();
        m_expanded = false;
        m_contentPane = null;
        if (MgmtConsole.getMgmtConsole() != null)
        {
            MgmtConsole.getMgmtConsole().pluginRefreshed(this);
        }
    }

    public IContentPane getPluginContentPane()
    {
        if (m_contentPane == null)
        {
            m_contentPane = createPluginContentPane();
        }
        return m_contentPane;
    }

    public IContentPane createPluginContentPane()
    {
        return null;
    }

    /** The plugin's own entries of the Actions menu. */
    public JComponent[] getPluginMenuItems()
    {
        return new JComponent[] { new JBasicMenuItem(new RefreshPluginAction(this)) };
    }

    public JComponent[] getMenuItems(int menuType)
    {
        if (menuType == MENU_ACTIONS)
        {
            return getPluginMenuItems();
        }
        return null;
    }

    /** The Cut entry of the Edit menu, or null when the plugin cannot be cut. */
    protected JComponent getEditCutMenuItem()
    {
        return null;
    }

    /** The Paste entry of the Edit menu, or null when nothing can be pasted into the plugin. */
    protected JComponent getEditPasteMenuItem()
    {
        return null;
    }

    public JPropSheetDialog getPropSheetDialog()
    {
        return null;
    }

    public String toString()
    {
        return m_pluginName;
    }
}
