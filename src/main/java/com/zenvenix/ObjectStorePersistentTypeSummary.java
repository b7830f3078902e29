/*
 * Supplies a PersistentTypeSummary preset with a fixed list of persistent class names from the
 * com.zenvenix.util package and no included library summaries. The no-argument constructor passes
 * the shared static name array straight to the base class, which keeps that reference and returns
 * the same array from getPersistentClasses.
 */
package com.zenvenix;

public class ObjectStorePersistentTypeSummary extends PersistentTypeSummary
{
  /**
   * Static and not final, so every instance holds this one array. An element changed through
   * getPersistentClasses shows up in all instances, and reassigning the field affects only
   * instances built afterwards.
   */
  static String[] osjiUtilClasses = {
                    // OStore Classes
                    "com.zenvenix.util.BTree",
                    "com.zenvenix.util.BTreeImpl",
                    "com.zenvenix.util.BTreeIndex",
                    "com.zenvenix.util.BTreeNode",
                    "com.zenvenix.util.BTreeNode28ByteVariableKey",
                    "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences",
                    "com.zenvenix.util.BTreeNode4ByteKey",
                    "com.zenvenix.util.BTreeNode4ByteKeyFullReferences",
                    "com.zenvenix.util.BTreeNode8ByteKey",
                    "com.zenvenix.util.BTreeNode8ByteKeyFullReferences",
                    "com.zenvenix.util.BTreeNodeVariableKey",
                    "com.zenvenix.util.DynamicPersistent",
                    "com.zenvenix.util.FastContains",
                    "com.zenvenix.util.HashPersistent",
                    "com.zenvenix.util.IndexMap",
                    "com.zenvenix.util.OSDictionary",
                    "com.zenvenix.util.OSHashBag",
                    "com.zenvenix.util.OSHashMap",
                    "com.zenvenix.util.OSHashSet",
                    "com.zenvenix.util.OSHashtable",
                    "com.zenvenix.util.OSHashtableEntry",
                    "com.zenvenix.util.OSSmallMap",
                    "com.zenvenix.util.OSSmallSet",
                    "com.zenvenix.util.OSTreeMap",
                    "com.zenvenix.util.OSTreeMapByteArray",
                    "com.zenvenix.util.OSTreeMapDouble",
                    "com.zenvenix.util.OSTreeMapFloat",
                    "com.zenvenix.util.OSTreeMapInteger",
                    "com.zenvenix.util.OSTreeMapLong",
                    "com.zenvenix.util.OSTreeMapString",
                    "com.zenvenix.util.OSTreeSet",
                    "com.zenvenix.util.OSVector",
                    "com.zenvenix.util.OSVectorEntry",
                    "com.zenvenix.util.OSVectorList",
                    "com.zenvenix.util.Path"
                  };

  public ObjectStorePersistentTypeSummary()
  {
    // The null second argument is stored as is, so getIncludedLibrarySummaries returns null rather
    // than an empty array.
    super(osjiUtilClasses, null);
  }


} // class ObjectStorePersistentTypeSummary
