// Stand-in for the management console's JMultiTopicHelperDialog (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.Topic;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultiTopic;

/**
 * Builds a multi-topic from its members: topics, and (except when it is for subscribing, use 1)
 * queues. A multi-topic's name lists its members, comma separated, queues with the "$Q." prefix;
 * the dialog starts from the members named by the given topic. Read only, it just shows them.
 * On OK, getResult() is the multi-topic of the listed members.
 */
public class JMultiTopicHelperDialog extends JMADialog
{
    private static final String QUEUE_PREFIX = "$Q.";
    private static final String TOPIC = "Topic";
    private static final String QUEUE = "Queue";

    private final boolean m_readOnly;
    private final int m_usage;
    private final DefaultListModel m_members = new DefaultListModel();
    private MultiTopic m_result;

    /**
     * @param readOnly only show the members
     * @param topic the topic whose name gives the first members, or null
     * @param usage what the multi-topic is for: 1 subscribing (topics only), else publishing or
     *        storing (topics and queues)
     */
    public JMultiTopicHelperDialog(Window owner, boolean readOnly, Topic topic, int usage)
    {
        super(owner, "multitopic.helper");
        m_readOnly = readOnly;
        m_usage = usage;
        String name = null;
        try
        {
            name = topic == null ? null : topic.getTopicName();
        }
        catch (Exception ex)
        {
            name = null;
        }
        if (name != null)
        {
            String[] parts = name.split(",");
            for (int i = 0; i < parts.length; i++)
            {
                if (parts[i].trim().length() > 0)
                {
                    m_members.addElement(parts[i].trim());
                }
            }
        }
    }

    public JMultiTopicHelperDialog(Window owner, int usage)
    {
        this(owner, false, null, usage);
    }

    /** The multi-topic built when the dialog was closed with OK. */
    public MultiTopic getResult()
    {
        return m_result;
    }

    protected void maInitialize()
    {
        final JList list = new JList(m_members);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setVisibleRowCount(8);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        panel.add(new JLabel("Members (queues are shown with the " + QUEUE_PREFIX + " prefix):"), BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        if (!m_readOnly)
        {
            final JComboBox kind = new JComboBox(m_usage == 1 ? new String[] { TOPIC } : new String[] { TOPIC, QUEUE });
            final JTextField name = new JTextField(20);
            JButton add = new JButton(new BasicGuiAction("multitopic.add")
            {
                public void actionPerformed(ActionEvent e)
                {
                    String text = name.getText().trim();
                    if (text.length() == 0)
                    {
                        return;
                    }
                    String member = QUEUE.equals(kind.getSelectedItem()) ? QUEUE_PREFIX + text : text;
                    if (!m_members.contains(member))
                    {
                        m_members.addElement(member);
                    }
                    name.setText("");
                }
            });
            JButton remove = new JButton(new BasicGuiAction("multitopic.remove")
            {
                public void actionPerformed(ActionEvent e)
                {
                    int[] selected = list.getSelectedIndices();
                    for (int i = selected.length - 1; i >= 0; i--)
                    {
                        m_members.remove(selected[i]);
                    }
                }
            });
            JPanel edit = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            edit.add(kind);
            edit.add(name);
            edit.add(add);
            edit.add(remove);
            panel.add(edit, BorderLayout.SOUTH);
        }
        getContentPane().add(panel, BorderLayout.CENTER);
    }

    /** Builds the multi-topic of the members; an empty list or a failure keeps the dialog open. */
    protected void onOK()
    {
        if (m_readOnly)
        {
            close(CLOSE_OK);
            return;
        }
        if (m_members.isEmpty())
        {
            JOptionPane.showMessageDialog(this, "Add at least one member.", getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        try
        {
            m_result = buildMultiTopic();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Cannot build the multi-topic: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        close(CLOSE_OK);
    }

    /**
     * A new multi-topic given its members the way a stored one is read back: the count, then
     * each member's name.
     */
    private MultiTopic buildMultiTopic() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeInt(m_members.size());
            for (int i = 0; i < m_members.size(); i++)
            {
                out.writeUTF((String)m_members.elementAt(i));
            }
        }
        MultiTopic topic = DestinationFactory.createMultiTopic();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            ((progress.message.jimpl.MultiTopic)topic).initFromStream(in);
        }
        return topic;
    }
}
