/*
 * Presents a tree node whose user object becomes a Swing panel for opening object stores, either
 * from a directory on disk or from a JNDI naming environment, and lists the stores already open in
 * a one-column table. The node's constructor creates the table model and the table, then builds
 * the panel on a low-priority daemon thread. Until that thread finishes, the node's user object is
 * the Thread; afterwards it is the panel. Button listeners in the panel read the form, pass a
 * store number plus a directory or an environment Hashtable to TreePanel.treePanel, and roll back
 * the shared storeCount when an attempt fails. The table model listens for tree model events on
 * this node and keeps its row count in step with inserted and removed children.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The children of this node are the open stores, and the table rows read them directly through
 * getChildAt.
 */
final class StoresNode extends DefaultMutableTreeNode
{
    StoresTableModel storesTableModel;
    JTable storesTable;
	UI ui;
	/**
	 * Number handed to createStore for the next connection. OnConnect raises it before each
	 * attempt and lowers it on every failure path. If stores 1 and 2 open and a third attempt
	 * fails, the next success is again numbered 3.
	 */
	int storeCount = 0;

	StoresNode()
	{
		// The model needs this node so getValueAt can read its children, and it is created before
		// the table that displays it.
		storesTableModel = new StoresTableModel(this);
		storesTable = new JTable(storesTableModel);

		// the panel is built on a low priority background thread
        ui =  new UI(this);
		// UI.run ends by replacing the user object set below with the panel itself, so code
		// reading the user object sees the Thread until the layout is built.
		Thread t = new Thread(ui);
		t.setPriority(Thread.MIN_PRIORITY);
		// As a daemon, this thread does not keep the JVM alive if the application exits before the
		// layout is done.
		t.setDaemon(true);
		// Set before start. If it were set after start, a quick run could install its panel first
		// and then have it overwritten by the Thread.
		setUserObject(t);
		t.start();

	}

	public String toString()
	{
		return prAccessor.getString("Object Stores");
	}

	/**
	 * @return true only when this node has children
	 */
	public boolean getAllowsChildren()
	{
		// A fresh node with no stores reports false, and it reports true once a store child has
		// been added.
		return getChildCount() > 0;
	}

	/**
	 * JPanel that displays UI elements 
	 */
	final static class UI extends JPanel implements Runnable
	{
		/**
		 * Node whose table, storeCount and user object this panel reads and changes.
		 */
		final StoresNode owner;
	
		private JRadioButton fileSystemButton;
		private JRadioButton namingServiceButton;
		private ButtonGroup buttonGroup;
		private JButton connectButton;
		private JButton clearButton;
		private JButton disconnectButton;
		private JButton chooseButton;
		/**
		 * Created lazily by OnChoose on first use rather than here.
		 */
		private JFileChooser fileChooser;
		private JLabel directoryLabel;
		private JLabel propertiesLabel;
		private JLabel local;
		private JLabel jndiFactory;
		private JLabel jndiURL;
		private JLabel jndiPrincipal;
		private JLabel jndiCredentials;
        private JLabel domain;
		private JCheckBox localStorage;
		private JTextField domainField;
		private JTextField jndiURLField;
		private JTextField jndiFactoryField;
		private JTextField jndiPrincipalField;
		private JPasswordField jndiCredentialsField;
		private JTextField directoryField;
		private JTextArea propertiesField;
		private JScrollPane propertiesScrollPane;
		/**
		 * Directory the chooser opens on. It stays null until OnChoose sets it to the current
		 * working directory or to an approved choice.
		 */
		private File lastSelection;
    
