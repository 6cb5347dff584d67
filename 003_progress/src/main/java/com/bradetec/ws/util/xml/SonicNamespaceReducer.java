package com.bradetec.ws.util.xml;

import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;

/**
 * The namespace filter in front of the serializer: it drops each namespace declaration that is
 * already in scope with the same URI in the output, so a copied subtree does not repeat its
 * ancestors' declarations on every element. Declarations that are not referenced by element or
 * attribute names are kept, since policy content holds QNames in text and attribute values.
 */
public class SonicNamespaceReducer extends NamespaceReducer
{
    /**
     * next receives the reduced event stream; all of the filtering is inherited from Saxon's
     * NamespaceReducer.
     */
    public SonicNamespaceReducer(Receiver next)
    {
        super(next);
    }
}
