package com.bradetec.ws.conversation.sts;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps each token in two sorted sets, one keyed by id and one by expiration; put, remove and
 * removeExpiredSCT change both together so the sets always hold the same tokens.
 */
public class SecurityContextTokenCache
{
  private static SecurityContextTokenCache ourInstance;

  /**
   * Synchronized so concurrent first calls build only one instance; the cache methods themselves
   * are not synchronized.
   */
  public static synchronized SecurityContextTokenCache getInstance()
  {
    if (ourInstance == null)
      ourInstance = new SecurityContextTokenCache();
    return ourInstance;
  }

  // TreeSet containing SCT's ordered by TokenID and SecurityContextTokenImpl.ByIDComparator
  private TreeSet byID = new TreeSet(new SecurityContextTokenImpl.ByIDComparator());

  // TreeSet contaning SCT's ordered by expiration and SecurityContextTokenImpl.ByExpirationComparator.
  // Important for searching SCT by expired list
  private TreeSet byExpiration = new TreeSet(new SecurityContextTokenImpl.ByExpirationComparator());

  private SecurityContextTokenCache()
  {
  }

  /**
   * Returns the security context token based on the id.
   *
   * @param tokenID
   * @return the security context token based on the id. Null if token is not found or token is expired.
   */
  public SecurityContextToken get(TokenID tokenID)
  {
    // An expired token stays in the sets until the next put or removeExpiredSCT, so the expiry
    // check is repeated here.
    SecurityContextToken result = getSCT(tokenID);
    if (result != null && result.isExpired())
      result = null;

    return result;
  }

  /**
   * Puts the security context token in cache or update existing SCT.
   * <ul>
   * <li>If SCT with SCTToken id does NOT exist, just adds to the cache and returns.</i>
   * <li>If SCT with SCTToken id exists and the found SCT is NOT expired, the &ltSCTToken&gt
   * is NOT added to the cache and because <emph>found SCT would be added to the cache AND updating
   * found SCT in this case is prohibited</emph>. Throws the UnexpiredSCTException.
   * In other words, you should call this method only to update EXPIRED SCT.
   * <li>If SCT with SCTToken id exists and the found SCT is expired, the &ltSCTToken&gt
   *  is added to the cache because found &lt&gtSCT is expired.
   * </ul>
   * <p>
   *
   *
   * @param sct SCT to be put in cache.
   * @throws UnexpiredSCTException if found SCT is not expired.
   */
  public void put(SecurityContextToken sct)
    throws UnexpiredSCTException
  {
    if (sct != null)
    {
      SecurityContextToken result = getSCT(sct.getTokenID());
      // A token whose id is already cached may only be replaced once the cached one has expired.
      if (result != null && !result.isExpired())
        throw new UnexpiredSCTException(
          "An attempt to replace an unexpired SCT:" + result + "  with SCT:" + sct);

      // Purging before adding removes the expired token with the same id, so the add is not
      // rejected as a duplicate by the id comparator.
      removeExpiredSCT();

      byID.add(sct);
      byExpiration.add(sct);
    } // end if
  }

  /**
   * Removes SCT with specified id. If SCT with specfied id does not exist, just returns.
   * @param tokenID
   */
  public void remove(TokenID tokenID)
  {
    SecurityContextToken sct = getSCT(tokenID);
    if (sct != null)
    {
      byID.remove(sct);
      byExpiration.remove(sct);
    }
  }

  /**
   * Returns an umodifiable collection of SecurityContextTokens
   * @return an umodifiable collection of SecurityContextTokens.
   */
  public Collection getTokens()
  {
    // The view is ordered by expiration, earliest first, and reflects later changes to the cache.
    return Collections.unmodifiableSet(byExpiration);
  }

  public void dump()
  {
    System.out.println("byID");
    Iterator itr = byID.iterator();
    while(itr.hasNext())
      System.out.println(itr.next());

    System.out.println("byExpiration");
    itr = byExpiration.iterator();
    while(itr.hasNext())
      System.out.println(itr.next());
  }

  /**
   * Gets the security context token based on the id.
   * @param tokenID
   * @return the security context token is the token if found or null if a token is not found.
   */
  private SecurityContextToken getSCT(TokenID tokenID)
  {
    /*
     * Use tailSet to search an element by TokenID.
     * Comparator is TreeSet was set for ByIDComparator, so it searches cached for items based on
     * function ByIDComparator. This comparator compares only TokenID$
     */
     SecurityContextToken result = null;
     // The probe token carries only the id; since the id comparator looks at nothing else, the
     // first element of the tail set is the smallest id not below it.
     SortedSet ss = byID.tailSet(new SecurityContextTokenImpl(tokenID, null, 0));
     if (ss.size() > 0)
     {
       result = (SecurityContextToken)ss.first();
       // The tail set starts at the first id not below the one searched for, so a different id
       // here means there is no match.
       if (!result.getTokenID().equals(tokenID))
         result = null;
     }

     return result;
  }

  public void removeExpiredSCT()
  {
    /*
     * Get all tokens with expiration less than now.
     */
     Set expired = byExpiration.headSet(
       new SecurityContextTokenImpl(null, null, System.currentTimeMillis()));

     /*
      * Romove all these tokens from both sets.
      */
     Iterator itr = expired.iterator();
     while(itr.hasNext())
     {
       SecurityContextToken sct = (SecurityContextToken) itr.next();
       // Removal from byID goes through the set, and removal from byExpiration goes through the
       // view iterator, so iteration over the view is not disturbed.
       byID.remove(sct);
       itr.remove();
     } // end while
  }
}
