package com.zenvenix.util;

import com.zenvenix.Placement;

import java.util.Collection;

/**
 *
 *  Extends the Collection interface with methods for maintaining 
 *  indices on the collection.
 *
 *****/

public interface IndexedCollection extends Collection {

	/** 
	 * Adds an index to this collection.  
	 * <p>
	 * The index is on a field of the elements of this collection, and 
	 * will only contain elements which are already in this collection at 
	 * the time the index is created.  If this index is added at the 
	 * same time (ie: in the same transaction) that objects have been 
	 * added to the collection, the new index will contain those items 
	 * added to the collection as well as any preexisting items. 
	 * <p>
	 * The index will refer to the target class specified as 
	 * <code>targetClass</code> only.  However, when elements are added 
	 * to this collection, ObjectStore will maintain the index 
	 * for all elements in this collection whose class types are assignment 
	 * compatible with class containing the specified <code>field</code>. 
	 * <p>
	 * The index is a primary index for which <code>duplicate</code> key
	 * values are allowed.  It will be placed in the default placement for
	 * the collection cluster.
	 * 
	 * @param targetClass the <code>class</code> containing the desired 
	 * key field.
	 * @param field the indexed field from <code>targetClass</code>.
	 * 
	 * @exception IllegalArgumentException if <code>field</code> does not 
	 * specify a queryable field of <code>targetClass</code>.
	 * @exception IllegalStateException the transaction is not active.
	 * 
	 * @see #addIndex(Class,String,boolean,boolean)
	 * @see #addIndex(Class,String,boolean,boolean,Placement)
	 * 
	 */
	public  void addIndex(Class targetClass, String field);

	/**
	 * Adds an index to this collection.
	 * <p>
	 * The index is on a field of the elements of this collection, and 
	 * will only contain elements which are already in this collection at    
	 * the time the index is created.  If this index is added at the 
	 * same time (ie: in the same transaction) that objects have been 
	 * added to the collection, the new index will contain those items 
	 * added to the collection as well as any preexisting items. 
	 * <p>
	 * The index will refer to the target class specified as
	 * <code>targetClass</code> only.  However, when elements are added 
	 * to this collection, ObjectStore will maintain the index 
	 * for all elements in this collection whose class types are assignment 
	 * compatible with class containing the specified <code>field</code>. 
	 * <p>
	 * The index will be placed in the default placement for the collection 
	 * cluster. 
	 *    
	 * @param targetClass the <code>class</code> containing the desired
	 * key field.
	 * @param field the indexed field from <code>targetClass</code>.
	 * @param supportsDuplicates whether or not duplicate key values are
	 * allowed
	 * @param isPrimary whether or not the index is to be treated as a
	 * primary index.
	 * 
	 * @exception IllegalArgumentException if <code>field</code> does not 
	 * specify a queryable field of <code>targetClass</code>.
	 * @exception IllegalStateException if the transaction is not active.
	 * 
	 * @see #addIndex(Class,String)
	 * @see #addIndex(Class,String,boolean,boolean,Placement)
	 */
	public  void addIndex(Class targetClass, String field, boolean supportsDuplicates, 
		boolean isPrimary);

	/**
	 * Adds an index to this collection.
	 * <p>
	 * The index is on a field of the elements of this collection, and will 
	 * only contain elements which are already in this collection at the 
	 * time the index is created.  If this index is added at the same time 
	 * (ie: in the same transaction) that objects have been added to the 
	 * collection, the new index will contain those items added to the 
	 * collection as well as any preexisting items. 
	 * <p>
	 * The index will refer to the target class specified as 
	 * <code>targetClass</code> only.  However, when elements are added 
	 * to this collection, ObjectStore will maintain the index 
	 * for all elements in this collection whose class types are assignment 
	 * compatible with class containing the specified <code>field</code>. 
	 * 
	 * @param targetClass the <code>class</code> containing the desired 
	 * key field.
	 * @param field the indexed field from <code>targetClass</code>.
	 * @param supportsDuplicates whether or not duplicate key values are
	 * allowed.
	 * @param isPrimary whether or not the index is to be treated as a
	 * primary index.
	 * @param placement the <code>Placement</code> to use for the index.
	 * 
	 * @exception IllegalArgumentException if <code>field</code> does not 
	 * specify a queryable field of <code>targetClass</code>.
	 * @exception IllegalStateException if the transaction is not active.
	 * 
	 * @see #addIndex(Class,String)
	 * @see #addIndex(Class,String,boolean,boolean)
	 */
	public void addIndex(Class targetClass, String field, boolean supportsDuplicates, 
		boolean isPrimary, Placement placement);

	/**
	 * Removes an existing index from this collection.
	 * 
	 * @param targetClass the class containing the desired key field.
	 * @param field the indexed field from targetClass.
	 * 
	 * @return true if an index was successfully removed, otherwise false.
	 * 
	 * @exception IllegalStateException if the transaction is not active.
	 * 
	 * @see #addIndex(Class,String)
	 * @see #addIndex(Class,String,boolean,boolean)
	 * @see #addIndex(Class,String,boolean,boolean,Placement)
	 */
	public  boolean dropIndex(Class targetClass, String field);


