/*
 * Hosts the administered-objects explorer window, a split pane with a navigation tree on the left
 * and the selected stores node's UI on the right, and offers shared helpers that other panels call
 * through the static explorer reference. Table helpers fill and clear DefaultTableModel rows,
 * place the selection or an editor in a given cell, and move the selection for Tab, arrow, Enter
 * and page keys. Busy state is tracked by isBusy together with a background flasher thread, and
 * displayException resets it before reporting an error. When the frame is cleaned up, every store
 * under the tree's stores node is closed.
 */
package com.bradetec.mq.gui.adminobjs;

import com.bradetec.ma.gui.util.JMAInternalFrame;
import com.bradetec.ma.gui.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.zclient.FastVector;

public class ExplorerClient extends JMAInternalFrame {

	/**
	 * Set if you wish to display stack traces.
	 */
	public boolean showStackTrace;

	// the current explorer instance
	public static ExplorerClient explorer;

	// title of alert dialogs
	public String ALERT = new StringBuffer(" ").append(prAccessor.getString("Alert")).toString();

	/**
	 * minimum panel size in AdminObj
	 */
	public Dimension MIN_UI_DIMENSIONS = new Dimension(250, 250);

	protected JSplitPane splitPane;

	protected TreePanel treePanel;

	/**
	 * Sleeps until cancelHourGlass interrupts it; while it is alive, displayHourGlass will not
	 * start another.
	 */
	private Thread flasher = null;

	/**
	 * Guarded by this; true from displayHourGlass until cancelHourGlass, so repeated busy calls
	 * start only one flasher.
	 */
	protected boolean isBusy = false;

	/**
	 * English language enables mnemonics
	 */
	public boolean showMnemonics = false;

	/**
	 * Accomodates specificities of JDK 1.1.* implementation
	 */
	public boolean use11Workarounds = System.getProperty("java.version").startsWith("1.1");

	protected void maInitialize() {
	}

	public ExplorerClient() {

		super("adminobjects");

		setTitle(prAccessor.getString("JMS Administered Objects"));
		setFrameIcon(ResourceManager.getIcon(this.getClass(), "Application18"));

		explorer = this;

		// Stack traces are printed only when the system property admin.stackTrace is exactly
		// "true".
		showStackTrace = (System.getProperty("admin.stackTrace", "false").equals("true")) ? true : false;

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		/**
		 * set mnemonic status
		 */
		if (Locale.getDefault().getLanguage().equals("en"))
			showMnemonics = true;

		JPanel contentPane = new JPanel();

		treePanel = new TreePanel();
		// The right side starts with the stores node's own UI, so treePanel must be built before
		// the split pane.
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, treePanel.storesNode.ui);
		splitPane.setDividerSize((use11Workarounds) ? 1 : 2);
		contentPane.setLayout(new BorderLayout());
		contentPane.add(splitPane, BorderLayout.CENTER);
		getContentPane().add(contentPane);

		// Runs at maximum priority while waiting for the divider, and the old priority is restored
		// afterwards.
		int priority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		splitPane.setDividerLocation(200);

		try {
			// retry until the divider location takes effect
			int attempt = 0;
			// A location under 50 counts as not yet applied; at most 50 retries of 60 ms each
			// bound the wait to about 3 seconds.
			while (splitPane.getDividerLocation() < 50 && attempt < 50) {
				splitPane.setDividerLocation(200);
				attempt++;
				Thread.sleep(60);
			}

		} catch (Exception e) {
			displayException(e);
		}

