/*
 * Subclasses name a node class and build nodes that belong to a given BTreeImpl.
 */
package com.zenvenix.util;

public abstract class AbstractNodeFactory 
{
   abstract Class getNodeClass();
   
   abstract BTreeNode createNode( BTreeImpl tree);

   
}
