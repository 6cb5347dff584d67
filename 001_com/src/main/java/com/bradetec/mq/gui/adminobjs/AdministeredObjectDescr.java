/*
 * Holds the single lookup-name property row that subclasses place first in their property tables
 * through getPropList.
 */
package com.bradetec.mq.gui.adminobjs;

public abstract class AdministeredObjectDescr {
    public static final String LOOKUP_NAME_LABEL = prAccessor.getString("Lookup Name:");

    static final Object[][] propList = {
            { LOOKUP_NAME_LABEL, null, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE, "Administration" }
    };

    public static Object[][] getPropList() {
        return propList;
    }

}
