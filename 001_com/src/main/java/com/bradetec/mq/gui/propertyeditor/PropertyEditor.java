/*
 * Internal frame that edits a properties file in a SonicFS file system, either as a name/value
 * table or through an external program chosen in the preferences. aeInit must run first to supply
 * the file system. aeOpenFile then loads the file into a key-sorted Properties object and either
 * runs the external editor or builds the menu, toolbar and table component and shows the frame.
 * Table edits raise the component's dirty flag, which reaches this frame through propertyChange
 * and puts a '* ' in front of the title. Saving writes the component's name=value text back to the
 * same path and clears the flag; closing with unsaved changes asks for confirmation first.
 */
package com.bradetec.mq.gui.propertyeditor;

import com.bradetec.ma.gui.IAssociationEditor;
import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.PreferenceManager;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMAInternalFrame;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.util.SonicFSException;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.table.TableModel;

/**
 * PropertyEditor
 */
public class PropertyEditor extends JMAInternalFrame implements IAssociationEditor, PropertyChangeListener
{

    /**
     * Holds the rows being edited and the dirty flag; this frame reads it when saving, closing and
     * generating new names.
     */
    private PropertyEditorComponent propEditorComp = null;
    /**
     * Set by aeOpenFile and used for saving and in the messages shown to the user.
     */
    private String path = "";
    /**
     * Set by aeInit; every file operation here goes through it, so aeInit must run before
     * aeOpenFile or any save.
     */
    private SonicFSFileSystem m_fs;

    /**
     * Filled by openFile from the file bytes, then handed to the table component for display.
     */
    private Properties properties = null;

    /**
     * These instances back the menu items; the toolbar builds its own separate instances of the
     * same action classes.
     */
    private SaveAction saveAction = new SaveAction();
    private AddRowAction addRowAction = new AddRowAction();
    private RemoveRowAction removeRowAction = new RemoveRowAction();
    private ExitAction exitAction = new ExitAction();

    private IPluginContext pluginContext;
    /**
     * Base title without the dirty marker, kept so makeEditorDirty can add or drop the '* '
     * prefix.
     */
    private String dialogTitle = "";

    private static final String NEW_PROPERTY_NAME_PREFIX = "Property";

    public PropertyEditor()
    {
        // With no component given, the constructor falls back to a SimplePropertyEditorComponent.
        this(null);
    }

    public PropertyEditor(PropertyEditorComponent propEditorComp)
    {
        super("PropertyEditor");

        // keys() is overridden to enumerate a TreeSet copy of the key set, so the keys come out in
        // ascending order.
        this.properties = new Properties()
        {
            public synchronized Enumeration<Object> keys()
            {
                return Collections.enumeration(new TreeSet<Object>(super.keySet()));
            }
        };

        initFameIcon();

        // The context is taken from the console singleton; it supplies the domain name for the
        // title and is passed to the default component.
        this.pluginContext = MgmtConsole.getMgmtConsole().getPluginContext();

        if (propEditorComp != null)
        {
            this.propEditorComp = propEditorComp;
        }
        else
        {
            this.propEditorComp = new SimplePropertyEditorComponent(pluginContext);
        }
    }

    public void dispose()
    {
        // With unsaved changes, the frame closes only on Yes; answering No or dismissing the
        // prompt leaves it open with its edits intact.
        if (propEditorComp.isDirty())
        {
            if (MgmtConsole.getMgmtConsole().showConfirmDialog("There are unsaved changes do you want to quit without saving?", "Alert", JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                setVisible(false);
                super.dispose();
            }
        }
        else
        {
            super.dispose();
        }
    }

    private void initFameIcon()
    {
        setFrameIcon(ResourceManager.getApplicationIcon(getClass(), "Application18", 18));
    }

    private JToolBar initToolBar()
    {
        JToolBar propToolBar = new JToolBar();
        propToolBar.setFloatable(false);
        propToolBar.setRollover(true);

        propToolBar.add(new SaveAction());
        propToolBar.addSeparator();
        propToolBar.add(new AddRowAction());
        propToolBar.add(new RemoveRowAction());

        return propToolBar;
    }

    private JMenuBar initMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu actionMenu = new JMenu("Action");

        actionMenu.add(new JMenuItem(saveAction));
        actionMenu.add(new JSeparator());
        actionMenu.add(new JMenuItem(addRowAction));
        actionMenu.add(new JMenuItem(removeRowAction));
        actionMenu.add(new JSeparator());
        actionMenu.add(new JMenuItem(exitAction));

        menuBar.add(actionMenu);
        return menuBar;
    }

    /** *******************************************************************
     ** SFS Interface
     ** ******************************************************************* */

    /**
     * Initialization method for the association editor.
     *
     * @param fs
     *            Reference to the SonicFS File System object
     * @param arg
     *            Array of String arguments supplied to the association editor
     */
    public void aeInit(SonicFSFileSystem fs, String[] arg) throws Exception
    {
        this.m_fs = fs;
    }

