package com.bradetec.mf.common.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * An ordered list of attribute values: simple values, attribute sets or attribute lists.
 */
public interface IAttributeList extends ITypeCollection
{
    /**
     * Positions outside the list throw IndexOutOfBoundsException in the positional methods.
     */
    public int getCount();

    public Object getItem(int position) throws IndexOutOfBoundsException;

    public IAttributeMetaData getItemMetaData(int position) throws IndexOutOfBoundsException;

    /**
     * A copy of the list of items.
     */
    public ArrayList getItems();

    /**
     * Returns the removed item. It throws ReadOnlyException when the list cannot be changed.
     */
    public Object deleteAttributeItem(int position) throws IndexOutOfBoundsException, ReadOnlyException;

    public void addObjectItem(Object value) throws ReadOnlyException;

    /**
     * The setNew forms take the item at position, the insert forms place a new item there, and the
     * add forms append. Each returns the new list or set to fill in.
     */
    public IAttributeList setNewAttributeListItem(int position) throws IndexOutOfBoundsException, ReadOnlyException;

    public IAttributeList insertAttributeListItem(int position) throws IndexOutOfBoundsException, ReadOnlyException;

    public IAttributeList addNewAttributeListItem() throws ReadOnlyException;

    public IAttributeSet setNewAttributeSetItem(int position) throws IndexOutOfBoundsException, ReadOnlyException;

    public IAttributeSet insertAttributeSetItem(int position) throws IndexOutOfBoundsException, ReadOnlyException;

    public IAttributeSet addNewAttributeSetItem() throws ReadOnlyException;

    /**
     * The typed forms also throw AttributeSetTypeException when the type does not fit.
     */
    public IAttributeSet setNewAttributeSetItem(int position, IAttributeSetType type)
        throws IndexOutOfBoundsException, ReadOnlyException, AttributeSetTypeException;

    public IAttributeSet insertAttributeSetItem(int position, IAttributeSetType type)
        throws IndexOutOfBoundsException, ReadOnlyException, AttributeSetTypeException;

    public IAttributeSet addNewAttributeSetItem(IAttributeSetType type) throws ReadOnlyException, AttributeSetTypeException;

    /**
     * Simple values come in the same three forms: setNew at a position, insert at a position, add
     * at the end.
     */
    public void setNewStringItem(int position, String value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void setNewIntegerItem(int position, Integer value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void setNewLongItem(int position, Long value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void setNewDecimalItem(int position, BigDecimal value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void setNewBytesItem(int position, byte[] value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void setNewBooleanItem(int position, Boolean value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void setNewReferenceItem(int position, Reference value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void setNewDateItem(int position, Date value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void insertStringItem(int position, String value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void insertIntegerItem(int position, Integer value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void insertLongItem(int position, Long value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void insertDecimalItem(int position, BigDecimal value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void insertBytesItem(int position, byte[] value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void insertBooleanItem(int position, Boolean value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void insertReferenceItem(int position, Reference value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void insertDateItem(int position, Date value) throws IndexOutOfBoundsException, ReadOnlyException;

    public void addStringItem(String value) throws ReadOnlyException;

    public void addIntegerItem(Integer value) throws ReadOnlyException;

    public void addLongItem(Long value) throws ReadOnlyException;

    public void addDecimalItem(BigDecimal value) throws ReadOnlyException;

    public void addBytesItem(byte[] value) throws ReadOnlyException;

    public void addBooleanItem(Boolean value) throws ReadOnlyException;

    public void addReferenceItem(Reference value) throws ReadOnlyException;

    public void addDateItem(Date value) throws ReadOnlyException;

    /**
     * context identifies the registration, so unregistering takes the same context object.
     */
    public void registerAttributeChangeHandler(Object context, IAttributeChangeHandler handler);

    public void unregisterAttributeChangeHandler(Object context);

    /**
     * Registers for one item position. Unregister it with the same context and position.
     */
    public void registerAttributeChangeHandler(Object context, int position, IAttributeChangeHandler handler);

    public void unregisterAttributeChangeHandler(Object context, int position);
}
