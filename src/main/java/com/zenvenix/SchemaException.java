/*
 * Unchecked ObjectStoreException subclass that holds just a message, so callers need not declare
 * it.
 */
package com.zenvenix;

public class SchemaException extends ObjectStoreException
{
  public SchemaException(String msg)
  {
    super(msg);
  }
}
