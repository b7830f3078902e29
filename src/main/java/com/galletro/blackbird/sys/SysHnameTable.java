package com.galletro.blackbird.sys;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/** This class implements a table accessible by a hierarchical name (see
    SysHname).

	Two fundamental operations need to be performed on the table:
		1.  Given a unleveled and unwildcarded hname (SysHname) it
			has to return an object mapped to it.
		2.  Given a hname with wildcards and/or leveling characters,
			find all objects mapped to it.
			
	The above implies that we cant use a pure wildcard sorting
	algorithm and thats why we have wildcard bi-directional matching
	in the implementation below.

    @see java.util.Hashtable
*/

public final class SysHnameTable
	extends SysObject
{
	////////////////////////////////////////////////////////////////
	// Private Constants                                                           
	////////////////////////////////////////////////////////////////

	private final int TRACE_FLAG_CREATE = 1;
	/**
	 * Bits for trace's mode. TRACE_FLAG_CREATE adds missing nodes and links matches.
	 * TRACE_FLAG_SET_NODE_OBJECT stores the given object at the final node; remove passes null.
	 */
	private final int TRACE_FLAG_SET_NODE_OBJECT = 2;


	////////////////////////////////////////////////////////////////
	// Private Implementation Variables                                   
	////////////////////////////////////////////////////////////////

	/** Table size */
	private int		size;

	/** Root node */
	private Node	root;

	/** HashMap for fast retrieval for non wildcarded hnames */
	private HashMap		map;


	////////////////////////////////////////////////////////////////
	// Private Implementation                                                          
	////////////////////////////////////////////////////////////////


	/** Class constructor.
	*/
	private SysHnameTable(
				SysConfig.PackageConfig	environment,
				int				size
				)
	{
		super(environment);

		// This is used only as the initial capacity of the map; size() counts entries in the map
		// instead.
		this.size = size;

		init();
	}


	private void init()
	{
		// The root has no element and no parent, so getName gives "" for it and every stored name
		// starts with the separator.
		root = new Node(null, null);
		
		// clear() also comes here: the whole tree and the map are replaced, and old nodes are
		// simply dropped.
		map = (size > 0 ? new HashMap(size) : new HashMap());
	}

	private void dump(Node node, PrintStream ps, String separator)
	{
		// Dump child nodes

		if (node.wildcardChildren != null)
		{
			for (Iterator i = node.wildcardChildren.values().iterator();
				 i.hasNext(); )
			{
				Node mn = (Node )i.next();
				ps.println(" |" + separator + " " + mn);
				dump(mn, ps, separator + "--");
			}
		}

		if (node.nonWildcardChildren != null)
		{
			for (Iterator i = node.nonWildcardChildren.values().iterator();
				 i.hasNext(); )
			{
				Node mn = (Node )i.next();
				ps.println(" |" + separator + " " + mn);
				dump(mn, ps, separator + "--");
			}
		}

		if (node.levelWildcardChild != null)
			ps.println(" |" + separator + " " + node.levelWildcardChild);
	}

	/**
	 * Appends to matchList the children of node2 whose elements match node1's element, creating
	 * the list only when needed; the result is null if nothing matches. Wildcard children are
	 * always tried. All plain children are tried only when node1 is a wildcard; a plain node1
	 * matches only the plain child with the same key, which exists under node2 when node2 is a
	 * sibling rather than node1's own parent.
	 */
	private ArrayList matchNodes(Node node1, Node node2, ArrayList matchList)
	{
		// Collects the children of node2 whose elements match node1's element.
		ArrayList al = matchList;

		if (node2.wildcardChildren != null)
		{
			// Search all wildcard children of node2
			for (Iterator i = node2.wildcardChildren.values().iterator();
				 i.hasNext(); )
			{
				Node node2_child = (Node )i.next();

				if (node2_child != node1)
					if (SysHname.isElementMatch(node2_child.element, node1.element))
					{
						if (al == null) al = new ArrayList();
						al.add(node2_child);
					}
			}
		}

		if (node1.isWildcard() && node2.nonWildcardChildren != null)
		{
			// Search all non, wildcard children of node2
			for (Iterator i = node2.nonWildcardChildren.values().iterator();
				 i.hasNext(); )
			{
				Node node2_child = (Node )i.next();

				if (node2_child != node1)
					if (SysHname.isElementMatch(node2_child.element, node1.element))
					{
						if (al == null) al = new ArrayList();
						al.add(node2_child);
					}
			}
		}
		else if (!node1.isWildcard())
		{
			Node node2_child = node2.getNonWildcardChild(node1.element);

			if (node2_child != null && node2_child != node1)
			{
				if (al == null) al = new ArrayList();
				al.add(node2_child);
			}
		}

		return al;
	}

	/**
	 * Finds the child of tablenode for one element, choosing the plain, level-wildcard or
	 * element-wildcard slot. Without TRACE_FLAG_CREATE, a missing child gives null.
	 */
	private Node getChildNode(Node tablenode, String hnode, int mode)
	{
		Node		child_node = null;

		if (!SysHname.isWildcard(hnode))
		{
			// This is not a wildcard. Do a HashTable lookup

			child_node = tablenode.getNonWildcardChild(hnode);

			if (child_node == null)
				if ((mode & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE)
				{
					tablenode.addNonWildcardChild(
						hnode,
						(child_node = new Node(tablenode, hnode)));
				}
		}
		else
		{
			// Only an exact level wildcard goes to the single level slot; something like "a#" goes
			// to the wildcard children map.
			if (hnode.compareTo(SysHname.getLevelWildcard()) == 0)
			{
				// This is a level wildcard. Set/Get immediately

				if ((child_node = tablenode.levelWildcardChild) == null)
					if ((mode & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE)
					{
						child_node =
							tablenode.levelWildcardChild =
								new Node(tablenode, hnode);
					}
			}
			else
			{
				// This is an element wildcard. Look it up in the
				// wildcard container.

				child_node = tablenode.getWildcardChild(hnode);

				if (child_node == null)
					if ((mode & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE)
					{
						tablenode.addWildcardChild(
							hnode,
							(child_node = new Node(tablenode, hnode)));
					}
			}
		}
		
		return child_node;
	}

	/**
	 * Returns the nodes at the same depth, under parent and under every sibling, whose elements
	 * match tablenode. trace passes this list on as the sibling list for the next level.
	 */
	private ArrayList prepareSiblingMatchingNodes(
		Node tablenode, Node parent, ArrayList sibling)
	{
		ArrayList	al = matchNodes(tablenode, parent, null);

		// sibling is a list of nodes which must be treated as further
		// parents to verify the current tablenode for matching
		// wildcards.

		if (sibling != null)
			for (Iterator i = sibling.iterator(); i.hasNext(); )
				al = matchNodes(tablenode, (Node )i.next(), al);

		return al;
	}

	/**
	 * Links node both ways to every node holding an object at any depth below parent. A level
	 * wildcard child is linked even without an object, and its subtree is not followed.
	 */
	private void matchNodeToChildrenOfANode(Node node, Node parent)
	{
		// First process wc nodes then process non-wc nodes

		if (parent.wildcardChildren != null)
		{
			for (Iterator i = parent.wildcardChildren.values().iterator();
						   i.hasNext(); )
			{
				Node	child_node = (Node )i.next();

				// Dont match yourself and dont match objectless nodes

				if (child_node != node && child_node.object != null)
				{
					node.addMatchingNode(child_node);
					child_node.addMatchingNode(node);
				}

				// Process the child's subtree recursively
				matchNodeToChildrenOfANode(node, child_node);
			}
		}
		
		if (parent.nonWildcardChildren != null)
		{
			for (Iterator i = parent.nonWildcardChildren.values().iterator();
						  i.hasNext(); )
			{
				Node	 child_node = (Node )i.next();

				if (child_node != node && child_node.object != null)
				{
					node.addMatchingNode(child_node);
					child_node.addMatchingNode(node);
				}

				// Process the child's subtree recursively
				matchNodeToChildrenOfANode(node, child_node);
			}
		}

		if (parent.levelWildcardChild != null &&
			parent.levelWildcardChild != node)
		{
			node.addMatchingNode(parent.levelWildcardChild);
			parent.levelWildcardChild.addMatchingNode(node);
		}
	}

	private void matchNodeToLevelWildcard(
		Node tablenode, Node parent, ArrayList sibling)
	{
		// If tablenode is not the level wildcard of parent, link it to
		// the level wildcards of parent and of all siblings.
		// If tablenode is that level wildcard, match it against all nodes
		// below parent and below all siblings, to all depths. The
		// recursion skips tablenode itself so it cannot loop.

		if (parent.levelWildcardChild != tablenode)
		{
			if (parent.levelWildcardChild != null)
			{
				// Only nodes holding an object go into the level wildcard's list, because
				// matches() reads objects from these lists.
				if (tablenode.object != null)
					parent.levelWildcardChild.addMatchingNode(tablenode);
				
				tablenode.addMatchingNode(parent.levelWildcardChild);
			}

			if (sibling != null)
				for (Iterator i = sibling.iterator(); i. hasNext(); )
				{
					Node	sibling_node = (Node )i.next();
					
					if (sibling_node.levelWildcardChild != null)
					{
						if (tablenode.object != null)
							sibling_node.levelWildcardChild.addMatchingNode(tablenode);
						
						tablenode.addMatchingNode(sibling_node.levelWildcardChild);
					}
				}
		}
		else
		{
			// Do the depth only match with current tablenode
			matchNodeToChildrenOfANode(tablenode, parent);
			
			if (sibling != null)
				for (Iterator i = sibling.iterator(); i.hasNext(); )
					matchNodeToChildrenOfANode(
						tablenode, (Node )i.next());
		}
	}

	/**
	 * A child with no children and no object is removed from tablenode and unlinked from every
	 * node it matched. The child's own matchingNodes set is left intact, so a caller higher up can
	 * still read it.
	 */
	private void checkNPruneChildNode(Node tablenode, Node child_node)
	{
		//
		// See if the node can be pruned
		//

		if (child_node.isEmpty())
		{
			// The node is in one of the child containers or is the
			// level wildcard child.

			if (!tablenode.removeNonWildcardChild(child_node.element) &&
				!tablenode.removeWildcardChild(child_node.element))
			{
				// Not found in either map, so the empty child must be the level wildcard slot.
				tablenode.levelWildcardChild = null;
			}

			child_node.parent = null;

			// Clear the pruned node from the matching tables of its matches

			if (child_node.matchingNodes != null)
				for (Iterator i = child_node.matchingNodes.iterator();
							  i.hasNext(); )
					((Node )i.next()).removeMatchingNode(child_node);
		}
	}

	/**
	 * At the final depth, siblings are complete names that match this one; link them both ways if
	 * they hold an object.
	 */
	private void setMatchingNodes(Node tablenode, ArrayList sibling)
	{
		if (sibling != null)
			for (Iterator i = sibling.iterator(); i. hasNext(); )
			{
				Node	sibling_node = (Node )i.next();

				if (sibling_node.object != null)
				{
					sibling_node.addMatchingNode(tablenode);
					tablenode.addMatchingNode(sibling_node);
				}
			}
	}

	/**
	 * Used at the root when the found node has no object, after a remove or a query-only create. A
	 * clone keeps the matches for the caller. The real node is then unhooked, so no stale links to
	 * an object-less node remain. The clone shares the original's child maps.
	 */
	private Node checkNCleanFoundNodeMatchList(Node found_node)
	{
		Node	result_node = found_node;

		if (found_node.object == null && found_node.matchingNodes != null)
		{
			// Keep a copy of the matching list for the caller, because
			// the node's own list is unhooked and cleared below.
			result_node = (Node )found_node.clone();

			// Unhook all the matches
			for (Iterator i = found_node.matchingNodes.iterator();
				 i.hasNext(); )
			{
				((Node )i.next()).removeMatchingNode(found_node);
			}

			// And lose them
			found_node.matchingNodes.clear();
		}

		return result_node;
	}

	/**
	 * Walks hname_a from hname_a_index_zc, one recursion per element, and returns the node for the
	 * full name. It returns null when an element is missing and TRACE_FLAG_CREATE is not set.
	 * Elements are trimmed and lowercased; an empty element ends the walk at the current node.
	 */
	private Node trace(
		String []	hname_a, int hname_a_index_zc,
		Node		tablenode,
		ArrayList   sibling,
		Object		object,
		int			mode)
	{
		Node		child_node = null;

		if (hname_a_index_zc < hname_a.length)
		{
			String	hnode =
				hname_a[hname_a_index_zc].trim().toLowerCase();

			if (hnode.length() > 0)
			{
				ArrayList	ell = null;

				child_node = getChildNode(tablenode, hnode, mode);

				if (child_node != null)
				{
					// level wildcard...no need to combine...matches everything.
					// only combine for regular and element wildcards.
					// only do combining for storage.
					
					if (!child_node.isLevelWildcard() &&
						(mode & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE)
					{
						ell = prepareSiblingMatchingNodes(
								child_node, tablenode, sibling);
					}

					Node	node = trace(hname_a,
								  hname_a_index_zc + 1,
								  child_node,
								  ell,
								  object,
								  mode);

					// node is the possible returned node or null

					if (node != null)
					{
						// A match was found all the way up the recurse
						// and we unwinding to here (tablenode).

						if ((mode & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE)
							matchNodeToLevelWildcard(node, tablenode, sibling);

						// Pruning happens on the way back up, so empty nodes left by remove, or
						// created only for a query, disappear bottom-up.
						checkNPruneChildNode(tablenode, child_node);

						// Special case to clean up if the found
						// node has no object

						if (tablenode == root)
							node = checkNCleanFoundNodeMatchList(node);

						return node;
					}
					else
					{
						return null;
					}
				}
				else
				{
					return null;
				}
			}
		}
		
		// End of the hname reached: this is the found node

		if ((mode & TRACE_FLAG_SET_NODE_OBJECT) == TRACE_FLAG_SET_NODE_OBJECT)
			tablenode.object = object;

		if ((mode & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE)
			setMatchingNodes(tablenode, sibling);

		return tablenode;
	}



	////////////////////////////////////////////////////////////////
	// Public Methods                                                   
	////////////////////////////////////////////////////////////////


	/** Factory method that creates a hnametable.
	*/
	public static SysHnameTable create(
							SysConfig.PackageConfig 	environment,
							int				initial_sz)
	{
		return new SysHnameTable(environment, initial_sz);
	}

	/** Add an object to the tree.

	    @precondition object cannot be null (checked-build).

		@param hname The hname as a String type.
		@param object The object to add.
	*/
	public final void add(String hname, Object object)
		throws ESysHnameFormatException
	{
		// A null object would look the same as a removed name, both in the map and in
		// Node.isEmpty.
		if (checked && object == null)
			throw new IllegalArgumentException("object cannot be null");

		hname = SysHname.normalize(hname, true);

		trace(
			SysHname.split(hname),
			0,
			root,
			null,
			object,
			TRACE_FLAG_CREATE | TRACE_FLAG_SET_NODE_OBJECT);

		// The map key keeps the caller's case, while the tree lowercases elements. So get() is
		// case-sensitive but matches() is not.
		map.put(hname, object);
	}

	/** Gets the size of the table.
	 */
	public final int size()
	{
		return map.size();
	}

	/** Return an object from a non wildcarded hname.

		@precondition hname is non wildcarded
		@param hname The hname as a String type.
		@return The object or null if nothing was found.
	*/
	public final Object get(String hname)
	{
		String	hname_n;

		try
		{
			// With validate false, normalize has no path that throws.
			hname_n = SysHname.normalize(hname, false);
		}
		catch (ESysHnameFormatException _e)
		{
			// shouldnt happen
			throw new InternalError("hname normalizer threw format exception "+
									"with validate set to false!");
		}

		Object	o = map.get(hname_n);

		return o;
	}

	/** Return all objects whose hnames match the given hname.
		This method will resolve wildcards and do intermediate traversals
		to get the node.

		@param hname The hname as a String type.
		@return map of matching hnames to their objects (empty if nothing
				was found).
	*/
	public final LinkedHashMap matches(String hname)
		throws ESysHnameFormatException
	{
		hname = SysHname.normalize(hname, true);
		LinkedHashMap	ht = new LinkedHashMap();

		// The first pass is read-only and finds a stored name directly.
		Node	found_node = trace(
								SysHname.split(hname),
								0,
								root,
								null,
								null,
								0);

		if (found_node == null || found_node.object == null)
		{
			// The name is not stored in the table. Trace again in create
			// mode so the matches are computed from the root.
		
			found_node = trace(
							SysHname.split(hname),
							0,
							root,
							null,
							null,
							TRACE_FLAG_CREATE);
		}

		// Loop through all matching nodes and build a hash of objects

		if (found_node.matchingNodes != null)
			for (Iterator i = found_node.matchingNodes.iterator();
				 i.hasNext(); )
			{
				Node	n = (Node )i.next();

				// This is a redundant check.

				if (checked && n.object == null)
					throw new InternalError("Node with null object present "+
											"in matching node list!");

				// Keys are tree names: lowercased and starting with the separator, for example
				// ".a.b".
				ht.put(n.getName(), n.object);
			}

		return ht;
	}

	/** Dump the table to a PrintStream object (useful for debugging)

		@param ps the PrintStream object. Use System.out for stdout.
	*/
	public final void dump(PrintStream ps)
	{
		ps.println("");
		dump(root, ps, "");
		ps.println("");
	}

	/** Remove a non-wildcarded hname from the tree

		@precondition hname is non wildcarded
		@param hname The hname as a String type.
		@return The object or null if nothing was found.
	*/
	public final Object remove(String hname)
		throws ESysHnameFormatException
	{
		hname = SysHname.normalize(hname, true);

		Object	o;

		// The tree is touched only if the map held the name; the trace then clears the object and
		// prunes.
		if ((o = map.remove(hname)) != null)
		{
			trace(SysHname.split(hname),
				  0,
				  root,
				  null,
				  null,
				  TRACE_FLAG_SET_NODE_OBJECT);
		}

		return o;
	}

	/** Clear the table */
	public final void clear()		
	{
		init();
	}


	////////////////////////////////////////////////////////////////
	// Private Nested Clases                                               
	////////////////////////////////////////////////////////////////

	/** This class represents an arbitrary depth node element (
	 * 	words between SysHname element separators).
	 *	For example: in test.yahoo.com, test, yahoo, and com are nodes.
	 *  The depth of the node is determined by the number of node ancestors
	 *  it has plus 1. This class is designed to work with the SysHname module.
	 */

	private final class Node
	{
		/**
		 * 	reference to the parent of this node.
		 */

		Node	parent;

		/**
		 * 	The element of the node (as a single String like "test").
		 *	Null only for the root node.
		 */

		String	element;

		/**
		 * 	The nodes that match this node.
		 */
		LinkedHashSet matchingNodes;

		/**
		 * 	A map of normal(non-wildcard) children nodes by the text element name of the node.
		 */
		LinkedHashMap nonWildcardChildren;

		/**
		 * 	A map of wildcard(non leveled) children nodes by the text element name of the node.
		 */
		LinkedHashMap wildcardChildren;

		/**
		 * Optimized leveled wildcard container. First class
		 * citizen that is not in the wildcardChildren container.
		 */
		Node	levelWildcardChild;

		/**
		 * Optimiziation flags.
		 */
		byte	flags;
		static final byte FLAG_WILDCARD_ELEMENT = 1;
		static final byte FLAG_LEVEL_WILDCARD_ELEMENT = 2;

		/**
		 * Object associated with this node.
		 */
		Object	object;

		//// Class constructor

		/**
		 * Creates a node by the given name and parent
		 *
		 * @param element The element value of the node..i.e. "yahoo" in test.yahoo.com.
		 *                Null for the root node. If the element contains
		 *                wildcards, it is marked in the flags.
		 * @param parent The parent of the node. Null for the root node.
		 */

		Node(Node parent, String element)
		{
			this.parent = parent;
			this.element = element;

			if (this.element != null && SysHname.isWildcard(element))
			{
				flags = FLAG_WILDCARD_ELEMENT;

				// A level wildcard node carries both flags, so isWildcard() is also true for it.
				if (this.element.compareTo(SysHname.getLevelWildcard()) == 0)
					flags |= FLAG_LEVEL_WILDCARD_ELEMENT;
			}
		}

		final boolean isEmpty()
		{
			return ((nonWildcardChildren == null || nonWildcardChildren.isEmpty()) &&
					(wildcardChildren == null || wildcardChildren.isEmpty()) &&
					levelWildcardChild == null &&
					object == null);
		}

		final boolean isWildcard()
		{
			return ((flags & FLAG_WILDCARD_ELEMENT) == FLAG_WILDCARD_ELEMENT);
		}

		final boolean isLevelWildcard()
		{
			return ((flags & FLAG_LEVEL_WILDCARD_ELEMENT) ==
				   FLAG_LEVEL_WILDCARD_ELEMENT);
		}

		final String getName()
		{
			// Built from the root down; with "." as separator, "b" under "a" gives ".a.b".
			return (parent == null ? "" : parent.getName() + SysHname.getElementSeparator() + element);
		}

		final void addWildcardChild(String hname, Node child_node)
		{
			if (wildcardChildren == null)
				wildcardChildren = new LinkedHashMap();
							
			wildcardChildren.put(hname, child_node);
		}

		final Node getWildcardChild(String hname)
		{
			if (wildcardChildren != null)
				return (Node )wildcardChildren.get(hname);
			else return null;
		}

		final boolean removeWildcardChild(String hname)
		{
			if (wildcardChildren != null && wildcardChildren.remove(hname) != null)
			{
				if (wildcardChildren.isEmpty())
					wildcardChildren = null;

				return true;
			}
			else return false;
		}

		final void addNonWildcardChild(String hname, Node child_node)
		{
			if (nonWildcardChildren == null)
				nonWildcardChildren = new LinkedHashMap();
							
			nonWildcardChildren.put(hname, child_node);
		}

		final Node getNonWildcardChild(String hname)
		{
			if (nonWildcardChildren != null)
				return (Node )nonWildcardChildren.get(hname);
			else return null;
		}

		final boolean removeNonWildcardChild(String hname)
		{
			if (nonWildcardChildren != null && nonWildcardChildren.remove(hname) != null)
			{
				if (nonWildcardChildren.isEmpty())
					nonWildcardChildren = null;

				return true;
			}
			else return false;
		}

		final void addMatchingNode(Node node)
		{
			if (matchingNodes == null)
				matchingNodes = new LinkedHashSet();

			matchingNodes.add(node);
		}

		final boolean removeMatchingNode(Node node)
		{
			if (matchingNodes != null && matchingNodes.remove(node))
			{
				if (matchingNodes.isEmpty())
					matchingNodes = null;

				return true;
			}
			else return false;
		}

		/**
		 * Shallow copy: the child maps are shared and only the matchingNodes set is copied.
		 */
		protected final Object clone()
		{
			Node	n = new Node(parent, element);

			n.matchingNodes = (matchingNodes == null ? null : (LinkedHashSet )matchingNodes.clone());
			n.nonWildcardChildren = nonWildcardChildren;
			n.wildcardChildren = wildcardChildren;
			n.levelWildcardChild = levelWildcardChild;
			n.flags = flags;
			n.object = object;

			return n;
		}

		public final String toString()
		{
			String	s = element;
			s += (" {" + (object == null ? "i" : "e"));

			s += ", ";

			s += "matches=(";

			if (matchingNodes != null)
				for (Iterator i = matchingNodes.iterator(); i.hasNext(); )
				{
					Node	n = (Node )i.next();
					s += n.getName();

					if (i.hasNext()) s += ", ";
				}

			s += ")";
			
			s += "}";

			return s;
		}
	}
}
