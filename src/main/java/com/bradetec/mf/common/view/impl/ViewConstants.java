package com.bradetec.mf.common.view.impl;

/**
 * Names and values of the attributes that hold a view in its directory element. Folder and link
 * entries are attribute sets stored under their lower-cased names; the upper-case names below
 * never clash with them.
 */
final class ViewConstants
{
    /**
     * Holds constants only and is never instantiated.
     */
    private ViewConstants()
    {
    }

    /** The root folder's set in the view element's top-level set. */
    static final String ROOT_FOLDER = "_MF_ROOT_FOLDER";

    /** Lists (in the top-level set) of the meta attribute names of folders and of links. */
    static final String FOLDER_ATTRIBUTESSETTYPE = "_MF_FOLDER_ATTRIBUTES";
    static final String LINK_ATTRIBUTESSETTYPE = "_MF_LINK_ATTRIBUTES";

    /** Kind of an entry: FOLDER_TYPE or LINK_TYPE. */
    static final String TYPE_ATTR = "_MF_TYPE";
    /**
     * Entries are stored with setIntegerAttribute and compared with equals, so the kind must stay
     * an Integer.
     */
    static final Integer FOLDER_TYPE = Integer.valueOf(1);
    static final Integer LINK_TYPE = Integer.valueOf(2);

    /** The entry's name as given, before lower-casing. */
    static final String ORIGINAL_NAME = "_MF_ORIGINAL_NAME";

    /** The storage name a link points to. */
    static final String ATTR_LINKOBJECT = "_MF_LINKED_OBJECT";

    /** "true" for a complex link (a link to a storage directory). */
    static final String ATTR_COMPLEX = "_MF_COMPLEX";

    /**
     * Meta attribute values of an entry: in the order of the defined names, or for a complex link
     * as name, value pairs.
     */
    static final String ATTRS_VALUES = "_MF_ATTRIBUTE_VALUES";
}
