/*
 * Shows certificate stores and their certificates in a tree and lets the user pick one
 * certificate. Only IConfigBean entries of the given array become store nodes, each with a child
 * for every key of its CERTIFICATES map. Each selection change runs updateState, which enables OK
 * only when a certificate rather than a store is selected and records that certificate's path in
 * the public m_location. NodeData strips SONICFS_PREFIX from certificate paths, and its toString
 * shows a certificate as "name (folder)".
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

import java.awt.Component;
import java.awt.Font;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CertificatesChooserDialog extends JMADialog
{
	private Object[] m_data = null;
	private JTree m_tree = null;

	/**
	 * Holds the last certificate path selected; it stays null until a certificate is picked and
	 * keeps its old value if the selection then moves to a store or is cleared.
	 */
	public String m_location = null;
	static String SONICFS_PREFIX = "sonicfs://";
	
	/**
	 * STORE_TYPE and FILE_TYPE tag each NodeData so the renderer and updateState can tell stores
	 * from certificates.
	 */
	static int STORE_TYPE = 0;
	static int FILE_TYPE = 1;

	public CertificatesChooserDialog(JConfigDialog parentDialog, String pluginString, Object[] toAddarray)
	{
		super(parentDialog, pluginString);
		m_data = toAddarray;
	}

	/**
	 * Calling updateState right after building the tree disables OK, because nothing is selected
	 * yet.
	 */
	protected void maInitialize()
	{
		getContentPane().add(makeGeneralPanel());
		updateState();
	}
	
	private JPanel makeGeneralPanel()
	{		
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Stores");
		buildTree(root);
		
		m_tree = new JTree(new DefaultTreeModel(root));
		m_tree.setCellRenderer(new LocalTreeCellRenderer());
		// With the root hidden, stores are the top rows, so with exactly one store row 0 is that
		// store and expandRow(0) opens it.
		m_tree.setRootVisible(false);
		m_tree.setExpandsSelectedPaths(true);
		m_tree.setShowsRootHandles(true);
		m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	    if(root.getChildCount()==1)
	    {
	    	// if only one store, expand it to show contents
	    	m_tree.expandRow(0);
	    }		
	    m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	    m_tree.addTreeSelectionListener(new TreeSelectionListener()
	      {
	        public void valueChanged(TreeSelectionEvent e)
	        {
	            updateState();        	
	        }
	      });

        JPartitionPanel p = new JPartitionPanel(true, "r,p", null);
        p.add(new ExtendedJScrollPane(m_tree));
		return p ;
	}
	
	private void buildTree(DefaultMutableTreeNode root)
	{
		// An empty array leaves the root without children, so the tree is blank and OK stays
		// disabled.
		if(m_data.length==0)
			return;
		
		for(int i=0; i < m_data.length; i++)
		{
			Object bean = m_data[i];
			if(bean instanceof IConfigBean)
			{
				String storeName = ((IConfigBean)bean).getName();
				DefaultMutableTreeNode storeTree = new DefaultMutableTreeNode(new NodeData(storeName, STORE_TYPE));
				
				// The CERTIFICATES attribute must be present; each key is passed to NodeData as a
				// certificate path, so it must be at least as long as SONICFS_PREFIX.
				IAttributeMap certs = (IAttributeMap)((IConfigBean)bean).getAttribute("CERTIFICATES");
				root.add(storeTree);

				for(String alias : (Set<String>) certs.keySet())
				{
					storeTree.add(new DefaultMutableTreeNode(new NodeData(alias, FILE_TYPE)));
				}
				
			}
		}	
	}	
	
    
    private void updateState()
    {
    	// any selections in the tree?
    	TreePath[] paths = m_tree.getSelectionPaths();

    	// The OK button is looked up by the default OK action's command key, so that key must
    	// match a button in the button panel.
    	String defAction = (String) getDefaultOKAction().getValue("ActionCommandKey");

      	AbstractButton okbutton = ((JButtonPanel) getButtonPanel()).getButton(defAction);

    	// OK enabled only if something is selected and no store is selected
    	Action okAction = okbutton.getAction();
    	boolean bEnableOK = true;

    	// Single selection allows one path at most, but the loop still disables OK at the first
    	// store it meets and otherwise records the certificate's path.
    	if(paths!=null && paths.length!=0)
    	{
    		for(int i=0; i < paths.length; i++)
    		{
    			DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
    			if(  ((NodeData)node.getUserObject()).getType() == STORE_TYPE )
    			{
    				bEnableOK = false;
    				break;
    			}
    			m_location = ((NodeData)node.getUserObject()).getPath();
    		}
    	}
    	else
    	{
    		bEnableOK = false;
    	}
    	okAction.setEnabled(bEnableOK);
    }

	/**
	 * Drops the tree and data references when the dialog is cleaned up.
	 */
	protected void maCleanup()
	{
        m_tree = null;
        m_data = null;
	}
    
    /**
     * Renders store and certificate nodes with their own icons and the NodeData text.
     */
    class LocalTreeCellRenderer extends DefaultTreeCellRenderer
    {
        private Font highlightFont = null;

        public LocalTreeCellRenderer()
        {
            
            super();
        }


        /*
         * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
         *      java.lang.Object, boolean, boolean, boolean, int, boolean)
         */
        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean selected,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus)
        {
            JLabel label = (JLabel) super.getTreeCellRendererComponent(
                tree,
                value,
                selected,
                expanded,
                leaf,
                row,
                hasFocus);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

            Object userObject = node.getUserObject();          

            if( userObject instanceof NodeData )
            {
            	int nodeType = ((NodeData)userObject).getType();
                // Icons are looked up by resource name relative to this renderer class:
                // "CertStore" for stores and "Certificate" for certificates.
                label.setIcon( ResourceManager.getIcon(getClass(), nodeType==STORE_TYPE ? "CertStore" : "Certificate")  );
                label.setText(node.getUserObject().toString());
            }


            return label;
        }
    }  
    
    class NodeData
    {   
    	private String m_path = null;
    	private int m_type;
    	
    	/**
    	 * Store names are kept as given; certificate paths are changed as below.
    	 */
    	public NodeData(String path, int type)
    	{   	
    		m_path = path;
    		m_type = type;
    		
    		// strip the sonicfs:// prefix and ensure a leading slash
    		if( m_type==FILE_TYPE )
    		{
    			// This removes as many leading characters as SONICFS_PREFIX holds without checking
    			// them, so prefix + "certs/a.pem" becomes "certs/a.pem" and then "/certs/a.pem".
    			m_path = m_path.substring(SONICFS_PREFIX.length());
    			m_path = m_path.startsWith("/") ? m_path : "/" + m_path;
    		}
    	}
    	
    	/**
    	 * Splits at the last slash: "/certs/a.pem" gives idx 6, p1 "a.pem" and p2 "/certs", shown
    	 * as "a.pem (/certs)"; "/a.pem" gives "a.pem ()".
    	 */
    	public String toString()
    	{
            String name = m_path;
            int idx = name.lastIndexOf("/");
            
            String p1 = name.substring(idx + 1);
            String p2 = name.substring(0, idx);
            
    	    return p1 + " (" + p2 + ")";
     	}
    	
    	public int getType()
    	{
    		return m_type;
    	}
    	
    	public String getPath()
    	{
    		return m_path;
    	}
    }
    

}
