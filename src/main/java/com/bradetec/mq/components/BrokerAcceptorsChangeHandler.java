/*
 * Applies modifications of an acceptors configuration element to the live AcceptorHolder. Entries
 * newly added to ACCEPTORS get an acceptor built and initialized; changed DEFAULT_ACCEPTORS
 * references repoint the holder's primary or interbroker acceptor; HTTP_PARAMETERS changes are
 * only logged. All work runs under this object's lock and then the holder's lock.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import java.io.IOException;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.Broker;
import progress.message.net.ESocketConfigException;

public class BrokerAcceptorsChangeHandler implements IAttributeChangeHandler
{
   private String                   m_configElementName = "";
   private String                   m_bname;
   private IElement                 m_primarybce;
   private IComponentContext        m_context = null;


   BrokerAcceptorsChangeHandler(    IComponentContext context, 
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
   }
      
   /**
    * Any exception, for example a ClassCastException or one thrown by defaultAcceptorsModified,
    * skips the remaining attribute names of the delta and is printed to standard error.
    */
   public synchronized void itemModified(Object newValue)
   {
      AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
      synchronized (holder)
      {
         try
         {
            IDeltaAttributeSet das = ((IDeltaAttributeSet) newValue);
            String[] names = das.getModifiedAttributesNames();

            for (int i = 0; i < names.length; i++)
            {
               if (names[i].equals("ACCEPTORS"))
               {
                  // The value of a modified nested set is itself a delta set, which gives access
                  // to the entries added to it.
                  acceptorsSetModified(((IDeltaAttributeSet) das.getNewValue(names[i])), holder);
               }
               else if (names[i].equals("DEFAULT_ACCEPTORS"))
               {
                  defaultAcceptorsModified(((IDeltaAttributeSet) das.getNewValue(names[i])), holder);
               }
               else if (names[i].equals("HTTP_PARAMETERS"))
               {
                  httpParametersModified(((IDeltaAttributeSet) das.getNewValue(names[i])), holder);
               }
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }
   
   private void acceptorsSetModified(IDeltaAttributeSet deltaAcceptorsSet, AcceptorHolder holder)
   {
      // Only names newly added to the set are read; the set's modified and deleted entries are not
      // used here.
      String[] newAcceptors = deltaAcceptorsSet.getNewAttributesNames();
      
      for (int i = 0; i < newAcceptors.length; i++)
      {
         String configID = null;
         Acceptor acceptor;
         try
         {
            // The new entry is a Reference, and its element name is the configuration ID used as
            // the acceptor's key.
            configID = ((Reference) deltaAcceptorsSet.getNewValue(newAcceptors[i])).getElementName();
            acceptor = null;
         }
         catch(NotModifiedAttException e)
         {
            m_context.logMessage("Acceptor configuration failure, trace follows...", e, 2);
            // A failure on one entry is logged and the loop continues with the next entry.
            continue;
         }

         try
         {
            acceptor = ConfigPropertiesPopulator.newAcceptor(m_context, holder, configID, m_primarybce);
            // A null result means no acceptor was built, so initialization is skipped.
            if (acceptor == null)
               continue;
         }
         catch(ESocketConfigException e)
         {
            m_context.logMessage("Acceptor configuration failure, trace follows...", e, 2);
            continue;
         }
         
         try
         {
            Broker broker = Broker.getBroker();
            // With no broker, the acceptor is created but not initialized.
            if (broker != null)
            {
               broker.initAcceptor(acceptor);
            }
         }
         catch(IOException e)
         {
            m_context.logMessage("Failed to initialize acceptor " + "\"" + acceptor.getURL() + "\" " + ", trace follows...", e, 2);
         }
      }
   }
   
   /**
    * Each modified name holds a Reference to an acceptor element. Example: PRIMARY_ACCEPTOR_REF
    * now points at "acc2" and the holder has "acc2", so it becomes the primary acceptor. An ID the
    * holder does not know is ignored, and exceptions propagate to itemModified.
    */
   private void defaultAcceptorsModified(IDeltaAttributeSet mods, AcceptorHolder holder) throws Exception
   {
      String[] names = mods.getModifiedAttributesNames();
      
      for (int i = 0; i < names.length; i++)
      {
         String configID = ((Reference) mods.getNewValue(names[i])).getElementName();
         
         Acceptor acceptor = holder.getAcceptor(configID);
         if (acceptor != null)
         {
            if (names[i].equals("PRIMARY_ACCEPTOR_REF"))
            {
               holder.setPrimaryAcceptor(acceptor);
            }
            else if (names[i].equals("INTERBROKER_ACCEPTOR_REF"))
            {
               holder.setInterbrokerAcceptor(acceptor);
            }
         }
      }
   }
   
   private void httpParametersModified(IDeltaAttributeSet mods, AcceptorHolder holder)
   {
      // Makes no change; it only logs at level 2 that a reload is needed.
      m_context.logMessage(" dynamic configuration of HTTP acceptor parameters not supported, reload required", 2);    
   }
}
