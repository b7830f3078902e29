/*
 * Holds one security context token: an identifier, the token string and an absolute expiration
 * time in milliseconds. Expiry is judged against the clock on each call. The two nested
 * comparators give sorted sets two orderings: by identifier alone, or by expiration and then
 * identifier.
 */
package com.bradetec.ws.conversation.sts;

import java.util.Comparator;

public class SecurityContextTokenImpl implements SecurityContextToken
{
  private TokenID theTokenID;
  private String  theToken;
  private long    expiration;
  private int differentiator = 0;

  public SecurityContextTokenImpl(
    TokenID theTokenID, String theToken, long expiration)
  {
    this.theTokenID = theTokenID;
    this.theToken = theToken;
    this.expiration = expiration;
  }

  public TokenID getTokenID()
  {
    return theTokenID;
  }

  public String getToken()
  {
    return theToken;
  }

  public long getExpiration()
  {
    return expiration;
  }

  /**
   * A token whose expiration equals the current millisecond still counts as live; only a strictly
   * earlier time is expired.
   */
  public boolean isExpired()
  {
    long now = System.currentTimeMillis();
    return getExpiration() < now;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("{");
    sb.append(getTokenID().toString());
    sb.append(',');
    sb.append(getToken());
    sb.append(',');
    sb.append(getExpiration());
    sb.append('}');

    return sb.toString();
  }

  /**
   * Orders purely by TokenID, so two tokens with the same identifier but different contents
   * compare as equal, and a sorted set using this comparator keeps only one of them.
   */
  public static final class ByIDComparator implements Comparator
  {

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object o1, Object o2)
    {
      SecurityContextToken sct1 = (SecurityContextToken) o1;
      SecurityContextToken sct2 = (SecurityContextToken) o2;

      TokenID id1 = sct1.getTokenID();
      TokenID id2 = sct2.getTokenID();

      return id1.compareTo(id2);
    }

  }


  /**
   * Sorts the earliest expiration first; equal expirations fall back to the identifier so that
   * distinct tokens with the same time are not merged. A token with a null identifier sorts before
   * the others with the same time, so a probe built with a null id and time T falls before every
   * token expiring at T.
   */
  public static final class ByExpirationComparator implements Comparator
  {

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object o1, Object o2)
    {
      /*
       * Equal tokens compare as equal.
       */
      if (o1.equals(o2))
        return 0;

      if (o1 == null)
        return -1;
      else
      if (o2 == null)
        return 1;

      SecurityContextTokenImpl sct1 = (SecurityContextTokenImpl) o1;
      SecurityContextTokenImpl sct2 = (SecurityContextTokenImpl) o2;

      long exp1 = sct1.getExpiration();
      long exp2 = sct2.getExpiration();

      /*
       * If expiration of the one elt is less then the other we are all set.
       */
      if (exp1 < exp2)
      {
        return -1;
      }
      /*
       * We need additional test if expirations are equal - because set considers elements equal
       * if comparator returns 0.
       */
      else
      if (exp1 == exp2)
      {
        TokenID t1 = sct1.getTokenID();
        TokenID t2 = sct2.getTokenID();

        if (t1 == null)
          return -1;
        else
        if (t2 == null)
          return 1;
        else
          return sct1.getTokenID().compareTo(sct2.getTokenID());
      }
      else
        return 1;
    }
  }}
