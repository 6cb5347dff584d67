/*
 * Modal picker for choosing one user or group principal from the config beans passed in. The beans
 * are turned into name strings tagged with a group or user prefix. The prefix picks the cell icon
 * and is stripped for display, sorting and getSelectedItem. updateList rebuilds the list from the
 * two name arrays according to the Include Users and Show System Principals check boxes, whose
 * states are read from and saved to preferences. OK is enabled only after a selection and is
 * disabled again whenever the filter changes; a double click presses the same OK button.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.PreferenceManager;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.mq.gui.config.InterPluginValidation;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 
 * Show a dialog to select from this list of user and group names
 */
public class AuthorizationPolicyACLListDialog extends JMADialog implements ListSelectionListener
{
	private JList m_aclList;
		
	// determines whether the list includes users
	private JCheckBox m_showUsers;
	
	// determines whether system principals are shown
	private JCheckBox m_showSystem;

	// the strings of userNames
	private Object[] m_userNames;
	// the strings of groupNames
	private Object[] m_groupNames;
	// the selected item
	private Object m_selectedItem;

	// the OK action
	private Action m_okAction;

	// indicates whether we're showing routing principals or not
	private boolean m_routingPrincipals = false;

	/**
	 * Both prefixes are three characters long. getRidPrefix relies on this when it strips
	 * GROUP_PREFIX.length() characters from either kind of name.
	 */
	static final String GROUP_PREFIX = "#^_";
	static final String USER_PREFIX = "^@_";

	/**
	 * a modal dialog listing the given users and groups
	 */
	public AuthorizationPolicyACLListDialog(JMAFrame jMAFrame, Object[] userNamesData, Object[] groupNamesData, boolean routingPrincipals ) 
	{
		super( jMAFrame, "policy-acl-list" );
        // Groups and users are converted before myInit, because myInit calls updateList, which
        // reads both arrays.
        m_groupNames = getUserGroupNames(groupNamesData, false);
		m_userNames = getUserGroupNames(userNamesData, true);
		// Must be set before myInit, because updateList checks it to decide whether groups are
		// listed.
		m_routingPrincipals = routingPrincipals;
		myInit();
		setModal( true );
	}

	/**
	 * converts IConfigBean objects to Strings. Each string has a 
	 * prefix that allows the cellRenderer to properly distinguish 
	 * users and group entries.
	 * @return Object[] of GROUP_PREFIX/USER_PREFIX + principal name
	 */
	private Object[] getUserGroupNames(Object[] principals, boolean isUser)
	{
		Vector v = new Vector();
		
		// The loop runs inside the try as well. A null array gives an empty result, and a bean
		// that fails the cast or the lookup stops the loop, keeping only the names added before
		// it.
		try {
			String prefix = isUser ? USER_PREFIX : GROUP_PREFIX;
			IConfigPath path = isUser ? InterPluginValidation.USER_NAME : InterPluginValidation.GROUP_NAME;
			
			for (int i = 0; i < principals.length; i++) {
				IConfigBean bean = (IConfigBean)principals[i];
				String name = (String)bean.getAttribute( path );
				// For a group named admins this builds GROUP_PREFIX + "admins".
				v.addElement(new StringBuffer().append(prefix).append(name).toString());
			}
		} catch(Exception e) {/* ignored */}
		
		return v.toArray();
	}
	
	/**
	 * Removes the first three characters, the prefix length, from a tagged name. The Object
	 * overload maps null to the empty string.
	 */
	private static String getRidPrefix(String name) {
		return name.substring(GROUP_PREFIX.length());
	}
	private static String getRidPrefix(Object value) {
		if(value == null) return "";
		return getRidPrefix(value.toString());
	}
	
	//////////////////////////////////////////////////

	protected void maInitialize () 
	{
        // Do nothing
	}

	//////////////////////////////////////////////////   

	protected void maCleanup ()
	{
		// Saves the check box states under the "view" preference category, so myInit starts with
		// them the next time.
		PreferenceManager preferenceManager = PreferenceManager.getInstance();
        preferenceManager.setBoolean("view", "userPrincipals", m_showUsers.isSelected(), false);
        preferenceManager.setBoolean("view", "systemPrincipals", m_showSystem.isSelected(), false);
	}


