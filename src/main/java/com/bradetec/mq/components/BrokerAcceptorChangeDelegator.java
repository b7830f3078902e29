/*
 * Keeps change handlers attached to the configuration elements that describe a broker's acceptors,
 * and passes every change event on to delegate handlers built by a factory. The constructor
 * follows the primary broker element's acceptor reference, then the backup element's acceptor
 * reference if one exists. For each acceptors element found, it registers an
 * AcceptorsChangeDelegator on that element and an AcceptorChangeDelegator on each acceptor element
 * the element lists. BindAssistant records every registration by primary or backup set and by
 * category, so handlers can be removed one by one, per set, or all at once. When an ACCEPTORS list
 * changes, newly listed acceptors are bound and acceptors no longer listed are unregistered.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BrokerAcceptorChangeDelegator implements IAttributeChangeHandler
{
   /**
    * Broker name handed to every delegate factory call; when it differs from the running broker's
    * name, configurations are released as handlers are unregistered.
    */
   private String m_bname;
   private IElement m_primarybce;
   private IComponentContext m_context = null;
   /**
    * Records every handler this instance registers, so that prepareToUnbind and backup removal can
    * unregister them again.
    */
   private BindAssistant m_assistant = null;
   private IBrokerAcceptorChangeHandlerDelegateFactory m_delegatesFactory = null;
   /**
    * Broker-level delegates; they receive each event after this class has done its own rebinding.
    */
   private List m_delegates = null;



   public BrokerAcceptorChangeDelegator(   IBrokerAcceptorChangeHandlerDelegateFactory delegatesFactory,
                                           IComponentContext context, 
                                           IElement primarybce, 
                                           String bname)
   {
      m_delegatesFactory = delegatesFactory;
      m_context = context;
      m_primarybce = primarybce;
      m_bname = bname;
      m_assistant = new BindAssistant();
      // The inner handler classes read m_delegatesFactory, m_context, m_primarybce and m_bname,
      // and the bind methods use m_assistant, so all of these must be assigned before the two bind
      // calls below.
      m_delegates = m_delegatesFactory.createBrokerReferencesChangeHandlerDelegates(  m_context,
                                                                                      m_primarybce,
                                                                                      m_bname);
      bindPrimaryAcceptorChangeListener();
      // Returns without binding anything when the primary element has no
      // BACKUP_CONFIG_ELEMENT_REF.
      bindBackupAcceptorChangeListener();
   }




   public static void init()
   {
   }

   /**
    * Only forwards the deletion; registered handlers stay in place until prepareToUnbind or
    * unregisterBackup removes them.
    */
   public void itemDeleted()
   {
      Iterator it = m_delegates.iterator();
      while( it.hasNext() )
      {
         IAttributeChangeHandler delegate = (IAttributeChangeHandler)it.next();
      	delegate.itemDeleted();
      }   
   }

   public void itemModified(Object newValue)
   {

      // The event value must be a delta set; any other type throws ClassCastException before
      // anything is processed.
      IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

      String[] newAttributes = delta.getNewAttributesNames();
      String[] modifiedAttributes = delta.getModifiedAttributesNames();
      String[] deletedAttributes = delta.getDeletedAttributesNames();

      for ( int i = 0; i < newAttributes.length; i++)
      {
         try
         {
            // Only BACKUP_CONFIG_ELEMENT_REF has an effect here: adding it binds the backup
            // broker's acceptor handlers.
            attributeAdded(newAttributes[i], delta.getNewValue(newAttributes[i]));
         }
      catch ( NotModifiedAttException e )
      {
      //ignore this since we are iterating over newAttributes
      }

      }
      for ( int i = 0; i < modifiedAttributes.length; i++)
      {

         try
         {
            attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
         }
         catch ( NotModifiedAttException e )
         {
            //ignore this one since we already know it is modified
         }

      }
      for (int i = 0; i < deletedAttributes.length; i++ )
      {
          // A deleted attribute has no new value, so null is passed in its place.
          attributeDeleted(deletedAttributes[i], null);
      }
      
      // The delegates receive the same delta object unchanged, after the backup bindings have
      // already been adjusted.
      Iterator it = m_delegates.iterator();
      while( it.hasNext() )
      {
         IAttributeChangeHandler delegate = (IAttributeChangeHandler)it.next();
      	delegate.itemModified(newValue);
      }      

   }

   private void attributeAdded(String attribute, Object value)
   {
      if( attribute.equals("BACKUP_CONFIG_ELEMENT_REF") )
      {
         bindBackupAcceptorChangeListener();
      }
   }
   private void attributeModified(String attribute, Object value)
   {
      // NOT IMPLEMENTED
   }
   /**
    * Removing the backup reference unregisters all backup-set handlers in both categories;
    * primary-set handlers are left alone.
    */
   private void attributeDeleted(String attribute, Object value)
   {
      if( attribute.equals("BACKUP_CONFIG_ELEMENT_REF") )
      {
         m_assistant.unregisterBackup();
      }
   }

   /**
    * Releases the primary element's configuration only when this instance serves a broker other
    * than the running one, then unregisters every handler in all four tables.
    */
   public void prepareToUnbind()
   {
      if( !m_bname.equals(getMyBrokerName()) )
      {
         ungetConfiguration(m_primarybce.getIdentity().getName());
      }
   
      m_assistant.unregisterAll();
   }

   private void bindPrimaryAcceptorChangeListener()
   {
      //Primary ACCEPTOR
      IAttributeSet primarybuas = m_primarybce.getAttributes();
      // The path is primary element attributes, then the CONFIG_ELEMENT_REFERENCES set, then the
      // ACCEPTOR_CONFIG_ELEMENT_REF reference; each cast assumes that shape.
      IAttributeSet primarycers = (IAttributeSet)primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");
      Reference aref = (Reference)primarycers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
      bindAcceptorChangeListener(true, aref);
   }

   private void bindBackupAcceptorChangeListener()
   {
      IAttributeSet primarybuas = m_primarybce.getAttributes();
      IAttributeSet primarycers = (IAttributeSet)primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");
      Reference bkref = (Reference)primarycers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
      if (bkref == null)
      {
         return;
      }
      String bkCID = bkref.getElementName();
      // The backup broker element is looked up by the name in the reference, and its own acceptor
      // reference is followed the same way as the primary one.
      IElement bkce = m_context.getConfiguration(bkCID, false);
      IAttributeSet bkdas = bkce.getAttributes();
      IAttributeSet bkcers = (IAttributeSet)bkdas.getAttribute("CONFIG_ELEMENT_REFERENCES");
      Reference aref = (Reference)bkcers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
      bindAcceptorChangeListener(false, aref);
   }

   /**
    * Binds a handler to the acceptors element and to each acceptor it references.
    */
   private void bindAcceptorChangeListener(boolean primary, Reference aref)
   {
      // The acceptors element gets its handler first, in the main category; the acceptors it lists
      // are then handled one by one in the referenced-acceptors category.
      bindAcceptorsHandler(primary, aref);

      String aCID = aref.getElementName();

      boolean needsUpdate = true;
      IElement acceptorElement = m_context.getConfiguration(aCID, needsUpdate);
      AttributeName an = new AttributeName("ACCEPTORS");
      // ACCEPTORS is a nested attribute set whose values are References, one for each acceptor
      // element.
      IAttributeSet alas = (IAttributeSet)acceptorElement.getAttribute(an);

      Iterator iterator = alas.getAttributes().values().iterator();
      while (iterator.hasNext())
      {
         Reference ref = (Reference)iterator.next();
         bindHandler(primary, ref);
      }
   }

   /**
    * Overload resolution on the handler type sends this registration to the main-attributes
    * category of the chosen set.
    */
   private void bindAcceptorsHandler(boolean primary, Reference ref)
   {
      if (ref == null)
      {
         return;
      }
      boolean needsUpdate = true;
      IElement element = m_context.getConfiguration(ref.getElementName(), needsUpdate);
      IAttributeSet aset = element.getAttributes();
      AcceptorsChangeDelegator h = new AcceptorsChangeDelegator(primary, ref.getElementName());
      m_assistant.register(primary, ref.getElementName(), aset, h);
   }

   /**
    * Used both for the initial binding and for acceptors later added to an ACCEPTORS list; the
    * AcceptorChangeDelegator type selects the referenced-acceptors category.
    */
   private void bindHandler(boolean primary, Reference ref)
   {
      if (ref == null)
      {
         return;
      }
      boolean needsUpdate = true;
      IElement element = m_context.getConfiguration(ref.getElementName(), needsUpdate);
      IAttributeSet aset = element.getAttributes();
      AcceptorChangeDelegator h = new AcceptorChangeDelegator(primary, ref.getElementName());
      m_assistant.register(primary, ref.getElementName(), aset, h);
   }

   private void ungetConfiguration(String nm)
   {
   }

   /**
    * BrokerAcceptorChangeDelegator.BindAssistant
    * 
    * purpose here is to manage references to the registered change handlers, per primary/backup
    * set and per category, so that they can be unregistered again.
    */
   class BindAssistant
   {
      private static final short TYPE_PRIMARY_SET           = 0;
      private static final short TYPE_BACKUP_SET            = 1;
      private static final short TYPE_MAX_SETS              = 2;

      private static final short CAT_MAIN_ATTRIBUTES        = 0;
      private static final short CAT_REFERENCED_ACCEPTORS_ATTRIBUTES = 1;
      private static final short MAX_CATS                   = 2;

      /**
       * Both tables are indexed [set][category] and kept in step: each register puts one entry
       * into each table, and each unregister removes it from both.
       */
      private Hashtable[][] _configElems; // ConfigElementName -> AttributeSet
      private Hashtable[][] _asets = new Hashtable[TYPE_MAX_SETS][MAX_CATS]; // AttributeSet -> handler

      BindAssistant()
      {
         _configElems = new Hashtable[TYPE_MAX_SETS][MAX_CATS];

         // Fills all four cells of both tables with empty Hashtables; Hashtable rejects null keys
         // and values, so registering a null name throws NullPointerException after the handler
         // has already been attached.
         for( int typ = 0 ; typ < TYPE_MAX_SETS ; typ++ )
         {
            for( int cat = 0 ; cat < MAX_CATS ; cat++ )
            {
               _asets[typ][cat] = new Hashtable(); 
               _configElems[typ][cat] = new Hashtable();
            }
         }
      }
      
      void register(boolean primary, String configElemName, IAttributeSet as, AcceptorsChangeDelegator handler)
      {
         // A second registration under the same element name replaces that name's entry in the
         // table.
         as.registerAttributeChangeHandler(m_context, handler);

         short typ = primary
                     ? TYPE_PRIMARY_SET
                     : TYPE_BACKUP_SET;

         _asets[typ][CAT_MAIN_ATTRIBUTES].put(as, handler);
         _configElems[typ][CAT_MAIN_ATTRIBUTES].put(configElemName, as);
      }

      void register(boolean primary, String configElemName, IAttributeSet as, AcceptorChangeDelegator handler)
      {
         as.registerAttributeChangeHandler(m_context, handler);

         short typ = primary
                     ? TYPE_PRIMARY_SET
                     : TYPE_BACKUP_SET;

         _asets[typ][CAT_REFERENCED_ACCEPTORS_ATTRIBUTES].put(as, handler);
         _configElems[typ][CAT_REFERENCED_ACCEPTORS_ATTRIBUTES].put(configElemName, as);
      }

      /**
       * Returns a new Vector holding the acceptor element names currently bound for the chosen
       * set; callers can change it without affecting the table.
       */
      Vector listNamedAcceptors(boolean primary)
      {
         Vector v = new Vector();
         short typ = primary
                     ? TYPE_PRIMARY_SET
                     : TYPE_BACKUP_SET;
         Enumeration e = (_configElems[typ][CAT_REFERENCED_ACCEPTORS_ATTRIBUTES]).keys();
         while(e.hasMoreElements())
         {
            v.add(e.nextElement());
         }
         return v;
      }


      void unregisterAll()
      {
         for(short typ = TYPE_PRIMARY_SET ; typ < TYPE_MAX_SETS ; typ++)
         {
            for(short cat = 0 ; cat < MAX_CATS ; cat++)
            {
               unregisterAcceptorChangeListeners(typ, cat);
            }
         }
      }

      void unregisterBackup()
      {
         for( short cat = 0 ; cat < MAX_CATS ; cat++)
         {
            unregisterAcceptorChangeListeners(TYPE_BACKUP_SET, cat);
         }
      }

      /**
       * Does nothing for a name that is not bound; otherwise detaches the handler, may release the
       * configuration, and removes the name from both tables.
       */
      void unregisterAcceptor( boolean primary, String configElemRef)
      {
         short typ = primary
                     ? TYPE_PRIMARY_SET
                     : TYPE_BACKUP_SET;
         Hashtable nmToAset = _configElems[typ][CAT_REFERENCED_ACCEPTORS_ATTRIBUTES];
         Hashtable asetToHandler = _asets[typ][CAT_REFERENCED_ACCEPTORS_ATTRIBUTES];

         IAttributeSet aset = (IAttributeSet)nmToAset.get(configElemRef);
         if (aset == null)
         {
            return;
         }

         aset.unregisterAttributeChangeHandler(m_context);

   		if( !m_bname.equals(getMyBrokerName()) )
   		{
           ungetConfiguration(configElemRef);
   		}   


         nmToAset.remove(configElemRef);
         asetToHandler.remove(aset);
      }

      /**
       * Detaches every recorded handler in one cell, then clears both tables after the loop,
       * leaving the cell empty for later registrations, for example when a backup reference is
       * added again.
       */
      private void unregisterAcceptorChangeListeners(short typ, short cat)
      {
         Hashtable nmToAset = _configElems[typ][cat];
         Hashtable asetToHandler = _asets[typ][cat];

         Enumeration e = nmToAset.keys();
         while(e.hasMoreElements())
         {
            String nm = (String)e.nextElement();
            IAttributeSet aset = (IAttributeSet)(nmToAset.get(nm));

            if( aset != null )
            {  
               aset.unregisterAttributeChangeHandler(m_context);
            }

      		if( !m_bname.equals(getMyBrokerName()) )
      		{
               ungetConfiguration(nm);
      		}


         }

         nmToAset.clear();
         asetToHandler.clear();
      }

   }

   /**
    * AcceptorsChangeDelegator
    *
    * this change handler catches changes to the list of acceptors, to bind and unbind new and deleted acceptors,
    * and forwards the changes to the delegates created by the delegate factory
    */
   class AcceptorsChangeDelegator implements IAttributeChangeHandler
   {
      private boolean m_primary = false;
      private String m_configElemName = "";
      private List m_delegates = null;
   
      /**
       * m_primary decides which set this handler's later binds and unbinds apply to.
       */
      AcceptorsChangeDelegator( boolean primary, String configElemName )
      {
         m_primary = primary;
         m_configElemName = configElemName;
         // Each instance gets its own delegate list, built for its set and element name.
         m_delegates = m_delegatesFactory.createAcceptorsChangeHandlerDelegates(  m_context,
                                                                                  m_primarybce,
                                                                                  m_bname,
                                                                                  m_primary,
                                                                                  m_configElemName );
      }
      
      public void itemDeleted()
      {
         Iterator it = m_delegates.iterator();
         while( it.hasNext() )
         {
            IAttributeChangeHandler delegate = (IAttributeChangeHandler)it.next();
         	delegate.itemDeleted();
         }   
      }
         
      public void itemModified(Object newValue)
      {
         IDeltaAttributeSet das = (IDeltaAttributeSet)newValue;
         String[] modifiedNames = das.getModifiedAttributesNames();
         for ( int i = 0; i < modifiedNames.length; i++)
         {
            // The list is read again from the fetched element rather than from the delta, so the
            // complete current ACCEPTORS set is compared against what is bound.
            if (modifiedNames[i].equals("ACCEPTORS"))
            {
               IElement element = m_context.getConfiguration(m_configElemName, true);
               IAttributeSet as = (IAttributeSet)element.getAttributes().getAttribute("ACCEPTORS");
               processModifiedAcceptorSet(as);
            }
         }   
      
         Iterator it = m_delegates.iterator();
         while( it.hasNext() )
         {
            IAttributeChangeHandler delegate = (IAttributeChangeHandler)it.next();
         	delegate.itemModified(newValue);
         }      
      }

      /**
       * Finds the difference between bound names and the current list. Example: bound {A,B}, list
       * {B,C}: B is found and removed from v; C is bound; v is left as [A], so A is unregistered,
       * giving {B,C}.
       */
      private void processModifiedAcceptorSet(IAttributeSet acceptorSet)
      {
         // must first bind all new ones
         // then UNBIND all MISSING ones
         Vector v = m_assistant.listNamedAcceptors(m_primary);

         Iterator iterator = acceptorSet.getAttributes().values().iterator();
         while (iterator.hasNext())
         {
            Reference ref = (Reference)iterator.next();
            if( !v.contains( ref.getElementName() ) )
            {
               bindHandler(m_primary, ref);
            }
            // Removing every listed name, including ones just bound, leaves only the names that
            // are no longer listed.
            v.remove( ref.getElementName() );
         }

         Enumeration e = v.elements();
         while (e.hasMoreElements())
         {
            String aref = (String)e.nextElement();
            m_assistant.unregisterAcceptor(m_primary, aref);
         }

      }   

      @Override
      public String toString()
      {
         return "AcceptorsChangeDelegator(" + m_configElemName + ")";
      }   
   }   

   /**
    * AcceptorChangeDelegator
    *
    * this change handler catches changes to a single acceptor and forwards them to the delegates
    * created by the delegate factory
    */
   class AcceptorChangeDelegator implements IAttributeChangeHandler
   {
      private boolean m_primary = false;
      private String m_configElemName = "";
      private List m_delegates = null;

      AcceptorChangeDelegator( boolean primary, String configElemName )
      {
         m_primary = primary;
         m_configElemName = configElemName;
         m_delegates = m_delegatesFactory.createAcceptorChangeHandlerDelegates(  m_context,
                                                                                 m_primarybce,
                                                                                 m_bname,
                                                                                 m_primary,
                                                                                 m_configElemName );
      }
      
      public void itemDeleted()
      {
         Iterator it = m_delegates.iterator();
         while( it.hasNext() )
         {
            IAttributeChangeHandler delegate = (IAttributeChangeHandler)it.next();
         	delegate.itemDeleted();
         }   
      }
          
      /**
       * Forwards the delta unchanged; this handler adds no processing of its own.
       */
      public void itemModified(Object newValue)
      {
         Iterator it = m_delegates.iterator();
         while( it.hasNext() )
         {
            IAttributeChangeHandler delegate = (IAttributeChangeHandler)it.next();
         	delegate.itemModified(newValue);
         }      
      }
   
   
      @Override
      public String toString()
      {
         return "AcceptorChangeDelegator(" + (m_primary ? "on primary, ":"on backup ") + m_configElemName + ")";
      }      
   }   

   private String deltaSummary(IDeltaAttributeSet das)
   {
      String[] names = das.getModifiedAttributesNames();
      StringBuffer sb = new StringBuffer("");
      
      for ( int i = 0; i < names.length; i++)
      {
         try
         {
            sb.append((i>0?",":"MODIFIED:") + names[i] + "=" + das.getNewValue(names[i]));
         }
         catch ( NotModifiedAttException nme )
         {
         }
      }

      names = das.getNewAttributesNames();
      for (int i = 0; i < names.length; i++)
      { 
         try
         {      
            sb.append((i>0?",":(sb.length()>0?"\n":"")+"NEW:") + names[i] + "=" + das.getNewValue(names[i]));
         }
         catch ( NotModifiedAttException nme )
         {
         }
      }   
   
      names = das.getDeletedAttributesNames();
      for (int i = 0; i < names.length; i++)
      {
         sb.append((i>0?",":(sb.length()>0?"\n":"")+"DELETED:") + names[i]);
      }

      return sb.toString();
   }   

   /**
    * Name of the broker held by the BrokerComponent singleton; it is compared with m_bname to
    * decide whether configurations are released.
    */
   private String getMyBrokerName()
   {
      return BrokerComponent.getBrokerComponent().getBrokerName();
   }

}
