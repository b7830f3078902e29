package com.zenvenix.util.query;

import com.zenvenix.FatalApplicationException;
import com.zenvenix.Session;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexedCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
 * Object-oriented queries.
 * <p>
 * To select a set of objects from a collection execute the following steps:
 * </p><p>
 * 1. Create a Query object by calling the Query constructor with a query
 * string.
 * </p><p>
 * 2. Execute the query by calling one of the select, pick, or iterator
 * methods.  These methods take a Collection to query and optionally a set
 * of free variable bindings as parameters.
 * </p>
 */
public class Query
{
  private QPT qpt;
  private QPT.Expr node;

  private QueryEvalTree tree;
  private boolean optimized;

  private int indexLookups;
  private int nonIndexLookups;

  /**
   * True when QPT cannot be loaded. Every constructor then throws FatalApplicationException.
   */
  private static boolean isPSE = true;

  static
  {
    // Queries are unavailable when the QPT class cannot be loaded.
    isPSE = false;
    try
    {
      // Only the presence of the class is tested, and nothing is kept from it.
      Class.forName("com.zenvenix.util.query.QPT");
    }
    catch (ClassNotFoundException e)
    {
      isPSE = true;
    } 
  }
	

  /**
   * Create a Query.
   * <p>
   * The Query constructor accepts a query expression argument and any
   * free variables that are part of the query expression, and then analyzes
   * the query expression for evaluation on a collection of
   * <TT>elementType</TT>.
   *
   * @param elementType  the type of the elements of the collections 
   *                     the query will be applied to.
   * @param queryExpression  the query to be executed
   * @param freeVariables  an object that defines any free variables
   *                       used in the queryExpression
   */
  public Query(Class elementType, String queryExpression,
               FreeVariables freeVariables)
  {
    initialize(elementType, queryExpression, freeVariables);
  }
  
  /**
   * Create a Query with no free variables.
   *
   * This constructor is equivalent to Query(elementType, queryExpression,
   * (FreeVariables) null).
   * <p>
   * @see Query#Query(Class, String, FreeVariables)
   *
   * @param elementType  the type of the elements of the collections 
   *                     the query will be applied to.
   * @param queryExpression  the query to be executed.
   */
  public Query(Class elementType, String queryExpression)
  {
    initialize(elementType, queryExpression, null);
  }
  
  private void initialize(Class elementType,
        String queryExpression, FreeVariables freeVariables)
  {
    if (isPSE)
      throw new FatalApplicationException("\ncom.odi.util.query.Query not available.");

    if (elementType == null)
      Utilities.throwNullArgumentException("Query", "Query", "elementType");
    if (queryExpression == null)
      Utilities.throwNullArgumentException("Query", "Query", "queryExpression");
    tree = null;
    // The element type, expression and free variables are held only in qpt. The evaluation tree is
    // built on first use by bind, or by optimize.
    qpt = new QPT(elementType, queryExpression, freeVariables, 1);
    optimized = false;
  }
  
  /**
   * Selects a set from <TT>coll</TT> that satisfies the query constraints.
   *
   * The set contains the <TT>elementType</TT> objects in
   * <TT>coll</TT> that satisfy the query constraints when supplied with
   * the values of the free variables in <TT>freeVariableBindings</TT>.
   *<p>
   * @param coll The collection of objects to apply the query to.
   * @param freeVariableBindings  The free variable bindings to use
   *                              when applying the query, or null.
   * @return A Set of objects that satisfy the query.
   */
  public Set select(Collection coll, FreeVariableBindings freeVariableBindings)
  {
    if (coll == null)
      Utilities.throwNullArgumentException("Query", "select", "coll");
    QueryEvalTree tree = bind(coll, freeVariableBindings);
    Set res = tree.getSet();
    // The counts are gathered only after getSet has done its lookups, so they include this
    // selection.
    tree. collectStatistics();	// updates the tree's lookup counts
    indexLookups += tree.indexLookups;
    nonIndexLookups += tree.nonIndexLookups;
    return res;
  }
  
  /**
   * Selects a set from <TT>coll</TT> that satisfies the query constraints.
   * 
   * This method is an overload of the select method that takes no
   * FreeVariableBindings
   * @see Query#select(Collection, FreeVariableBindings)
   */
  public Set select(Collection coll)
  {
    return select(coll, null);
  }