	/**
	 * Checks for the presence of an index on a particular field of
	 * elements of this collection.
	 * 
	 * @param targetClass the class containing the indexed field.
	 * @param field the name of the indexed field.
	 * @param supportDuplicates true if duplicates keys are allowed for the index.
	 * 
	 * @exception IllegalArgumentException if <code>targetClass</code> or 
	 * <code>field</code> was not specified in an addIndex() for this collection.
	 * 
	 * @return True if index does exist; False if it does note exist.
	 * 
	 */

	public boolean hasIndex(Class targetClass, String field, boolean supportDuplicates);

	/**
	 * <p>Gets an existing index from this collection given a target <i>class</i>
	 * and field.</p>
	 *
	 * <p>The target <i>class</i> and field are the ones used when the index
	 * was added to the collection via the {@link #addIndex(Class targetClass,
	 * String field)} call.</p>
	 *
	 * <p>If the index doesn't exist or duplicates with the parameter
	 * duplicates, this method will return null.  If the collection is not
	 * <code>ObjectStore</code> managed, an OutOfMemoryException may be thrown
	 * if the collection no longer fits into memory.  ObjectStore does not
	 * perform paging for non-ObjectStore collections, so when the maximum
	 * virtual address space is exhausted, OutOfMemoryException will be
	 * thrown.</p>
	 *
	 * @param targetClass the class containing the indexed field
	 * @param field the name of the indexed field
	 * @param duplicates whether or not duplicates are allowed
	 * @return the IndexMap for the given parameters
	 *****/

	public IndexMap getIndex(Class targetClass, String field, boolean duplicates);

	/**
	 * Gets an index from this collection whose descriptor covers the
	 * given target class and field.
	 *
	 * @param targetClass the class containing the indexed field
	 * @param field the name of the indexed field
	 * @param duplicates whether or not duplicates are allowed
	 * @return the IndexMap for the given parameters
	 */

	public IndexMap getSuperIndex(Class targetClass, String field, boolean duplicates);

        /****
	 * Returns a list containing a description of every index on this
	 * collection.
	 *
	 * <p>The set of all indices related to the collection is returned.  For
	 * each index related to the collection, a corresponding
	 * <code>IndexDescriptor</code> is added to the returned
	 * <code>IndexDescriptorSet</code>.
	 *
	 * @return an IndexDescriptorSet describing all indices on this collection
	 *****/
	
	public IndexDescriptorSet getIndexes();

	/**
	 * Gets the descriptor for the primary index on this collection.
	 * 
	 * @return  primary index descriptor for this collection
	 * 
	 * @see #getSecondaryIndexDescriptors()
	 */

	public IndexDescriptor getPrimaryIndexDescriptor();

	/**
	 * Get descriptors for the secondary indices on this collection. 
	 * 
	 * @return  secondary index descriptors for this collection
	 * 
	 * @see #getPrimaryIndexDescriptor()
	 */

	public IndexDescriptorSet getSecondaryIndexDescriptors();

	/**
	 * Removes the specified element from all associated activeindices.
        * There is no exception thrown if there doesn't
	 * exist an element with given key value.
	 *		
	 * @param element the element to be removed
	 */
	public void removeFromIndex(Object element);
	
	
	/** 
	Removes the specified element from an index specified by targetClass and field.
      There is no exception thrown if there doesn't
	 * exist an element with given key value.
	 * @param targetClass Class containing key field used to specified indexed field
	 * @param field Name of key field 
    	 * @param element the element to be removed.
       */

        public void removeFromIndex(Class targetClass, String field, Object element);
             
        			  					
        /**
	 * Adds the specified element to all active indices.
	 * @param element the element to be added.
	 * @exception IllegalStateException thrown if there is no active index for fieldname
	 * @exception FatalInternalException thrown if element is not target collection class or if collection is a CollectionOfVariants
        */
        public void addToIndex(Object element);
        							 
        /**
	 * Inserts the specified element to an index specified by targetClass and field.
	 * @param targetClass Class containing key field used to specified indexed field
	 * @param field fieldname of the key field
    	 * @param element Element to be added.
	 * @exception IllegalStateException thrown if there is no active index for this class and fieldname
	 */
        public void addToIndex(Class targetClass, String field, Object element);
          
        /**
	 * Given a valid targetClass and field specified for this collection, updates the old key value to
	 * the new key value in an existing index specified by the targetClass and field.
	 * @param targetClass Class containing key field used to specified indexed field
	 * @param field The specified key field
	 * @param oldKey The value of the field previous to being modified
	 * @param newKey The value of the field after being modified
    	 * @param element Element to be removed and added.
	 * @exception IllegalStateException thrown if there is no active index for this class and fieldname
	 */
    	public void updateIndex(Class targetClass, String field, Object oldKey, 
		Object newKey, Object element);
	    				    
}
