/*
 * Shows a read-only window with the issuer DN, subject DN and validity dates of one X.509
 * certificate read from the file system handed in through the association editor interface. The
 * constructor builds all fields and buttons, so the text fields exist before any file is opened. A
 * caller must run aeInit before aeOpenFile, because openFile reads the certificate bytes through
 * the file system stored by aeInit. aeOpenFile then fills the fields and shows the window, while
 * the new-file, save and close operations throw UnsupportedOperationException.
 */
package com.bradetec.mq.gui.config.certificatesstore;

import com.bradetec.ma.gui.IAssociationEditor;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.mx.config.util.SonicFSFileSystem;
import com.bradetec.security.ssl.CertUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CertificateEditor extends JFrame implements IAssociationEditor
{
    private static final String APP_NAME = "Certificate Viewer";
    
    // Actions
    private Action m_cancelAction;
    private Action m_okAction;
    
    private JTextField m_issuerDNField;
    private JTextField m_subjectDNField;
    private JTextField m_validSinceField;
    private JTextField m_expireAfterField;
    
    private SonicFSFileSystem m_fs;

    
    public CertificateEditor()
    {
        super(APP_NAME);
         // application icon
        ImageIcon icon = (ImageIcon) ResourceManager.getIcon(getClass(), "Application");
        // The icon lookup can return null, in which case the frame keeps its default icon.
        if( null != icon ) {
            this.setIconImage(icon.getImage());
        }
        
        // Create new Actions
        this.m_okAction = new OKAction();
        // Both actions must exist before layoutContents runs, since buildButtonBar wraps them in
        // buttons.
        this.m_cancelAction = new CancelAction();
        
        this.layoutContents();
        
    }
    
    //
    // protected Action's
    //
    
    protected class OKAction extends AbstractAction
    {
        public OKAction()   {   super("OK");                                        }
        
        public boolean isEnabled()
        {
            return false;
        }
        
        public void actionPerformed(ActionEvent e)
        {
        }
    }
    

    protected class CancelAction extends AbstractAction
    {
        CancelAction()  {   super("Cancel");                                  }

        public void actionPerformed(ActionEvent e)
        {
            // Cancel hides the frame without disposing it; disposal on close comes from the
            // DISPOSE_ON_CLOSE set in aeOpenFile.
            CertificateEditor.this.setVisible(false);
        }
    }
    
    //
    // GUI methods, these set init gui components, layout, actions, ...
    //

//------------------------------------------------------------------------
    /**
     * layout the contents in this window
     */
    private void layoutContents() {

        getContentPane().add(buildContents(), BorderLayout.CENTER);
        getContentPane().add(buildButtonBar(), BorderLayout.SOUTH);
        this.setBounds( 0, 0, 500, 400 );
        // addNotify creates the native peer so that the getPreferredSize call below reflects the
        // real font metrics of the laid-out contents.
        this.addNotify();
        this.validate();
// grow the window to its preferred size so that all contents are shown
        this.setSize(this.getPreferredSize());
        this.validate();
        // A frame normally has no parent, so this centers the window on the screen.
        this.setLocationRelativeTo(getParent());
    }


//----------------------------------------------------------------------------------------------
    /**
     * This returns a panel with the OK and Cancel buttons.
     */
    protected JPanel buildButtonBar()
    {
        JPartitionPanel panel = new JPartitionPanel(false, "r,p,p", null, 4);

        // The blank panel fills the first of the three slots in the layout spec, so the two
        // buttons take the remaining two.
        panel.add(new JPanel());
        panel.add(new JButton(this.m_okAction));
        panel.add(new JButton(this.m_cancelAction));

        return panel;
    }

    private JPanel buildContents(){
        JPartitionPanel panel = new JPartitionPanel
        (
            true,
            "p",
            null,
            4
        );
        
        JPartitionPanel generalInfoPane = new JPartitionPanel();
        // Only the issuer field is given 50 columns, which widens the preferred size that
        // layoutContents later applies to the frame.
        m_issuerDNField = new JTextField(50);
        m_issuerDNField.setEditable(false);
        m_subjectDNField = new JTextField();
        m_subjectDNField.setEditable(false);
        m_validSinceField = new JTextField();
        m_validSinceField.setEditable(false);
        m_expireAfterField = new JTextField();
        m_expireAfterField.setEditable(false);
        generalInfoPane.addRow("Issuer DN", m_issuerDNField);
        generalInfoPane.addRow("Subject DN", m_subjectDNField);
        generalInfoPane.addRow("Valid since", m_validSinceField);
        generalInfoPane.addRow("Expire after", m_expireAfterField);
            
        panel.add(generalInfoPane);
        return panel;
    }
    
    private void openFile(String fileName) throws Exception{
        byte certBytes[] = m_fs.getContentBytes(fileName);
        // Any exception from reading or parsing propagates out of aeOpenFile before setVisible
        // runs, so the window is not shown for a file that fails.
        X509Certificate cert = CertUtil.loadX509Certificate(new ByteArrayInputStream(certBytes));
        if(null != cert){
            String issuerName = cert.getIssuerDN().getName();
            String subjectDNName = cert.getSubjectDN().getName();
            // Validity dates are displayed with Date.toString, which formats them in the JVM's
            // default time zone.
            Date notBefore = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();
            
            // Each field is set only when its value is non-null; a null value leaves whatever text
            // the field already had.
            if (null != issuerName)
                m_issuerDNField.setText(issuerName);
            if (null != subjectDNName)
                m_subjectDNField.setText(subjectDNName);
            if (null != notBefore)
                m_validSinceField.setText(notBefore.toString());
            if (null != notAfter)
                m_expireAfterField.setText(notAfter.toString());
                
        }        
    }
    
    //
    // IAssociationEditor implementation
    //

    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.IAssociationEditor#aeInit(com.bradetec.mx.config.util.SonicFSFileSystem, java.lang.String[])
     */
    public void aeInit(SonicFSFileSystem fs, String[] uris) throws Exception
    {
        // The URI array is ignored; only the file system is kept for openFile.
        m_fs = fs;
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.IAssociationEditor#aeNewFile()
     */
    public void aeNewFile() throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.IAssociationEditor#aeOpenFile(java.lang.String)
     */
    public void  aeOpenFile(String uri) throws Exception
    {
        openFile(uri);
        // Fields are filled before the frame becomes visible, and closing the window disposes the
        // frame rather than merely hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.IAssociationEditor#aeSaveFile()
     */
    public void aeSaveFile() throws Exception
    {
        throw new UnsupportedOperationException();      

    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.IAssociationEditor#aeSaveAsFile(java.lang.String)
     */
    public void aeSaveAsFile(String uri) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.IAssociationEditor#aeClose()
     */
    public void aeClose()
    {
        throw new UnsupportedOperationException();

    }

}
