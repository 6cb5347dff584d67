package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.zclient.FastVector;

/**
 * The main frame of the JMS test client.
 */
public class TestClient extends JFrame
{

   /**
    * Entry point of the application. 
    *
    * @param args the command line arguments passed in. 
    *             This class does not use any command line argument.
    */
    public static void main(String[] args)
    {
        try
        {
            // Look-and-feel failures are shown to the user but do not stop start-up; the client
            // then runs with the default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());   
            UIManager.put("ComboBox.background",     UIManager.get("TextField.background"));
            UIManager.put("ScrollBar.track",         UIManager.get("ScrollBar.background"));
         }
        catch(Exception exc)
        {
            JOptionPane.showMessageDialog( null, "Unable to initialize the UI: "+ exc.toString());
        }

        // The constructor builds and shows the frame itself, so the flag below is set after the
        // window is already visible.
        TestClient explorer = new TestClient();
        // application has to close the frame on exit
        explorer.m_bStandAloneApp = true; // for us to know we have to call exit on close
    } // main() 




    /**
     * Constructor.
     */
    public TestClient()
    {
        // Creates a frame with the title "JMS Test Client".
        super(" "+prAccessor.getString("JMS Test Client"));
			
        // Sets the image of the icon in the top-left corner of the frame.
        setIconImage(Images.EXPLORER_ICON.getImage());

        // Specifies that nothing happens in response to a close request.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);



        // Adds a window listener to handle the case of when the frame is closed,
        // either programmatically or by user activity.
        addWindowListener(new WindowAdapter()
        {
            // Overrides the windowClosing() method from the WindowAdapter class.
            public void windowClosing(WindowEvent evt)
            {
                
                // The question is asked only while at least one broker node exists; anything but
                // YES, including closing the dialog, cancels the exit.
                if (m_treePanel.brokersNode.getChildCount() > 0 && 
                    JOptionPane.showConfirmDialog(TestClient.this, "There are active broker connections.\nAre you sure you want to exit?", 
                                                  "Exit TestClient",
                                                  JOptionPane.YES_NO_OPTION, 
                                                  JOptionPane.QUESTION_MESSAGE) 
                    != JOptionPane.YES_OPTION)
                {
                    return;
                }

                exit();
            }

        });


        
        // Create the two panels, and link them together in the split pane.
        JPanel topPanel = new JPanel();

        // The tree panel must exist before the split pane, since its brokersNode supplies the
        // right-hand component.
        m_treePanel = new TreePanel( this, priorCon);




        // The right side of the split pane is the UI of the brokers node, so that node's m_ui must
        // be built by the TreePanel constructor.
        splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, m_treePanel, m_treePanel.brokersNode.m_ui);


        splitPane.setDividerSize(StaticConstants.use11Workarounds ? 1 :2);
        splitPane.setDividerLocation(SPLIT_PANE_LOCATION);

        topPanel.setLayout( new BorderLayout() );
        topPanel.add(splitPane, BorderLayout.CENTER  );
        getContentPane().add(topPanel);


        //*** Creates the menu bar for this window.
        JMenuBar menuBar = new JMenuBar();



        //*** Creates the File menu.
        JMenu              explorerMenu   = new JMenu(prAccessor.getString("File"));
        JMenuItem          exitMenuItem   = new JMenuItem(prAccessor.getString("Exit"));



        //*** Creates the View menu.
        JMenu viewMenu   = new JMenu(prAccessor.getString("View"));
        // The text is looked up twice: the result of the first lookup is used as the key of the
        // second.
        refreshMenuItem = new JMenuItem(prAccessor.getString(prAccessor.getString("Refresh")));

        //*** Creates the Help menu.
        JMenu              helpMenu       = new JMenu(prAccessor.getString("Help"));
        JMenuItem          aboutMenuItem  = new JMenuItem(prAccessor.getString(prAccessor.getString("About...")));


        // Explorer menu.
        explorerMenu.add(exitMenuItem);
        
        exitMenuItem.addActionListener(new ExitHandler());



        // View menu.
        viewMenu.add( refreshMenuItem );
        refreshMenuItem.addActionListener(new RefreshHandler() );

        // Help menu.
        helpMenu.add(aboutMenuItem);
        aboutMenuItem.addActionListener(new AboutHandler());

        // Add the menus to the menu bar.
        menuBar.add(explorerMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);

        // Add the menu bar to the frame.
        setJMenuBar( menuBar );
        
