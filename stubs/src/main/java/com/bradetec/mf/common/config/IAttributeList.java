// Stand-in for the management framework's IAttributeList (outside code we do not have).
package com.bradetec.mf.common.config;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * An ordered list of attribute values.
 */
public interface IAttributeList
{
    int getCount();

    Object getItem(int index);

    /** A copy of the items. */
    ArrayList getItems();

    void addStringItem(String value) throws ReadOnlyException;

    void addIntegerItem(Integer value) throws ReadOnlyException;

    void addLongItem(Long value) throws ReadOnlyException;

    void addBooleanItem(Boolean value) throws ReadOnlyException;

    void addBigDecimalItem(BigDecimal value) throws ReadOnlyException;

    void addReferenceItem(Reference value) throws ReadOnlyException;

    IAttributeSet addNewAttributeSetItem() throws ReadOnlyException;

    IAttributeList addNewAttributeListItem() throws ReadOnlyException;

    void deleteAttributeItem(int index) throws ReadOnlyException;
}
