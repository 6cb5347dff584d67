/*
 * Defines the tree node that lists a session's producers and the panel for creating and closing
 * them. UI reads a topic or queue name, and topic sessions also get a browse button that opens a
 * topic picker. Create asks the TreePanel to build a producer under the parent SessionNode.
 * ProducerTableModel listens to tree-model events and adds or removes table rows as producer nodes
 * appear under or leave this node, so the table follows the tree rather than the buttons. The UI
 * and the table model share the table, selected row, chosen producer and Close button, all held as
 * fields on the node.
 */
package com.bradetec.mq.gui.testclient;

import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JMultiTopicHelperDialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.jclient.DestinationFactory;

/**
 * isTopicSession, supplied by subclasses, picks the Topic or Queue label, the Sender or Publisher
 * wording, whether the browse button appears and the table column name.
 */
abstract class ProducersNode
    extends DefaultMutableTreeNode {

	protected TreePanel m_parent;
			
    public ProducersNode(TreePanel newParent) {
        super ();
        m_parent = newParent;
    }
    
    public abstract String toString  ();
    public abstract boolean getAllowsChildren();
    public abstract boolean isTopicSession();

    /**
     * Wires listeners onto the node's own publisherTable and closeButton, so those fields must
     * already be initialized when the panel is built.
     */
    static final class UI extends JPanel {
        private JButton createProducerButton;
        private JButton clearButton;
        JTextField producerTextField;
        final ProducersNode producersNode;

        UI(final ProducersNode theNode) {
            
            producersNode = theNode;
            createProducerButton = new JButton(TestClient.prAccessor.getString("Create"));
            clearButton = new JButton(TestClient.prAccessor.getString("Clear"));
            producerTextField = new JTextField();

            JPanel prodLabelsPanel = new JPanel(new GridLayout(2,1));
            JLabel label = new JLabel();
            if (theNode.isTopicSession()) {
                label.setText(TestClient.prAccessor.getString("Topic: "));
            } else {
                label.setText(TestClient.prAccessor.getString("Queue: "));
            }
            prodLabelsPanel.add(label);
            prodLabelsPanel.add(Box.createGlue());

            JPanel prodFieldsPanel = new JPanel(new GridLayout(2,1));
            if (theNode.isTopicSession()) {
                JPanel topicPublisherFieldPanel = new JPanel();
                JBrowseButton browseButton = new JBrowseButton();
                // Passes the typed text to the picker as a Topic when the field is not empty,
                // otherwise null; on close command 0 the picked topic's name replaces the field
                // text. A JMSException, such as one from creating the topic, is dropped and the
                // field stays as it was.
                browseButton.addActionListener( new ActionListener()
                {
                	public void actionPerformed(ActionEvent e)
                	{
                		try
						{
                			String s = producerTextField.getText();
                			Topic t = (s.length() > 0) ? DestinationFactory.createTopic(s) : null;
							
							JMultiTopicHelperDialog dlg = new JMultiTopicHelperDialog((JMAFrame) null, false, t, 2);
							dlg.pack();
							dlg.setResizable(false);
							dlg.setVisible(true);
                    		
                    		int closeCommand = dlg.getCloseCommand();
                    		if ( closeCommand == 0 )
                    		{
	                    		Topic result = dlg.getResult();
	                    		producerTextField.setText(result.getTopicName());
                    		}
						}
						catch ( JMSException e1 )
						{
							// ignore it
						}
                	}
                } );
                
                topicPublisherFieldPanel.setLayout( new BorderLayout());
                topicPublisherFieldPanel.add(producerTextField, BorderLayout.CENTER);
                topicPublisherFieldPanel.add(browseButton, BorderLayout.EAST);
                prodFieldsPanel.add(topicPublisherFieldPanel);
            } else {
                prodFieldsPanel.add(producerTextField);
            }
            prodFieldsPanel.add(Box.createGlue());
            
            JPanel prodLabelsFieldsPanel = new JPanel(new BorderLayout());
            prodLabelsFieldsPanel.add(prodLabelsPanel, BorderLayout.WEST);
            prodLabelsFieldsPanel.add(prodFieldsPanel, BorderLayout.CENTER);

            JPanel buttonsPanel = new JPanel(new GridLayout(2,1,5,5));
            buttonsPanel.setBorder(new EmptyBorder(0,5,0,0));
            if (StaticConstants.showMnemonics)
                createProducerButton.setMnemonic('c');
            createProducerButton.addActionListener(new OnNewProducer());
            buttonsPanel.add(createProducerButton);

            if (StaticConstants.showMnemonics)
                clearButton.setMnemonic('l');
            clearButton.addActionListener(new OnReset());
            buttonsPanel.add(clearButton);

            JPanel PPTopPanel = new JPanel(new BorderLayout(5, 5));

            // name of producer here
            String producerString = TestClient.prAccessor.getString("Sender");
            if (theNode.isTopicSession()) {
                producerString = TestClient.prAccessor.getString("Publisher");
            }
            Object[] args = { producerString };

            // The lookup key joins "Create New " with the Sender or Publisher text already looked
            // up above.
            PPTopPanel.setBorder(new TitledBorder(
                    new SoftBevelBorder(SoftBevelBorder.LOWERED),
                    TestClient.prAccessor.getString("Create New " + producerString)));
            // The titled bevel is wrapped in a CompoundBorder so that a 5-pixel empty margin sits
            // inside the title frame.
            Border temp = PPTopPanel.getBorder();
            PPTopPanel.setBorder(new CompoundBorder(temp, new EmptyBorder(5, 5, 5, 5)));
            PPTopPanel.add(prodLabelsFieldsPanel, BorderLayout.CENTER);
            PPTopPanel.add(buttonsPanel, BorderLayout.EAST);

            JPanel ppMainPanel = new JPanel(new BorderLayout());
            ppMainPanel.setBorder(new EmptyBorder(0, 0, 10, 0));
            ppMainPanel.add(PPTopPanel, BorderLayout.CENTER);

            // With single selection, getMinSelectionIndex is the one selected row. Selecting a row
            // caches its index and the ProducerNode in column 0, and enables Close if that value
            // is not null. Clearing the selection sets selectedRow to -1 but leaves Close's
            // enabled state as it is, which is why OnClose checks selectedRow first.
            theNode.publisherTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            theNode.publisherTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                        if (!lsm.isSelectionEmpty()) {
                            producersNode.selectedRow = lsm.getMinSelectionIndex();
                            producersNode.theProducer = (ProducerNode)producersNode.publisherTableModel.getValueAt(
                                    producersNode.selectedRow, 0);
                            if (producersNode.theProducer != null)
                                producersNode.closeButton.setEnabled(true);
                        } else {
                            producersNode.selectedRow = -1;
                        }
                    }
                });

            // The Tab key is passed to the test client's tabSupport only when use11Workarounds is
            // on; otherwise the table keeps its default Tab handling.
            theNode.publisherTable.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() ==  KeyEvent.VK_TAB && StaticConstants.use11Workarounds)
                            producersNode.m_parent.getTestClient().tabSupport(producersNode.publisherTable, e);
                    }
                });

            JScrollPane scrollPane = new JScrollPane(theNode.publisherTable);

            JPanel tablePanel = new JPanel(new BorderLayout(10, 10));
            JSeparator separator = new JSeparator();
            tablePanel.add(separator, BorderLayout.NORTH);
            tablePanel.add(scrollPane, BorderLayout.CENTER);

            JPanel closeButtonPanel = new JPanel(new BorderLayout());

            if (StaticConstants.showMnemonics)
                theNode.closeButton.setMnemonic('s');
            // Close starts disabled and is enabled only by the selection listener, once a row
            // holding a producer is picked.
            theNode.closeButton.setEnabled(false);
            theNode.closeButton.addActionListener(new OnClose());
            closeButtonPanel.setBorder(new EmptyBorder(0,0,5,5));
            closeButtonPanel.add(theNode.closeButton, BorderLayout.EAST);

            JPanel outerTablePanel = new JPanel(new BorderLayout(5, 5));
            outerTablePanel.add(tablePanel, BorderLayout.CENTER);
            outerTablePanel.add(closeButtonPanel, BorderLayout.SOUTH);

            setLayout(new BorderLayout());
            setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS);
            setBorder(new EmptyBorder(5, 5, 0, 5));
            add(ppMainPanel, BorderLayout.NORTH);
            add(outerTablePanel, BorderLayout.CENTER);
        }

        /**
         * An empty name shows an error whose wording depends on whether this node is a
         * PublishersNode, and nothing is created; a name made of spaces passes this check.
         * Otherwise the cursor is set to the hour glass, createProducer is called and the cursor
         * is restored, with a JMSException shown in a dialog. This handler adds no table row
         * itself; rows are added only by treeNodesInserted.
         */
        final class OnNewProducer implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                String theName = producerTextField.getText();
                if (theName.length() == 0) {
                    if (producersNode instanceof PublishersNode) {
                        JOptionPane.showMessageDialog(
                                producersNode.m_parent.getFrame(), 
                                TestClient.prAccessor.getString(
                                        "Please enter a topic name."),
                                StaticConstants.ALERT,
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(
                                producersNode.m_parent.getFrame(), 
                                TestClient.prAccessor.getString(
                                        "Please enter a queue name."),
                                StaticConstants.ALERT,
                                JOptionPane.ERROR_MESSAGE);
                    }
                    return;
                }

                //set it to be the hour glass cursor while we are doing stuff.
                producersNode.m_parent.getTestClient().displayHourGlass();
    
                try {
                    // This cast requires the node's tree parent to be a SessionNode;
                    // createProducer receives that session node and the typed name.
                    SessionNode sessionNode = (SessionNode)producersNode.getParent();
	                producersNode.m_parent.createProducer(sessionNode, theName);
                } catch (JMSException jmsE) {
                    // something wrong, raise this to the user
                    JOptionPane.showMessageDialog(producersNode.m_parent,
                            "Error creating producer: " + jmsE.toString());
                }
                //set it back to default cursor when we are done with critical section
                producersNode.m_parent.getTestClient().cancelHourGlass();
            }
        }

        final class OnReset implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                producerTextField.setText("");
            }
        }

        /**
         * The producer is read again from the table at selectedRow instead of using the cached
         * theProducer, so Close acts on the row's current contents. The button is disabled after
         * the request, and the row leaves the table only through treeNodesRemoved.
         */
        final class OnClose implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                
                // nothing selected, nothing to close
                if (producersNode.selectedRow < 0)
                    return;

                producersNode.theProducer = (ProducerNode)producersNode.publisherTableModel.getValueAt(
                        producersNode.selectedRow, 0);

                if ( producersNode.theProducer != null )
                {   
	                // tell our parent to close the producer
	                producersNode.m_parent.closeProducer(producersNode.theProducer);
                    producersNode.closeButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * A single read-only column whose header reads Established Publishers or Established Senders
     * depending on the session type. As a TreeModelListener, it changes rows only for events whose
     * path ends at this node, and it uses only the first child in each event.
     */
    static final class ProducerTableModel
        extends DefaultTableModel implements TreeModelListener {
            
        final ProducersNode producersNode;

        ProducerTableModel(final ProducersNode theNode) {
            producersNode = theNode;
        }

        public String getColumnName(int column) {
            if (producersNode.isTopicSession()) {
                return TestClient.prAccessor.getString("Established Publishers");
            }

            return TestClient.prAccessor.getString("Established Senders");
        }

        public int getColumnCount() {
            return 1;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public void treeNodesChanged(TreeModelEvent e) {
            // node changes are not handled
            Object lastComp = e.getTreePath().getLastPathComponent();
            
            if (lastComp == producersNode) {
            }
        }

        /**
         * DefaultTableModel.addRow copies the array's contents into a new row, so the one shared
         * rowData array can be reused for every insert.
         */
        public void treeNodesInserted(TreeModelEvent e) {
            Object lastComp = e.getTreePath().getLastPathComponent();
            
            if (lastComp == producersNode) {
                // cast child to producer
                producersNode.rowData[0] = (ProducerNode)e.getChildren()[0];
                producersNode.publisherTableModel.addRow(producersNode.rowData);
            }
        }

        public void treeNodesRemoved(TreeModelEvent e) {
            Object lastComp = e.getTreePath().getLastPathComponent();
            
            // The removed child is taken from the event now, but the search and removal run later
            // on the event-dispatch thread. Rows are matched by identity, and if the removed row
            // is the selected one, Close is disabled.
            if (lastComp == producersNode) {
                final ProducerNode producer = (ProducerNode)e.getChildren()[0];
                // run through the existing rows, find the producer, and remove that row
                SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						for (int i = 0; i < producersNode.publisherTableModel.getRowCount(); i++) {
		                    ProducerNode node = (ProducerNode)producersNode.publisherTableModel.getValueAt(i, 0);
		                    if ( producer == node  ) {
		                        producersNode.publisherTableModel.removeRow(i);
		                        if ( i == producersNode.selectedRow ) {
	                                producersNode.closeButton.setEnabled(false);
		                        }
		                    }
		                }
					}                 
		        });                
            }
        }

        public void treeStructureChanged(TreeModelEvent e) {
            Object lastComp = e.getTreePath().getLastPathComponent();
            
            if (lastComp == producersNode) {
            }
        }
    }

    /**
     * Field initializers run in textual order, so publisherTableModel exists before publisherTable
     * is built on it.
     */
    protected ProducerTableModel publisherTableModel =
        new ProducerTableModel(this);
    JTable publisherTable = new JTable(publisherTableModel);
    /**
     * -1 means no row is selected; OnClose returns early on any negative value.
     */
    int selectedRow = -1;
    private Object[] rowData = new Object[1];
    /**
     * Last producer read from the selected row; both the selection listener and OnClose set it.
     */
    ProducerNode theProducer = null; 
    JButton closeButton = new JButton(TestClient.prAccessor.getString("Close"));    
}
