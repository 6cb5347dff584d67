// Stand-in for the management console's JPartitionPanel (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import modelobjects.layout.PartitionLayout;

/**
 * The console's form panel. Made with a title (or none) it is a form: addRow puts a label, its
 * field and an optional unit on one line. Made with a direction and a size spec it lays its
 * children out in one line with a PartitionLayout ("p" preferred, "r" the rest); rows added to a
 * horizontal one make it a form whose columns the spec describes ("p,r,p": label, field, unit).
 */
public class JPartitionPanel extends JPanel
{
    private int m_row;

    /** A form without a title. */
    public JPartitionPanel()
    {
        this((String)null);
    }

    /** A form under a titled border (no border when the title is empty). */
    public JPartitionPanel(String title)
    {
        super(new GridBagLayout());
        setTitle(title);
    }

    /** A line in the given direction under a titled border. */
    public JPartitionPanel(boolean vertical, String title)
    {
        this(vertical, null, title);
    }

    public JPartitionPanel(boolean vertical, String sizes, String title)
    {
        this(vertical, sizes, title, 5);
    }

    public JPartitionPanel(boolean vertical, String sizes, String title, int gap)
    {
        this(vertical, sizes, title, gap, 0, 0);
    }

    public JPartitionPanel(boolean vertical, String sizes, String title, int gap, int insetAlong, int insetAcross)
    {
        super(new PartitionLayout(vertical, sizes, gap, insetAlong, insetAcross, "p"));
        setTitle(title);
    }

    private void setTitle(String title)
    {
        if (title != null && title.length() > 0)
        {
            setBorder(BorderFactory.createTitledBorder(title));
        }
    }

    /**
     * The border a form panel without a title gets when it needs one.
     */
    public Border getPreferredBorder()
    {
        return BorderFactory.createEmptyBorder(5, 5, 5, 5);
    }

    /** Whether rows go into a vertical PartitionLayout; a horizontal one becomes a form. */
    private boolean isPartition()
    {
        if (getLayout() instanceof PartitionLayout && !((PartitionLayout)getLayout()).isVertical())
        {
            setLayout(new GridBagLayout());
        }
        return getLayout() instanceof PartitionLayout;
    }

    private void addCell(Component component, int column, int width, double weight)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = m_row;
        c.gridwidth = width;
        c.weightx = weight;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        add(component, c);
    }

    /** A line with a label, its field and a unit after the field (unit may be null). */
    public void addRow(JLabel label, JComponent field, String unit)
    {
        if (isPartition())
        {
            JLabel l = label == null ? new JLabel("") : label;
            add(unit == null ? merge("p,r", false, new Component[] { l, field })
                             : merge("p,r,p", false, new Component[] { l, field, new JLabel(unit) }));
            return;
        }
        addCell(label == null ? new JLabel("") : label, 0, 1, 0.0);
        addCell(field, 1, 1, 1.0);
        if (unit != null)
        {
            addCell(new JLabel(unit), 2, 1, 0.0);
        }
        m_row++;
    }

    public void addRow(JLabel label, JComponent field)
    {
        addRow(label, field, null);
    }

    /** A line with a label and several fields side by side (the first one takes the room). */
    public void addRow(JLabel label, JComponent[] fields)
    {
        StringBuffer sizes = new StringBuffer();
        for (int i = 0; i < fields.length; i++)
        {
            sizes.append(i == 0 ? "r" : ",p");
        }
        addRow(label, merge(sizes.toString(), false, fields), null);
    }

    public void addRow(String label, JComponent field, String unit)
    {
        addRow(new JLabel(label == null ? "" : label), field, unit);
    }

    public void addRow(String label, JComponent field)
    {
        addRow(new JLabel(label == null ? "" : label), field, null);
    }

    /** A line across the whole form. */
    public void addRow(JComponent component)
    {
        if (isPartition())
        {
            add(component);
            return;
        }
        addCell(component, 0, 3, 1.0);
        m_row++;
    }

    /** A line of components, one per column. */
    public void addRow(JComponent[] components)
    {
        if (isPartition())
        {
            StringBuffer sizes = new StringBuffer();
            for (int i = 0; i < components.length; i++)
            {
                sizes.append(i == 0 ? "" : ",").append(i == components.length - 1 ? "r" : "p");
            }
            add(merge(sizes.toString(), false, components));
            return;
        }
        for (int i = 0; i < components.length; i++)
        {
            addCell(components[i], i, 1, i == components.length - 1 ? 1.0 : 0.0);
        }
        m_row++;
    }

    /** Puts a panel on top of the room it is given, at its preferred height. */
    public static JPanel wrap(JPanel panel)
    {
        JPartitionPanel result = new JPartitionPanel(true, "p,r", null, 0, 0, 0);
        result.add(panel);
        result.add(new JPanel());
        return result;
    }

    public static JPartitionPanel merge(String sizes, boolean vertical, Component[] components)
    {
        return merge(sizes, vertical, 5, 0, 0, components);
    }

    /** A panel that lays the given components out in one line. */
    public static JPartitionPanel merge(String sizes, boolean vertical, int gap, int insetAlong, int insetAcross,
                                        Component[] components)
    {
        JPartitionPanel result = new JPartitionPanel(vertical, sizes, null, gap, insetAlong, insetAcross);
        for (int i = 0; i < components.length; i++)
        {
            result.add(components[i]);
        }
        return result;
    }
}
