/*
 * Shows and edits a list of content-type mappings, each pairing an HTTP content type with a JMS
 * content type, stored as item maps inside the attribute map at m_mapKey. initUI builds a
 * two-column table with add, edit and remove buttons, and initForm binds the table to the
 * enclosing form's model. Add and edit build a fresh row model and open ContentMapDialog, whose
 * ContentMapValidator checks the HTTP value, rejects duplicates and writes the row into the table
 * model. Several steps look up the enclosing JConfigDialog, so the panel has to sit inside one
 * before they run.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.TableAttributeMapColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.JTableAttributeMapAspectAdapter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditForm;
import modelobjects.framework.EditRule;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

public class JContentMapPanel extends JPartitionPanel {

	private static final String MISSING_HTTP_ATTRIBUTE = "Missing HTTP Content Type attribute.";

	public static final String ITEM = "item";

	/**
	 * Column 0 holds the HTTP value and column 1 the JMS value, as set by the column definitions
	 * in initUI.
	 */
	JRowTable m_table;

	IConfigPath m_mapKey;

	IConfigPath m_httpKey;

	IConfigPath m_jmsKey;

	/**
	 * Passed to getStringEnumeration to narrow the JMS choices; null until setFilter is called.
	 */
	String[] m_filter;

	public JContentMapPanel(IConfigPath mapKey, IConfigPath http, IConfigPath jms) {
		this(mapKey, http, jms, "Content Map");
	}

	public JContentMapPanel(IConfigPath mapKey, IConfigPath http, IConfigPath jms, String name) {
		super(false, "r,p", name);
		m_mapKey = mapKey;
		m_httpKey = http;
		m_jmsKey = jms;
	}

	public void initUI() {
		TableColumn cols[] = { new TableAttributeMapColumn(0, m_httpKey, "HTTP", 50),
				new TableAttributeMapColumn(1, m_jmsKey, "JMS", 50) };
		m_table = new JRowTable(cols, getClass().getName());
		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(m_table);
		// Height is five table rows, so the scroll pane shows about five mappings before
		// scrolling.
		scrollPane.setPreferredSize(new Dimension (m_table.getPreferredSize().width, m_table.getRowHeight() * 5));

		JRowTableButtonPanel tablePanel = new JRowTableButtonPanel(m_table);
		tablePanel.setAddAction(new AddContentAction());
		tablePanel.setEditAction(new EditContentAction());
		// Remove keeps the button panel's own remove behaviour and only gives it this panel's
		// label key.
		tablePanel.setRemoveAction(new RemoveContentAction(tablePanel.getRemoveAction()));

		add(scrollPane);
		add(tablePanel);
	}

	public void initForm(EditForm form) {
		
		// Binds the table to the model aspect named by the map key's string form, always editable.
		new JTableAttributeMapAspectAdapter(ModelAspectId
				.forName(m_mapKey.toString()), m_table, EditRule.ALWAYS, form.getModelEditMediator());
	}

	private String[] getContentMapJMSEnumeration() {
		IConfigPath itemPath = ConfigFactory.createConfigPath(m_mapKey).append(JContentMapPanel.ITEM).append(m_jmsKey);
		// Choices come from the parent dialog for the path map key, item, JMS key; with no
		// enclosing dialog this call fails on null.
		return this.getDialogParent().getStringEnumeration(itemPath, getFilter());
	}

	public void setFilter(String[] filter) {
		m_filter = filter;
	}

	public String[] getFilter() {
		return m_filter;
	}

	private ConfigBeanModel createRowModel(String http, String jmsValue, String name) throws Exception {
		// Reads the live attribute map from the parent dialog's model; the new item is created
		// from it and gets the given HTTP and JMS values.
		IAttributeMap map = (IAttributeMap)((ConfigBeanModel) getDialogParent().getModel()).getData().getAttribute(m_mapKey);
		map.getAttributeDescription();
		IAttributeMap item = map.createAttributeMap(JContentMapPanel.ITEM);
		ConfigBeanModel itemModel =
			   new ConfigBeanModel(item, item.getAttributeDescription(), name);
		item.setAttribute(m_httpKey,http);
		item.setAttribute(m_jmsKey, jmsValue);
		
		return itemModel;
	}

	private JConfigDialog getDialogParent() {
		// Returns null when this panel has no JConfigDialog ancestor.
		return (JConfigDialog) SwingUtilities.getAncestorOfClass(JConfigDialog.class, this);
	}

	class AddContentAction extends BasicGuiAction {
		AddContentAction() {
			super("broker.content_map.add");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// A new row starts with an empty HTTP value, the first JMS choice and a generated
				// name; an empty choice list throws on index 0 and is reported below.
				ConfigBeanModel row = createRowModel("", getContentMapJMSEnumeration()[0], ConfigFactory.createGUID());
				ContentMapDialog d = new ContentMapDialog(getDialogParent(), row.getType());
				d.setValidator(new ContentMapValidator());
				JConfigDialog cd = getDialogParent();
				// Passes true for add and false in EditContentAction, so the validator treats this
				// as a creation.
				d.editInstance(cd.getPlugin(), row, true);
				d.setVisible(true);
			} catch (Exception x) {
				MgmtConsole.getMgmtConsole().notifyMessage(4,
						"Failed to create add content mapping dialog", x, true);
			}
		}
	};

	class EditContentAction extends BasicGuiAction {
		EditContentAction() {
			super("broker.content_map.edit");
		}

		public void actionPerformed(ActionEvent ae) {
			try {
				// With no selection this is -1, and the failure from fetching that row ends in the
				// catch block below.
				int row = m_table.getSelectedRow();
				IModelTableModel model = (IModelTableModel) m_table.getModel();
				// The selected row is copied into a new row model rather than edited in place; the
				// table changes only when the validator writes the result back.
				ConfigBeanModel existing = (ConfigBeanModel) model.getRowModel(row);
				ConfigBeanModel itemModel =
					   createRowModel(
							   (String) existing.getData().getAttribute(m_httpKey),
							   (String) existing.getData().getAttribute(m_jmsKey),
							   existing.getViewName());
				ContentMapDialog d = new ContentMapDialog(getDialogParent(), itemModel.getType());
				d.setValidator(new ContentMapValidator());
				JConfigDialog cd = getDialogParent();
				d.editInstance(cd.getPlugin(), itemModel, false);
				d.setVisible(true);
			} catch (Exception x) {
				MgmtConsole.getMgmtConsole().notifyMessage(4,
						"Failed to edit content mapping", x, true);
			}
		}
	};

	class RemoveContentAction extends BasicGuiAction {
		RemoveContentAction(Action base) {
			super("broker.content_map.remove", base);
		}
	};

	class ContentMapDialog extends JConfigDialog {

		private JTextField m_http;

		private JComboBox m_jms;

		public ContentMapDialog(JConfigDialog parent, IAttributeDescription type) {
			super(parent, "broker.content_map", type);
		}

		public void initForm() throws Exception {
			createJTextFieldAdapter(m_httpKey, m_http, null);
			createJComboBoxAdapter(m_jmsKey, m_jms, null);
		}

		public Dimension getPreferredSize() {
			return new Dimension(350, 200);
		}

		public void initUI() throws Exception {
			/* pre-wire the UI */
			m_http = new JTextField(32);
			// The JMS choices are read once when the dialog UI is built.
			m_jms = new JComboBox(getContentMapJMSEnumeration());
			getContentPane().add(JPartitionPanel.wrap(makePanel()));
		}

		private JPanel makePanel() {
			JPartitionPanel p = new JPartitionPanel(null);

			p.setBorder(p.getPreferredBorder());
			p.addRow("HTTP Content Type", m_http);
			p.addRow("JMS Content Type", m_jms);
			return p;
		}
	}

	 class ContentMapValidator extends ConfigBeanValidator {

		public void validateModelCreation(ModelObjectAdapter mo) throws ModelValidationException {
			Object http = mo.getAspectValue(ModelAspectId.forName(m_httpKey.toString()));
			// A missing HTTP value stops creation before the table is touched.
			if (http == null) {
				throw new ModelValidationException(MISSING_HTTP_ATTRIBUTE);
			}
			// Inserting into the table happens during validation, so a rejected duplicate never
			// reaches the table.
			updateTable((ConfigBeanModel) mo.getModelObject(), true);
			super.validateModelEdit(mo);
		}

		public void validateModelEdit(ModelObjectAdapter mo) throws ModelValidationException {
			Object http = mo.getAspectValue(ModelAspectId.forName(m_httpKey.toString()));
			if (http == null) {
				throw new ModelValidationException(MISSING_HTTP_ATTRIBUTE);
			}
			// For an edit the row is replaced at the current selection instead of inserted.
			updateTable((ConfigBeanModel) mo.getModelObject(), false);
			super.validateModelEdit(mo);
		}

		private void updateTable(ConfigBeanModel instance, boolean isCreate) throws ModelValidationException {
			try {
				// -1 means no row may share the HTTP value; for an edit it becomes the selected
				// row, the one allowed match.
				int index = -1;
				// If not creating the attribute then the only allowed duplicate is an edit of itself
				if (!isCreate) {
					index = m_table.getSelectedRow();
				}
				IModelTableModel model = (IModelTableModel) m_table.getModel();
				String httpVal = (String) instance.getData().getAttribute(m_httpKey);
				int idx = model.findCell(0, 0, httpVal);// index of duplicate HTTP
				// a duplicate is only allowed if it is the mapping being edited
				if (idx >= 0 && idx != index) {
					throw new ModelValidationException(new StringBuffer()
							.append("A mapping already exists for the HTTP Content Type: '").append(
									httpVal).append("'").toString());
				}
				if (isCreate) {
					// If a create select this new one
					model.insertRow(instance, m_table.getRowCount());
					idx = model.findCell(0, 0, httpVal);// find the new one
					if (idx >= 0) {
						m_table.setRowSelectionInterval(idx, idx);
					}
				} else {
					// The edited row replaces the model entry at the selected index and the table
					// is told that only that row changed.
					model.getContents().set(index, instance);
					((AbstractTableModel)model).fireTableRowsUpdated(index, index);
				}
			} catch (ModelValidationException e) {
				// Validation failures pass through unchanged so their message reaches the dialog;
				// other errors are wrapped.
				throw e;
			} catch (Exception x) {
				throw new ModelValidationException("Failed to update content mapping", x);
			}
		}

	};
}
