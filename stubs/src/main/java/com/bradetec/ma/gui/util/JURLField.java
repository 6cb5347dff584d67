// Stand-in for the management console's JURLField (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A URL field: the scheme ("tcp://") shown before a text field for the rest.
 */
public class JURLField extends JPanel
{
    private final JLabel m_scheme = new JLabel();
    private final JTextField m_text;

    public JURLField(String scheme, int columns)
    {
        super(new BorderLayout());
        m_text = new JTextField(columns);
        setSchemeText(scheme);
        add(m_scheme, BorderLayout.WEST);
        add(m_text, BorderLayout.CENTER);
    }

    public JTextField getTextField()
    {
        return m_text;
    }

    public void setSchemeText(String scheme)
    {
        m_scheme.setText(scheme == null ? "" : scheme);
    }

    public String getSchemeText()
    {
        return m_scheme.getText();
    }

    /** The whole URL: scheme and the typed rest. */
    public String getText()
    {
        return m_scheme.getText() + m_text.getText();
    }

    /** Shows a URL; a scheme it starts with goes before the field. */
    public void setText(String url)
    {
        String text = url == null ? "" : url;
        int at = text.indexOf("://");
        if (at >= 0)
        {
            setSchemeText(text.substring(0, at + 3));
            text = text.substring(at + 3);
        }
        m_text.setText(text);
    }

    public void setEditable(boolean editable)
    {
        m_text.setEditable(editable);
    }

    public boolean isEditable()
    {
        return m_text.isEditable();
    }
}
