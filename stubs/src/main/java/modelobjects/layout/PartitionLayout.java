// Stand-in for the form framework's PartitionLayout (outside code we do not have).
package modelobjects.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Lays the components of a container out in one line, vertically or horizontally. The size spec
 * is a comma separated list, one entry per component: "p" gives the component its preferred
 * size, "r" a share of the room that is left. Components beyond the list get the default entry
 * (or "p" when none is given). Across the line every component is stretched to the container.
 */
public class PartitionLayout implements LayoutManager2
{
    private final boolean m_vertical;
    private final String[] m_sizes;
    private final int m_gap;
    private final int m_insetAlong;
    private final int m_insetAcross;
    private final String m_defaultSize;

    public PartitionLayout(boolean vertical, String sizes, int gap, int insetAlong, int insetAcross, String defaultSize)
    {
        m_vertical = vertical;
        m_sizes = sizes == null || sizes.trim().length() == 0 ? new String[0] : sizes.split(",");
        for (int i = 0; i < m_sizes.length; i++)
        {
            m_sizes[i] = m_sizes[i].trim();
        }
        m_gap = gap;
        m_insetAlong = insetAlong;
        m_insetAcross = insetAcross;
        m_defaultSize = defaultSize == null || defaultSize.trim().length() == 0 ? "p" : defaultSize.trim();
    }

    public boolean isVertical()
    {
        return m_vertical;
    }

    private String sizeOf(int index)
    {
        return index < m_sizes.length ? m_sizes[index] : m_defaultSize;
    }

    private int along(Dimension d)
    {
        return m_vertical ? d.height : d.width;
    }

    private int across(Dimension d)
    {
        return m_vertical ? d.width : d.height;
    }

    private Dimension size(Container parent, boolean preferred)
    {
        synchronized (parent.getTreeLock())
        {
            int sumAlong = 0;
            int maxAcross = 0;
            int count = 0;
            for (int i = 0; i < parent.getComponentCount(); i++)
            {
                Component c = parent.getComponent(i);
                if (!c.isVisible())
                {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                sumAlong += along(d);
                maxAcross = Math.max(maxAcross, across(d));
                count++;
            }
            if (count > 1)
            {
                sumAlong += m_gap * (count - 1);
            }
            Insets in = parent.getInsets();
            sumAlong += 2 * m_insetAlong;
            maxAcross += 2 * m_insetAcross;
            return m_vertical
                ? new Dimension(maxAcross + in.left + in.right, sumAlong + in.top + in.bottom)
                : new Dimension(sumAlong + in.left + in.right, maxAcross + in.top + in.bottom);
        }
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return size(parent, false);
    }

    public Dimension maximumLayoutSize(Container target)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets in = parent.getInsets();
            int width = parent.getWidth() - in.left - in.right;
            int height = parent.getHeight() - in.top - in.bottom;
            int totalAlong = (m_vertical ? height : width) - 2 * m_insetAlong;
            int totalAcross = (m_vertical ? width : height) - 2 * m_insetAcross;

            int n = parent.getComponentCount();
            int[] sizes = new int[n];
            int used = 0;
            int remainders = 0;
            int visible = 0;
            for (int i = 0; i < n; i++)
            {
                Component c = parent.getComponent(i);
                if (!c.isVisible())
                {
                    continue;
                }
                visible++;
                if ("r".equals(sizeOf(i)))
                {
                    remainders++;
                }
                else
                {
                    sizes[i] = along(c.getPreferredSize());
                    used += sizes[i];
                }
            }
            if (visible > 1)
            {
                used += m_gap * (visible - 1);
            }
            int left = Math.max(0, totalAlong - used);
            int pos = m_insetAlong;
            for (int i = 0; i < n; i++)
            {
                Component c = parent.getComponent(i);
                if (!c.isVisible())
                {
                    continue;
                }
                if ("r".equals(sizeOf(i)))
                {
                    sizes[i] = left / remainders;
                    left -= sizes[i];
                    remainders--;
                }
                if (m_vertical)
                {
                    c.setBounds(in.left + m_insetAcross, in.top + pos, Math.max(0, totalAcross), sizes[i]);
                }
                else
                {
                    c.setBounds(in.left + pos, in.top + m_insetAcross, sizes[i], Math.max(0, totalAcross));
                }
                pos += sizes[i] + m_gap;
            }
        }
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void addLayoutComponent(Component comp, Object constraints)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public float getLayoutAlignmentX(Container target)
    {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target)
    {
        return 0.5f;
    }

    public void invalidateLayout(Container target)
    {
    }
}