		UI(StoresNode owner)
		{
			this.owner = owner;
			fileSystemButton = new JRadioButton(prAccessor.getString("File System"));
			namingServiceButton = new JRadioButton(prAccessor.getString("JNDI Naming Service"));
			buttonGroup = new ButtonGroup();
			connectButton = new JButton(prAccessor.getString("Connect"));
			clearButton = new JButton(prAccessor.getString("Clear"));
			disconnectButton = new JButton(prAccessor.getString("Disconnect"));
			chooseButton = new JButton("...");
			fileChooser = null;         
			directoryLabel = new JLabel(prAccessor.getString("Directory: "));
			propertiesLabel = new JLabel(prAccessor.getString("Properties: "));
			local = new JLabel("Sonic Storage: ");
			jndiFactory = new JLabel("Context Factory: ");
			jndiURL = new JLabel("Provider URL: ");
			jndiPrincipal = new JLabel("User: ");
			jndiCredentials = new JLabel("Password: "); 
            domain = new JLabel("Domain: ");          
			localStorage = new JCheckBox();
			domainField = new JTextField("", 20);
			jndiURLField = new JTextField("", 20);
			jndiFactoryField = new JTextField("", 20);
			jndiPrincipalField = new JTextField("", 20);
			jndiCredentialsField = new JPasswordField("", 20);
			// Starts as a single space, which OnConnect's trim turns into an empty string, so
			// connecting without editing it shows the directory prompt.
			directoryField = new JTextField(" ", 20);
			propertiesField = new JTextArea(5, 5);
			propertiesScrollPane = new JScrollPane(propertiesField);

			lastSelection = null;
    	}
    
    	/**
     	* builds the panel layout and then installs this panel as the owner's user object
     	*/
    	public void run()
    	{
      		// One GridBagConstraints object is reused for every component. Each block sets only
      		// the fields that differ, and every other field keeps its value from the block above;
      		// anchor WEST, for example, is set once and holds for all rows.
      		GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        // fileSystemButton
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(0, 5, 0, 0);
        constraints.anchor = GridBagConstraints.WEST;

        // File system mode is selected at start, and the naming labels and properties widgets are
        // disabled below to match. OnFileSystem and OnNamingService swap these states later.
        fileSystemButton.setSelected(true);
        fileSystemButton.addActionListener(new OnFileSystem());
        // The ButtonGroup makes the two mode buttons mutually exclusive.
        buttonGroup.add(fileSystemButton);
        layout.setConstraints(fileSystemButton, constraints);

        // directoryLabel
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 25, 0, 0); // indent
        layout.setConstraints(directoryLabel, constraints);

        // directoryField
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        // fill BOTH and weightx 1.0 let the directory field take the spare width of column 1.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
		layout.setConstraints(directoryField, constraints);

        // chooseButton
        constraints.gridx = 2;
        // fill stays BOTH from the field above, so the button fills its cell height while weightx
        // 0 gives it no extra width.
        constraints.weightx = 0.0;
        constraints.insets = new Insets(0, 0, 0, 5);

        // Mnemonics are set only when the explorer's showMnemonics flag is on. The same test
        // guards the Connect, Clear and Disconnect buttons.
        if ( ExplorerClient.explorer.showMnemonics )
        {
            chooseButton.setMnemonic('.');
        }
        chooseButton.addActionListener(new OnChoose());

		// A zero margin keeps the "..." button close to its text width.
		chooseButton.setMargin(new Insets(0, 0, 0, 0));
        layout.setConstraints(chooseButton, constraints);

        // namingServiceButton
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(0, 5, 0, 0);
		namingServiceButton.addActionListener(new OnNamingService());
        buttonGroup.add(namingServiceButton);
        layout.setConstraints(namingServiceButton, constraints);

        // local
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 25, 0, 0);
        // fill is reset to NONE because the directory row left it at BOTH.
        constraints.fill = GridBagConstraints.NONE;
 		local.setEnabled(false);
		layout.setConstraints(local, constraints);

        // localStorage
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.weightx = 1.0;
		// The storage checkbox starts disabled and becomes usable only through OnNamingService.
		localStorage.setEnabled(false);
		localStorage.addActionListener(new OnLocalStorage());
		layout.setConstraints(localStorage, constraints);

