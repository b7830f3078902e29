package com.zenvenix.util;

import java.util.Collection;

/******
 * The IndexMap interface specifies methods shared by both an Index
 * and a SubIndex.
 *
 * An IndexMap provides a Map interface to an index over a collection, or
 * over a sub-collection of objects. A collection in ObjectStore is a group
 * of objects represented by a cluster. Objects may also be added to the
 * cluster via collections-based relationships, such as bags, lists and
 * sets. To keep the discussion simple, when we use the term "collection" we
 * refer to any of these types of representations.
 *
 * Collections in ObjectStore may be indexed in order to provide efficient
 * access to their data members. This is similar to the use of indices
 * over databases. An index builds and maintains an internal mapping of keys
 * to values. The keys may refer to instance variables of objects in the
 * collection; the values are actual instances of objects in the collection.
 * The index automatically synchronizes itself to the collection as updates
 * to the collection are performed.
 *
 * ObjectStore automatically updates indices associated with a collection.
 * You can use the methods in this class to find a specific object of that
 * collection.  You can specify a starting point in the collection for each
 * search.
 *
 * For persistent elements, indices in ObjectStore are not regarded as
 * containing actual object identifiers. When you associate a persistent
 * object with an index, ObjectStore refers to that object with a lightweight
 * link. The link refers to the object's position in a virtual memory
 * page. This mechanism simplifies maintenance of the index, but requires any
 * active index (one with at least one active iterator or subindex) to pin
 * down all pages containing objects associated with the index.
 *
 * You construct the iterators and subindices from the IndexMap as follows.
 * First get the appropriate IndexMap by calling:
 *
 * <pre>
 *	Collection.getIndex(myClass, "myField", true).
 * </pre>
 *
 * <i>myClass</i> is the <tt>Class</tt> object for the <tt>Class</tt>
 * containing the index and <i>myField</i> specifies the particular object
 * member containing the index.
 *
 * You are not ever instantiate the IndexMap interface directly.
 *
 * @see IndexedCollection#getIndex
 *
 *****/

public interface IndexMap {

	/****
	 * Whether this index is ordered or not.
	 ****/
	 
	public boolean ordered();
	
	/****
	 * Whether this index can contain duplicates.
	 ****/
	 
	public boolean duplicates();

	/****
	 * Gets the <tt>Path</tt> which has been compiled for this
	 * <tt>IndexMap</tt>.
	 * @return the Path for the associated index
	 ****/

	public Path getPath();

	/****
	 * Gets the size of the collection represented by the index.
	 * @return the size of the collection
	 ****/

	public int size();

	/****
	 * Determines whether the index is empty.
	 * @return true if the index is empty
	 ****/

	public boolean isEmpty();

	/****
	 * Determines whether the index contains a specified key.
	 * @param key the key to check for containment
	 * @return true if the index contains the specified key else false
	 ****/

	public boolean containsKey(Object key);

	/****
	 * Returns the first value from this index whose key is equal to the
	 * specified key.  
	 * null if the value is not found.
	 * @param key the key associated with the value
	 * @return the corresponding value
	 ****/

	public Object get(Object key);
	
	/****
	 * Adds an object to this index with an associated key equal to the
	 * specified object.  
	 *
	 * <p> This method ensures that the object is associated with this 
	 * index.
	 *
	 * <p> Therefore, if this index ordered, the placement of the object 
	 * within this index needs to be based on the comparison ordering 
	 * specified by comparator of this index.  
	 *
	 * <p> If this index is unordered, the placement of the object with
	 * this index needs to be based on equals and hashValue of this index. 
	 *
	 * <p> Put(Object o) is equivalent to writing the following code:
	 *	<tt>put(o, o)</tt>.<br>
	 * @param entry the object whose key is used to index into the
	 * object
	 * @see #put(Object, Object)	
	 ****/
	
	public void put(Object entry);
	
	/****
	 * Adds an entry to this index with the specified key and value.
	 * @param key the specified key
	 * @param entry the object associated with the key
	 * @see #get
	 ****/
	
	public void put(Object key, Object entry); 

	/****
	 * Removes one of the key/value pairs from this index that matches
	 * the specified key and value.  
	 *
	 * @param key the specified key
	 * @param entry the specified value
	 ****/
	public void remove(Object key, Object entry);

	/** Removes all the key/value pairs from this index that match
	 * the given key.
	 *@param key
	 */

	public void remove(Object key);


	/****
	 * Removes all objects from this index.
	 ****/
	
	public void clear(); 

	/** Puts all the elements of collection into this index.
	 *@param toAdd
	 */
	public void putAll(Collection toAdd);

	
	/****
	 * Gets an iterator over all the objects in this index, in
	 * the maintained order of this index.
	 ****/
	
	public IndexIterator iterator(); 

	/**
	 * Gets an iterator over all the objects in this index, in
	 * the reverse of the maintained order of this index.
	 *
	 * @return an index iterator that iterates over the objects from the index
	 * in the reverse maintained order of the index. 
	 *
	 *****/
		
	public IndexIterator reverseIterator();

	/****
	 * Gets an iterator over the values of this index. The iterator's
	 * first value is the first value encountered whose associated 
	 * key is equal to the specified key (if duplicate keys are 
	 * allowed in an index via duplicates(), then the order of those
	 * values is dependent upon the implementation of the index).
	 *
	 * <p> If no values for the given key are in the index, the iterator
	 * is positioned at the first object indexed by the specified key;
	 * currentKey() will return null until <code>advance</code> is called.
	 *
	 * @param key the specified key
	 * @return an iterator that iterates over the values of this index
	 *****/

	public IndexIterator iterator(Object key);

	/**
	 * Gets a reverse iterator over the subindex. The iterator's
	 * initial object (the return value of the first call to next())
	 * is the first object whose associated key is equal to the specified
	 * parameter.
	 *
	 * <p> If no objects for the specified key are in the index, the iterator
	 * is positioned at the first object indexed by the specified key;
	 * currentKey() will return null until <code>advance</code> is called.
	 *
	 * @param key the key which the iterator "points" to
	 * @return an index iterator that iterates over the objects from
	 * the index whose keys are less than or equal to key. 
	 *
	 *****/
	public IndexIterator reverseIterator(Object key);

        /****
	 * If {@link #ordered()} == true, the first key in this index
	 * is returned, or <code>null</code> if the index is empty.
	 *
	 * If {@link #ordered()} == false, this method will throw
	 * <code>ObjectStoreException</code>.  "The order of the return
	 * value is implementation dependent"
	 * @return the first key in the index in the maintained order of the index
	 *****/

	public Object getFirstKey();
        
        /****
	 * If {@link #ordered()} == true, the last key in this index
	 * is returned, or <code>null</code> if the index is empty.
	 *
	 * If {@link #ordered()} == false, this method will throw
	 * <code>ObjectStoreException</code>.  "The order of the return
	 * value is implementation dependent"
	 * @return the last key in the index in the maintained order of the index
	 *
	 *****/
	
	public Object getLastKey();

}
