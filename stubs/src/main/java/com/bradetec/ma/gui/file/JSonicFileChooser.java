// Stand-in for the management console's JSonicFileChooser, the chooser of the directory's files (outside code we do not have).
package com.bradetec.ma.gui.file;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mx.config.util.SonicFSFile;

/**
 * Chooses files of the directory service's file system (certificates, WSDL documents, ...): it
 * lists the folders and the files of the current folder that the chosen filter accepts; a double
 * click opens a folder. showOpenDialog shows it in a modal dialog and answers
 * JFileChooser.APPROVE_OPTION when files were chosen (Open, or a double click on a file), else
 * CANCEL_OPTION.
 */
public class JSonicFileChooser extends JPanel
{
    /** Decides which files of a folder are listed. */
    public abstract static class SonicFileFilter
    {
        public abstract boolean accept(SonicFSFile file);

        public abstract String getDescription();
    }

    private final InMemoryDirectory m_directory;
    private String m_currentDirectory = "/";
    private String m_dialogTitle = "Open";
    private final DefaultListModel m_entries = new DefaultListModel();
    private final JList m_list = new JList(m_entries);
    private final JLabel m_folderLabel = new JLabel();
    private final JComboBox m_filters = new JComboBox();
    private final List m_filterList = new ArrayList();
    private SonicFSFile[] m_selected = new SonicFSFile[0];
    private int m_result = JFileChooser.CANCEL_OPTION;
    private JDialog m_dialog;

    /**
     * @param directoryService the directory service whose files are chosen
     * @param extension not used here (the filters added decide what is listed)
     */
    public JSonicFileChooser(IDirectoryFileSystemService directoryService, String extension)
    {
        super(new BorderLayout(5, 5));
        m_directory = DirectoryServiceProxy.directoryOf(directoryService);
        m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() != 2)
                {
                    return;
                }
                Object entry = m_list.getSelectedValue();
                if (entry instanceof SonicFSFile && ((SonicFSFile)entry).isDirectory())
                {
                    setCurrentDirectory(((SonicFSFile)entry).getFullName());
                }
                else if (entry instanceof SonicFSFile)
                {
                    approveSelection();
                }
            }
        });
        m_filters.addItem("All Files");
        m_filters.addActionListener(e -> reload());
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        top.add(new JButton(new AbstractAction("Up")
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!"/".equals(m_currentDirectory))
                {
                    String parent = m_currentDirectory.substring(0, m_currentDirectory.lastIndexOf('/'));
                    setCurrentDirectory(parent.length() == 0 ? "/" : parent);
                }
            }
        }));
        top.add(m_folderLabel);
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        bottom.add(new JLabel("Files of type:"));
        bottom.add(m_filters);
        bottom.add(new JButton(new AbstractAction("Open")
        {
            public void actionPerformed(ActionEvent e)
            {
                approveSelection();
            }
        }));
        bottom.add(new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelSelection();
            }
        }));
        JScrollPane scroller = new JScrollPane(m_list);
        scroller.setPreferredSize(new Dimension(420, 260));
        add(top, BorderLayout.NORTH);
        add(scroller, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        reload();
    }

    public void setDialogTitle(String title)
    {
        m_dialogTitle = title;
    }

    public void setMultiSelectionEnabled(boolean multiple)
    {
        m_list.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    }

    /** Adds a filter and chooses it. */
    public void addChoosableFileFilter(SonicFileFilter filter)
    {
        m_filterList.add(filter);
        m_filters.addItem(filter.getDescription());
        m_filters.setSelectedIndex(m_filters.getItemCount() - 1);
    }

    /**
     * Starts in the folder of a location: a folder, or a file (its folder), given as a path or a
     * "sonicfs://" URL.
     */
    public void setCurrentDirectory(String location)
    {
        String path = location.startsWith("sonicfs://") ? location.substring("sonicfs://".length()) : location;
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }
        if (path.length() > 1 && path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        if (!m_directory.directoryExists(path))
        {
            int slash = path.lastIndexOf('/');
            path = slash <= 0 ? "/" : path.substring(0, slash);
            if (!m_directory.directoryExists(path))
            {
                path = "/";
            }
        }
        m_currentDirectory = path;
        reload();
    }

    private void reload()
    {
        m_entries.clear();
        m_folderLabel.setText(m_currentDirectory);
        try
        {
            IDirIdentity[] folders = m_directory.listDirectories(m_currentDirectory);
            for (int i = 0; i < folders.length; i++)
            {
                m_entries.addElement(new SonicFSFile(folders[i].getName(), true)
                {
                    public String toString()
                    {
                        return getName() + "/";
                    }
                });
            }
        }
        catch (Exception ex)
        {
            // the folder is gone: no subfolders
        }
        int chosen = m_filters.getSelectedIndex();
        SonicFileFilter filter = chosen > 0 ? (SonicFileFilter)m_filterList.get(chosen - 1) : null;
        String[] files = m_directory.listFiles(m_currentDirectory);
        for (int i = 0; i < files.length; i++)
        {
            SonicFSFile file = new SonicFSFile(files[i])
            {
                public String toString()
                {
                    return getName();
                }
            };
            if (filter == null || filter.accept(file))
            {
                m_entries.addElement(file);
            }
        }
    }

    /** Shows the chooser in a modal dialog over the parent. */
    public int showOpenDialog(Component parent)
    {
        Window owner = parent == null ? null : parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent);
        m_result = JFileChooser.CANCEL_OPTION;
        m_selected = new SonicFSFile[0];
        m_dialog = new JDialog(owner, m_dialogTitle, JDialog.ModalityType.APPLICATION_MODAL);
        m_dialog.getContentPane().add(this, BorderLayout.CENTER);
        m_dialog.pack();
        m_dialog.setLocationRelativeTo(parent);
        m_dialog.setVisible(true);
        m_dialog.getContentPane().remove(this);
        m_dialog.dispose();
        m_dialog = null;
        return m_result;
    }

    /** The files (not folders) selected in the list. */
    private SonicFSFile[] listSelection()
    {
        Object[] values = m_list.getSelectedValues();
        List files = new ArrayList();
        for (int i = 0; i < values.length; i++)
        {
            if (!((SonicFSFile)values[i]).isDirectory())
            {
                files.add(new SonicFSFile(((SonicFSFile)values[i]).getFullName()));
            }
        }
        return (SonicFSFile[])files.toArray(new SonicFSFile[files.size()]);
    }

    /** Takes the selected files (not folders) as the choice and closes; nothing selected keeps it open. */
    public void approveSelection()
    {
        SonicFSFile[] files = listSelection();
        if (files.length == 0)
        {
            return;
        }
        m_selected = files;
        m_result = JFileChooser.APPROVE_OPTION;
        if (m_dialog != null)
        {
            m_dialog.setVisible(false);
        }
    }

    public void cancelSelection()
    {
        m_selected = new SonicFSFile[0];
        m_result = JFileChooser.CANCEL_OPTION;
        if (m_dialog != null)
        {
            m_dialog.setVisible(false);
        }
    }

    /** The first chosen file (while the chooser is shown, the first selected one), or null. */
    public SonicFSFile getSelectedFile()
    {
        SonicFSFile[] files = getSelectedFiles();
        return files.length == 0 ? null : files[0];
    }

    /** The chosen files (while the chooser is shown, the selected ones). */
    public SonicFSFile[] getSelectedFiles()
    {
        return m_dialog != null && m_result != JFileChooser.APPROVE_OPTION ? listSelection() : m_selected.clone();
    }
}