        // Mnemonics are only set when StaticConstants.showMnemonics is true; otherwise the menus
        // have no keyboard shortcuts.
        if ( StaticConstants.showMnemonics) 
		{
	        exitMenuItem.setMnemonic('x');
	        explorerMenu.setMnemonic('e');
            viewMenu.setMnemonic('v');
	        refreshMenuItem.setMnemonic('r');
	        helpMenu.setMnemonic('h');
	        aboutMenuItem.setMnemonic('a');
		}


        // Sets the size and location of the main window.
        pack();
        setLocation(THIS_FRAME_LOCATION);
        // setSize after pack overrides the packed size, so the window always opens at 800 by 600
        // at 50,50.
        setSize(THIS_FRAME_SIZE);

        // Displays the main window.
        setVisible(true);

        // Needed to allow keyboard selection of a top-level element.
        m_treePanel.explorerTree.setSelectionRow(0);
        // Selecting row 0 and taking focus lets the keyboard reach the top-level tree element
        // without a mouse click.
        m_treePanel.explorerTree.requestFocus();


        //needed to keep stuff from changing width, ie scrolling on top of each other or truncating

        splitPane.setDividerLocation(SPLIT_PANE_LOCATION);
	
    }


    private void exit()
    {
        // release the brokers to avoid problems with their TreeNodes 
        int i=0;
        // Copies the broker children into an array before closing any, because closing a
        // connection can remove its node from brokersNode and would upset a live enumeration.
        BrokerNode bn[] = new BrokerNode[m_treePanel.brokersNode.getChildCount() ];
        Enumeration en = m_treePanel.brokersNode.children();

        while (en.hasMoreElements())
        {
            bn[i++] = (BrokerNode) en.nextElement();
        }

        // Closes the brokers in reverse order, from the last child to the first; i starts at the
        // number of children copied.
        for (i = i-1; i >= 0; --i)
        {
            m_treePanel.closeConnection (bn[i]);
        }

        setVisible(false);
        dispose();

        // System.exit is called only when started through main; when embedded, the frame is just
        // disposed and the host JVM keeps running.
        if(m_bStandAloneApp)
            System.exit(0);

    }


    /**
     * applies the default settings to a component; tables get fixed column order,
     * automatic column resizing and a minimum column width.
     */
    public void applyDefaultLookAndFeel(JComponent jc)
    { 
        //process tableheader 
        if(jc instanceof JTable)
        {
            ((JTable) jc).getTableHeader().setReorderingAllowed(false);

            ((JTable) jc).setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS );

            for(int j=((JTable) jc).getColumnCount()-1; j>=0; --j)
            { 
                TableColumn tc=((JTable) jc).getColumn( ((JTable) jc).getColumnName(j));
                tc.setMinWidth(20);
            }
        }
    }




    
    

    
    /**
     * displays the hourglass cursor. To cancel the hourglass, call cancelHourGlass.
     */
    public void displayHourGlass()
    {
        // The check and set of isBusy happen together under the lock, so two callers cannot both
        // start a flasher thread.
        synchronized(this)
        {
            if(isBusy ) return; // do not reschedule another blinker
            isBusy=true;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The thread only sleeps until it is interrupted; it changes no cursor, and
        // cancelHourGlass ends it by interrupting it.
        flasher = new Thread()
        {
            public void run()
            {
                try
                {
                    sleep(500); 
                    for(;;)
                    {
                        sleep(1000);
                        sleep(200);
                    }
                }
                catch(InterruptedException ie)
                {
                    return;
                }
            }

        };

        // As a daemon the thread never keeps the JVM alive after the frame is disposed.
        flasher.setDaemon(true);
        flasher.setPriority(Thread.MAX_PRIORITY); 
        flasher.start();

    }


    /**
     * returns whether the mouse hourglass is on
     */
    public boolean isBusy()
    {
        return isBusy;
    }   



    /**
     * cancels the mouse hourglass after it has been started with a call to displayHourGlass.
     */
    public void cancelHourGlass()
    {
        // The cursor reset and the clearing of isBusy run even when no flasher was ever started,
        // so calling this without displayHourGlass is harmless.
        if(flasher!=null && flasher.isAlive() )flasher.interrupt();
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        synchronized(this){isBusy=false;}
    }




    /**
     * utility function, To display any unexpected exceptions in the gui, 
     * or for debugging errors, call this function with your Throwable.
     * If StaticConstants.showStackTrace is true, this method will
     * dump the stacktrace of your Throwable to the screen.
     * @param e Throwable
     */
    public void displayException( Throwable e ) 
    {        
        // Any hourglass still showing is cleared first, so the error dialog is never shown under a
        // wait cursor.
        cancelHourGlass(); //just in case we forgot

        // give visual cue that we are done processing.

        if ( StaticConstants.showStackTrace ) 
        {
            e.printStackTrace();
        }
        
        // If the message is null or empty, the exception's toString plus a "no information" note
        // is shown instead.
        JOptionPane.showMessageDialog( this, e.getMessage()!=null && e.getMessage().length()>0 ?
                                             e.getMessage() :
                                             e.toString()+ " " + prAccessor.getString("(no information)"), 
                                       StaticConstants.ALERT, 
                                       JOptionPane.ERROR_MESSAGE );
        

    } // displayException()




    /**
     * Utility function to clear a JTable.
     */
    public void clearTable( JTable table)
    {

        // The table model must be a DefaultTableModel, or this cast throws ClassCastException.
        DefaultTableModel dtm = ((DefaultTableModel) table.getModel());
        synchronized(dtm)
        {
            // Rows are removed from the last to the first so that the remaining indices do not
            // shift during the loop.
            for (int i=dtm.getRowCount()-1; i >=0; --i)  dtm.removeRow(i);
        }

    } // clearTable() 




    /**
     * Utility function to populate a JTable.
     * @param table     the table to populate.
     * @param data      the list of data to use to populate the table.
     */
    public void populateTable ( JTable table, Object[] data)
    {
        // Uses every element of data; data must not be null.
        populateTable ( table, data, data.length );

    } // populateTable()


    /**
     * Utility function to populate a JTable.
     * @param table     the table to populate.
     * @param data      the list of data to use to populate the table.
     * @param cnt       the number of entries of data to use.
     */
    public void populateTable ( JTable table, Object[] data, int cnt)
    {
        DefaultTableModel dtm = ((DefaultTableModel) table.getModel());

        synchronized(dtm)
        {
            // The lock on dtm is taken again by clearTable; Java monitors are re-entrant, so this
            // thread does not block itself.
            if (dtm.getRowCount() > 0)
            { 
                clearTable (table);
            }

            // cnt must not be more than data.length; null entries are skipped, so the table can
            // end up with fewer than cnt rows.
            for (int i=0; i < cnt; ++i)
            {
                if (data[i] != null)
                {
                    // An Object[] element becomes a whole row; any other object becomes a row with
                    // a single column.
                    dtm.addRow( ((data[i] instanceof Object[]) ? (Object[]) data[i] : new Object[]{data[i]}) );
                }
            }

            table.repaint();
        }

    } // populateTable()


    /**
     * Utility function that selects the first cell of the last row of
     * the table and starts editing it.
     */
    public void stayInNewRow(final JTable table)
    {

		// Runs later on the event thread, after any pending row insertion, so getRowCount already
		// includes the new row.
		final Runnable stayInNewRow = new Runnable() 
		{
        	public void run()
        	{
             // With an empty table newRow is -1 and the selection calls below throw.
             int newRow = table.getRowCount()-1;
             TableColumn column =  table.getColumn( table.getColumnName(0));
             // The first column's cell editor must be a DefaultCellEditor, otherwise this cast
             // fails.
             Component comp = ((DefaultCellEditor)column.getCellEditor()).getComponent(); 
            
             table.setRowSelectionInterval(newRow,newRow);
             table.setColumnSelectionInterval(0,0);
             table.editCellAt( newRow, 0);
             table.scrollRectToVisible(table.getCellRect( newRow, 0, false));
             comp.requestFocus();
        	}
		};

		SwingUtilities.invokeLater( stayInNewRow );

    } // stayInNewRow()


    /**
     * @param table     the table to alter.
     * @param rowIndex  the table row to set.
     * @param colIndex  the table column to set.
     */
    public void stayInRow(final JTable table, final int rowIndex, final int colIndex)
    {

		final Runnable stayInRow = new Runnable() 
		{
        	public void run() 
            {
             // The column at colIndex must use a DefaultCellEditor; rowIndex and colIndex must be
             // valid when the runnable runs, not when it is queued.
             TableColumn column =  table.getColumn( table.getColumnName(colIndex));
             Component comp = ((DefaultCellEditor)column.getCellEditor()).getComponent(); 
            
             table.setRowSelectionInterval(rowIndex,rowIndex);
             table.setColumnSelectionInterval(colIndex, colIndex);
             table.editCellAt( rowIndex, colIndex);
             table.scrollRectToVisible(table.getCellRect( rowIndex, colIndex, false));
             comp.requestFocus();
        	}
		};

		SwingUtilities.invokeLater( stayInRow );

    } // stayInRow()


    /**
     * A helper to wait until a user object is intialized.
     * It will prioritize the thread setting work, over all other threads.
     */ 
    Object waitUntilNodeInitialized(DefaultMutableTreeNode n)
    {
        Object o = n.getUserObject();

        // While a node is still being set up, its user object is the Thread doing that work; a
        // different object means it is already initialized.
        if (o instanceof java.lang.Thread) 
        {
            try
            {
                ((java.lang.Thread)o).setPriority( Thread.MAX_PRIORITY);
            }
            catch(java.lang.NullPointerException e)
            {
                // thread terminated
            }

            // If the join is interrupted, the loop is not retried, and the user object read below
            // may still be the Thread.
            try
            {
                ((java.lang.Thread)o).join();
            }
            catch(InterruptedException ie)
            {
            }
            // get another reference
            o = n.getUserObject();
        } // if Thread

        return o;
    } // waitUntilNodeInitialized()



    /**
     *  A utility routine in case our data is in object form instead. 
     */ 
    public int indexOf(FastVector fv, String toFind, int ofs)
    {
        for(int i=ofs; i<fv.m_count; ++i)
        {
            // Each element is either a String key or an Object[] whose first entry is the key.
            Object element = fv.m_data[i];

            Object key = (element instanceof String ) ? element : 
                         ((Object[]) element)[0];

            // Returns the first match at or after ofs, or -1; toFind must not be null.
            if(toFind.equals(key) ) return i;
        }
        
        return -1;
    }









    /**
     * call this function to give all your tables tabsupport
     * @param table  the ui to add the support to
     */
    public void tabSupport(final JTable table, KeyEvent ke)
    {
        // The event is consumed so that the table's own Tab handling does not move the selection a
        // second time.
        ke.consume(); //cancel this key
            
        int c = table.getSelectedColumn();
        int r = table.getSelectedRow();


        // Shift+Tab moves back one cell, going to the end of the previous row; from the first cell
        // it goes to the last cell of the table.
        if (ke.isShiftDown())
        {
            if (c > 0)
            {
                table.setColumnSelectionInterval(c-1,c-1);
            }
            else
            {
                if (r > 0)
                {
                    table.setRowSelectionInterval(r-1,r-1);
                }
                else
                {
                    table.setRowSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);     
                }

                table.setColumnSelectionInterval(table.getColumnCount()-1, table.getColumnCount()-1);     
            }
        }
        else
        {
            // Tab moves forward one cell, going to the start of the next row; from the last cell
            // it goes back to cell 0,0.
            if ( c < table.getColumnCount()-1)
            {
                table.setColumnSelectionInterval(c+1,c+1);
            }
            else
            {
                if (r < table.getRowCount()-1)
                {
                    table.setRowSelectionInterval(r+1,r+1);
                }
                else
                {
                    table.setRowSelectionInterval(0,0);     
                }

                table.setColumnSelectionInterval(0,0);     
            }
        }

        table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), false));
    } // tabSupport()









    /**
     * call this function to give all your tables up and dow cursor support
     * @param table  the ui to add support to.
     * @param ke the keyevent triggering this function
     */
    public void upDownSupport (final JTable table, KeyEvent ke)
    {

        int key = ke.getKeyCode();
        ke.consume(); //cancel this key
            
        int c = table.getSelectedColumn();
        int r = table.getSelectedRow();

        
        switch(key)
        {
            case KeyEvent.VK_ENTER:
                // Shift+Enter moves up one row; from the top row it goes to the last row, one
                // column to the left, going round to the last column.
                if (ke.isShiftDown())
                {
                    if (r > 0)
                    {   
                        // The current edit is stopped before the selection moves, so the typed
                        // value goes into the old cell and not the new one.
                        table.editingStopped(new ChangeEvent(this));
                        table.setRowSelectionInterval(r-1,r-1);
                    }
                    else
                    {
                        table.editingStopped(new ChangeEvent(this));
                        table.setRowSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);     

                        if (table.getSelectedColumn() > 0)
                        { 
                            table.setColumnSelectionInterval(table.getSelectedColumn()-1, table.getSelectedColumn()-1); 
                        }
                        else
                        {
                            table.setColumnSelectionInterval(table.getColumnCount()-1, table.getColumnCount()-1); 
                        }

                    } 



                    // This break only ends the Shift case; plain Enter goes on to the downward
                    // move below.
                    break;
            }

            // Enter moves down one row; from the last row it goes to row 0, one column to the
            // right, going round to column 0.
            if (r < table.getRowCount()-1)
            {
                table.editingStopped(new ChangeEvent(this));
                table.setRowSelectionInterval(r+1,r+1);
            }
            else
            {
                table.editingStopped(new ChangeEvent(this));
                table.setRowSelectionInterval(0,0);     
                if ( table.getSelectedColumn() < table.getColumnCount()-1)
                {
                    table.setColumnSelectionInterval(table.getSelectedColumn()+1,table.getSelectedColumn()+1);
                }
                else
                {
                    table.setColumnSelectionInterval(0,0 );
                }
            }

            break;


        case KeyEvent.VK_UP:


            if (r > 0)
            {
                table.editingStopped(new ChangeEvent(this));
                table.setRowSelectionInterval(r-1,r-1);
            }

            break;




        case KeyEvent.VK_PAGE_UP:

            {
                int bottom  = table.getPreferredScrollableViewportSize().height;	
                int top = table.getCellRect(r,0,true).y;	 

                // The target is the row one viewport height above the current row's top; if that
                // point is above row 0, rowAtPoint returns -1 and the selection goes to row 0.
                int target = table.rowAtPoint( new Point (0,top-bottom ));

                if (target > -1)
                {	
                    table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(target,target );
                }
                else
                {
                    // When the selection is already on row 0 the edit is left open, because the
                    // selection does not move.
                    if (r != 0 ) table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(0,0);
                }
            }

            break;




        case KeyEvent.VK_RIGHT:



            if ( c < table.getColumnCount()-1)
            {
                table.setColumnSelectionInterval(c+1,c+1);
            }

            break;





        case KeyEvent.VK_LEFT:



                if (c > 0)
                {
                    table.setColumnSelectionInterval(c-1,c-1);
                }

                break;




            case KeyEvent.VK_DOWN:


                    if (r < table.getRowCount()-1)
                    {
                        table.editingStopped(new ChangeEvent(this));
                        table.setRowSelectionInterval(r+1,r+1);
                    }

                    break;


                case KeyEvent.VK_PAGE_DOWN:

                {
                    int bottom  = table.getPreferredScrollableViewportSize().height;
                    int top = table.getCellRect(r,0,true).y;

                    // The target is one viewport height below the current row; past the last row,
                    // the last row is selected instead.
                    int target = table.rowAtPoint( new Point (0,top+bottom));

                    if (target > -1)
                    {
                        table.editingStopped(new ChangeEvent(this));
                        table.setRowSelectionInterval(target,target );
                    }
                    else
                    {
                        if (r != table.getRowCount()-1) table.editingStopped(new ChangeEvent(this));
                        table.setRowSelectionInterval(table.getRowCount() -1, table.getRowCount() -1 );
                    }
                }
                
                break;

        } // switch()

        // Every branch finishes by scrolling so the new selected cell is visible.
        table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), false));
    } // upDownSupport()

   


    final class ExitHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            exit();
        }

    }


    final class RefreshHandler implements ActionListener
    {

        public void actionPerformed( ActionEvent ae )
        {
           // refreshCurrentNode runs on the event thread, so the wait cursor only shows if the
           // repaint happens during the refresh; finally makes sure the cursor is always reset.
           displayHourGlass();

           try
           {
             m_treePanel.refreshCurrentNode();
           }
           finally
           {
               cancelHourGlass();
           }
            
        } // actionPerformed()

    } // RefreshHandler



    



    final class AboutHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            new AboutDialog(TestClient.this);
        }


    }




    /**
     * Enables the Refresh menu item only for nodes that can be refreshed.
     *
     * @param dmtn the currently selected tree node
     */
    void enableRefeshMenuItem (DefaultMutableTreeNode dmtn)
    {
        // Refresh is enabled only when the selected node implements IRefreshableUINode; null
        // disables it.
        refreshMenuItem.setEnabled (dmtn instanceof IRefreshableUINode);
    }



   
    /**
     * Passed to TreePanel as its prior connection source; it must be set here before the
     * constructor uses it.
     */
    private String priorCon="explorer.ini";
	private Thread flasher;
	private boolean isBusy=false;

    private JMenuItem refreshMenuItem;

  // ****************** MEMBERS ********************

    /**
     * The producer nodes read their strings through TestClient.prAccessor; this is the same
     * accessor (its methods are static).
     */
    static final prAccessor prAccessor = new prAccessor();

    private boolean m_bStandAloneApp = false;


    // Specifies the location of the main window.

    private final Point THIS_FRAME_LOCATION = new Point(50, 50);

    // Specifies the dimensions of the main window.

    private final Dimension THIS_FRAME_SIZE = new Dimension(800, 600);

    // Specifies the divider location in the main split-panel window.
    // Note that the value is specified in pixels from the left edge.

    private final int SPLIT_PANE_LOCATION = 200;
	     
    // The split pane that contains the model tree on the left and the
    // table on the right.
    
    protected JSplitPane splitPane;

    private TreePanel m_treePanel;

    
}
