// Stand-in for the management console's IAnnotationProvider (outside code we do not have).
package com.bradetec.ma.plugin;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Tells whether elements of a config type may carry user annotations, and edits one.
 */
public interface IAnnotationProvider
{
    boolean isAnnotationSupported(String configType, String configVersion, String productVersion);

    /**
     * Lets the user edit an annotation (a text) over the given window: the new text, or the old
     * one when the edit is cancelled. By default a plain text editor.
     */
    default String openAnnotationEditor(String configType, String configVersion, String productVersion, String annotation,
                                        Component parent)
    {
        JTextArea text = new JTextArea(annotation == null ? "" : annotation, 10, 40);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        int answer = JOptionPane.showConfirmDialog(parent, new JScrollPane(text), "Annotation", JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.PLAIN_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? text.getText() : annotation;
    }
}
