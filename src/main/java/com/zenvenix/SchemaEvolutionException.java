/*
 * Unchecked ObjectStoreException subclass whose only state is the message passed to super.
 */
package com.zenvenix;

public class SchemaEvolutionException extends ObjectStoreException
{
  public SchemaEvolutionException(String msg)
  {
    super(msg);
  }
}
