package progress.message.zclient;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * This class implements a lookup tree for
 * managing the subject hierarchy (including
 * wildcards).
 */

public class SubjectTable extends DebugObject implements Serializable
{
    /*
     * m_expressions -- is a copy of the subscriber subjects used for checking whether a subscriber
     * already exists or not.
     */
    protected SubjectLevel m_root;

    /**
     * Maps a lookup name to the tree level that holds its subscribers, so an existing subscriber
     * can be found without walking the tree.
     */
    public Hashtable m_expressions;

    public SubjectTable() 
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "SubjectTable" : null);
        // add the root entry from which all subscribers are added
        m_root = new SubjectLevel(0, "$SonicMQ-Root-Subject", null, false);
        m_expressions = new Hashtable();
        m_expressions.put("$SonicMQ-Root-Subject", m_root);
    }

    /**
     * Adds the object under the given (single) subject.
     *
     * @return true if a new level had to be created in the tree
     */
    public final synchronized boolean put(ISubject             subject,
					  ISubjectMatchObject  object) throws EInvalidSubjectSyntax 
    {
	// A multi-subject has no single path in the tree.
	if (subject.isMultiSubject())
	    throw new EAssertFailure("Illegal to use multisubject in SubjectTable");
	// check to see if it is a root object:
	if (subject.getLookupName().equals("$SonicMQ-Root-Subject")) {
	    m_root.addValue(object);
	    return false;
	}

	// insertSubject sets this field as it creates levels, so it must be cleared first. Callers
	// that race would share it, which is why this method is synchronized.
	m_newLevelCreated = false;
	SubjectLevel newLevel = insertSubject(subject, object);
	SubjectLevel oldLevel = (SubjectLevel)m_expressions.put(subject.getLookupName(),
								    newLevel);
	// When a name is re-registered at a different level object, the old level's values are moved
	// over so the entries made earlier are not lost.
	if (oldLevel != null &&
	    oldLevel != newLevel) {
	    // need to append the old entries to the new list
	    append(newLevel.getLocalValues(),
		   oldLevel.getLocalValues());
	    append(newLevel.getGlobalValues(),
		   oldLevel.getGlobalValues());
	    // just to make sure
	    oldLevel = null;
	}
	return m_newLevelCreated;
    }

    public final synchronized void get(ISubject      subject, 
				       SearchResults results) 
    {
	m_root.matchChildren(subject, 0, results);
    }

    private boolean m_newLevelCreated = false;

    /**
     * Walks the dot-separated tokens of the subject. Existing levels are reused, and the first
     * missing level becomes a detached subtree. That subtree is attached only after every token
     * has passed syntax checks, so a syntax error leaves the tree unchanged.
     */
    private final SubjectLevel insertSubject(ISubject            subject,
					     ISubjectMatchObject value) throws EInvalidSubjectSyntax
    {
	String pattern = subject.getLookupName();

	SubjectLevel thisLevel = m_root;
	SubjectLevel newRoot = null;
	SubjectLevel bottomLevel = thisLevel;

	// local variables used within the loop... names are self explanatory I hope
	// most are integer positions within the pattern, 
	// except level which is the hierarchy level of the subject, and multiLevel which is the
	// hierarchy level of any multilevel wildcard

	int level = 0;
	// The level index of the single '#' token, or -1 if there is none.
	int multiLevel = -1;
	boolean sawMulti = false;
	int tokStartPos = 0;

	boolean endLevel = false;

	while (tokStartPos < pattern.length()) {
	    int delimPos = pattern.indexOf('.', tokStartPos);
	    
	    // A trailing '.' implies one more empty token. For "a.b.", the third pass has a token of
	    // length zero at the end.
	    if (endLevel)      
		// a trailing '.' was implied in previous loop
		tokStartPos = delimPos = pattern.length();
	    else if (delimPos == -1)
		delimPos = pattern.length(); // reset to char after last

	    // find the pos of any single level wildcard
	    int starWild = findChar(pattern, '*', tokStartPos, delimPos);
	    // findChar returns -1 or a position below delimPos, so this check never fires.
	    if (starWild > delimPos)
		starWild = -1;
	    // find the pos of any multilevel wildcard
	    int sharpWild = findChar(pattern, '#', tokStartPos, delimPos);
	    if (sharpWild > delimPos)
		sharpWild = -1;

	    int tokLength = delimPos - tokStartPos; // length of token
	    
	    // validate the syntax of any single-level wildcards
	    boolean singleWild = false;
	    // A '*' must be the whole token. "a*" is rejected, but "*" is accepted.
	    if (starWild >= tokStartPos &&
		tokLength > 1) {
		throw new EInvalidSubjectSyntax(prAccessor.getString("STR170"));
	    } else if (starWild == tokStartPos) {
		singleWild = true;
	    }

	    // validate the syntax of any multi-level wildcards
	    if (sharpWild >= tokStartPos) {
		// A '#' must also be the whole token, and only one '#' is allowed in each subject.
		if (tokLength > 1) {
		    throw new EInvalidSubjectSyntax(prAccessor.getString("STR171"));
		} else if (sawMulti) {
		    throw new EInvalidSubjectSyntax(prAccessor.getString("STR172"));
		}
		sawMulti = true;
		multiLevel = level;
	    }
	    
	    // lets check to see if this path is already in the hierarchy
	    // if it is then we can use its SubjectLevel object directly
	    // rather than creating a new one

	    SubjectLevel nextLevel = null;

	    if (singleWild) {
		// Once a detached subtree exists, nothing below it is in the tree, so the search is
		// skipped and new levels are always made.
		if (newRoot == null) {
		    nextLevel = thisLevel.findExactChild(0, "*", 1);
		}
		if (nextLevel == null) {
		    nextLevel = new SubjectLevel(0, "*", (short)1);
		    m_newLevelCreated = true;
		    // this node is not in the tree, so
		    // so lets avoid adding it as long as possible
		    if (newRoot == null) {
			newRoot = nextLevel;
			bottomLevel = thisLevel;
		    } else {
			thisLevel.addSubLevel(nextLevel);
		    }
		}
	    } else if (sawMulti &&
		       multiLevel == level) {
		if (newRoot == null) {
		    nextLevel = thisLevel.findExactChild(0, "#", -1);
		}
		if (nextLevel == null) {
		    nextLevel = new SubjectLevel(0, "#", (short)-1);
		    m_newLevelCreated = true;
		    // this node is not in the tree, so
		    // so lets avoid adding it as long as possible
		    if (newRoot == null) {
			newRoot = nextLevel;
			bottomLevel = thisLevel;
		    } else {
			thisLevel.addSubLevel(nextLevel);
		    }
		}
	    } else { 
		String token = pattern.substring(tokStartPos, tokStartPos + tokLength);
		int scode = SubjectUtil.computeSCode(token, 0, token.length());
		if (newRoot == null) {
		    nextLevel = thisLevel.findExactChild(scode, token, 0); // no wildcards
		}
		if (nextLevel == null) {
		    nextLevel = new SubjectLevel(scode,token);
		    m_newLevelCreated = true;
		    if (newRoot == null) {
			newRoot = nextLevel;
			bottomLevel = thisLevel;
		    } else {
			thisLevel.addSubLevel(nextLevel);
		    }
		}
	    }

	    // continue to the next pattern segment (between the '.'s)
	    thisLevel = nextLevel;
	    level++;
	    tokStartPos = delimPos + 1;
	    // check if we're just after the last '.' and there must be
	    // one more character string which is implied (empty);
	    if (!endLevel && tokStartPos == pattern.length()) {
		endLevel = true; // saw a trailing '.'
		tokStartPos--;   // previous '.' is now just before end
	    }
	}
	
	// check wildcard hierarchies to make sure that we do not have
	// subjects like: A.B.#.D
	if (sawMulti && multiLevel != (level - 1) && multiLevel != 0) {
	    throw new EInvalidSubjectSyntax(prAccessor.getString("STR173"));
	}
	// now we are at the last level, we just add the value to this
	// levels object list
	thisLevel.addValue(value);
	// The detached subtree is attached under the deepest level that already existed.
	if (newRoot != null) {
	    bottomLevel.addSubLevel(newRoot);
	}
	
	// return the level that corresponds to this subject
	return thisLevel;
    }

    /**
     * Drops the name from the index and then retraces the path. The method returns quietly on bad
     * syntax or on a missing level. Unlike insertSubject, there is no handling for a trailing '.'.
     */
    public final synchronized void removeSubject(ISubject sub)
    { 
	if (sub.isMultiSubject()) {
	    throw new EAssertFailure("Illegal to use multisubject in SubjectTable");
	}
	String subject = sub.getLookupName();
	m_expressions.remove(subject);
	
	SubjectLevel thisLevel = m_root;
	int level = 0;
	int multiLevel = -1;
	boolean sawMulti = false;
	String nextIdentifier = null;

	int delimPos;
	for (int tokStartPos = 0; tokStartPos < subject.length(); tokStartPos = delimPos + 1) {
	    delimPos = subject.indexOf('.', tokStartPos);
	    
	    if (delimPos == -1) {
		// corrects for missing end dot
		delimPos = subject.length();
	    }

	    int starWild = findChar(subject, '*', tokStartPos, delimPos);
	    if (starWild > delimPos) {
		starWild = -1;
	    }
	    int sharpWild = findChar(subject, '#', tokStartPos, delimPos);
	    if (sharpWild > delimPos) {
		sharpWild = -1;
	    }
	    
	    int tokLength = delimPos - tokStartPos;
	    
	    // lets check the wildcard verification
	    boolean singleWild = false;
	    if (starWild >= tokStartPos &&
		tokLength > 1) {
		return;
	    } else if (starWild == tokStartPos) {
		singleWild = true;
	    }
	    if (sharpWild >= tokStartPos) {
		if (tokLength > 1 || sawMulti) {
		    return;
		}
		sawMulti = true;
		multiLevel = level;
	    }
	    
	    SubjectLevel nextLevel = null;
	    if (singleWild) {
		nextIdentifier = "*";
		nextLevel = thisLevel.findExactChild(0, "*", 1);
	    } else if (sawMulti && multiLevel == level) {
		nextIdentifier = "#";
		nextLevel = thisLevel.findExactChild(0, "#", -1);
	    } else { 
		nextIdentifier = subject.substring(tokStartPos, tokLength + tokStartPos);
		int scode = SubjectUtil.computeSCode(nextIdentifier, 0, nextIdentifier.length());
		nextLevel = thisLevel.findExactChild(scode, nextIdentifier, 0);//no wildcards
	    }
	    
	    if (nextLevel == null) {
		return;
	    }
	    thisLevel = nextLevel;
	    level++;
	}
	// Only a leaf level is cut, using the last token. Levels above it stay even when they become
	// empty.
	if (!thisLevel.hasChildren()) {
	    // absolutely no subjects exist beyond this point
	    // so we cut them all off!
	    thisLevel.remove(nextIdentifier);
	}
    }

    /**
     * Removes the given object from the local or global list of the subject,
     * and removes the subject itself once both lists are empty.
     * 
     * @param subject
     *            - ISubject for this object
     * @param value
     *            - object to remove
     * @return true if it was last or only object on subjects list
     */

    public synchronized boolean removeSubjectObject(ISubject subject, ISubjectMatchObject value)
    {
        if (subject.isMultiSubject()) 
            throw new EAssertFailure("Illegal to use multisubject in SubjectTable");

        boolean removed = false;
        SubjectLevel objects = (SubjectLevel) m_expressions.get(subject.getLookupName());
        Vector lv = null;
        Vector gv = null;

        // there could be the case where the subscription is removed at the other end before the
        // local client removes the local end. In that case we have objects == null, lv == null, gv == null.
        
        if (objects != null)
        {
            lv = objects.getLocalValues();
            gv = objects.getGlobalValues();
        }
        
        // If the name is not in the index, the subscriber is treated as already gone, and the
        // caller is told it was the last.
        if ((lv == null) && (gv == null)) 
        {
            // there is no entry in this table for the subscriber.
            // nothing to do, so assume the last subscriber was removed.
            removed = true;
        }
        else 
        {
            // The object is removed from the local or global list, depending on its localEffect.
            if (value.localEffect()) 
            {
                if (lv != null) lv.removeElement(value);
            } 
            else 
            {
                if (gv != null) gv.removeElement(value);
            }
            // The subject is removed from the tree only when both lists are empty.
            removed = (lv.isEmpty() && gv.isEmpty());
        }
        if (removed) removeSubject(subject);
        return removed;
    }

    private final void append(Vector to, Vector from)
    {
	for (int i = 0; i < from.size(); i++) {
	    to.addElement(from.elementAt(i));
	}
    }

    /**
     * Utility method that finds a character within a string segment.
     *
     * @param String pattern: the pattern to search.
     * @param char ch: the character we are searching for.
     * @param int start: the starting position of the search (inclusive).
     * @param int end: the ending position of the search (exclusive).
     * @returns int: the position of the character or -1 if not found.
     **/

    private final int findChar(String pattern,
			       int    ch,
			       int    start,
			       int    end)
    {
	// Searches from start up to, but not including, end.
	for (; start < end; start++) {
	    if (pattern.charAt(start) == ch) {
		return start;
	    }
	}
	return -1;
    }

    // used to enumerate all of the local ISubjectMatchObject
    // in the subject tree
    public final Enumeration getLocalObjects()
	throws NoSuchElementException
    {
	// Lazily walks every indexed level's local values. Only the enumeration is created under no
	// lock, so changing the table while iterating is not guarded here.
	class LocalValueEnum implements Enumeration {
	    private Enumeration m_levels;
	    private Vector m_localVals;
	    private int m_numLocalVals;
	    private int m_next;

	    LocalValueEnum() {
		m_levels = m_expressions.elements();
		// Starts at -1 so the first findNextElement call moves to index 0 and skips over levels
		// with no local values.
		m_next = -1;
		findNextElement();
	    }
	    public boolean hasMoreElements() {
		return m_next < m_numLocalVals;
	    }
	    public Object nextElement() {
		if (m_next == m_numLocalVals) 
		    throw new NoSuchElementException();
		Object ret = m_localVals.elementAt(m_next);
		findNextElement();
		return ret;
	    }
	    private void findNextElement() {
		m_next++;
		// Empty vectors are skipped. When all levels are used up, m_next stays equal to the size,
		// which makes hasMoreElements false.
		while (m_next == m_numLocalVals &&
		       m_levels.hasMoreElements()) {
		    m_localVals = ((SubjectLevel)m_levels.nextElement()).getLocalValues();
		    m_numLocalVals = m_localVals.size();
		    m_next = 0;
		}
	    }
	}
	return new LocalValueEnum();
    }

    // not supported: always throws
    public final synchronized Enumeration elements()
	throws NoSuchElementException
    {
	throw new EAssertFailure(prAccessor.getString("STR174"));
    }
    
}
