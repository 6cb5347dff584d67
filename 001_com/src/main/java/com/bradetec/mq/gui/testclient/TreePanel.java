package com.bradetec.mq.gui.testclient;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TopicSession;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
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
 * Displays the TestClient actions in a tree format
 */
public final class TreePanel
		extends JScrollPane
		implements TreeSelectionListener
{
	/**
	 * The tree whose root is brokersNode; broker, session and producer/consumer/browser nodes hang
	 * beneath it.
	 */
	protected JTree explorerTree;
	protected BrokersNode brokersNode;
	private TreePath oldPath;
	private TestClient m_parent;

	public TreePanel(final TestClient parent, String resource)
	{
		m_parent = parent;
		brokersNode = new BrokersNode(this);
		brokersNode.UI(resource);

		DefaultTreeModel treeModel = new DefaultTreeModel(brokersNode);
		treeModel.setAsksAllowsChildren(true);

		explorerTree = new JTree(treeModel);
		explorerTree.setRootVisible(true);
		explorerTree.setShowsRootHandles(false);
		explorerTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		explorerTree.addTreeSelectionListener(this);
		// The connection table model follows tree changes so it reflects broker nodes as they are
		// added and removed.
		treeModel.addTreeModelListener(brokersNode.connectionTableModel);
		setViewportView(explorerTree);
	}

	void createConnection(
			final JButton connectButton, 
			final String username, 
			final String password, 
			String providerURL,
            final String connectionFactoryName, 
			final Hashtable env)
	{
		try
		{
			// The hourglass and the disabled button are undone inside the invokeLater task on
			// success, or in the catch block on failure.
			m_parent.displayHourGlass();
			connectButton.setEnabled(false);
            
            // Connect to a broker via the JMS API
			final BrokerNode connectionNode = new BrokerNode(this, username, password, providerURL, connectionFactoryName, env);
			
			// Add the new node into the explorer tree and selectively expand nodes
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Add the new broker node into the tree model and expand it
					DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
					treeModel.insertNodeInto(connectionNode, brokersNode, brokersNode.getChildCount());
					// Each broker node's session table follows model events; closeConnection
					// removes this listener again.
					treeModel.addTreeModelListener(connectionNode.sessionTableModel);
					TreePath brokersPath = new TreePath(brokersNode.getPath());
					explorerTree.expandPath(brokersPath);
					TreePath brokerPath = new TreePath(connectionNode.getPath());
					explorerTree.expandPath(brokerPath);
					// Finish waiting mouse cursor
					m_parent.cancelHourGlass();
					connectButton.setEnabled(true);
					connectButton.requestFocus();
				}
			});
		}
		catch (Throwable t)
		{
			m_parent.displayException(t);
			connectButton.setEnabled(true);
			connectButton.requestFocus();
		}
	}

	void closeConnection(final BrokerNode brokerNode)
	{
		// If the selection lies inside the broker being removed, selection moves to row 0 (the
		// visible root), so the tree never keeps a selected path that is no longer in it.
		TreePath selectionPath = explorerTree.getSelectionPath();

		if ((selectionPath != null))
		{
			// Check if the connection node is part of the current selection path
			for (int i = selectionPath.getPathCount() - 1; i >= 0; i--)
			{
				Object element = selectionPath.getPathComponent(i);
				if (element == brokerNode)
				{
					explorerTree.setSelectionRow(0);
					explorerTree.requestFocus();
					break;
				}
			}
		}
		// Remove the broker node from the tree model and close the resources associated with it
		DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
		// Runs on the caller's thread, unlike the create methods, which defer their tree changes
		// with invokeLater.
		treeModel.removeNodeFromParent(brokerNode);
		treeModel.removeTreeModelListener(brokerNode.sessionTableModel);
		// Node resources are closed only after the node is detached and its listener removed.
		brokerNode.close();
	}

	void createSession(final String sessionName, final BrokerNode connectionNode, final int jmsSessionType, final boolean transacted, final int acknowledgeMode)
	{
		SessionNode sessionNode = null;

		try
		{
			m_parent.displayHourGlass();
			// Create a new session via the JMS API
			sessionNode = new SessionNode(this, sessionName, connectionNode, jmsSessionType, transacted, acknowledgeMode);
		}
		catch (Exception e)
		{
			m_parent.displayException(e);
		}
        
		// On failure the hourglass is cancelled in the catch block; on success the invokeLater task cancels it.
		if (sessionNode != null)
		{
			final SessionNode newNode = sessionNode;
			// Add the new session node into the explorer tree
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Add the new session node into the tree model and expand it
					DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
					treeModel.insertNodeInto(newNode, connectionNode, connectionNode.getChildCount());
					// Every session registers listeners for its producer and consumer tables;
					// closeSession removes them in the same way.
					treeModel.addTreeModelListener(newNode.producers.publisherTableModel);
					treeModel.addTreeModelListener(newNode.consumers.consumerTableModel);
					// Only queue sessions have browsers
					if (jmsSessionType == BrokerNode.QUEUESESSION)
						treeModel.addTreeModelListener(newNode.browsers.browserTableModel);
					TreePath brokerPath = new TreePath(connectionNode.getPath());
					explorerTree.expandPath(brokerPath);
					TreePath sessionPath = new TreePath(newNode.getPath());
					explorerTree.expandPath(sessionPath);
					// Finish waiting mouse cursor
					m_parent.cancelHourGlass();
				}
			});
		}
	}

	void closeSession(SessionNode sessionNode)
	{
		// Detach the session node from the explorer tree and close the resources associated with it
		DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
		treeModel.removeNodeFromParent(sessionNode);
		treeModel.removeTreeModelListener(sessionNode.producers.publisherTableModel);
		treeModel.removeTreeModelListener(sessionNode.consumers.consumerTableModel);
		// Must match the jmsSessionType test in createSession, or the browser listener is left
		// registered or the removal is unbalanced.
		if (sessionNode.sessionType == BrokerNode.QUEUESESSION)
			treeModel.removeTreeModelListener(sessionNode.browsers.browserTableModel);

		sessionNode.close();
	}

	void createConsumer(final SessionNode session, final String destinationName, final String selector, final boolean noLocal, final String subscriberName,
            final boolean durable, final boolean isTopic) throws JMSException
	{
		ConsumerNode consumerNode = null;
        
		try
		{
			// The session casts must match the session kind: a topic session for subscribers, a
			// queue session for receivers.
			if (isTopic)
				consumerNode = new SubscriberNode(this, (TopicSession) session.session, destinationName, selector, noLocal, subscriberName, durable);
			else
				consumerNode = new ReceiverNode(this, (QueueSession) session.session, destinationName, selector);
		}
		catch (JMSException jmse)
		{
			m_parent.displayException(jmse);
		}

		if (consumerNode != null)
		{
			final ConsumerNode newNode = consumerNode;
			// Add the new consumer node into the explorer tree and expand its parent
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
					// Consumers go under the session's consumers group node, appended last.
					treeModel.insertNodeInto(newNode, session.consumers, session.consumers.getChildCount());
					TreePath nodePath = new TreePath(session.consumers.getPath());
					explorerTree.expandPath(nodePath);
				}
			});
		}
	}

	void createBrowser(final SessionNode session, final String destinationName, final String selector) throws JMSException
	{
		BrowserNode browserNode = null;
		try
		{
			// The queue-session cast throws ClassCastException, which this catch does not handle,
			// if the session is not a queue session.
			browserNode = new BrowserNode(this, (QueueSession) session.session, destinationName, selector);
		}
		catch (JMSException jmse)
		{
			m_parent.displayException(jmse);
		}

		if (browserNode != null)
		{
			final BrowserNode newNode = browserNode;
			// Add the new browser node into the explorer tree and expand its parent
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
					treeModel.insertNodeInto(newNode, session.browsers, session.browsers.getChildCount());
					TreePath nodePath = new TreePath(session.browsers.getPath());
					explorerTree.expandPath(nodePath);
				}
			});
		}
	}

	void unsubscribeSubscriber(SessionNode sessionNode, SubscriberNode node)
	{
		DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
		treeModel.removeNodeFromParent(node);
		// The subscriber is closed before the unsubscribe call to the session.
		node.close();
		// Unsubscribe from the broker
		sessionNode.unsubscribe(node);
	}

    /**
     * Close the given consumer node
     * @param node the consumer node to remove from the explorer tree.
     */
	void closeConsumer(ConsumerNode node)
	{
		DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
		treeModel.removeNodeFromParent(node);
		node.close();
	}

    /**
     * Close the given browser node
     * @param node the browser node to remove from the explorer tree.
     */
	void closeBrowser(BrowserNode node)
	{
		DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
		treeModel.removeNodeFromParent(node);
		node.close();
	}

	void createProducer(final SessionNode session, final String destinationName) throws JMSException
	{
		ProducerNode producerNode = null;
		try
		{
			// Session type 0 is a topic session
			if (session.sessionType == BrokerNode.TOPICSESSION)
				producerNode = new PublisherNode(this, (TopicSession) session.session, destinationName);
			else
				producerNode = new SenderNode(this, (QueueSession) session.session, destinationName);
		}
		catch (JMSException jmse)
		{
			m_parent.displayException(jmse);
		}

		if (producerNode != null)
		{
			final ProducerNode newNode = producerNode;
			// Add the new producer node into the explorer tree and expand its parent
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
					treeModel.insertNodeInto(newNode, session.producers, session.producers.getChildCount());
					TreePath nodePath = new TreePath(session.producers.getPath());
					explorerTree.expandPath(nodePath);
				}
			});
		}
	}

	void closeProducer(ProducerNode node)
	{
		DefaultTreeModel treeModel = (DefaultTreeModel) explorerTree.getModel();
		treeModel.removeNodeFromParent(node);
		node.close();
	}

	// Forces the currenty selected node to refresh itself
	void refreshCurrentNode()
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) explorerTree.getLastSelectedPathComponent();

		// Nodes that are not IRefreshableUINode, and an empty selection (null), are ignored.
		if (node instanceof IRefreshableUINode)
			((IRefreshableUINode)node).refreshUI();
	}

	// Called whenever the user clicks on a different item in the tree
	public void valueChanged(TreeSelectionEvent tse)
	{
		// Prevent the user from "escaping" before the oldPath (if any) is restored
		if (m_parent.isBusy())
		{
			if (oldPath == null)
			{
				// This will fire another event
				oldPath = tse.getOldLeadSelectionPath();
				explorerTree.setSelectionPath(oldPath);
			}
			else
			{
				// This allows us to ignore the first event + ignore the current selection
				oldPath = null;
			}
			return;
		}

		// Update GUI to indicate explorer is busy building panel
		m_parent.displayHourGlass();
		// NOTE: Pick out the newly selected node from the TreeSelectionEvent
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tse.getPath().getLastPathComponent();
		// May block until the node's panel is built; the hourglass covers this wait.
		Object comp = m_parent.waitUntilNodeInitialized(treeNode);
		m_parent.enableRefeshMenuItem(treeNode);
		// Restore mouse cursor to default
		m_parent.cancelHourGlass();
		// Update GUI to display new info
		m_parent.splitPane.setRightComponent((JComponent) comp);
		// Remember the divider location
		int divider = m_parent.splitPane.getDividerLocation();
		// Lay out the components
		m_parent.validate();
		// Restore the divider location
		m_parent.splitPane.setDividerLocation(divider);
		// Repaint the frame
		m_parent.repaint();
	}
    
    /** declare a protected getter for getting our parent frame */
    protected JFrame getFrame()
    { 
        return m_parent; 
    }
    
    /** declare a protected getter for getting the TestClient*/
    protected TestClient getTestClient()
    { 
        return m_parent; 
    }
    
}