    public void aeNewFile() throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Two nulls count as equal. One null, or differing lengths (for example 10 and 12 bytes),
     * gives false without any hashing. Only arrays of the same length are compared, through their
     * MD5 digests.
     */
    private boolean areBytesEqual(byte[] bytes1, byte[] bytes2) throws NoSuchAlgorithmException
    {
        boolean ret = false;

        if ((bytes1 == null) && (bytes2 == null))
        {
            return true;
        }
        if ((bytes1 != null) && (bytes2 != null) && (bytes1.length == bytes2.length))
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            byte[] digest1 = messageDigest.digest(bytes1);

            messageDigest.reset();
            byte[] digest2 = messageDigest.digest(bytes2);

            ret = MessageDigest.isEqual(digest1, digest2);
        }

        return ret;
    }

    private void openFileInEditor(String textEditorExecutable, byte[] fileBytes) throws IOException, InterruptedException, SonicFSException, NoSuchAlgorithmException
    {
        // copy byte array into a temporary file

        // open text editor with proprtties file

        // wait for exit

        // compare bytes in tempfile with fileBytes

        // if bytes are different, confirm the update with the user and update
        // if so

        final File tempPropFile = File.createTempFile("sfs", ".PROPERTIES");

        // A second chance at removal when the JVM exits, in case the explicit delete in the
        // finally block does not remove the file.
        tempPropFile.deleteOnExit();
        try
        {
            OutputStream bot = null;

            try
            {
                // The stored bytes are written unchanged, so the external editor opens exactly
                // what SonicFS holds.
                bot = new FileOutputStream(tempPropFile);
                bot.write(fileBytes);
                bot.flush();
            }
            finally
            {
                if (bot != null)
                {
                    bot.close();
                }
            }

            // The executable and the file path are separate array elements, so a path containing
            // spaces stays a single argument.
            Process p = Runtime.getRuntime().exec(new String[]
            {
                textEditorExecutable, tempPropFile.getCanonicalPath()
            });

            // Blocks the calling thread until the editor process exits; the file is read back only
            // after that.
            p.waitFor();

            File newTempPropFile = new File(tempPropFile.toURI());

            InputStream bis = null;
            byte[] newFileBytes = null;

            try
            {
                bis = new FileInputStream(newTempPropFile);

                // The buffer is sized from the file's length after editing, which can differ from
                // the original length.
                newFileBytes = new byte[(int) newTempPropFile.length()];

                bis.read(newFileBytes);
            }
            finally
            {
                if (bis != null)
                {
                    bis.close();
                }
            }

            // Nothing is written back unless the content changed and the user then answers Yes.
            if (!this.areBytesEqual(fileBytes, newFileBytes))
            {
                int i = MgmtConsole.getMgmtConsole().showConfirmDialog("The file [" + path + "] has been changed. Do you confirm this?", "Confirm", JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
                if (i == JOptionPane.YES_OPTION)
                {
                    // The edited bytes are decoded with the platform default charset before the
                    // update.
                    m_fs.updateFile(path, new String(newFileBytes), true);
                }
            }
        }
        finally
        {
            if (tempPropFile != null)
            {
                // The temp file is removed whether or not the editor run or the update succeeded.
                tempPropFile.delete();
            }
        }
    }

    public void aeOpenFile(String path) throws Exception
    {
        this.path = path;

        // A missing file can be created empty after confirmation, and loading then goes on as it
        // would for an existing file.
        if (!m_fs.exists(this.path))
        {
            int i = MgmtConsole.getMgmtConsole().showConfirmDialog("The specified file [" + this.path + "] does not exist, do you want to create?", "Confirm", JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
            // Only an answer of 0 (OK) creates an empty file; any other answer, including
            // closing the dialog, cancels.
            if (i != JOptionPane.YES_OPTION)
            {
                return;
            }
            else
            {
                m_fs.createFile(this.path, "");
            }
        }

        byte[] fileBytes = openFile(this.path);

        // The external editor needs both preferences: the flag defaults to false, and even when it
        // is true a missing command string (default null) falls back to the table view.
        boolean useSpecificPropertyFileEditor = PreferenceManager.getInstance().getBoolean("preferences.general", "useSpecificEditorForProperties", false);

        String propertyFileEditorCmd = null;

        if (useSpecificPropertyFileEditor)
        {
            propertyFileEditorCmd = PreferenceManager.getInstance().getString("preferences.general", "propertyFileEditorCmd", null);
        }

        if (propertyFileEditorCmd != null)
        {
            // External editing is finished by the time this call returns, and the frame itself is
            // never shown.
            this.openFileInEditor(propertyFileEditorCmd, fileBytes);
        }
        else
        {
            StringBuffer title = new StringBuffer("Property Editor - ");
            title.append(pluginContext.getConnectionInfo().getDomainName());
            title.append(" : ");
            title.append(path);

            // The title has the form 'Property Editor - <domain> : <path>' and is stored without
            // the dirty marker.
            dialogTitle = title.toString();
            setTitle(dialogTitle);

            setLayout(new BorderLayout());
            setJMenuBar(initMenuBar());
            getContentPane().add(propEditorComp, BorderLayout.CENTER);
            getContentPane().add(initToolBar(), BorderLayout.NORTH);

            // properties was filled by openFile above, so the table starts out holding the file's
            // entries.
            propEditorComp.makeExpressionTable(properties);
            // From here on, each change to the component's dirty flag updates this frame's title
            // through propertyChange.
            propEditorComp.addPropChangeListener(this);

            MgmtConsole.getMgmtConsole().showInternalFrame(this, true);
        }
    }

    public void aeSaveFile() throws Exception
    {
        // The component's rows, one name=value line each, replace the whole content stored at
        // path.
        StringBuffer data = propEditorComp.getData();
        m_fs.updateFile(path, data.toString(), true);
    }

    public void aeSaveAsFile(String path) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public void aeClose()
    {
        throw new UnsupportedOperationException();
    }

    private byte[] openFile(String path) throws Exception
    {
        byte[] data = null;
        try
        {
            // A SonicFSException from this call is reported and data is returned as it stands;
            // other exceptions, including IOException from load, propagate to aeOpenFile's caller.
            data = m_fs.getContentBytes(path);
            properties.load(new ByteArrayInputStream(data));
        }
        catch (SonicFSException e)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Error loading " + path + ". If file doesn't exist, you can press save to create it.", false);
        }

        return data;
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.ma.gui.util.JMAInternalFrame#maInitialize()
     */
    protected void maInitialize()
    {
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.ma.gui.util.JMAInternalFrame#maCleanup()
     */
    protected void maCleanup()
    {
    }

    /*
     * (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Only the component's dirty-flag event is acted on; the property name is matched
        // case-insensitively.
        if (evt.getPropertyName().equalsIgnoreCase(PropertyEditorComponent.IS_DIRTY_PROPERTY))
        {
            makeEditorDirty();
        }
    }

    /**
     * Action class that performs an exit
     */
    private final class ExitAction extends BasicGuiAction
    {
        public ExitAction()
        {
            super("PropertyEditor.exit");
        }

        public void actionPerformed(ActionEvent evt)
        {
            // This goes through the overridden dispose, so unsaved changes still trigger the
            // confirmation prompt.
            dispose();
        }
    }

    /**
     * Action class that performs an add row action.
     */
    private final class AddRowAction extends BasicGuiAction
    {
        public AddRowAction()
        {
            super("PropertyEditor.addProperty");
        }

        public void actionPerformed(ActionEvent evt)
        {
            // The new row gets a name not yet in the table and an empty value; inserting it also
            // marks the component dirty through its table listener.
            propEditorComp.addRow(getNewPropertyName(), "");
        }
    }

    /**
     * Action class that performs a remove row action.
     */
    private final class RemoveRowAction extends BasicGuiAction
    {
        public RemoveRowAction()
        {
            super("PropertyEditor.removeProperty");
        }

        public void actionPerformed(ActionEvent evt)
        {
            // Removes every selected row; with nothing selected, nothing happens.
            propEditorComp.deleteRows();
        }
    }

    /**
     * Action class that performs a save action.
     */
    private final class SaveAction extends BasicGuiAction
    {
        public SaveAction()
        {
            super("PropertyEditor.save");
        }

        public void actionPerformed(ActionEvent evt)
        {
            try
            {
                // If the write throws, the dirty flag is left set and the error is reported
                // instead.
                aeSaveFile();
                // Clearing the flag fires an event only if it was set; the explicit
                // makeEditorDirty call below refreshes the title in either case.
                propEditorComp.setDirty(false);
                makeEditorDirty();
            }
            catch (Throwable e)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(4, "An error occured while saving.", e, false);
            }
        }
    }

    /**
     * Syncs the title with the component's current dirty flag, adding or removing the '* ' prefix.
     */
    private void makeEditorDirty()
    {
        if (propEditorComp.isDirty())
        {
            setTitle("* " + dialogTitle);
        }
        else
        {
            setTitle(dialogTitle);
        }
    }

    /**
     * Returns a new unique property name
     * 
     * returns a new name in the form Property&lt;NN&gt; the smallest unigue name found
     */
    private String getNewPropertyName()
    {
        TableModel model = propEditorComp.getTable().getModel();

        // Counts up from Property0 to the first name not present in column 0. For example,
        // Property0 and Property2 give Property1, while Property0 and Property1 give Property2.
        int propCtr = 0;
        String newPropertyName = NEW_PROPERTY_NAME_PREFIX + propCtr;
        ArrayList list = new ArrayList();

        for (int i = 0; i < model.getRowCount(); i++)
        {
            // Only the name column is collected; the values play no part.
            list.add((String) model.getValueAt(i, 0));
        }

        while (list.contains(newPropertyName))
        {
            newPropertyName = NEW_PROPERTY_NAME_PREFIX + "" + (++propCtr);
        }

        return newPropertyName;
    }
}
