package com.bradetec.mq.gui.adminobjs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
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
 * <p>The TreePanel class shows the tree of object stores on the left
 * side of the main explorer frame and updates the right side of the
 * split pane when the selection changes.</p>
 */
public final class TreePanel extends JScrollPane implements TreeSelectionListener {
	/**
	 * Also publishes this instance through the static treePanel field, so a second TreePanel
	 * replaces both treePanel and explorerTree for every static user.
	 */
	TreePanel() {
		this.treePanel = this;
		
		DefaultTreeModel treeModel = new DefaultTreeModel(storesNode);
		
		// With asksAllowsChildren on, the model judges leaf status by getAllowsChildren(), so an
		// empty store node can still show as expandable.
		treeModel.setAsksAllowsChildren(true);
		explorerTree = new JTree(treeModel);

		explorerTree.setRootVisible(true);
		explorerTree.setShowsRootHandles(false);

		// set the tree selection mode
		TreeSelectionModel selmodel = explorerTree.getSelectionModel();
		// Single selection keeps getSelectionPath() and getLastSelectedPathComponent() pointing at
		// the one node that closeStore and refresh act on.
		selmodel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		//pop up menu
		m_popupMenu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Refresh");
		menuItem.addActionListener(new RefreshListener());
		m_popupMenu.add(menuItem);
		// The listener keeps its own reference to this panel so it can reach m_popupMenu.
		PopupListener popupListener = new PopupListener(this);
		explorerTree.addMouseListener(popupListener);

		
		// add selection listener
		explorerTree.addTreeSelectionListener(this);
		// add listener for the model
		treeModel.addTreeModelListener(storesNode.storesTableModel);

		// set the viewport of this tree
		setViewportView(explorerTree);
	}

	// create a new store
	void createStore(int storeLocation, Object spec) {
		// Only a String or a Hashtable spec is expected; any other type is cast to Hashtable and
		// ends in the catch block.
		final Object node_spec = spec;
		StoreNode node = null;
		
		try {
			ExplorerClient.explorer.displayHourGlass();

			if (node_spec instanceof String)
				node = new StoreNode(storeLocation, (String) node_spec);
			else
				node = new StoreNode(storeLocation, (Hashtable) node_spec);	
		} catch (Exception e) {
		    	// On failure node stays null, nothing is inserted, and the hourglass set above is
		    	// not cancelled here.
		    	ExplorerClient.explorer.displayException(e);
		}
		// if no exception was thrown, insert the new store to the displayable
		// tree
		if (node != null) {
			final StoreNode node1 = node;
			// The tree model is changed and the hourglass cleared on the event thread, whichever
			// thread called createStore.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
					// The index comes from storesNode's child count, so the new store is appended
					// after the stores already open.
					treeModel.insertNodeInto(node1, storesNode, storesNode.getChildCount());
					// expand the store nodes 
					explorerTree.expandPath(new TreePath(storesNode.getPath()));
					ExplorerClient.explorer.cancelHourGlass();
				}
			});
		}
	}

	// close the current open store
	void closeStore() {

		// Does nothing when there is no selection or when the selected node is not a store.
		TreePath selectedPath = explorerTree.getSelectionPath();
		if (selectedPath == null)
			return;
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
		if (!(selectedNode instanceof StoreNode))
			return;
		closeStore((StoreNode) selectedNode);
	}

	//	close the given store node
	void closeStore(StoreNode storeNode) {
		//remove the node from the displayable tree
		DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
		// The node is taken out of the model before close() so the tree stops showing it first.
		treeModel.removeNodeFromParent(storeNode);
		storeNode.close();
	}

	
	/**
	 * Nodes that do not implement IRefreshableUINode, and an empty selection (null), are ignored.
	 */
	void refreshCurrentNode() {
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)explorerTree.getLastSelectedPathComponent();
		if (selectedNode instanceof IRefreshableUINode)
			((IRefreshableUINode)selectedNode).refreshUI();
	}
	
	public void valueChanged(TreeSelectionEvent e) {
		
		// while busy, prevent selection to happen
		if (ExplorerClient.explorer.isBusy) {
			// Setting the selection back fires this method again; oldPath toggles so that
			// re-entrant call only clears it instead of reverting once more.
			if (oldPath == null) {
				oldPath = e.getOldLeadSelectionPath();
				explorerTree.setSelectionPath(oldPath);
			} else {
				oldPath = null;
			}
			return;	
		}
		
		if (!e.isAddedPath())
			return;
		ExplorerClient.explorer.displayHourGlass();
		
		TreePath selectionPath = e.getPath();
		DefaultMutableTreeNode selectionNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
		
		// Blocks until the node's UI is ready; the result must be a JComponent for the split pane.
		Object nodeInitialized = ExplorerClient.explorer.waitUntilNodeInitialized(selectionNode);
	
		ExplorerClient.explorer.cancelHourGlass();
		
		ExplorerClient.explorer.splitPane.setRightComponent((JComponent) nodeInitialized);
		// Validate can move the divider, so its location is saved and put back afterward.
		int loc = ExplorerClient.explorer.splitPane.getDividerLocation();
		ExplorerClient.explorer.validate();
		ExplorerClient.explorer.splitPane.setDividerLocation(loc);
		ExplorerClient.explorer.repaint();
	}

	class RefreshListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			refreshCurrentNode();
		
		}
	}
	
	public static JTree explorerTree = null;
	public static TreePanel treePanel = null;; 
	
	TreePath oldPath;
	
	// system store node
	StoresNode storesNode = new StoresNode();
	
	JPopupMenu m_popupMenu = null;
	
	/**
	 * Static nested class, so it holds the owning panel explicitly.
	 */
	static class PopupListener extends MouseAdapter {
		
		private final TreePanel owner; 
		
		PopupListener(TreePanel treePanel) {
			this.owner = treePanel;
		}

		/**
		 * Popup triggers arrive on press on some platforms and on release on others, so both are
		 * checked.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) { 
				
				Object src = e.getSource();
				// No menu for an empty selection or for the root, whose path count is 1.
				if (!((src instanceof JTree) && (((JTree)src).getSelectionPath() != null)
						&& (((JTree)src).getSelectionPath().getPathCount() > 1)))
					return;
				
				owner.m_popupMenu.show(e.getComponent(),
					e.getX(), e.getY());
			}
		}
	}
}
