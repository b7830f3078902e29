/*
 * Orders identifiers lexicographically by comparing their string forms.
 */
package com.bradetec.ws.conversation.sts;

public class TokenID implements Comparable
{
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(Object o)
  {
    return toString().compareTo(o.toString());
  }
}
