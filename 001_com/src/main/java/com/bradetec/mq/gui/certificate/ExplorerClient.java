/*
 * Builds the certificate manager window: a split pane whose left side is a TreePanel and whose
 * right side is the UI held by the tree's certificatesNode. The constructor stores itself in the
 * static explorer field and makes the management console the owner of error dialogs. The other
 * methods are helpers for the rest of the GUI: a busy cursor toggle, a static error dialog,
 * filling and clearing DefaultTableModel tables, keyboard moves for Tab, Enter, arrows and paging,
 * and a factory for focus-managing cell editors. displayException reads the static explorer, so it
 * only works after a constructor has run.
 */
package com.bradetec.mq.gui.certificate;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.JMAInternalFrame;
import com.bradetec.ma.gui.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.zclient.FastVector;

public class ExplorerClient extends com.bradetec.ma.gui.util.JMAInternalFrame
{

    public ExplorerClient() 
    {
        super("certificate");
        
        setTitle( prAccessor.getString( "Certificate Manager" ) ); 
        // set Icon 
    	setFrameIcon( ResourceManager.getIcon( this.getClass(), "Application18" ));
    	
    	
        // Set before the divider loop below, because that loop's catch block calls the static
        // displayException, which dereferences explorer.
        explorer = this;

        showStackTrace = System.getProperty("admin.stackTrace", "false").equals("true"); // default is false

        this.setDefaultCloseOperation(this.DISPOSE_ON_CLOSE);

        // - check if we are using an English locale. In other locales,
        // mnemonics are not used.

        if(Locale.getDefault().getLanguage().equals("en"))
            showMnemonics = true;

        // Create the interface

        JPanel backPanel;
        TreePanel tree;

        // - panels
        backPanel = new JPanel();
        tree = new TreePanel();
        // The right pane comes from the tree's certificatesNode rather than being built here.
        splitPane = new JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT,
            tree,
            tree.certificatesNode.m_ui
        );
        // use11Workarounds is an instance field initialized before this constructor body runs, so
        // it is already set here; a 1.1 runtime gets a one-pixel divider, any other a two-pixel
        // one.
        splitPane.setDividerSize(use11Workarounds ? 1 : 2);
        backPanel.setLayout(new BorderLayout());
        backPanel.add(splitPane, BorderLayout.CENTER);

        // - main panel
        this.getContentPane().add(backPanel);

        // - fix split pane position

        int priority; 
        
        // The current priority is saved so it can be restored after the divider loop, which runs
        // at maximum priority.
        priority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        splitPane.setDividerLocation(200);
        try
        {
            int attempt = 0;
            
            // Retries while the divider reports less than 50 pixels, setting it to 200 again up to
            // 50 times with 60 ms pauses, so the constructor waits about 3 seconds at most and
            // then keeps whatever position the pane has.
            while(splitPane.getDividerLocation() < 50 && attempt < 50)
            {
                splitPane.setDividerLocation(200);
                attempt++;
                Thread.sleep(60);
            }
        }
        catch (Exception e)
        {
            // frame is not assigned yet at this point, so this error dialog has a null owner.
            displayException(e);
        }
        
        Thread.currentThread().setPriority(priority);

        // - preselect
        tree.explorerTree.setSelectionRow(0);
        tree.explorerTree.requestFocus();

