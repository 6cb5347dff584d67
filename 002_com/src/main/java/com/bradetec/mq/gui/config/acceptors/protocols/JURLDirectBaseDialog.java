/*
 * Base for the URL-template property dialogs. It holds the shared resource keys, an Access Control
 * tab backed by JAccessControlPanel, and an editable user combo box. maInitialize, initUI and
 * initForm each forward to the access panel, and subclasses call them first and then add their own
 * tabs and adapters. handleUserChanges records any edit of the user text, and isUserAuthenticated
 * combines that flag with the text.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.EmptyPropagator;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public abstract class JURLDirectBaseDialog extends JConfigTabbedDialog {

    // resource strings
    
    protected static final String RES_BASE      = "broker.acceptor.protocol.url.direct.";
    protected static final String RES_USER      = RES_BASE + "username";
    protected static final String RES_URL       = RES_BASE + "url";
    protected static final String RES_URL_EXT   = RES_BASE + "url_extension";
    protected static final String RES_TIMEOUT   = RES_BASE + "timeout";
    
    // receive mode related
    protected static final String RES_DEST_TYPE = RES_BASE + "dest-type";
    protected static final String RES_DEST_NAME = RES_BASE + "dest-name";
    
    // send mode related
    protected static final String RES_DELIVERY  = RES_BASE + "delivery";
    protected static final String RES_PRIORITY  = RES_BASE + "priority";
    protected static final String RES_LIVE      = RES_BASE + "time-to-live";

    // undelivered related
    protected static final String RES_NOTIFY    = RES_BASE + "undelivered.notify";
    protected static final String RES_PRESERVE  = RES_BASE + "undelivered.preserve";

    /**
     * Created in the constructor, so it exists before any lifecycle method forwards to it.
     */
    protected JAccessControlPanel m_access;

    // shared controls
    protected JComboBox m_user = createUserComboBox();
    
    /**
     * Set only by the document listener from handleUserChanges; it stays false until the user
     * field's text changes.
     */
    protected boolean m_userChanged = false;
    
    public JURLDirectBaseDialog(JConfigDialog parent, String resourceId, IAttributeDescription attributeDescription) {
        // The parent must be a JProtocolsBaseDialog, because its SSL flag configures the access
        // panel.
        super(parent, resourceId, attributeDescription);
        
        // init child objects.
        m_access = new JAccessControlPanel(this, ((JProtocolsBaseDialog)parent).isSSLEnabled());
        
        // HACK: need to set the JConfigTabbedDialog propagator to empty to avoid
        //       getting to JConfigPanel getPlugin() calls that blow up when the default
        //       propagation is done for JConfigTabbedDialog on initForm.
        setPropagator(new EmptyPropagator());
    }

    protected void maInitialize() {
        super.maInitialize();
        
        // initialize children.
        m_access.maInitialize();
    }
    
    /**
     * Adds only the Access Control tab; subclasses call this first and then insert their own tabs
     * ahead of it.
     */
    public void initUI() throws Exception {
        
        // initialize children.
        m_access.initUI();
        
        // add tab panels.
        addTabPanel("Access Control",
            JPartitionPanel.wrap(m_access));

        // HACK: add content as change listener.
        getTabbedPane().addChangeListener(m_access);
    }

    /**
     * Forwards to the access panel; subclasses create their field adapters after calling this.
     */
    public void initForm() throws Exception {

        // initialize children.
        m_access.initForm();
    }
    
    // -----------------------------------------------------
    // Section: shared user combo box utils
    // -----------------------------------------------------
        
    protected static JComboBox createUserComboBox() {
        // The only listed entry is "AUTHENTICATED". The box is editable so any user name can be
        // typed, and selecting "" starts it with an empty field.
        JComboBox comboBox = 
            new JComboBox(new String[] { "AUTHENTICATED" });
        
        comboBox.setEditable(true);
        comboBox.setSelectedItem("");
        return comboBox;
    }
    
    protected void handleUserChanges(JComboBox box) {
        // The cast relies on the editable combo's editor being a JTextField. Its document reports
        // every insert, remove and change.
        JTextField field = (JTextField)box.getEditor().getEditorComponent();
        Document doc = field.getDocument();
        doc.addDocumentListener(new DocumentListener() {
            
            public void changedUpdate(DocumentEvent event) {
                docUpdate();
            }
            
            public void insertUpdate(DocumentEvent event) {
                docUpdate();
            }
            
            public void removeUpdate(DocumentEvent event) {
                docUpdate();
            }
            
            private void docUpdate() {
                m_userChanged = true;
            }
        });
    }
    
    public boolean isUserAuthenticated() {
        // True only if the text was changed after the listener was added and the typed value
        // exactly equals "AUTHENTICATED" (case-sensitive). If it was loaded that way without an
        // edit, the result is false.
        return (m_userChanged && m_user.getEditor().getItem().equals("AUTHENTICATED"));
    }
}