		Thread.currentThread().setPriority(priority);
		// Selects the first tree row and gives the tree focus, so the window opens with keyboard
		// navigation ready.
		treePanel.explorerTree.setSelectionRow(0);
		treePanel.explorerTree.requestFocus();

	}

	/**
	 * Method for triggering logic for enhanced UE that is applied to many sub UIs
	 */

	public void applyDefaultLookAndFeel(JComponent ui) {
		/**
		 * ...scrolling panel tables go here
		 */
		if (ui instanceof JTable) {

			/**
			 * change below to true when dragging is possible
			 */
			((JTable) ui).getTableHeader().setReorderingAllowed(false);
		    
			((JTable) ui).setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			// Only JTable instances are adjusted; every column gets a 20-pixel minimum width,
			// looked up by its column name.
			for (int i = ((JTable) ui).getColumnCount() - 1; i >= 0; i--)
				((JTable) ui).getColumn(((JTable) ui).getColumnName(i)).setMinWidth(20);

		}
	} // applyDefaultLookAndFeel

	public void displayHourGlass() {
		// The check and the set of isBusy happen under one lock, so two threads cannot both start
		// a flasher.
		synchronized (this) { // only one flasher at a time
			if (isBusy)
				return;
			else
				isBusy = true;
		}
		flasher = new Thread() {
			public void run() {
				try {
					// runs until interrupted by cancelHourGlass
					Thread.sleep(500);
					while (true)
						Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		};
		flasher.setDaemon(true);
		flasher.setPriority(Thread.MAX_PRIORITY);
		flasher.start();
	}

	public void cancelHourGlass() {
		if (flasher != null && flasher.isAlive())
			flasher.interrupt();

		// Resets the cursor and clears isBusy even when no flasher is running.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		synchronized (this) {
			isBusy = false;
		}
	}

	public void displayException(Throwable e) {

		ExplorerClient.explorer.cancelHourGlass();

		if (ExplorerClient.explorer.showStackTrace)
			e.printStackTrace();
		// Falls back to toString() plus a localized "(no information)" note when the message is
		// null or empty, so the dialog is never blank.
		JOptionPane.showMessageDialog(ExplorerClient.explorer, ((e.getMessage() != null) && (e.getMessage().length() > 0) ? e
				.getMessage() : new StringBuffer().append(e.toString()).append(" ").append(prAccessor.getString("(no information)"))
				.toString()), ALERT, JOptionPane.ERROR_MESSAGE);
	} // displayException

	public void clearTable(JTable table) {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		synchronized (model) { // because we're removing rows
			// Rows are removed from last to first, so the indices still to be removed stay valid
			// as the model shrinks.
			for (int i = model.getRowCount() - 1; i >= 0; i--)
				model.removeRow(i);
		}
	}

	public void populateTable(JTable table, Object[] data) {
		populateTable(table, data, data.length);
	}

	/**
	 * Replaces all rows with the first maxLen entries of data, so maxLen must not exceed
	 * data.length, and null entries are skipped. An Object[] entry becomes a whole row and any
	 * other entry a one-cell row: {"a", {"b","c"}, null} gives rows ["a"] and ["b","c"].
	 */
	public void populateTable(JTable table, Object[] data, int maxLen) {

		DefaultTableModel model = (DefaultTableModel) table.getModel();
		synchronized (model) {

			// clearTable locks the same model again, which is allowed because Java monitors are
			// reentrant.
			if (model.getRowCount() > 0)
				clearTable(table);

			for (int i = 0; i < maxLen; i++)
				if (data[i] != null)
					model.addRow(((data[i] instanceof Object[]) ? (Object[]) data[i] : new Object[] { data[i] }));

			table.repaint();
		}

	}

	public void stayInNewRow(final JTable table) {

		// Deferred with invokeLater so it runs after pending events, such as the addition of the
		// new row, have been handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				int lastRow = table.getRowCount() - 1;
				// editor of the first column
				DefaultCellEditor cellEditor = (DefaultCellEditor) table.getColumn(table.getColumnName(0)).getCellEditor();
				Component cellEditorComp = cellEditor.getComponent();
				table.setRowSelectionInterval(lastRow, lastRow);
				table.setColumnSelectionInterval(0, 0);
				table.editCellAt(lastRow, 0);
				table.scrollRectToVisible(table.getCellRect(lastRow, 0, false));
				cellEditorComp.requestFocus();

			}
		});

	}

	/**
	 * Works like stayInNewRow but for any cell; rowIndex and colIndex must be valid, and the
	 * column's editor must be a DefaultCellEditor.
	 */
	public void stayInRow(final JTable table, final int rowIndex, final int colIndex) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DefaultCellEditor cellEditor = (DefaultCellEditor) table.getColumn(table.getColumnName(colIndex)).getCellEditor();
				Component cellEditorComp = cellEditor.getComponent();
				table.setRowSelectionInterval(rowIndex, rowIndex);
				table.setColumnSelectionInterval(colIndex, colIndex);
				table.editCellAt(rowIndex, colIndex);
				table.scrollRectToVisible(table.getCellRect(rowIndex, colIndex, false));
				cellEditorComp.requestFocus();
			}

		});

	}

	/**
	 * 
	 * Common utility for controlling trees with constructs generated by multiple threads
	 */
	Object waitUntilNodeInitialized(DefaultMutableTreeNode node) {

		// A node whose user object is a Thread is still being filled by that thread.
		Object nodeObject = node.getUserObject();

		if (nodeObject instanceof Thread) {
			// the node is still being built by a worker thread; wait for it to finish
			try {
				((Thread) nodeObject).setPriority(Thread.MAX_PRIORITY);
			} catch (NullPointerException npe) {
			}

			// Joins the worker thread. An interrupt is ignored and the method goes on to re-read
			// the node, so the caller gets whatever the node holds after the thread ends or after
			// the wait is cut short.
			try {
				((Thread) nodeObject).join();
			} catch (InterruptedException ie) {
			}

			nodeObject = node.getUserObject();
		}
		return nodeObject;

	}

	/**
	 * Entries are either strings or arrays whose first element is the key.
	 */

	public int indexOf(FastVector vector, String key, int startIndex) {
		// Linear scan from startIndex to m_count. A String entry is compared directly, and for any
		// other entry the first element of the Object[] is used. For example, the key "q2" over
		// entries {"q1", {"q2", x}} from index 0 returns 1. A null key throws.
		for (int i = startIndex; i < vector.m_count; i++) {

			Object entry = vector.m_data[i];

			if (key.equals(entry instanceof String ? entry : ((Object[]) entry)[0]))

				return i;
		}
		return -1;
	}

	/**
	 * Moves the selection to the next or previous cell on tab
	 */
	public void tabSupport(JTable jtable, KeyEvent keyevent) {
		// The event is consumed so the table's default key handling does not move the selection a
		// second time.
		keyevent.consume();
		int selectedColumn = jtable.getSelectedColumn();
		int selectedRow = jtable.getSelectedRow();
		// Shift-Tab goes to the previous column; from column 0 it goes to the last column of the
		// previous row, and from the top-left cell it wraps to the bottom-right cell.
		if (keyevent.isShiftDown()) {
			if (selectedColumn > 0) {
				jtable.setColumnSelectionInterval(selectedColumn - 1, selectedColumn - 1);
			} else if (selectedRow > 0) {
				jtable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
				jtable.setColumnSelectionInterval(jtable.getColumnCount() - 1, jtable.getColumnCount() - 1);
			} else {
				jtable.setRowSelectionInterval(jtable.getRowCount() - 1, jtable.getRowCount() - 1);
				jtable.setColumnSelectionInterval(jtable.getColumnCount() - 1, jtable.getColumnCount() - 1);
			}
		} else if (selectedColumn < jtable.getColumnCount() - 1) {
			jtable.setColumnSelectionInterval(selectedColumn + 1, selectedColumn + 1);
		} else if (selectedRow < jtable.getRowCount() - 1) {
			jtable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
			jtable.setColumnSelectionInterval(0, 0);
		} else {
			jtable.setRowSelectionInterval(0, 0);
			jtable.setColumnSelectionInterval(0, 0);
		}
		jtable.scrollRectToVisible(jtable.getCellRect(jtable.getSelectedRow(), jtable.getSelectedColumn(), false));
	}

	/**
	 * Each call returns a new editor component; any class other than these three yields null.
	 */
	public JComponent getCellEditor(Class column) {
		if (column == JTextField.class) {
			return new CellEditorTextField(this);
		} else if (column == JCheckBox.class) {
			return new CellEditorCheckBox(this);
		} else if (column == JComboBox.class) {
			return new CellEditorComboBox(this);
		}
		return null;
	}

	/**
	 * Cell editor components that manage their own focus.
	 */
	static final class CellEditorComboBox extends JComboBox {
		CellEditorComboBox(ExplorerClient explorer) {
			this.explorer = explorer;
		}

		public boolean isManagingFocus() {
			return true;
		}

		private final ExplorerClient explorer;
	}

	static final class CellEditorCheckBox extends JCheckBox {
		CellEditorCheckBox(ExplorerClient explorer) {
			this.explorer = explorer;
		}

		public boolean isManagingFocus() {
			return true;
		}

		private final ExplorerClient explorer;
	}

	static final class CellEditorTextField extends JTextField {
		CellEditorTextField(ExplorerClient explorer) {
			this.explorer = explorer;
		}

		public boolean isManagingFocus() {
			return true;
		}

		private final ExplorerClient explorer;
	}

	public void upDownSupport(JTable jtable, KeyEvent keyevent) {
		int keyCode = keyevent.getKeyCode();
		keyevent.consume();
		int selectedColumn = jtable.getSelectedColumn();
		int selectedRow = jtable.getSelectedRow();
		switch (keyCode) {
		// Left and right stop at the table edges rather than wrapping, and they leave any edit
		// running.
		case KeyEvent.VK_LEFT: {
			if (selectedColumn > 0) {
				jtable.setColumnSelectionInterval(selectedColumn - 1, selectedColumn - 1);
			}
			break;
		}
		case KeyEvent.VK_RIGHT: {
			if (selectedColumn < jtable.getColumnCount() - 1) {
				jtable.setColumnSelectionInterval(selectedColumn + 1, selectedColumn + 1);
			}
			break;
		}
		case KeyEvent.VK_UP: {
			if (selectedRow > 0) {
				// Editing is stopped before the row changes, so the edit is committed to the row
				// it was made in.
				jtable.editingStopped(new ChangeEvent(this));
				jtable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
			}
			break;
		}
		case KeyEvent.VK_DOWN: {
			if (selectedRow < jtable.getRowCount() - 1) {
				jtable.editingStopped(new ChangeEvent(this));
				jtable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
			}
			break;
		}
		case KeyEvent.VK_ENTER: {
			// Shift-Enter moves up a row. From row 0 it wraps to the last row and one column to
			// the left, and from column 0 it goes to the last column.
			if (keyevent.isShiftDown())
				if (selectedRow > 0) {
					jtable.editingStopped(new ChangeEvent(this));
					jtable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
				} else {
					jtable.editingStopped(new ChangeEvent(this));
					jtable.setRowSelectionInterval(jtable.getRowCount() - 1, jtable.getRowCount() - 1);
					if (jtable.getSelectedColumn() > 0)
						jtable.setColumnSelectionInterval(jtable.getSelectedColumn() - 1, jtable.getSelectedColumn() - 1);
					else
						jtable.setColumnSelectionInterval(jtable.getColumnCount() - 1, jtable.getColumnCount() - 1);
				}
			else if (selectedRow < jtable.getRowCount() - 1) {
				jtable.editingStopped(new ChangeEvent(this));
				jtable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
			} else {
				jtable.editingStopped(new ChangeEvent(this));
				jtable.setRowSelectionInterval(0, 0);
				if (jtable.getSelectedColumn() < jtable.getColumnCount() - 1)
					jtable.setColumnSelectionInterval(jtable.getSelectedColumn() + 1, jtable.getSelectedColumn() + 1);
				else
					jtable.setColumnSelectionInterval(0, 0);
			}
			break;
		}
		case KeyEvent.VK_PAGE_UP: {
			int viewportHeight = jtable.getPreferredScrollableViewportSize().height;
			int cellY = jtable.getCellRect(selectedRow, 0, true).y;
			// Steps one preferred viewport height up. With 16-pixel rows and a 400-pixel viewport,
			// row 30 at y=480 goes to y=80, which is row 5. A point above the table gives -1, so
			// the selection goes to row 0.
			int targetRow = jtable.rowAtPoint(new Point(0, cellY - viewportHeight));
			if (targetRow > -1) {
				jtable.editingStopped(new ChangeEvent(this));
				jtable.setRowSelectionInterval(targetRow, targetRow);
			} else {
				// When clamping, editing is stopped only if the selection actually moves.
				if (selectedRow != 0)
					jtable.editingStopped(new ChangeEvent(this));
				jtable.setRowSelectionInterval(0, 0);
			}
			break;
		}
		case KeyEvent.VK_PAGE_DOWN: {
			int viewportHeight = jtable.getPreferredScrollableViewportSize().height;
			int cellY = jtable.getCellRect(selectedRow, 0, true).y;
			// Steps one viewport height down in the same way; a point below the last row gives -1,
			// so the selection goes to the last row.
			int targetRow = jtable.rowAtPoint(new Point(0, cellY + viewportHeight));
			if (targetRow > -1) {
				jtable.editingStopped(new ChangeEvent(this));
				jtable.setRowSelectionInterval(targetRow, targetRow);
			} else {
				if (selectedRow != jtable.getRowCount() - 1)
					jtable.editingStopped(new ChangeEvent(this));
				jtable.setRowSelectionInterval(jtable.getRowCount() - 1, jtable.getRowCount() - 1);
			}
			break;
		}
		}
		// Scrolls the moved-to cell into view after every key, including when the selection did
		// not move.
		jtable.scrollRectToVisible(jtable.getCellRect(jtable.getSelectedRow(), jtable.getSelectedColumn(),false));

	}

	protected void maCleanup() {
		int i = 0;
		// Takes a snapshot of the children before closing any store, so the enumeration is not
		// walked while stores are being closed.
		StoreNode[] stores = new StoreNode[TreePanel.treePanel.storesNode.getChildCount()];
		Enumeration enumerator = TreePanel.treePanel.storesNode.children();
		while (enumerator.hasMoreElements()) {
			StoreNode storeNode = (StoreNode) enumerator.nextElement();
			stores[i++] = storeNode;
		}
		// i is first reduced to the last filled index, and the stores are then closed from the
		// last child back to the first.
		for (i -= 1; i >= 0; i--) {
			TreePanel.treePanel.closeStore(stores[i]);
		}

	}

	// end ExplorerClient

}