        // get MgmtConsole
        frame = MgmtConsole.getMgmtConsole();
    }


    //----------------------------------------------------------------------
    // Control Look & Feel
    //----------------------------------------------------------------------

    /**
     * Applies the default settings to the given component. For
     * <code>JTables</code> this disables column reordering, resizes all
     * columns and sets a minimum column width.
     */
    public void applyDefaultLookAndFeel(JComponent target)
    {
        // Only tables are adjusted; any other component is left as it is.
        if(target instanceof JTable)
        {
        	((JTable)target).getTableHeader().setReorderingAllowed(false);
        	((JTable)target).setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        	// Each column, found by its name, gets a 20-pixel minimum so AUTO_RESIZE_ALL_COLUMNS
        	// cannot shrink it below that.
        	for(int i=((JTable)target).getColumnCount()-1; i>=0; i--)
        		((JTable)target).getColumn(((JTable)target).getColumnName(i)).setMinWidth(20);
        }
    }

    // Busy cursor handling: the flasher thread runs until cancelHourGlass
    // interrupts it.

  

    public boolean isBusy = false ;

    /**
     * Shows the wait cursor and starts the flasher thread; a call while isBusy is already set
     * returns at once, so nested calls never start a second thread.
     */
    public void displayHourGlass()
    {
        // The test and the set happen under one lock, so two threads calling together cannot both
        // get past the check.
        synchronized(this)
        {
            if( isBusy )
                return ;

            isBusy = true ;
        }

        setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );

        // The thread sleeps 500 ms and then keeps sleeping 1000 and 200 ms until interrupted; the
        // interrupt ends run through the empty catch.
        flasher =
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(500);

                        while( true )
                        {
                            Thread.sleep(1000);
                            Thread.sleep(200);
                        }
                    }
                    catch( InterruptedException ex )
                    {
                    }
                }
            } ;

        // Daemon, so a flasher left running does not keep the JVM alive.
        flasher.setDaemon( true );
        flasher.setPriority(Thread.MAX_PRIORITY);
        flasher.start();
    }

    public void cancelHourGlass()
    {
    	// Works whether or not displayHourGlass ran first, since a null or finished flasher is
    	// skipped; isBusy is cleared last so a later displayHourGlass starts a fresh thread.
    	if(flasher != null && flasher.isAlive())
    		flasher.interrupt();

        setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );

        synchronized(this)
        {
            isBusy = false ;
        }
    }

    // Thread monitoring system

    public static void displayException(Throwable exception)
    {
        // cancel hour glass
        explorer.cancelHourGlass();

        // show stack trace if required
        if( explorer.showStackTrace )
            exception.printStackTrace();

        // A null or empty message is replaced by the exception's toString followed by the text
        // looked up for "(no information)". Example: new IllegalStateException("") shows
        // "java.lang.IllegalStateException" plus that text.
        JOptionPane.showMessageDialog(
            explorer.frame,
            exception.getMessage() == null || exception.getMessage().length() <= 0
            ? exception.toString() + " " + prAccessor.getString( "(no information)" )
            : exception.getMessage(),
            explorer.ALERT, JOptionPane.ERROR_MESSAGE
        );
    }

    //----------------------------------------------------------------------
    // Table Updates
    //----------------------------------------------------------------------

    public void clearTable(JTable table)
    {
        // The table must use a DefaultTableModel; any other model fails this cast.
        DefaultTableModel model = (DefaultTableModel)table.getModel();

        synchronized(model)
        {
            // Rows are removed from the last index down, so each removal leaves the indexes still
            // to be visited unchanged.
            for(int i = model.getRowCount() - 1; i >= 0; i--)
                model.removeRow(i);
        }
    }

    public void populateTable(JTable table, Object[] info)
    {
        // Uses every element of info.
        this.populateTable(table, info, info.length);
    }

    /**
     * Replaces the table's rows with the first length elements of info; length must not exceed
     * info.length. Null elements are skipped, an Object[] becomes a whole row and any other object
     * a one-cell row. Example: {"a", {"b","c"}, null} with length 3 gives rows [a] and [b, c].
     */
    public void populateTable(JTable table, Object[] info, int length)
    {
        Object[] rowInfo;
        DefaultTableModel model = (DefaultTableModel)table.getModel();

        // clearTable locks the same model again; Java monitors are reentrant, so the nested lock
        // does not block.
        synchronized(model)
        {
			// - preconditions
			if(model.getRowCount() > 0)
				this.clearTable(table);
			// - populate
			for(int i=0; i<length; i++) if(info[i] != null)
			{
			    // -- create row
			    rowInfo = (info[i] instanceof Object[])
				          ? (Object[])info[i]
  			              : new Object[] { info[i] };
			    // -- add row
			    model.addRow(rowInfo);
			}
			// - repaint table
			table.repaint();
        }
    }

    public void stayInNewRow(final JTable table)
    {
        // invokeLater runs this after the events already queued on the event thread; it then
        // selects the last row's first cell, starts editing it, scrolls to it and focuses its
        // editor.
        SwingUtilities.invokeLater
        (
            new Runnable()
            {
                public void run()
                {
                    // position cursor in new row
                    int row = table.getRowCount()-1;

					// focus goes to the editor component of the first column
					Component component;
					// The first column must have a DefaultCellEditor, or this cast fails; its
					// component is what receives focus at the end.
					component = ((DefaultCellEditor)table.getColumn(table.getColumnName(0)).getCellEditor()).getComponent();

					// set the selection appropriately and request focus
                    table.setRowSelectionInterval(row, row);
                    table.setColumnSelectionInterval(0, 0);
                    table.editCellAt(row, 0);
                    table.scrollRectToVisible(table.getCellRect(row, 0, false));
                    component.requestFocus();
                }
            }
        );
    }

    //----------------------------------------------------------------------
    // Thread Handlers
    //----------------------------------------------------------------------

    /**
     * This method waits for the given node's object to be initialized. If the
     * user object of the node is a thread, this method raises its priority and
     * waits for it to finish.
     *
     * @param, selectedNode DefaultMutableTreeNode - Node whose associated object
     * may be a <code>Thread</code> or anything.
     *
     * @return, Object - The user object of the specified node.
     *
     */
    Object waitUntilNodeInitialized(final DefaultMutableTreeNode selectedNode)
    {
        Object userObject = selectedNode.getUserObject();

        // While the node's object is still a Thread, the caller waits for it to finish, at maximum
        // priority.
        if(userObject instanceof Thread)
        {
            try { ((Thread)userObject).setPriority(Thread.MAX_PRIORITY); }
            catch(java.lang.NullPointerException exception) {}

            // An interrupt ends the wait early, and the re-read below may then still return the
            // Thread.
            try { ((Thread)userObject).join(); }
            catch(InterruptedException exception) {}

            // Re-read after the join so the caller gets what the node holds once the thread has
            // finished.
            userObject = selectedNode.getUserObject();
        }

        return userObject;
    }

    // Vector search methods
    
    public int indexOf(FastVector vector, String searchedKey, int startIndex)
    {
        // Scans m_data from startIndex up to m_count; each entry must be a String, compared whole,
        // or an Object[] whose first element is compared. Returns the first match or -1. Example:
        // entries {"x", {"y", 5}} with key "y" from 0 return 1.
        int size = vector.m_count;
        Object data;
        
        for(int index=startIndex; index<size; index++)
        {
            data = vector.m_data[index];
            if(searchedKey.equals(
                    data instanceof String ? data : ((Object[])data)[0]))
            {
                return index;
            }
    	}
    	
    	return -1;
    }

    //--------------------------------------------------------------------------
    // Table traverse support
    //--------------------------------------------------------------------------

    public void tabSupport(JTable table, KeyEvent keyEvent)
    {
        // Consumed so the event is not processed further after this custom move.
        keyEvent.consume();
        
        int column = table.getSelectedColumn();
        int row = table.getSelectedRow();
        
        // Shift+Tab moves left; from column 0 it goes to the last column of the previous row, and
        // from row 0 to the last row.
        if(keyEvent.isShiftDown())
        {
            if(column > 0)
                table.setColumnSelectionInterval(column-1, column-1);
            else
            {
                if(row > 0)
                    table.setRowSelectionInterval(row-1, row-1);
                else
                    table.setRowSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);
                table.setColumnSelectionInterval(table.getColumnCount()-1, table.getColumnCount()-1);
            }
        }
        else
        {
            // Tab moves right; from the last column it goes to column 0 of the next row, and from
            // the last row back to row 0. Example: in a 3-row, 4-column table, Tab at (2,3)
            // selects (0,0).
            if(column < table.getColumnCount()-1)
                table.setColumnSelectionInterval(column+1, column+1);
            else
            {
                if(row < table.getRowCount()-1) 
                    table.setRowSelectionInterval(row+1, row+1);
                else
                    table.setRowSelectionInterval(0, 0);
                table.setColumnSelectionInterval(0, 0);
            }
        }
        table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), false));
    }

	/**
	 * Class objects loaded on first use by getCellEditor and cached here.
	 */
	static Class textFieldClass;
	static Class checkBoxClass;
	static Class comboBoxClass;
	
    /**
     * Returns a new editor for the text field, check box or combo box class, matched by identity,
     * or null for any other class. Example: JCheckBox.class gives a CellEditorCheckBox bound to
     * this client.
     */
    public JComponent getCellEditor(Class columnClass)
	{
		if(columnClass == (textFieldClass == null ? (textFieldClass = ExplorerClient.classForName("javax.swing.JTextField")) : textFieldClass))
			return new CellEditorTextField(this);
		else if(columnClass == (checkBoxClass == null ? (checkBoxClass = ExplorerClient.classForName("javax.swing.JCheckBox")) : checkBoxClass))
			return new CellEditorCheckBox(this);
		else if(columnClass == (comboBoxClass == null ? (comboBoxClass = ExplorerClient.classForName("javax.swing.JComboBox")) : comboBoxClass))
			return new CellEditorComboBox(this);
			
		return null;
	}

    /**
     * Enter wraps across rows and columns, arrows stop at the edges. editingStopped runs before
     * each row change so the cell being edited is committed before the selection moves.
     */
    public void upDownSupport(JTable table, KeyEvent keyEvent)
    {        
        int keyCode = keyEvent.getKeyCode();
        keyEvent.consume();
	
        int column = table.getSelectedColumn();
        int row = table.getSelectedRow();

        switch(keyCode) 
        {
            case KeyEvent.VK_ENTER:
                // enter moves down, shift+enter moves up; wraps to the next/previous column
                if(keyEvent.isShiftDown())
                {
                    if(row > 0)
                    {
                        table.editingStopped(new ChangeEvent(this));
                        table.setRowSelectionInterval(row-1, row-1);
                        break;
                    }
                    // From row 0, Shift+Enter goes to the last row, one column left, wrapping from
                    // column 0 to the last column.
                    table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);
                    if(table.getSelectedColumn() > 0)
                        table.setColumnSelectionInterval(table.getSelectedColumn()-1, table.getSelectedColumn()-1);
                    else
                        table.setColumnSelectionInterval(table.getColumnCount()-1, table.getColumnCount()-1);
                    break;
                }
                if(row < table.getRowCount()-1)
                {
                    table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(row+1, row+1);
                    break;
                }
                // From the last row, Enter goes to row 0, one column right, wrapping to column 0.
                // Example: 5 rows, 3 columns, Enter at (4,2) selects (0,0).
                table.editingStopped(new ChangeEvent(this));
                table.setRowSelectionInterval(0, 0);
                if(table.getSelectedColumn() < table.getColumnCount()-1)
                    table.setColumnSelectionInterval(table.getSelectedColumn()+1, table.getSelectedColumn()+1);
                else
                    table.setColumnSelectionInterval(0, 0);
                break;
            case KeyEvent.VK_DOWN:
                // down, arrow
                if(row < table.getRowCount()-1)
                {
					table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(row+1, row+1);
                }
                break;
            case KeyEvent.VK_UP:
                // up, arrow
                if(row > 0)
                {
					table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(row-1, row-1);
                }
                break;
            // Column moves change only the column selection and do not stop editing.
            case KeyEvent.VK_RIGHT:
                // right, arrow
                if(column < table.getColumnCount()-1)
                    table.setColumnSelectionInterval(column+1, column+1);
                break;
            case KeyEvent.VK_LEFT:
                // left, arrow
                if(column > 0)
                    table.setColumnSelectionInterval(column-1, column-1);
                break; 
            case KeyEvent.VK_PAGE_UP:
            {
                // page up
                Dimension viewportSize = table.getPreferredScrollableViewportSize();
                Rectangle cellRect = table.getCellRect(row, 0, true);
                // Finds the row one preferred viewport height above. Example: 16-pixel rows, a
                // 400-pixel viewport, row 30 at y 480: the point y 80 falls in row 5. A point
                // above the table gives -1, and row 0 is chosen below.
                int prevRow = table.rowAtPoint(new Point(0, cellRect.y - viewportSize.height));
                
                if(prevRow > -1)
                {
					table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(prevRow, prevRow);
                }
                else
                {
					// Editing is stopped only when the row actually changes.
					if(row != 0)
						table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(0, 0);
				}
                break;
            }
            case KeyEvent.VK_PAGE_DOWN:
            {
                // page down
                Dimension viewportSize = table.getPreferredScrollableViewportSize();
                Rectangle cellRect = table.getCellRect(row, 0, true);
                // One viewport height below; a point past the last row gives -1, and the last row
                // is selected.
                int nextRow = table.rowAtPoint(new Point(0, cellRect.y + viewportSize.height));
                
                if(nextRow > -1)
                {
					table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(nextRow, nextRow);
                }
                else
                {
					if(row != table.getRowCount()-1)
						table.editingStopped(new ChangeEvent(this));
                    table.setRowSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);
                }
                break;
            }
        }
        
        // Runs for every key, including ones no case handles, and scrolls the selected cell into
        // view.
        table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), false));
    }

    public Dimension MIN_UI_DIMENSIONS = new Dimension(250, 250);
    /**
     * Title of displayException's error dialogs, with a leading space.
     */
    public String ALERT = " " + prAccessor.getString( "Alert" );

	protected void maInitialize() 
	{
	}


    /**
     * Copies the children into an array before closing any, so stores are not closed while the
     * live child enumeration is being read. They close from the last child back to the first; the
     * first failure is shown and the remaining stores are left open.
     */
    protected void maCleanup()
    {
    	CertificateStoreNode[] storeNodes;
    	int i = 0;
    	Enumeration storeNodesEnumeration;

    	storeNodes = new CertificateStoreNode[TreePanel.treePanel.certificatesNode.getChildCount()];
    	
        storeNodesEnumeration = TreePanel.treePanel.certificatesNode.children();
        while(storeNodesEnumeration.hasMoreElements())
            storeNodes[i++] = (CertificateStoreNode)storeNodesEnumeration.nextElement();

    	// After the copy loop i equals the child count, so decrementing first gives the last
    	// filled index.
    	for(i--; i >= 0; i--)
    	{
    		try
    		{
    			TreePanel.treePanel.closeCertificateStore(storeNodes[i]);
    		}
    		catch(Exception exception)
    		{
    			displayException(exception);
    			return;
    		}
    	}
    }
    
	// Implementación

    public JSplitPane splitPane;
    /**
     * Set true in the constructor only for an English default locale.
     */
    public boolean showMnemonics = false;
    /**
     * True on a 1.1 runtime; narrows the split pane divider.
     */
    public boolean use11Workarounds = System.getProperty("java.version").startsWith("1.1");
    /**
     * Busy cursor thread started by displayHourGlass and interrupted by cancelHourGlass.
     */
    private Thread flasher ;
    /**
     * Last constructed instance, read by the static displayException.
     */
    public static ExplorerClient explorer;
    /**
     * True only when the admin.stackTrace property is exactly "true"; displayException then also
     * prints the stack trace.
     */
    public boolean showStackTrace;
    /**
     * Owner of the error dialogs, set at the end of the constructor.
     */
    public JFrame frame;

	static Class classForName(String name) 
	{
		try 
		{
			return Class.forName(name);
		} 
		catch (ClassNotFoundException e) 
		{
			// Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so
			// getCellEditor can call this inside a conditional expression without a try block.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	final static class CellEditorComboBox extends JComboBox
	{
		// Object constructor
		CellEditorComboBox(ExplorerClient client)
		{
			explorerClient = client;
		}
	
		/**
		 * Returning true asks Swing to deliver Tab and Shift+Tab to this editor instead of using
		 * them for focus traversal.
		 */
		public boolean isManagingFocus()
		{
			return true;
		}
		
		private final ExplorerClient explorerClient;
	}

	final static class CellEditorCheckBox extends JCheckBox
	{
		// Object constructor
		CellEditorCheckBox(ExplorerClient client)
		{
			explorerClient = client;
		}
	
		/**
		 * Same focus handling as the combo box editor.
		 */
		public boolean isManagingFocus()
		{
			return true;
		}
		
		private final ExplorerClient explorerClient;
	}

	final static class CellEditorTextField extends JTextField
	{
		// Object constructor
		CellEditorTextField(ExplorerClient client)
		{
			explorerClient = client;
		}
	
		/**
		 * Same focus handling as the combo box editor.
		 */
		public boolean isManagingFocus()
		{
			return true;
		}
		
		private final ExplorerClient explorerClient;
	}
}
