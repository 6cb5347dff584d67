/*
 * Represents the "Browsers" tree node under a session, whose panel both creates queue browsers and
 * lists the ones already open. The Create button checks the queue name and hands the owning
 * SessionNode, queue and selector to TreePanel.createBrowser. BrowserTableModel, acting as a
 * TreeModelListener, adds a table row when a BrowserNode is inserted under this node and removes
 * it when the node is removed. Selecting a row enables Close, which passes that BrowserNode to
 * TreePanel.closeBrowser. The node fields browserTable, browserTableModel, selectedRow and
 * closeButton are shared by the UI, its listeners and the table model.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.jms.JMSException;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import progress.message.jimpl.Queue;

final class BrowsersNode extends DefaultMutableTreeNode
{
	protected TreePanel m_parent = null;
	        
	BrowsersNode(TreePanel parent)
	{
	   	m_parent = parent;
		// The UI reads browserTable, browserTableModel and closeButton. Those field initializers
		// have already run by the time this constructor body executes.
		super.setUserObject(new BrowsersNode.UI(this));
	}        
	         
	public String toString()
	{
		return prAccessor.getString("Browsers");
	}  
	
	/**
	 * Reports false while no browsers exist, so the tree draws this node as a leaf.
	 */
	public boolean getAllowsChildren() 
	{
		return ((getChildCount() > 0)?true:false);
    }
          
	static final class UI extends JPanel
	{
		final BrowsersNode browsersNode;
		private JButton createBrowserButton;
		private JButton clearButton;      
		private JTextField browserTextField;
		private JTextField msgSelectorTextField;

		UI(final BrowsersNode node)
		{
			browsersNode = node;
	   
			createBrowserButton = new JButton(prAccessor.getString("Create"));
			clearButton = new JButton(prAccessor.getString("Clear"));      
			browserTextField = new JTextField();
			msgSelectorTextField = new JTextField();

			//create browser panel
			JPanel labelPanel = new JPanel();
			JLabel queueNameLabel = new JLabel();
			labelPanel.setLayout(new GridLayout(2,1));
			queueNameLabel.setText(prAccessor.getString("Queue: "));
			queueNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			labelPanel.add(queueNameLabel);

			JLabel msgSelectorLabel = new JLabel(prAccessor.getString("Message Selector: "));
			msgSelectorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			labelPanel.add(msgSelectorLabel);

			JPanel textPanel = new JPanel();
			textPanel.setLayout(new GridLayout(2,1));
			textPanel.add(browserTextField);
			textPanel.add(msgSelectorTextField);

			JPanel entryPanel = new JPanel(new BorderLayout());
			entryPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			entryPanel.add(labelPanel, BorderLayout.WEST);
			entryPanel.add(textPanel, BorderLayout.CENTER);

			JPanel createbrowserPanel = new JPanel();
			createbrowserPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			createbrowserPanel.setLayout(new GridLayout(2,1));
			if (StaticConstants.showMnemonics) createBrowserButton.setMnemonic('c');
			createBrowserButton.addActionListener(new OnNewBrowser());
			createbrowserPanel.add(createBrowserButton);  
			if (StaticConstants.showMnemonics) clearButton.setMnemonic('l');
			clearButton.addActionListener(new OnReset());
			createbrowserPanel.add(clearButton);

			JPanel createbrowserOverPanel = new JPanel(new BorderLayout());        
			createbrowserOverPanel.setBorder(new TitledBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), prAccessor.getString("Create New Browser")));
			createbrowserOverPanel.add(entryPanel, BorderLayout.CENTER);
			createbrowserOverPanel.add(createbrowserPanel, BorderLayout.EAST);  

			JPanel step1Panel = new JPanel(new BorderLayout());
			step1Panel.add(createbrowserOverPanel, BorderLayout.CENTER);

			// Single selection keeps selectedRow pointing at the one browser that Close acts on.
			node.browserTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Ask to be notified of selection changes.
			javax.swing.ListSelectionModel rowSM = node.browserTable.getSelectionModel();
			rowSM.addListSelectionListener(new ListSelectionListener() 
		    { 
				public void valueChanged(ListSelectionEvent e) 
				{
					ListSelectionModel lsm = (ListSelectionModel)e.getSource();
					if (lsm.isSelectionEmpty()) 
					{
						node.selectedRow = -1;
						node.closeButton.setEnabled(false);      
					}
					else
					{
						node.selectedRow = lsm.getMinSelectionIndex(); 
						// Stores the selected node in theBrowser. Close is enabled only when the
						// row actually holds a BrowserNode.
						node.theBrowser = (BrowserNode)node.browserTableModel.getValueAt(node.selectedRow, 0); 
						if (node.theBrowser != null) 
							node.closeButton.setEnabled(true);
					}
				}
			});

			node.browserTable.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{           
					// Tab key presses are handed to tabSupport only when
					// StaticConstants.use11Workarounds is set. Otherwise the table's own handling
					// applies.
					if (e.getKeyCode() == KeyEvent.VK_TAB && StaticConstants.use11Workarounds)
						node.m_parent.getTestClient().tabSupport(node.browserTable, e);
				}
			});

			JScrollPane scrollPane = new JScrollPane(node.browserTable);
			JPanel p = new JPanel(new BorderLayout());  
			p.add(scrollPane, BorderLayout.CENTER);

			if (StaticConstants.showMnemonics) node.closeButton.setMnemonic('s');
			// Close stays disabled until a row is selected.
			node.closeButton.setEnabled(false);
			node.closeButton.addActionListener(new OnClose());
			JPanel b = new JPanel();
			b.add(node.closeButton);
			JPanel b2 = new JPanel(new BorderLayout());        
			b2.add(b, BorderLayout.EAST);
			p.add(b2, BorderLayout.SOUTH);

			JPanel p2 = new JPanel(new BorderLayout(10,10));
			p2.add(new JSeparator(), BorderLayout.NORTH);
			p2.add(p, BorderLayout.CENTER);

			//add panels to pane
			setLayout(new BorderLayout(10, 10));
			setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS);
			setBorder(new EmptyBorder(5, 5, 0, 5));
			add(step1Panel, BorderLayout.NORTH);
			add(p2, BorderLayout.CENTER);
		}

		final class OnNewBrowser implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				// The parent of this node must be a SessionNode, since the browser is created on
				// that session.
				SessionNode session = (SessionNode)browsersNode.getParent();
				String q = browserTextField.getText();

				// An empty queue name is rejected before the hourglass is shown. Text made only of
				// spaces is not empty, so it passes this check.
				if (q.length() == 0)
				{
					JOptionPane.showMessageDialog(browsersNode.m_parent.getFrame(), prAccessor.getString("Please enter a queue name."), StaticConstants.ALERT, JOptionPane.ERROR_MESSAGE);
					return;
				}
				browsersNode.m_parent.getTestClient().displayHourGlass();

				String msgSelector = msgSelectorTextField.getText();
				// An empty selector becomes null, so the browser is created without a selector.
				if (msgSelector.equals(""))
					msgSelector = null;
				
				try
				{
					// validates the queue name
					new Queue(q);
					// A JMSException from either the Queue check or createBrowser is shown through
					// displayException. The hourglass is then cancelled after success or such an
					// exception.
					browsersNode.m_parent.createBrowser(session, q, msgSelector);
				}
				catch (JMSException jmsex)
				{
					browsersNode.m_parent.getTestClient().displayException(jmsex);
				}
				browsersNode.m_parent.getTestClient().cancelHourGlass();
			}        
        }

        /**
         * Empties both entry fields; existing browsers are not affected.
         */
        final class OnReset implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                browserTextField.setText("");             
                msgSelectorTextField.setText("");             
            }
        }        
        
        final class OnUnsubscribe implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                SubscriberNode aSubscriberNode = (SubscriberNode)browsersNode.browserTableModel.getValueAt(browsersNode.selectedRow, 0);

                if (aSubscriberNode != null)
                {
                    SessionNode session = (SessionNode)browsersNode.getParent();
                    browsersNode.m_parent.unsubscribeSubscriber(session, aSubscriberNode);
                }
            }
        }        

        final class OnClose implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                // Does nothing without a selection. Otherwise it closes the selected browser
                // through TreePanel and disables the button again.
                if (browsersNode.selectedRow >= 0)
                {                
                    BrowserNode aBrowserNode = (BrowserNode)browsersNode.browserTableModel.getValueAt(browsersNode.selectedRow, 0); 
                    if (aBrowserNode != null)
                    {
                        browsersNode.m_parent.closeBrowser(aBrowserNode);
                        browsersNode.closeButton.setEnabled(false);   
                    }
                }
            }
        }      
    }

	/**
	 * Keeps the table in step with this node's BrowserNode children. Tree events whose path does
	 * not end at this node are ignored, and change and structure events cause no update here.
	 */
	static final class BrowserTableModel extends DefaultTableModel implements TreeModelListener
	{
		private final BrowsersNode browsersNode;
		BrowserTableModel(final BrowsersNode node) 
		{
			browsersNode = node;                               
		}
		public String getColumnName(int i)
		{
			return prAccessor.getString("Established Browsers");
		}
		public int getColumnCount()
		{
			return 1;
		}
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		public void treeNodesChanged(TreeModelEvent treemodelevent)
		{
			if (treemodelevent.getTreePath().getLastPathComponent() != browsersNode)
				return;
		}
	
		public void treeNodesInserted(TreeModelEvent treemodelevent)
		{
		   TreePath path = treemodelevent.getTreePath();
		   Object o = path.getLastPathComponent();
         if (o != browsersNode)
				return;
			
			// Only the first child in the event is added as a row, through the node's shared
			// one-slot rowData array.
			browsersNode.rowData[0] = (BrowserNode)treemodelevent.getChildren()[0];
			browsersNode.browserTableModel.addRow(browsersNode.rowData);         
		}

		public void treeNodesRemoved(TreeModelEvent treemodelevent)
		{
			if (treemodelevent.getTreePath().getLastPathComponent() != browsersNode)
				return;
			
			final BrowserNode removedNode = (BrowserNode)treemodelevent.getChildren()[0];
			// The row is looked up and removed in a later event-queue task. Rows are matched to
			// the removed BrowserNode by identity.
			SwingUtilities.invokeLater
			(
				new Runnable() 
				{
					public void run()
					{         
						for (int i = 0; i < browsersNode.browserTableModel.getRowCount(); i++)
						{ 
							if (removedNode == (BrowserNode)browsersNode.browserTableModel.getValueAt(i, 0)) 
							{
								browsersNode.browserTableModel.removeRow(i);
								// If the removed row was the selected one, Close is disabled
								// because nothing remains to close.
								if (i == browsersNode.selectedRow)
									browsersNode.closeButton.setEnabled(false);
							}
						}
					}
				}
			);  
		}
		
		public void treeStructureChanged(TreeModelEvent treemodelevent)
		{
			if (treemodelevent.getTreePath().getLastPathComponent() != browsersNode)
				return;
		}        
	}   
    	      
    protected BrowserTableModel browserTableModel = new BrowserTableModel(this); 
    JTable browserTable = new JTable(browserTableModel);         
	/**
	 * Index of the selected table row, or -1 when none is selected.
	 */
	int selectedRow = -1;
    private Object rowData[] = new Object[1];
    /**
     * The BrowserNode from the last non-empty selection. It is not cleared when the selection
     * empties.
     */
    BrowserNode theBrowser = null;
    JButton closeButton = new JButton(prAccessor.getString("Close"));
}
