/*
 * An internal console frame that pages through the messages an IBrowser supplies, shows the
 * details of a selected message, and lets the user search for or delete messages. maInitialize
 * builds a vertical split: above it, a message table with a strip of search, delete and paging
 * controls; below it, tabs for header fields, properties and body. It then fills the table from
 * the browser's first batch. Selecting a message refills the header and property tables and loads
 * the body only while the Body tab is showing. Rewind, play and advance first check the
 * buffer-size field, then set the browser's fetch size and replace the table contents. m_justReset
 * records whether the last load came from a rewind.
 */
package com.bradetec.mq.gui.runtime.browser;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAInternalFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.mq.common.runtime.IDestination;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.JMSObjectFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.jms.Message;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import progress.message.jclient.DeliveryMode;

/**
 * Panel for reviewing message headers, properties and body.
 */

public class JBrowserInternalFrame extends JMAInternalFrame {
	/**
	 * Upper bound checked by getUIFetchSize, so accepted buffer sizes run from 1 to 100.
	 */
	private static final int FETCH_SIZE_MAX = 100;	// max buffer size in messages
	private static final String [] PROPERTY_TYPES = { "boolean", "byte", "short", "int", "long", "float", "double", "String" };
	
	/**
	 * Model object for name/value(/type) table rows.
	 */
	class RowModel {
		String m_name;
		Object m_value;
		/**
		 * Null for header rows built with the two-argument constructor; property rows hold the
		 * simple class name of the value.
		 */
		String m_type;

		public RowModel(String name, Object value) {
			this(name, value, null);
		}
		
		public RowModel(String name, Object value, String type) {
			m_name = name;
			m_value = value;
			m_type = type;
		}
		
		public String getName() { return m_name; }
		public Object getValue() { return m_value; }
		public String getType() { return m_type; }
	}
	
	// columns for three-column property tables
	public static class PropertyTableColumn extends ObjectColumn {
		public static final int NAME = 0;
		public static final int VALUE = 1;
		public static final int TYPE = 2;
		/**
		 * Chooses which RowModel getter getColumnValue returns; index is the position handed to
		 * ObjectColumn.
		 */
		private int m_column;
		
		public PropertyTableColumn(int index, String headerValue, int column, int width) {
			super(index, headerValue, width);
			m_column = column;
		}
		
		/**
		 * Each row object must be a RowModel; a column code other than NAME, VALUE or TYPE yields
		 * null.
		 */
		public Object getColumnValue(Object value) {
			Object result = null;
			RowModel rm = (RowModel) value;
			
			switch(m_column) {
				case NAME:
					result = rm.getName();
					break;
				case VALUE:
					result = rm.getValue();
					break;
				case TYPE:
					result = rm.getType();
					break;
			}

			return result;
		}
	}
	
	// columns for two-column header tables
	public static class HeaderTableColumn extends ObjectColumn {
		public static final int NAME = 0;
		public static final int VALUE = 1;
		/**
		 * Holds NAME or VALUE; any other code, TYPE's 2 included, makes getColumnValue return
		 * null.
		 */
		private int m_column;
		
		public HeaderTableColumn(int index, String headerValue, int column, int width) {
			super(index, headerValue, width);
			m_column = column;
		}
		
		public Object getColumnValue(Object value) {
			Object result = null;
			RowModel rm = (RowModel) value;
			
			switch (m_column) {
				case NAME:
					result = rm.getName();
					break;
				case VALUE:
					result = rm.getValue();
					break;
			}
			
			return result;
		}
	}	

	/**
	 * Shows an Integer delivery mode as text through decodeDelivery; null or non-Integer values
	 * show "-", and an unknown mode code leaves the cell blank because decodeDelivery returns
	 * null.
	 */
	static class DeliveryTableCellRenderer extends DefaultTableCellRenderer {

		public DeliveryTableCellRenderer() {
			this.setHorizontalAlignment(SwingConstants.LEFT);
		}