  /**
   * Selects a single object from <TT>coll</TT> that satisfies the query
   * constraints.
   *<p>
   *@param coll The collection of objects to apply the query to.
   *@param freeVariableBindings  The free variable bindings to use
   *                             when applying the query, or null.
   *@return a single object that satisfies the query.
   *@exception NoSuchElementException if no object satisfies the query.
   */
  public Object pick(Collection coll,
            FreeVariableBindings freeVariableBindings)
  {
    if (coll == null)
      Utilities.throwNullArgumentException("Query", "pick", "coll");
    QueryEvalTree tree = bind(coll, freeVariableBindings);
    Object res = null;
    // A missing result is held back so the lookup counts are still added before it is rethrown.
    NoSuchElementException toBeThrown = null;
    try
    {
      res = tree.pick();
    }
    catch (NoSuchElementException e)
    {
      toBeThrown = e;
    }
    tree. collectStatistics();
    indexLookups += tree.indexLookups;
    nonIndexLookups += tree.nonIndexLookups;
    if (toBeThrown == null)
      return res;
    else
      throw toBeThrown;
  }
  
  /**
   * Select a single object from <TT>coll</TT> that satisfies a query.
   * 
   * This method is an overload of the pick method that takes no
   * FreeVariableBindings
   * @see Query#pick(Collection, FreeVariableBindings)
   */
  public Object pick(Collection coll)
  {
    return pick(coll, null);
  }

  /**
   * Selects objects from <TT>coll</TT> that satisfy the query.
   *<p>
   * A Java <TT>Iterator</TT> is returned, so that
   * objects matching the query can be fetched one at a time.
   * @exception QueryIndexMismatchException  if the query was optimized
   *            for indexes that are not present on <TT>coll</TT>.
   *
   *@param coll the collection of objects to apply the query to.
   *@param freeVariableBindings the free variable bindings to use when
   *                            applying the query, or null.
   *@return an <TT>Iterator</TT> over the objects satisfying the query.
   */
  public Iterator iterator(Collection coll,
      FreeVariableBindings freeVariableBindings)
  {
    if (coll == null)
      Utilities.throwNullArgumentException("Query", "iterator", "coll");
    QueryEvalTree tree = bind(coll, freeVariableBindings);
    Iterator res = tree.iterator();
    // The counts are read as they stand when the iterator is returned. collectStatistics is not
    // called here.
    indexLookups += tree.indexLookups;
    nonIndexLookups += tree.nonIndexLookups;
    return res;
  }
  
  /**
   * Acquire an iterator over the objects satisfying the query.
   * 
   * This method is an overload of the iterator method that takes no
   * FreeVariableBindings
   * @see Query#iterator(Collection, FreeVariableBindings)
   */
  public Iterator iterator(Collection coll)
  {
    return iterator(coll, null);
  }

  // Binds the query to a collection.  It either creates a QueryEvalTree
  // for the indexes of this collection or reuses the existing one, which
  // is reoptimized when the collection lacks its required indexes.
  private synchronized QueryEvalTree bind(Collection coll,
                  FreeVariableBindings fv)
  {
    // Null bindings are replaced with an empty set of bindings before the tree is bound.
    if (fv == null)
      fv = new FreeVariableBindings();

    // On first use the tree is optimized for this collection's indexes. These are null when the
    // collection is not an IndexedCollection.
    if (tree == null)
      tree = new QueryEvalTree(qpt, qpt.optimize(getIndexes(coll)));
    else
    {
      IndexDescriptorSet required = qpt.getRequiredIndexes();
      IndexDescriptorSet available = getIndexes(coll);
      
      // The existing tree is reused when it needs no indexes, or when the collection offers all it
      // needs.
      if (required != null && required.size() > 0 &&
          (available == null || ! available.isSupersetOf(required)))
      {
        // After an explicit optimize, a collection without the required indexes is refused instead
        // of being re-optimized for.
        if (optimized)
          throw new QueryIndexMismatchException
            ("This query was optimized for indexes that are not present " +
             "on the specified collection.");
        tree = new QueryEvalTree(qpt, qpt.optimize(available));
      } 
    }

    maybePrintIndexInfo();
    
    // Synchronizing this method keeps the check and the replacement of tree atomic when several
    // threads share the Query.
    return tree.bind(fv, coll);
  } // bind

