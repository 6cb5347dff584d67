/*
 * Lets the user pick one acceptor from a list shown in a two-column table. Each row is a String
 * array of name and URL. The row whose URL matches the given one is preselected. The URL of the
 * selected row is kept for getSelectedAcceptorUrl, and OK is enabled only while a row is selected.
 * A double click presses OK. maCleanup releases the table and must come last, since valueChanged
 * dereferences it.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class JAcceptorChooserDialog extends JMADialog implements ListSelectionListener
{
	private JRowTable m_table;
	/**
	 * Set only through valueChanged, including the preselection in the constructor, and reset to
	 * null when nothing is selected.
	 */
	private String    m_url;


	public JAcceptorChooserDialog(JConfigDialog parent, List acceptors, String selectedAcceptorUrl, String title)
	{
		super(parent, title);

		TableColumn columns[] = new TableColumn[2];
		// Name and URL split the width 60/40, and the boolean picks which array element a column
		// shows.
		columns[0] = new ChooserTableColumn(0, true, "Name", 60);
		columns[1] = new ChooserTableColumn(1, false, "URL", 40);

		m_table = new JRowTable(columns, this.getClass().getName());
		// The viewport is as wide as both columns together and ten rows high.
		m_table.setPreferredScrollableViewportSize(new Dimension(columns[0].getPreferredWidth()+columns[1].getPreferredWidth(), 10*m_table.getRowHeight()));
		
		((IModelTableModel)m_table.getModel()).setContents(acceptors);

		m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_table.addMouseListener(new MouseAdapter()
		{
			public void	mouseClicked(MouseEvent	e)
			{			
				// A single click is left to the selection model; on a double click the first click
				// has already selected the row, so OK is enabled.
				if (e.getClickCount() != 2)
					return;
				
				JButton okButton = ((JButtonPanel)getButtonPanel()).getButton("dialog.ok");
				// The button may not exist in the panel, in which case the double click does
				// nothing.
				if (okButton != null)
					okButton.doClick();
			}
		});
		
		// Registered before the preselection so that setRowSelectionInterval fires valueChanged
		// and fills m_url.
		m_table.getSelectionModel().addListSelectionListener(this);
		int pos = ((IModelTableModel)m_table.getModel()).findCell(0, 1, selectedAcceptorUrl);
		// No matching row means nothing is selected, so OK starts disabled.
		if (pos >= 0)
		{
			m_table.setRowSelectionInterval(pos, pos);
		}
		else
		{
			getDefaultOKAction().setEnabled(false);
		}		
	}


	public void maInitialize()
	{
		JPartitionPanel tablePanel = new JPartitionPanel(true, "r,r", null);
		
		tablePanel.add(new ExtendedJScrollPane(m_table));
		
		this.getContentPane().add(tablePanel);
	}


	public void maCleanup()
	{
		if (m_table != null)
		{
			m_table.cleanup();
		}
		m_table = null;
	}


	public String getSelectedAcceptorUrl()
	{
		return m_url;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips intermediate events while a selection is still being dragged and handles only the
		// final one.
		if (e.getValueIsAdjusting())
			return;

		int selectedRow = m_table.getSelectedRow();
		if (selectedRow >= 0)
		{
			// The row model is taken to be a String array with the URL at index 1.
			String[] row = (String[])((IModelTableModel)m_table.getModel()).getRowModel(selectedRow);
			m_url = row[1];
		}
		else
		{
			m_url = null;
		}
		getDefaultOKAction().setEnabled(m_url != null);
	}
	
	/**
	 * A column showing element 0 (the name) when m_name is true and element 1 (the URL) otherwise.
	 */
	public class ChooserTableColumn extends RowTableColumn
	{
		protected boolean m_name = true;
		
		public ChooserTableColumn(int columnId, boolean name, String header, int percentWidth)
		{
			super(columnId, header, percentWidth);
			
			m_name   = name;
		}
	
		/* (non-Javadoc)
		 * @see com.bradetec.ma.gui.table.RowTableColumn#getColumnValue(java.lang.Object)
		 */
		public Object getColumnValue(Object rowModel)
		{
			Object value = null;
			try
			{
				String[] row = (String[])rowModel;

				// A null or empty row gives an empty cell. A one-element row in the URL column
				// throws, and the catch reports it and returns null.
				if (row == null || row.length <= 0)
					return null;
				value = m_name ? row[0] : row[1];
			}
			catch (Exception e)
			{
				MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to get column value", e, false);
			}
			return value;
		}
	}	
}