		public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected,
			boolean hasFocus, 
			int row, 
			int column) {
		
			// The superclass call applies the selection and focus colors before the text is
			// overwritten below.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			String text = "-";

			if (value != null) {
				if (value instanceof Integer) {
					int intValue = ((Integer)value).intValue();
					text = decodeDelivery(intValue);
				}
			}

			this.setText(text);
			return this;
		}
	}

	/**
	 * Centers a Boolean as "yes" or "no"; null or any other type leaves the cell blank.
	 */
	static class BooleanTableCellRenderer extends DefaultTableCellRenderer {

		public BooleanTableCellRenderer() {
			this.setHorizontalAlignment(SwingConstants.CENTER);
		}

		public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected,
			boolean hasFocus, 
			int row, 
			int column) {
		
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			int intValue = 0;
			

			if (value != null) {
				if (value instanceof Boolean) {
					boolean b = ((Boolean)value).booleanValue();
					this.setText(decodeYesNoBoolean(b));
				} else {
					this.setText(null);
				}
			} else {
				this.setText(null);
			}

			return this;
		}
	}
	
	/**
	 * Formats a Long time value through decodeLongTime; null or non-Long values leave the cell
	 * blank.
	 */
	static class DateTableCellRenderer extends DefaultTableCellRenderer {

		public DateTableCellRenderer() {
			this.setHorizontalAlignment(SwingConstants.LEFT);
		}

		public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected,
			boolean hasFocus, 
			int row, 
			int column) {
		
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (value != null) {
				if (value instanceof Long) {
					long longValue = ((Long)value).longValue();
					this.setText(decodeLongTime(longValue));
				} else {
					this.setText(null);
				}
			} else {
				this.setText(null);
			}

			return this;
		}
	}
	
	public static class MessageTableColumn extends ObjectColumn {
		public static final int JMS_ID = 0;
		public static final int JMS_DELIVERY_MODE = 1;
		public static final int JMS_DESTINATION = 2;
		public static final int JMS_EXPIRATION = 3;
		public static final int JMS_MESSAGE_ID = 4; 
		public static final int JMS_PRIORITY = 5; 
		public static final int JMS_REDELIVERED = 6; 
		public static final int JMS_REPLY_TO = 7; 
		public static final int JMS_TIMESTAMP = 8;
		public static final int JMS_TYPE = 9; 
		public static final int JMS_BROKER_NAME = 10;
		
		private int m_column;
		
		/**
		 * Width -1 is passed to ObjectColumn for every message column.
		 */
		public MessageTableColumn(int index, String headerValue, int property) {
			super(index, headerValue, -1);
			m_column = property;
		}
		
		/**
		 * Besides the field code, records the column class and hands the given renderer to
		 * ObjectColumn.
		 */
		public MessageTableColumn(int index, String headerValue, int property, Class columnClass, TableCellRenderer renderer) {
			super(index, headerValue, -1, renderer);
			m_column = property;
			setColumnClass(columnClass);
		}

		/**
		 * Primitive header fields are boxed (Integer, Long, Boolean) so typed renderers can
		 * recognise them, and destinations are turned into strings. JMS_ID returns the correlation
		 * ID, while JMS_MESSAGE_ID returns the message ID.
		 */
		public Object getColumnValue(Object value) {
			Object result = null;
			IMessageHeader header = (IMessageHeader) value;
			
			try {
				switch (m_column) {
					case JMS_DESTINATION:
						result = decodeDestination(header.getJMSDestination());
						break;
					case JMS_ID:
						result = header.getJMSCorrelationID();
						break;
					case JMS_DELIVERY_MODE:
						result = new Integer(header.getJMSDeliveryMode());
						break;
					case JMS_EXPIRATION:
						result = new Long(header.getJMSExpiration());
						break;
					case JMS_MESSAGE_ID:
						result = header.getJMSMessageID();
						break;
					case JMS_PRIORITY:
						result = new Integer(header.getJMSPriority());
						break;
					case JMS_REDELIVERED:
						result = new Boolean(header.getJMSRedelivered());
						break;
					case JMS_REPLY_TO:
						result = decodeDestination(header.getJMSReplyTo());
						break;
					case JMS_TIMESTAMP:
						result = new Long(header.getJMSTimestamp());
						break;
					case JMS_TYPE:
						result = header.getJMSType();
						break;
					case JMS_BROKER_NAME:
						result = header.getBrokerName();
						break;
				}
			} catch (Exception ex) {
				// A failing header accessor is reported at level 4, and the cell gets null instead
				// of the error stopping the table.
				MgmtConsole.getMgmtConsole().notifyMessage(
					4, ex.toString(), true);
			}

			return result;
		}
	}

	/**
	 * Rows are IMessageHeader objects, and the detail views read the selected row from here.
	 */
	private JRowTable m_table;
	/**
	 * m_header and m_property hold RowModel rows for the Header and Properties tabs.
	 */
	private JRowTable m_header;
	private JRowTable m_property;
	private JTextArea m_body;
	/**
	 * Text field holding the buffer size that getUIFetchSize reads and checks.
	 */
	private JTextField m_msgBuffer;

	private IBrowser m_browser;
	private JTabbedPane m_tab;
	/**
	 * Set once the body of the current selection has been loaded; each selection change clears it
	 * so the next message's body can load.
	 */
	private boolean m_bodyUpdated;
	/**
	 * Starts true, is set again by rewind, and is cleared by play, advance and a successful
	 * search; while it is true, updateMessageModel disables rewind.
	 */
	private boolean m_justReset = true;

	private JTextField m_search;
	
	// controls
	private Action m_searchAction;
	private Action m_deleteAction;
	private Action m_resetAction;
	private Action m_playAction;
	private Action m_advanceAction;

	public JBrowserInternalFrame(RuntimeBean bean, IBrowser browser) {
		super("broker.browser");
		m_browser = browser;

		// Only the title and icon are set here; the components are built later in maInitialize.
		setTitle(m_browser.toString());
		setFrameIcon(ResourceManager.getIcon(getClass(), "Application18"));
	}

	public void maInitialize() {
		try {
			// Both panels must be built first, because they create m_table and m_msgBuffer, which
			// the following lines use.
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, createMessagesPanel(), createDetailsPane());
			getContentPane().add(split);

			split.setDividerLocation(200);
			// Shows the browser's current fetch size so the field starts with a valid value.
			m_msgBuffer.setText(Integer.toString(m_browser.getFetchSize()));
			// m_justReset is still true here, so the first fill leaves rewind disabled.
			updateMessageModel(m_browser.getNext());	// first fill
			// No selection event has fired yet, so this call empties the detail tabs and disables
			// delete.
			updateMessageSelection(m_table.getSelectionModel());
		} catch (Exception ex) {
			MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to initialize dialog.", ex, true);
		}
	}
	
	/**
	 * Each field is nulled after cleanup, so a second call skips what was already released.
	 */
	public void maCleanup() {
		if (m_browser != null) {
			m_browser.cleanup();
			m_browser = null;
		}
		if (m_table != null) {
			m_table.cleanup();
			m_table = null;
		}
		if (m_header != null) {
			m_header.cleanup();
			m_header = null;
		}
		if (m_property != null) {
			m_property.cleanup();
			m_property = null;
		}
		
		m_body = null;
	}

	//
	// app-specific
	//
	private JPanel createMessagesPanel() throws Exception {
		// live table
		TableColumn[] columns = new TableColumn[3];
		columns[0] = new MessageTableColumn(0, "MessageID", MessageTableColumn.JMS_MESSAGE_ID);
		columns[1] = new MessageTableColumn(1, "Destination", MessageTableColumn.JMS_DESTINATION);
		columns[2] = new MessageTableColumn(2, "Broker Name", MessageTableColumn.JMS_BROKER_NAME);

		m_table = new JRowTable(columns, getClass().getName()+".1");
		m_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				try {
					// Adjusting events are skipped so the details, and any body fetch, refresh
					// once per finished selection gesture.
					if (!e.getValueIsAdjusting()) {
						updateMessageSelection((ListSelectionModel)e.getSource());
					}
				} catch (Exception ex) {
					MgmtConsole.getMgmtConsole().notifyMessage(4, ex.toString(), true);
				}
			}
		});

		ExtendedJScrollPane scroll = new ExtendedJScrollPane(m_table);
		// Matching the viewport to the table keeps the empty area below the rows the same color.
		scroll.getViewport().setBackground(m_table.getBackground());

		JPartitionPanel root = new JPartitionPanel(true, "r,p", null);
		root.add(scroll);
		root.add(createEntryPanel());
		return root;
	}
	
	/**
	 * The actions are created here and are all disabled when there is no browser.
	 */
	private JPanel createEntryPanel() {
		m_searchAction = new SearchAction();
		m_deleteAction = new DeleteAction();
		m_resetAction = new RewindAction();
		m_playAction = new PlayAction();
		m_advanceAction = new AdvanceAction();

		m_msgBuffer = new JTextField(4);
		m_search = new JTextField(25);
		// Setting the action on the field makes Enter in the search box run the search.
		m_search.setAction(m_searchAction);

		// disable everything if you have nothing to browse
		//
		if (m_browser == null) {
			m_searchAction.setEnabled(false);
			m_deleteAction.setEnabled(false);
			m_resetAction.setEnabled(false);
			m_playAction.setEnabled(false);
			m_advanceAction.setEnabled(false);
		}

		// The eleven layout entries match the eleven components added below in order, and the
		// single "r" sits on the empty JPanel spacer at position 5.
		JPartitionPanel panel = new JPartitionPanel(false, "p,p,p,p,p,r,p,p,p,p,p", null);
		panel.add(new JLabel("Search:"));
		panel.add(m_search);
		panel.add(new JBrowseButton(m_searchAction));
		panel.add(new JSeparator(JSeparator.VERTICAL));
		panel.add(new JBrowseButton(m_deleteAction));
		panel.add(new JPanel());
		panel.add(new JLabel("Buffer size:"));
		panel.add(m_msgBuffer);
		panel.add(new JBrowseButton(m_resetAction));
		panel.add(new JBrowseButton(m_playAction));
		panel.add(new JBrowseButton(m_advanceAction));
		
		return panel;
	}	

	private JTabbedPane createDetailsPane() {
		m_tab = new JTabbedPane();
		// Switching tabs reloads the body for the first selected row; updateMessageBody fetches
		// only if the Body tab is now showing and the body is not loaded yet.
		m_tab.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// This path uses the first row even when several are selected, whereas
				// updateMessageSelection treats a multi-row selection as no selection.
				int[] rows = m_table.getSelectedRows();

				if (rows.length > 0) {
					IMessageHeader header = (IMessageHeader)((IModelTableModel)m_table.getModel()).getRowModel(rows[0]);
					updateMessageBody(header);
				}
			}
		});
		
		// headers
		TableColumn[] columns = new TableColumn[2];
		columns[0] = new HeaderTableColumn(0, "Name", HeaderTableColumn.NAME, 60);
		columns[1] = new HeaderTableColumn(1, "Value", HeaderTableColumn.VALUE, 40);
		m_header = new JRowTable(columns, getClass().getName()+".2");

		// properties
		columns = new TableColumn[3];
		columns[0] = new PropertyTableColumn(0, "Name", PropertyTableColumn.NAME, 50);
		columns[1] = new PropertyTableColumn(1, "Value", PropertyTableColumn.VALUE, 30);
		columns[2] = new PropertyTableColumn(2, "Type", PropertyTableColumn.TYPE, 20);
		m_property = new JRowTable(columns, getClass().getName()+".3");

		m_body = new JTextArea();

		ExtendedJScrollPane scrollHeader = new ExtendedJScrollPane(m_header);
		ExtendedJScrollPane scrollProperty = new ExtendedJScrollPane(m_property);

		scrollHeader.getViewport().setBackground(m_header.getBackground());
		scrollProperty.getViewport().setBackground(m_property.getBackground());
		m_tab.add(scrollHeader, "Header");
		m_tab.add(scrollProperty, "Properties");
		// updateMessageBody compares the selected tab title with "Body", so renaming this tab
		// stops body loading.
		m_tab.add(new ExtendedJScrollPane(m_body), "Body");

		return m_tab;
	}	

	/**
	 * Clears the table and appends the headers in array order; an empty array leaves the table
	 * empty.
	 */
	private void updateMessageModel(IMessageHeader[] headers) {
		IModelTableModel model = (IModelTableModel)m_table.getModel();
		model.clear();
		
		for (int x=0; x<headers.length; x++) {
			model.insertRow(headers[x], model.getRowCount());
		}
		
		// Rewind is enabled only when the load just done did not come from a reset.
		m_resetAction.setEnabled(!m_justReset);
	}

	private void updateMessageSelection(ListSelectionModel model) throws Exception {
		IMessageHeader selected = null;
		int[] rows = m_table.getSelectedRows();
		// Details are shown only for exactly one selected row; with none or several, the tabs are
		// cleared, but delete stays enabled for any selection.
		if (rows.length == 1) {
			IModelTableModel tableModel = (IModelTableModel)m_table.getModel(); 
			selected = (IMessageHeader)tableModel.getRowModel(rows[0]);
		}
		
		// delete needs a selection
		m_deleteAction.setEnabled(rows.length > 0);

		// update tabs
		updateMessageHeader(selected);
		updateMessageProperties(selected);
		
		// body is updated when tab is selected
		// Clearing the flag first lets the body of the newly selected message load now if the
		// Body tab is showing, or at the next switch to it.
		m_bodyUpdated = false;
		// Called after the flag is cleared, so the new body loads at once if the Body tab is
		// showing, or else on the next switch to it.
		updateMessageBody(selected);
	}
	
	private void updateMessageHeader(IMessageHeader header) throws Exception {
		IModelTableModel model = (IModelTableModel)m_header.getModel();
		model.clear();
		// A null header leaves the Header table empty.
		if (header == null) return;
		
		model.insertRow(new RowModel("CorrelationID", header.getJMSCorrelationID()), 0);
		// Delivery mode, times, destinations and the redelivered flag are stored as readable
		// strings, while priority stays a boxed Integer.
		model.insertRow(new RowModel("Delivery Mode", decodeDelivery(header.getJMSDeliveryMode())), 1);
		model.insertRow(new RowModel("Destination", decodeDestination(header.getJMSDestination())), 2);
		model.insertRow(new RowModel("Expiration", decodeLongTime(header.getJMSExpiration())), 3);
		model.insertRow(new RowModel("MessageID", header.getJMSMessageID()), 4);
		model.insertRow(new RowModel("Priority", new Integer(header.getJMSPriority())), 5);
		model.insertRow(new RowModel("Redelivered", decodeYesNoBoolean(header.getJMSRedelivered())), 6);
		model.insertRow(new RowModel("Reply To", decodeDestination(header.getJMSReplyTo())), 7);
		model.insertRow(new RowModel("Timestamp", decodeLongTime(header.getJMSTimestamp())), 8);
		model.insertRow(new RowModel("Type", header.getJMSType()), 9);
	}

	private void updateMessageProperties(IMessageHeader header) throws Exception {
		IModelTableModel model = (IModelTableModel)m_property.getModel();
		model.clear();
		if (header == null) return;

		Enumeration names = header.getPropertyNames();
		while (names.hasMoreElements()) {
			String propertyName = (String) names.nextElement();
			Object propertyValue = header.getObjectProperty(propertyName);
			// Reduces the value's class name to its simple name; for "java.lang.Integer",
			// lastIndexOf('.') gives 9 and substring(10) gives "Integer".
			String propertyType = propertyValue.getClass().getName();
			propertyType = propertyType.substring(propertyType.lastIndexOf('.')+1);
			// Each property is appended, so rows follow the order in which getPropertyNames
			// enumerates them.
			model.insertRow(new RowModel(propertyName, propertyValue, propertyType), model.getRowCount());
		}
	}
	
	private void updateMessageBody(IMessageHeader header) {
		// nothing to do?
		if (header == null) {
			// With no single selection, the body is emptied whichever tab is showing.
			m_body.setText("");
			return;
		}

		// body is only loaded once while the Body tab is showing
		if (m_tab.getTitleAt(m_tab.getSelectedIndex()).equals("Body") && !m_bodyUpdated) {
			try {
				Message message = m_browser.getMessage(header);
				if (message != null) {
					// The text is replaced only for a non-null message, yet the flag below is
					// still set, so no retry happens until the selection changes.
					m_body.setText(BodyFormatter.messageAsString(message));
				}
				m_bodyUpdated = true;
			} catch (BrowserException ex) {
				MgmtConsole.getMgmtConsole().notifyMessage(
					4, ex.getMessage(), true);
			}
		}
	}
	
	/**
	 * Turns the buffer-size text into a fetch size or throws a BrowserException with the allowed
	 * range.
	 */
	private int getUIFetchSize() throws BrowserException {
		int fetchSize = -1;
		
		try {
			fetchSize = Integer.parseInt(m_msgBuffer.getText());
			if (fetchSize <= 0 || fetchSize > FETCH_SIZE_MAX) {
				// Out-of-range numbers are rethrown as NumberFormatException so one catch handles
				// them together with unparsable text: "50" returns 50, while "0", "250" and "abc"
				// all end in BrowserException.
				throw new NumberFormatException(Integer.toString(fetchSize));
			}
		} catch (NumberFormatException ex) {
			throw new BrowserException(
				"Invalid buffer size.\nMust be a number in the range 1.." + Integer.toString(FETCH_SIZE_MAX));
		}
		
		return fetchSize;
	}
	
	//
	// data decoding routines
	//
	private static String decodeDestination(IDestination dest) {
		// A null destination stays null, so the table cell is empty.
		if (dest == null) return null;

		return JMSObjectFactory.createJMSDestination(dest).toString();
	}
	
	private static String decodeLongTime(long time) {
		// Boxes the raw time and passes it to Helper.getDateTimeString with an empty second
		// argument.
		return Helper.getDateTimeString(new Long(time), "");
	}
	
	private static String decodeDelivery(int delivery) {
		if (delivery == DeliveryMode.NON_PERSISTENT) {
			return "non-persistent";
		}
		
		if (delivery == DeliveryMode.NON_PERSISTENT_REPLICATED) {
			return "non-persistent-replicated";
		}

		if (delivery == DeliveryMode.PERSISTENT) {
			return "persistent";
		}

		if (delivery == DeliveryMode.DISCARDABLE) {
			return "discardable";
		}

		// Any code other than the four modes listed gives null.
		return null;
	}

	private static String decodeYesNoBoolean(boolean value) {
		if (value == true) {
			return "yes";
		}

		return "no";
	}

	//
	// controls
	//
	public class SearchAction extends BasicGuiAction {
		public SearchAction() {
			super("browser.search");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// A hit replaces the whole table with that single message; a null result leaves
				// the table as it was.
				IMessageHeader header = m_browser.searchMessage(m_search.getText());
				if (header != null) {
					// update display
					updateMessageModel(new IMessageHeader[] { header });
					m_justReset = false;
				}
			} catch (BrowserException e2) {
				// Exceptions marked informational are reported at level 2, and all others at level
				// 4.
				int level = e2.isInformational()
					? 2
					: 4;
				MgmtConsole.getMgmtConsole().notifyMessage(level, e2.getMessage(), e2, true);
			}
		}
	}

	public class DeleteAction extends BasicGuiAction {
		public DeleteAction() {
			super("browser.delete");
		}

		public void actionPerformed(ActionEvent e) {
			int[] rows = m_table.getSelectedRows();
			// Headers are gathered before anything is deleted, while the row indices still point
			// at the selected messages.
			IMessageHeader[] headers = new IMessageHeader[rows.length];
			
			IModelTableModel model = (IModelTableModel)m_table.getModel();
			for (int x=0; x<rows.length; x++) {
				headers[x] = (IMessageHeader)model.getRowModel(rows[x]);
			}

			try {
				m_browser.deleteMessages(headers);
				// Rows are removed from the highest index down, so earlier indices stay valid:
				// with rows {2, 5}, row 5 goes first and then row 2, whereas removing row 2 first
				// would shift row 5 to 4. Rows are removed only if the browser delete succeeded.
				for (int x=rows.length-1; x>=0; x--) {
					model.deleteRow(rows[x]);
				}
			} catch (BrowserException ex) {
				MgmtConsole.getMgmtConsole().notifyMessage(
					4, "Unable to delete message(s).", ex, true);
			}
		}
	}

	public class RewindAction extends BasicGuiAction {
		public RewindAction() {
			super("browser.rewind");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// The browser is reset and the flag set before the buffer size is checked, so an
				// invalid size raises its error after the reset, with the table unchanged.
				m_browser.reset();
				m_justReset = true;
				m_browser.setFetchSize(getUIFetchSize());		// set batch size
				updateMessageModel(m_browser.getNext());
			} catch (BrowserException ex) {
				MgmtConsole.getMgmtConsole().notifyMessage(
					4, ex.getMessage(), true);
			}
		}
	}

	public class PlayAction extends BasicGuiAction {
		public PlayAction() {
			super("browser.play");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Loads the browser's next batch at the current buffer size and leaves rewind
				// enabled afterwards.
				m_justReset = false;
				m_browser.setFetchSize(getUIFetchSize());		// set batch size
				updateMessageModel(m_browser.getNext());
			} catch (BrowserException ex) {
				MgmtConsole.getMgmtConsole().notifyMessage(
					4, ex.getMessage(), true);
			}
		}
	}

	public class AdvanceAction extends BasicGuiAction {
		public AdvanceAction() {
			super("browser.advance");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				m_justReset = false;
				m_browser.setFetchSize(getUIFetchSize());		// set batch size
				// Same as play, but fills the table from getLast instead of getNext.
				updateMessageModel(m_browser.getLast());
			} catch (BrowserException ex) {
				MgmtConsole.getMgmtConsole().notifyMessage(
					4, ex.getMessage(), true);
			}
		}
	}	
}
