// Stand-in for the management framework's config API IConfigBean (outside code we do not have).
package com.bradetec.mx.config;

/**
 * A configuration bean: an element with meta attributes, an annotation, and possibly made from
 * a prototype (template).
 */
public interface IConfigBean extends IConfigElement
{
    /** The bean's meta attributes (e.g. TEMPLATE_TYPE, INSTANCE_OF). */
    IAttributeMap getMetaAttributes();

    String getAnnotation();

    void setAnnotation(String annotation);

    /** True if the bean is an instance of a prototype. */
    boolean isPrototypeInstance();

    /** The prototype this bean is an instance of, or null. */
    IConfigPrototype getPrototype();
}