        // domain
        constraints.gridx = 0;
		constraints.gridy = 4;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 25, 0, 0);
        constraints.fill = GridBagConstraints.NONE;
 		domain.setEnabled(false);
		layout.setConstraints(domain, constraints);

        // domainField
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
		// The domain row is enabled only while naming-service mode is active and the storage box
		// is checked.
		domainField.setEnabled(false);
		layout.setConstraints(domainField, constraints);

        // jndiFactory
        constraints.gridx = 0;
		constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 25, 0, 0);
        constraints.fill = GridBagConstraints.NONE;
 		jndiFactory.setEnabled(false);
		layout.setConstraints(jndiFactory, constraints);

        // jndiFactoryField
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
		layout.setConstraints(jndiFactoryField, constraints);

        // jndiURL
        constraints.gridx = 0;
		constraints.gridy = 6;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 25, 0, 0);
        constraints.fill = GridBagConstraints.NONE;
 		jndiURL.setEnabled(false);
		layout.setConstraints(jndiURL, constraints);

        // jndiURLField
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
		layout.setConstraints(jndiURLField, constraints);

        // jndiPrincipal
        constraints.gridx = 0;
		constraints.gridy = 7;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 25, 0, 0);
        constraints.fill = GridBagConstraints.NONE;
 		jndiPrincipal.setEnabled(false);
		layout.setConstraints(jndiPrincipal, constraints);

        // jndiPrincipalField
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
		layout.setConstraints(jndiPrincipalField, constraints);

        // jndiCredentials
        constraints.gridx = 0;
		constraints.gridy = 8;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 25, 0, 0);
        constraints.fill = GridBagConstraints.NONE;
 		jndiCredentials.setEnabled(false);
		layout.setConstraints(jndiCredentials, constraints);

        // jndiCredentialsField
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
		layout.setConstraints(jndiCredentialsField, constraints);

        // propertiesLabel
        constraints.gridx = 0;
        constraints.gridy = 9;
        constraints.gridwidth = 1;
        // The label keeps the fill BOTH and weightx 1.0 carried over from the credentials field
        // row.
        constraints.insets = new Insets(2, 25, 0, 5);

		propertiesLabel.setEnabled(false);
        layout.setConstraints(propertiesLabel, constraints);

        // propertiesField
        constraints.gridy = 10;
        // gridx is still 0, so with gridwidth 3 the properties area spans all three columns under
        // its label.
        constraints.gridwidth = 3;
        constraints.weightx = 0;
		constraints.insets = new Insets(2, 25, 0, 5);

		propertiesField.setEnabled(false);
		propertiesField.setLineWrap(true);
		// The constraints go on the scroll pane rather than the text area, because the scroll pane
		// is the component added to the panel.
		layout.setConstraints(propertiesScrollPane, constraints);

        // from top
        //
        // fileSystemButton
        // directoryLabel, directoryField, chooseButton
        // namingServiceButton
        // local, localStorage
        // domain, domainField
        // jndiFactory, jndiFactoryField
        // jndiURL, jndiURLField
        // jndiPrincipal, jndiPrincipalField
        // jndiCredentials, jndiCredentialsField
        // propertiesLabel
        // propertiesField
        JPanel panel = new JPanel(layout);

		// GridBagLayout applies the constraints stored by setConstraints above when these
		// components are added without constraints of their own.
		panel.add(fileSystemButton);
		panel.add(directoryLabel);
		panel.add(directoryField);
		panel.add(chooseButton);
		panel.add(namingServiceButton);
		panel.add(local);
		panel.add(localStorage);
		panel.add(domain);
		panel.add(domainField);
		panel.add(jndiFactory);
		panel.add(jndiFactoryField);
        panel.add(jndiURL);
        panel.add(jndiURLField);
		panel.add(jndiPrincipal);
		panel.add(jndiPrincipalField);
		panel.add(jndiCredentials);
		panel.add(jndiCredentialsField);
        panel.add(propertiesLabel);
        panel.add(propertiesScrollPane);

        // panel1 holds Connect and Clear, and placing it in the EAST of panel2 right-aligns the
        // pair.
        JPanel panel1 = new JPanel();
        panel1.setBorder(new EmptyBorder(0, 0, 0, 5));

        if ( ExplorerClient.explorer.showMnemonics )
        {
            connectButton.setMnemonic('c');
        }
        connectButton.addActionListener(new OnConnect());
        panel1.add(connectButton);

        if ( ExplorerClient.explorer.showMnemonics )
        {
            clearButton.setMnemonic('l');
        }
        clearButton.addActionListener(new OnClear());
        panel1.add(clearButton);

        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(panel1, BorderLayout.EAST);

        // panel is titled and contains panel and panel2
        JPanel panel3 = new JPanel(new BorderLayout());
        // The titled, lowered border groups the whole connection form above the table of open
        // stores.
        panel3.setBorder
		(
			new TitledBorder
			(
				new SoftBevelBorder(BevelBorder.LOWERED), 
				prAccessor.getString("Create New Connection")
			)
		);
		
        panel3.add(panel, BorderLayout.NORTH);
        panel3.add(panel2, BorderLayout.SOUTH);

		// Tab presses on the stores table are passed to the explorer's tabSupport only when its
		// use11Workarounds flag is set; otherwise the table handles Tab itself.
		owner.storesTable.addKeyListener(
			new KeyAdapter()
			{
				public void keyPressed(KeyEvent e) 
				{
					if ( e.getKeyCode() == KeyEvent.VK_TAB &&
					 ExplorerClient.explorer.use11Workarounds  )
					{					 
						ExplorerClient.explorer.tabSupport(owner.storesTable, e);
					}       
				}
			}
		);
        // The table is wrapped in a scroll pane so its header shows and long lists scroll.
        JScrollPane scrollPane = new JScrollPane(owner.storesTable);

        JPanel panel4 = new JPanel(new BorderLayout(10, 10));
        panel4.setBorder(new EmptyBorder(5, 0, 0, 0));
        panel4.add(new JSeparator(), BorderLayout.NORTH);
        panel4.add(scrollPane, BorderLayout.CENTER);

        // panel contains disconnectButton
        JPanel panel5 = new JPanel(new BorderLayout());
        panel5.setBorder(new EmptyBorder(5, 0, 5, 5));

        if ( ExplorerClient.explorer.showMnemonics )
        {
            disconnectButton.setMnemonic('d');
        }
        disconnectButton.addActionListener(new OnDisconnect());
        panel5.add(disconnectButton, BorderLayout.EAST);

        JPanel panel6 = new JPanel(new BorderLayout());
        panel6.setBorder(new EmptyBorder(0, 2, 0, 2));
        panel6.add(panel4, BorderLayout.CENTER);
        panel6.add(panel5, BorderLayout.SOUTH);

        // The form sits in NORTH at its preferred height, and the table area in CENTER takes the
        // remaining space.
        setLayout(new BorderLayout(5, 5));
        setBorder(new EmptyBorder(5, 5, 0, 5));
        setMinimumSize(ExplorerClient.explorer.MIN_UI_DIMENSIONS);

        add(panel3, BorderLayout.NORTH);
        add(panel6, BorderLayout.CENTER);

        // Runs after the table is placed in its scroll pane.
        ExplorerClient.explorer.applyDefaultLookAndFeel(owner.storesTable);

        // Installing the finished panel as the user object is the last step, so it replaces the
        // Thread only once every component and listener is in place.
        owner.setUserObject(this);
  	}

	/**
	 * Enables the directory row and disables every naming-service control, the reverse of
	 * OnNamingService.
	 */
	final class OnFileSystem implements ActionListener
    	{
			public void actionPerformed(ActionEvent e)
			{
				directoryLabel.setEnabled(true);
				directoryField.setEnabled(true);
				chooseButton.setEnabled(true);

				local.setEnabled(false);
				localStorage.setEnabled(false);
				domain.setEnabled(false);
				domainField.setEnabled(false);
				jndiURL.setEnabled(false);
				jndiURLField.setEnabled(false);
				jndiFactory.setEnabled(false);
				jndiFactoryField.setEnabled(false);
				jndiPrincipal.setEnabled(false);
				jndiPrincipalField.setEnabled(false);
				jndiCredentials.setEnabled(false);
				jndiCredentialsField.setEnabled(false);
				propertiesLabel.setEnabled(false);
				propertiesField.setEnabled(false);
			}
		}

        /**
         * When checked, the factory field is filled with a fixed factory class name and locked,
         * and the domain row is enabled. When unchecked, the factory and domain text are cleared,
         * the factory field is editable again and the domain row is disabled.
         */
        final class OnLocalStorage implements ActionListener
        {
			public void actionPerformed(ActionEvent e)
			{
				if ( localStorage.isSelected() )
				{
					jndiFactoryField.setText("com.bradetec.jndi.mfcontext.MFContextFactory");
					jndiFactoryField.setEnabled(false);
                    domain.setEnabled(true);
					domainField.setEnabled(true);
				}
				else
				{
					jndiFactoryField.setText("");
					jndiFactoryField.setEnabled(true);
					domainField.setText("");
					domain.setEnabled(false);
					domainField.setEnabled(false);
				}
			}
        }
        
 	   	/**
 	   	 * Enables the naming-service controls and disables the directory row and chooser button.
 	   	 */
 	   	final class OnNamingService implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				local.setEnabled(true);
				localStorage.setEnabled(true);
				jndiURL.setEnabled(true);
				jndiURLField.setEnabled(true);
				jndiFactory.setEnabled(true);
				jndiFactoryField.setEnabled(true);
				jndiPrincipal.setEnabled(true);
				jndiPrincipalField.setEnabled(true);
				jndiCredentials.setEnabled(true);
				jndiCredentialsField.setEnabled(true);
				propertiesLabel.setEnabled(true);
				propertiesField.setEnabled(true);

				directoryLabel.setEnabled(false);
				directoryField.setEnabled(false);
				chooseButton.setEnabled(false);

    			// The domain row follows the storage checkbox, so switching back into this mode
    			// keeps the state OnLocalStorage set.
    			if ( localStorage.isSelected() )
				{
                    domain.setEnabled(true);
					domainField.setEnabled(true);
				}
     		}
     	}
    	
   
    	final class OnChoose implements ActionListener
    	{
        	public void actionPerformed(ActionEvent ae)
        	{
		        // The chooser is built once, under the hourglass cursor, and reused for later
		        // clicks.
		        if (fileChooser == null)
		        {
		    		ExplorerClient.explorer.displayHourGlass();
	            	fileChooser = new JFileChooser();
            		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    		ExplorerClient.explorer.cancelHourGlass();
		        }

		        // On first use the chooser starts at the canonical form of the current working
		        // directory.
		        if (lastSelection == null)
		        {
		        	File cDir;
		            try
		            {
		                cDir = new File(".");
		                lastSelection = new File(cDir.getCanonicalPath());
		            } 
		            catch (IOException ioe)
		            {
		                // If the canonical path cannot be resolved, the error is shown and the
		                // dialog does not open.
		                ExplorerClient.explorer.displayException(ioe);
		                return;
		            }
		        }
		    
		        fileChooser.setSelectedFile(lastSelection);
		    
		        int rval = fileChooser.showOpenDialog(null);
		        File f = fileChooser.getSelectedFile();
	        	// Only an approved selection updates the field and lastSelection; cancelling
	        	// leaves both as they were.
	        	if (f != null && rval == JFileChooser.APPROVE_OPTION)
		        {
		 			directoryField.setText(f.getPath());
		            lastSelection = f;
		        }
        	}
    	}

    	/**
    	 * Opens a store from the selected mode, either a directory or a JNDI environment built
    	 * from the form.
    	 */
    	final class OnConnect implements ActionListener
    	{
			// extract and format properties into a hashtable
        	private Hashtable parseProperties(String props)
        	throws Exception
        	{
				// Parses text such as key=value or key="quoted value", with pairs separated by
				// spaces or commas, into a Hashtable. Blank or whitespace-only text gives an empty
				// table.
				if (props.trim().length() == 0) return new Hashtable();

				String token, key="";

            	Hashtable ht = new Hashtable(20); // start with a nominal capacity

				// The flags form a small state machine. needKey is followed by needEqual after a
				// key, then needValue after '=', and the machine returns to needKey once a value
				// is stored; badFormat stops the loop.
				boolean needEqual = false;
				boolean badFormat = false;
				boolean needValue = false;
				boolean needKey = true; 

				// ignore certain characters (see delimiter string)
            	StringTokenizer tokens = new StringTokenizer(props, " =\",", true);

            	while (tokens.hasMoreTokens() && !badFormat)
            	{
            		// Delimiters come back as tokens, and passing the set again restores it after
            		// the quote-only set used for quoted values. For a=b, c="x y" the tokens are
            		// a, =, b, comma, space, c, =, quote, then x y and the closing quote are read
            		// with the quote-only set, giving {a=b, c=x y}.
            		token = tokens.nextToken(" =\",");
	        		// ignore spaces and ','
	        		if ( token.compareTo(" ") == 0 || token.compareTo(",") == 0 )
						continue;

					// An '=' is accepted only right after a key. In any other state, as in text
					// starting with =, it marks the input as badly formatted.
					if (token.compareTo("=") == 0)
					{
						if ( needEqual )
						{
							needEqual = false;
							needValue = true;
							continue;
						}
						badFormat = true;
						continue;
					}

					// A quote after '=' switches to quote-only delimiters, so the value keeps its
					// spaces, equals signs and commas. An unterminated quote makes nextToken throw
					// NoSuchElementException, which the catch in actionPerformed reports as a
					// failed connection.
					if (token.compareTo("\"") == 0 && needValue)
					{
						ht.put(key, tokens.nextToken("\""));
						needValue = false;
						needKey = true;
						// skip the closing "
						tokens.nextToken("\"");
						continue;
					}

					if (needKey)
					{
						key = token;
						needKey = false;
						needEqual = true;
						continue;
					}

	            	// An unquoted value is a single token, so it ends at the first space, comma or
	            	// '='.
	            	if (needValue)
	            	{
            			ht.put(key, token);
				   		needValue = false;
				   		needKey = true;
				   		continue;
					}

					// Reaching here means a word arrived while an '=' was expected, as in a b=c,
					// where b follows the key a.
					badFormat = true;
				}

            	// Only the flag is checked, so a trailing key with no '=' or value, as in a=b c,
            	// returns {a=b} without an error.
            	if (badFormat)
				{
					throw new Exception(prAccessor.getString("incorrect props"));
            	}

            	return ht;
        	}

			public void actionPerformed(ActionEvent ae)
			{
			    // Raised first so createStore receives the new number. Every early return and the
			    // catch below lower it again.
			    owner.storeCount++;

			    try
				{
					String jndiFactoryProp = "java.naming.factory.initial";
					String jndiCredProp = "java.naming.security.credentials";
					String jndiUrlProp = "java.naming.provider.url";
					String jndiPrincipalProp = "java.naming.security.principal";
					String jndiDomainProp = "com.bradetec.jndi.mfcontext.domain";

					if (fileSystemButton.isSelected())
					{
                        String directory = directoryField.getText().trim();
                        
                        // Because of the trim, a field holding only spaces counts as empty and
                        // leads to the prompt below.
                        if (directory.length() > 0)
                        {
					        TreePanel.treePanel.createStore( owner.storeCount, directory);
                        }
                        else
                        {
						    JOptionPane.showMessageDialog
						        (
						        ExplorerClient.explorer, 
							    prAccessor.getString("Please enter a directory."), 
						        ExplorerClient.explorer.ALERT,
							    JOptionPane.ERROR_MESSAGE
						        );
						    owner.storeCount--;
                            return;
                        }
					}
					else
					{
					    String jndiFactory =  jndiFactoryField.getText();
					    String jndiUrl = jndiURLField.getText();
					    String jndiPrincipal = jndiPrincipalField.getText();
					    String jndiCredentials = jndiCredentialsField.getText();
                        String domain = domainField.getText();

					    // get additional props, if provided
					    Hashtable env = parseProperties( propertiesField.getText());

					    // fill out remaining items
						if (jndiFactory.length() > 0) 
							env.put(jndiFactoryProp, jndiFactory.trim());

						// The fields are put after the parsed properties, so a field overrides the
						// same key typed in the properties text. The length test comes before
						// trim, so a field holding only spaces still stores an empty string.
						if (jndiUrl.length() > 0) 
							env.put(jndiUrlProp, jndiUrl.trim());

						if (jndiPrincipal.length() > 0) 
							env.put(jndiPrincipalProp, jndiPrincipal.trim());

						if (jndiCredentials.length() > 0) 
							env.put(jndiCredProp, jndiCredentials.trim());

					    // Unlike the other fields, the domain is stored untrimmed.
					    if (domain.length() > 0) 
							env.put(jndiDomainProp, domain);

						// proceed if an initial context factory is set as a system property
						boolean okProp = (System.getProperty(jndiFactoryProp) != null ) ? true : false;

						// or in the properties supplied by the user
						if (!okProp &&	 env!= null)
							okProp = (env.get( jndiFactoryProp) != null) ? true : false;

						// A factory name is required, either as a system property or in env. For
						// example, with the factory field and properties empty and no such system
						// property, the prompt is shown and storeCount is rolled back.
						if (okProp)
                        {
					        TreePanel.treePanel.createStore(owner.storeCount, env);
						}
						else
                        {
			    	  	  	JOptionPane.showMessageDialog
							(
							ExplorerClient.explorer, 
							prAccessor.getString("Please specify an initial context"), 
							ExplorerClient.explorer.ALERT,
							JOptionPane.ERROR_MESSAGE
							);
							owner.storeCount--;
                            return;
                        }
					}
				}
 				catch (Exception e)
				{
					// Any exception, such as a badly formatted properties string or one thrown
					// from createStore, rolls back storeCount and is shown with a "Connection
					// failed." prefix.
					owner.storeCount--;
		    		ExplorerClient.explorer.displayException
					( 
						new Exception
						(
							"Connection failed.\n\n" + e.getMessage()
						)
					);
				}
			}
    	}

        /**
         * Only the directory and properties text are cleared; the naming fields, domain and
         * storage checkbox keep their values.
         */
        final class OnClear implements ActionListener
        {
			public void actionPerformed(ActionEvent e)
			{
				directoryField.setText("");
				propertiesField.setText("");
			}
        }

	    final class OnDisconnect implements ActionListener
    	{
			public void actionPerformed(ActionEvent e)
			{
            	// Nothing happens without a selected row. Otherwise the StoreNode at that row,
            	// read from the owner's children through the table model, is passed to closeStore.
            	if ( owner.storesTable.getSelectedRow() > -1 ) 
            	{
                	StoreNode store = (StoreNode) owner.storesTable.getValueAt(owner.storesTable.getSelectedRow(), 0);
                	if (store != null) 
                	{
                		TreePanel.treePanel.closeStore(store);
            		}
				}
			}
		}
    }

	/**
	 * Rows mirror this node's children. rowCount tracks the inserts and removals seen for this
	 * node, while getValueAt reads each row's StoreNode straight from the tree rather than from
	 * tableData.
	 */
	final static class StoresTableModel extends AbstractTableModel implements TreeModelListener
	{
		final Vector tableData;
		final private StoresNode owner;
		final String[] columnName;
		int rowCount;

		StoresTableModel(StoresNode owner)
		{
			tableData = new Vector();
			this.owner = owner;
			columnName = new String[] 
			    { 
					"Established Stores" 
			    };
			rowCount = 0;
		}

		public String getColumnName(int column)
		{
			// Only index 0 exists, matching the single entry in columnName.
			return columnName[column];
		}

		public int getColumnCount()
		{
			return columnName.length;
		}

		public int getRowCount()
		{
			return rowCount;
		}

		public Object getValueAt(int row, int column)
		{
			// The column argument is ignored and the row is used directly as a child index, so row
			// i shows the owner's child i.
			return (StoreNode) owner.getChildAt(row);
		}

		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		public void treeNodesChanged(TreeModelEvent e)
		{
			// Changes under this node leave the table as it is.
			if (e.getTreePath().getLastPathComponent() == owner)
			{
			}
		}

		public void treeNodesInserted(TreeModelEvent e)
		{
			// Only events whose parent path ends at this node matter; inserts elsewhere in the
			// tree are ignored.
			if (e.getTreePath().getLastPathComponent() == owner)
			{
				// The new row is read as the owner's child at index rowCount, the slot just past
				// the rows already shown. That same index is reported to the table before rowCount
				// grows.
				tableData.addElement((StoreNode) getValueAt(rowCount, 0));
				fireTableRowsInserted(rowCount, rowCount);
				rowCount++;
			}
		}

		public void treeNodesRemoved(TreeModelEvent e)
		{
			if (e.getTreePath().getLastPathComponent() == owner)
			{
				// The removed row is taken to be the table's selected row, which is the row
				// OnDisconnect closes. With no selection, the event changes nothing.
				int i = owner.storesTable.getSelectedRow();

				if ( owner.storesTable.getSelectedRow() > -1 ) 
				{
					tableData.removeElementAt(i);
					fireTableRowsDeleted(i, i);
					rowCount--;
				}
			}
		}

		public void treeStructureChanged(TreeModelEvent e)
		{
			// Structure changes under this node leave the table as it is.
			if (e.getTreePath().getLastPathComponent() == owner)
			{
			}
		}
	};
}