  /**
   * Optimize a query with respect to the specified indexes.
   *<p>
   * After this call, using the query on a collection that lacks the
   * required indexes throws a QueryIndexMismatchException.
   *
   * @param indexes The set of indexes to optimize for.
   */
  public synchronized void optimize(IndexDescriptorSet indexes)
  {
    // This replaces any tree built by bind. From here on, optimized stays true for the life of the
    // Query.
    tree = new QueryEvalTree(qpt, qpt.optimize(indexes));

    optimized = true;
  } // optimize

  /**
   * Tell if the Query has been optimized with respect to a set of indexes.
   */
  public boolean isOptimized()
  {
    return optimized;
  }
  
  /**
   * Returns the indexes of the collection if it is an IndexedCollection,
   * otherwise null.
   */
  private static IndexDescriptorSet getIndexes(Collection coll)
  {
    if (coll instanceof IndexedCollection)
      return ((IndexedCollection) coll).getIndexes();
    else
      return null;
  } // getIndexes(Collection)

  /**
   * Create a Query with the same element type, query expression and
   * free variables as <TT>orig</TT>.
   */
  public Query(Query orig)
  {
    // Only the expression inputs are copied. The new Query starts unoptimized, with no tree and
    // zero counters.
    initialize(orig.qpt.elementType,
               orig.qpt.queryExpression, orig.qpt.freeVariables);
  }
  
  /**
   * Gets the element type.
   */
  public Class getElementType()
  {
    return qpt.elementType;
  }
  
  /**
   * Gets the query expression.
   */
  public String getQueryExpression()
  {
    return qpt.queryExpression;
  }

  /** Gets the collection of indexes the query may use.
   * @return an IndexDescriptorSet
   */
  public IndexDescriptorSet getDesirableIndexes()
  {
    return qpt.getDesirableIndexes();
  }

  /** Gets the collection of indexes the query needs.
   * @return an IndexDescriptorSet
   */
  public IndexDescriptorSet getRequiredIndexes()
  {
    return qpt.getRequiredIndexes();
  }

  /**
   * Gets measures of index vs. non-index lookups performed by this Query.
   *
   * @param reset Pass true if you want the counters reset after reading them.
   * @return a Properties object containing the keys:
   * <ul>
   * <li>com.zenvenix.indexLookups
   * <li>com.zenvenix.nonIndexLookups
   * </ul>
   */
  public Properties getCounters(boolean reset)
  {
    Properties results = new Properties();
    results.put("com.zenvenix.indexLookups",
                Integer.toString(indexLookups));
    results.put("com.zenvenix.nonIndexLookups",
                Integer.toString(nonIndexLookups));
    
    // The values are captured in results before the reset, so this call still returns the counts
    // from before it.
    if (reset)
    {
      indexLookups = 0;
      nonIndexLookups = 0;
    }
    
    return results;
  }

  /**
   * Returns an integer representing the value of the
   * com.zenvenix.queryDebugLevel property, taken from the current session if
   * there is one.  If the property is not specified, zero is returned.
   * 
   * @return int value representing the value of the
   * com.zenvenix.queryDebugLevel property
   */
  static int debugLevel()
  {
    // The cast requires the current session to be an ObjectManager, or ClassCastException is
    // thrown.
    ObjectManager om =
      (ObjectManager) Session.getCurrent();
    if (om != null)
    {
      String intString =
        om.getProperty("com.zenvenix.queryDebugLevel", null);
      // A value that is not an integer makes Integer.parseInt throw NumberFormatException.
      return intString == null ? 0 : Integer.parseInt(intString);
    }
    else
      return Utilities.getProperty(null, "com.zenvenix.queryDebugLevel", 0);
  }

  /**
   * Prints the required and desirable indexes to System.err if the
   * query debug level is at least 1.
   */
  private void maybePrintIndexInfo()
  {
    int debug = debugLevel();
    if (debug < 1) return;

    System.err.println("\nQuery debugging -- required indexes:");
    IndexDescriptorSet required = qpt.getRequiredIndexes();
    if (required.isEmpty())
      System.err.println("  None");
    else
    {
      Iterator itor = required.iterator();
      while (itor.hasNext())
      {
        System.err.println("  " + itor.next());
      }
    }
    System.err.println("\nQuery debugging -- desirable indexes:");
    IndexDescriptorSet desirable = qpt.getDesirableIndexes();
    if (desirable.isEmpty())
      System.err.println("  None");
    else
    {
      Iterator itor = desirable.iterator();
      while (itor.hasNext())
      {
        System.err.println("  " + itor.next());
      }
    }
  } // maybePrintIndexInfo()
  
} // Query
