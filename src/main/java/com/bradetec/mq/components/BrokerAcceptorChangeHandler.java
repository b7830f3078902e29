/*
 * Applies changes to a single acceptor configuration element to the live acceptor registered under
 * that element's name in the shared AcceptorHolder. On deletion, the acceptor is stopped if the
 * broker passes the state check and is then removed from the holder. On modification, an acceptor
 * that is not HTTP or HTTPS is stopped and removed, a new one is built from the configuration, and
 * the broker initializes it. Both paths run while holding the holder's monitor, so they are
 * serialized with other code that locks the holder.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IElement;

import java.io.IOException;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.Broker;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPSAcceptor;
import progress.message.net.ESocketConfigException;

public class BrokerAcceptorChangeHandler implements IAttributeChangeHandler
{
   /**
    * Element name that serves as the acceptor's key in the AcceptorHolder.
    */
   private String                   m_configElementName = "";
   private String                   m_bname;
   private IElement                 m_primarybce;
   private IComponentContext        m_context = null;


   BrokerAcceptorChangeHandler(     IComponentContext context, 
                                    IElement primarybce, 
                                    String bname,
                                    boolean primary,
                                    String configElementName)
   {
      m_context = context;
      m_primarybce = primarybce;
      m_bname = bname;
      m_configElementName = configElementName;
   }

   public void itemDeleted()
   {
      AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
      // Holding the holder's lock makes the lookup, stop and removal one step relative to other
      // handlers that lock it, such as BrokerAcceptorsChangeHandler.itemModified.
      synchronized (holder)
      {
         Acceptor acceptor = holder.getAcceptor(m_configElementName);
         // When no acceptor is registered under the name, there is nothing to stop or remove.
         if (acceptor == null)
         {
            return;
         }
         if (!(acceptor instanceof HTTPAcceptor) && (acceptor instanceof HTTPSAcceptor))
         {
         }

         // only stop the acceptor when a running broker exists
         Broker broker = Broker.getBroker();
         if (broker != null && (broker.getState() == 3))
         {
            acceptor.stopAcceptor();
         }

         // The entry is removed whatever the broker state is.
         holder.removeAcceptor(m_configElementName);
      }
   }

   /**
    * The delta in newValue is not examined; any modification rebuilds the acceptor.
    */
   public void itemModified(Object newValue)
   {
      AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
      synchronized (holder)
      {
         Acceptor acceptor = holder.getAcceptor(m_configElementName);
         if (acceptor == null)
         {
            return;
         }
         if ((acceptor instanceof HTTPAcceptor) || (acceptor instanceof HTTPSAcceptor))
         {
            return;     //we ignore http here!
         }

         Broker broker = Broker.getBroker();

         // stop and remove the existing acceptor
         if (acceptor != null)
         {
            // The stop is logged at level 3 and performed only under the same broker check as in
            // itemDeleted.
            if (broker != null && (broker.getState() == 3))
            {
               m_context.logMessage(acceptor.getAcceptorName() + ": reconfiguring acceptor", 3);

               acceptor.stopAcceptor();
            }
            // The old entry is removed before newAcceptor is given the holder and the same name.
            holder.removeAcceptor(m_configElementName);
         }

         // create the new acceptor object

         try
         {
            // On ESocketConfigException the reconfiguration is abandoned and no acceptor is
            // passed to initAcceptor below.
            acceptor = ConfigPropertiesPopulator.newAcceptor(m_context, holder, m_configElementName, m_primarybce);
         }
         catch (ESocketConfigException e)
         {
            // The exception is logged at level 2 and the method returns, so the old acceptor stays
            // removed.
            m_context.logMessage("Acceptor reconfiguration failure, trace follows...", e, 2);
            return;
         }

         // init acceptor
         try
         {
            // With no broker, the new acceptor is created but not initialized.
            if (broker != null)
            {
               broker.initAcceptor(acceptor);
            }
         }
         catch (IOException e)
         {
            // An initialization failure is logged together with the new acceptor's URL.
            m_context.logMessage("Failed to reinitialize acceptor " + "\"" + acceptor.getURL() + "\" " + ", trace follows...", e, 2);
         }
      }
   }
}
