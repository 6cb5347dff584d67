// Stand-in for the management console's ComponentChooserDialog (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.impl.ConfigServerImpl;

/**
 * Chooses components (configurations) from the folders of the config server. The tree shows the
 * folders and elements the filter lets through; each is described to the filter by a map:
 * "_FOLDER_NAME" (a folder's path) or "_ELEMENT_IDENTITY" (an element's identity), with "TYPE",
 * "CONFIG_VERSION" and "TEMPLATE_TYPE" of the element, or, for a folder, of the configuration
 * kept in it (its element whose name starts with "_", such as "_Default"). What has a TYPE can be
 * chosen; on OK the chosen paths are put into the model (a Map) as keys, with their maps.
 */
public class ComponentChooserDialog extends JPropSheetDialog
{
    private final IPluginContext m_pluginContext;
    private final IConfigServer m_configServer;
    private final IPluginFilter m_filter;
    private final boolean m_multiSelect;
    private JTree m_tree;

    public ComponentChooserDialog(Window owner, String helpId, IPluginContext pluginContext, IConfigServer configServer,
                                  IPluginFilter filter, boolean multiSelect)
    {
        super(owner, helpId);
        m_pluginContext = pluginContext;
        m_configServer = configServer;
        m_filter = filter;
        m_multiSelect = multiSelect;
    }

    public IPluginContext getPluginContext()
    {
        return m_pluginContext;
    }

    private InMemoryDirectory directory()
    {
        IConfigServer server = m_configServer != null ? m_configServer : m_pluginContext.getConfigContext().getConfigServer();
        if (!(server instanceof ConfigServerImpl))
        {
            throw new IllegalStateException("The configuration server keeps no folders to choose from");
        }
        return ((ConfigServerImpl)server).getDirectory();
    }

    protected void maInitialize()
    {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(folderNode("/"));
        m_tree = new JTree(new DefaultTreeModel(root, true));
        m_tree.setRootVisible(false);
        m_tree.setShowsRootHandles(true);
        m_tree.getSelectionModel().setSelectionMode(m_multiSelect ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
                                                                  : TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_tree.addTreeWillExpandListener(new TreeWillExpandListener()
        {
            public void treeWillExpand(TreeExpansionEvent event)
            {
                fill((DefaultMutableTreeNode)event.getPath().getLastPathComponent());
            }

            public void treeWillCollapse(TreeExpansionEvent event)
            {
            }
        });
        fill(root);
        JScrollPane scroller = new JScrollPane(m_tree);
        scroller.setPreferredSize(new Dimension(380, 320));
        scroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10), scroller.getBorder()));
        getContentPane().add(scroller, BorderLayout.CENTER);
    }

    /** Puts the folder's visible subfolders and elements under its node, once. */
    private void fill(DefaultMutableTreeNode node)
    {
        Map folder = (Map)node.getUserObject();
        String path = (String)folder.get("_FOLDER_NAME");
        if (path == null || node.getChildCount() > 0 || Boolean.TRUE.equals(folder.get("_FILLED")))
        {
            return;
        }
        folder.put("_FILLED", Boolean.TRUE);
        InMemoryDirectory directory = directory();
        try
        {
            IDirIdentity[] folders = directory.listDirectories(path);
            for (int i = 0; i < folders.length; i++)
            {
                Map child = folderNode(folders[i].getName());
                if (visible(child))
                {
                    node.add(new DefaultMutableTreeNode(child, child.get("TYPE") == null));
                }
            }
            IElementIdentity[] elements = directory.listElements(path);
            for (int i = 0; i < elements.length; i++)
            {
                Map child = elementNode(directory.getElement(elements[i].getName(), false));
                if (child != null && visible(child))
                {
                    node.add(new DefaultMutableTreeNode(child, false));
                }
            }
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to list " + path, ex, false);
        }
        if (m_tree != null)
        {
            ((DefaultTreeModel)m_tree.getModel()).nodeStructureChanged(node);
        }
    }

    private boolean visible(Map node)
    {
        return m_filter == null || m_filter.isPluginVisible(this, node);
    }

    /** A folder, typed by the configuration kept in it, if any. */
    private Map folderNode(String path)
    {
        Map node = new ShownMap();
        node.put("_FOLDER_NAME", path);
        if (!"/".equals(path))
        {
            try
            {
                IElementIdentity[] elements = directory().listElements(path);
                for (int i = 0; i < elements.length; i++)
                {
                    String name = elements[i].getName();
                    if (name.substring(name.lastIndexOf('/') + 1).startsWith("_"))
                    {
                        describe(node, directory().getElement(name, false));
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                // an empty folder: untyped
            }
        }
        return node;
    }

    private Map elementNode(Element element)
    {
        if (element == null)
        {
            return null;
        }
        Map node = new ShownMap();
        node.put("_ELEMENT_IDENTITY", element.getIdentity());
        describe(node, element);
        return node;
    }

    private static void describe(Map node, Element element)
    {
        if (element == null)
        {
            return;
        }
        node.put("TYPE", element.getIdentity().getType());
        node.put("CONFIG_VERSION", element.getIdentity().getReleaseVersion());
        Object meta = element.getAttributes().getAttribute("_MF_META");
        if (meta instanceof IAttributeSet && ((IAttributeSet)meta).getAttribute("TEMPLATE_TYPE") != null)
        {
            node.put("TEMPLATE_TYPE", String.valueOf(((IAttributeSet)meta).getAttribute("TEMPLATE_TYPE")));
        }
    }

    /** Puts the chosen components into the model; nothing chosen keeps the dialog open. */
    protected void onOK()
    {
        TreePath[] paths = m_tree.getSelectionPaths();
        Map chosen = new HashMap();
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            Map node = (Map)((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();
            if (node.get("TYPE") == null)
            {
                continue;
            }
            String path = (String)node.get("_FOLDER_NAME");
            if (path == null)
            {
                path = ((IElementIdentity)node.get("_ELEMENT_IDENTITY")).getName();
            }
            node.remove("_FILLED");
            chosen.put(path, node);
        }
        if (chosen.isEmpty())
        {
            return;
        }
        if (getModel() instanceof Map)
        {
            ((Map)getModel()).putAll(chosen);
        }
        close(CLOSE_OK);
    }

    /** A node's map, shown in the tree by the last part of its path. */
    private static final class ShownMap extends HashMap
    {
        public String toString()
        {
            Object folder = get("_FOLDER_NAME");
            String path = folder != null ? (String)folder : ((IElementIdentity)get("_ELEMENT_IDENTITY")).getName();
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
