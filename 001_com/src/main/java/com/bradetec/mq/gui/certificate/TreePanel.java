package com.bradetec.mq.gui.certificate;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This is the panel & selection listener for the left pane.
 * The last created instance is kept in treePanel.
 * This panel contains the javax.swing.JTree with the
 * certificate stores.
 */
public final class TreePanel extends JScrollPane implements TreeSelectionListener
{

    // The tree pane
    public JTree explorerTree = null;
    /**
     * Set by the constructor, so it refers to the most recently constructed panel.
     */
    public static TreePanel treePanel=null;
    private TreePath oldPath;
    CertificatesNode certificatesNode = new CertificatesNode();

    TreePanel()
    {
        super();
        treePanel = this;
        DefaultTreeModel explorerTreeModel = new DefaultTreeModel(certificatesNode);
        // With this set the tree uses each node's allowsChildren to decide leaf display.
        explorerTreeModel.setAsksAllowsChildren(true);
        explorerTree = new JTree(explorerTreeModel);
        explorerTree.setRootVisible(true);
        explorerTree.setShowsRootHandles(false);
        explorerTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        explorerTree.addTreeSelectionListener(this);

        // The certificates table model listens to the tree model so it sees nodes being added or
        // removed.
        explorerTreeModel.addTreeModelListener(certificatesNode.certificatesTableModel);

        this.setViewportView(explorerTree);
    }


    /**
     * Opens a certificate store and adds its node to the tree.
     */
    void openCertificateStore(int storeOpenFlags, String certificateStoreName, String certificateStorePath)
    {
        CertificateStoreNode certificateStoreNode = null;

        try {
            ExplorerClient.explorer.displayHourGlass();
           // Opening the store runs on the calling thread; any failure is shown and leaves
           // certificateStoreNode null, so nothing is added to the tree.
           certificateStoreNode = new CertificateStoreNode(certificatesNode, storeOpenFlags, certificateStoreName, certificateStorePath);
        } catch (Exception e) {
            ExplorerClient.displayException(e);
        }

        if(certificateStoreNode != null)
        {
           final CertificateStoreNode storeNode = certificateStoreNode;

           // Tree model changes are done on the Swing event thread.
           Runnable runintSwingThread = new Runnable()
           {
               public void run()
               {
                   // Add the store node under the certificates node
                   DefaultTreeModel explorerTreeModel = (DefaultTreeModel) explorerTree.getModel();
                   // Inserting at the certificates node's child count, so the store is appended.
                   explorerTreeModel.insertNodeInto(storeNode, certificatesNode, certificatesNode.getChildCount());
                   explorerTreeModel.addTreeModelListener(storeNode.sessionListModel);
                   explorerTree.expandPath(new TreePath(certificatesNode.getPath()));

                   // The hourglass shown before opening is cleared here on success; on
                   // failure it is cleared when the exception is caught.
                   ExplorerClient.explorer.cancelHourGlass();
               }
           };
           SwingUtilities.invokeLater(runintSwingThread);
        }
    }

    /**
     * Closes a certificate store and removes its node from the tree.
     */
    void closeCertificateStore(CertificateStoreNode certificateStoreNode) throws Exception
    {
        // The store is closed first; if close throws, the node stays in the tree and its listener
        // stays registered.
        certificateStoreNode.close();
        DefaultTreeModel explorerTreeModel = (DefaultTreeModel) explorerTree.getModel();
        explorerTreeModel.removeNodeFromParent(certificateStoreNode);
        explorerTreeModel.removeTreeModelListener(certificateStoreNode.sessionListModel);
    }

    /**
     * Refreshes the selected node if it supports refreshing.
     */
    void refreshCurrentNode()
    {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) this.explorerTree.getLastSelectedPathComponent();
        if (treeNode instanceof IRefreshableUINode)
        {
            ((IRefreshableUINode) treeNode).refreshUI();
        }
    }

    /**
     * Called whenever the user selects a node.
     * Node's init function is called.
     * UI is updated
     */
    public void valueChanged(TreeSelectionEvent e)
    {
        // While the explorer is busy the user's selection is undone rather than acted on.
        if (ExplorerClient.explorer.isBusy)
        {
            // While busy, put the previous selection back; the event that
            // this causes clears oldPath again.
            if (this.oldPath == null)
            {
                this.oldPath = e.getOldLeadSelectionPath();
                // This call fires valueChanged again; the non-null oldPath makes that second call
                // reset it instead of reverting again.
                explorerTree.setSelectionPath(this.oldPath);
            } else
            {
                this.oldPath = null;
            }
        } else
        {
            if (!e.isAddedPath())
                return;
            /*
             * Display a wait cursor.
             */
            ExplorerClient.explorer.displayHourGlass();

           DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();

           /*
            * Initialize the node, this should retrieve the view.
            */
           JComponent oldViewPanel = (JComponent) ExplorerClient.explorer.waitUntilNodeInitialized(newNode);

           ExplorerClient.explorer.cancelHourGlass();

           // The node's panel replaces the right side of the split pane.
           ExplorerClient.explorer.splitPane.setRightComponent(oldViewPanel);

           // Keep the divider where it was across the relayout
           int dividerLocation = ExplorerClient.explorer.splitPane.getDividerLocation();
           // Relayout can move the divider, so its location is read before validate and restored
           // after.
           ExplorerClient.explorer.validate();
           ExplorerClient.explorer.splitPane.setDividerLocation(dividerLocation);
           ExplorerClient.explorer.repaint();
        }
    }

} // end: TreePanel