	private void myInit()
	{
		// Both check boxes start from the saved preferences and are unchecked when no preference
		// is stored.
		m_showUsers = new JCheckBox("Include Users", PreferenceManager.getInstance().getBoolean("view", "userPrincipals", false));
		m_showSystem = new JCheckBox("Show System Principals", PreferenceManager.getInstance().getBoolean("view", "systemPrincipals", false));

		// Single selection only, matching the single value that OKAction stores.
		m_aclList = new JList();
		m_aclList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// populate the list
		updateList();

		JPanel main = new JPanel(new BorderLayout());
		main.setBorder(BorderFactory.createTitledBorder(""));
		main.add(new ExtendedJScrollPane(m_aclList), BorderLayout.CENTER);

		// add the checkbox panel
		JPartitionPanel p = new JPartitionPanel(true, "p,p", null );
		p.add(m_showUsers);
		p.add(m_showSystem);

		main.add(p, BorderLayout.SOUTH);

		getContentPane().add(BorderLayout.CENTER, main);

		m_aclList.setCellRenderer(new ACLCellRenderer());
		m_aclList.addListSelectionListener(this);

		FilterActionListener fa = new FilterActionListener();
		m_showUsers.addActionListener(fa);
		m_showSystem.addActionListener(fa);

		m_aclList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				// A double click is routed through the dialog's button for m_okAction, found by
				// its action command. It follows the same path as pressing OK, including the check
				// that a row is selected.
				if(evt.getClickCount() == 2)
				{
					// Fire OK action
					((JButtonPanel)getButtonPanel()).getButton((String)m_okAction.getValue( Action.ACTION_COMMAND_KEY )).doClick();
				}
			}
		});
	}
	
	// get the selected string
	public String getSelectedItem() 
	{
		// Strips the prefix from the item that OKAction stored.
		return getRidPrefix((String)m_selectedItem);
	}   

	// get the selected string with prefix
	public String getSelectedItemWithPrefix() 
	{
		// Keeps the prefix, so callers can tell a group from a user by GROUP_PREFIX or
		// USER_PREFIX.
		return (String)m_selectedItem;
	}   
	
	// compose the visible list
	private void updateList()
	{
		// construct this new list
		DefaultListModel aListModel = new DefaultListModel();

		// In routing-principal mode groups are left out, so only users can appear, and only when
		// Include Users is checked.
		if(!m_routingPrincipals) {

			// add groups if wanted
			for (int i=0; i<m_groupNames.length; i++)
			{
				// Names whose unprefixed form starts with "$" are hidden unless Show System
				// Principals is checked.
				if (m_showSystem.isSelected())
				{
					aListModel.addElement(m_groupNames[i]);
				}
				else 
				{
					// don't add names starting with $ unless wanted
					if(!getRidPrefix((String)m_groupNames[i]).startsWith("$"))
					{
						aListModel.addElement(m_groupNames[i]);
					}
				}
			}
		}

		// Users are added only when Include Users is checked, with the same "$" filter as groups.
		if (m_showUsers.isSelected())
		{
			for (int i=0; i<m_userNames.length; i++)
			{
				if (m_showSystem.isSelected())
				{
					aListModel.addElement(m_userNames[i]);
				}
				else 
				{
					// don't add names starting with $
					if(!getRidPrefix((String)m_userNames[i]).startsWith("$"))
					{
						aListModel.addElement(m_userNames[i]);
					}
				}
			}
		}
	 
		// Setting a new model on the JList clears any previous selection.
		aListModel = sort(aListModel);
		m_aclList.setModel(aListModel);
	}
	
	/**
	 * Sorts a copy of the elements, then writes back only the positions whose element differs by
	 * identity, reusing the same model. Order follows the collator on the unprefixed names, so
	 * groups and users are mixed alphabetically rather than grouped.
	 */
	private DefaultListModel sort(DefaultListModel dlm) {
		Vector v = new Vector();
		
		// copy to a vector
		for(int i=0; i<dlm.getSize(); i++)
			v.addElement(dlm.get(i));
		
		// sort the vector
		Collections.sort(v, new PrincipalComparator());
		
		// compare and copy back to the DLM
		for(int i=0; i<dlm.getSize(); i++)
			if(dlm.getElementAt(i) != v.elementAt(i))
				dlm.set(i, v.elementAt(i));
		
		return dlm;
	}
	
	public void valueChanged(ListSelectionEvent e) 
	{
		// Any selection change on the list enables OK. OKAction still checks that an index is
		// actually selected.
		if (e.getSource() == m_aclList)
		{
			m_okAction.setEnabled( true );
		}
	}

	/**
	 * @see com.bradetec.ma.gui.util.JMADialog#getButtonActions()
	 */
	public Action [] getButtonActions()
	{
		// Wraps the default OK so the selection is captured before the dialog's own OK handling
		// runs. OK starts disabled until an item is chosen.
		m_okAction = new OKAction(getDefaultOKAction());
		m_okAction.setEnabled( false );
		
		return new Action[] { m_okAction, 
							  getDefaultCancelAction() };
	}

	class OKAction extends BasicGuiAction
	{
		Action m_target;
		
		public OKAction( Action aDelegate )
	    {
	        super("AuthorizationPolicyACLListDialog.ok");
	        m_target = aDelegate;
	    }

	    public void actionPerformed(ActionEvent e)
	    {
            // With no selected row the press is ignored and the dialog stays open.
            if (m_aclList.getSelectedIndex() >= 0)
            {
                m_selectedItem = m_aclList.getSelectedValue();
    			m_target.actionPerformed(e);
            }
	    }
	}
	
	class FilterActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Rebuilding the list drops the selection, so OK is disabled again.
			updateList();
			m_okAction.setEnabled(false);
		}
	}
	
	class ACLCellRenderer extends JLabel implements ListCellRenderer
	{
		public ACLCellRenderer()
		{
			setOpaque(true);	
		}
			
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			String valString = value.toString();
			
			String vTypeName = null;

			// Anything that does not start with GROUP_PREFIX gets the user icon.
			if(valString.startsWith(GROUP_PREFIX))
			{
				vTypeName = "MF_AUTHENTICATION_GROUP";
			}
			else
			{
				vTypeName = "MF_AUTHENTICATION_USER";
			}
				
			setIcon(ResourceManager.getTypeIcon(value.getClass(), vTypeName));

			if(isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			
			// The label shows the name without its prefix.
			setText(AuthorizationPolicyACLListDialog.getRidPrefix(valString));
	
			return this;
		}
	}
	
	class PrincipalComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			String s1 = AuthorizationPolicyACLListDialog.getRidPrefix(o1);
			String s2 = AuthorizationPolicyACLListDialog.getRidPrefix(o2);		
			// Compares the unprefixed names with the default-locale collator, fetched on each
			// call.
			return Collator.getInstance().compare(s1, s2);
		}
		public boolean equals(Object obj) {
			return Collator.getInstance().equals(obj);
		}
	}
}
