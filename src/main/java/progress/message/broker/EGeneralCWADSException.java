/*
 * Carries a detail message to its parent exception, with a fixed error code.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

public class EGeneralCWADSException extends 
                  EGeneralException 
{
   private String m_msg;
   
   public EGeneralCWADSException(String msg)
   {
      super(-1, msg);
   }    
   
}
