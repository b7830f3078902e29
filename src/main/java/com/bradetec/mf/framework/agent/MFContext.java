package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mx.jndi.MFNameParser;
import com.bradetec.mx.jndi.ObjHelper;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

/**
 * A read-only JNDI context over the elements stored under the /_MFContext directory.
 * Able to lookup the elements stored under this specified context
 */
public class MFContext implements Context
{
   /**
    * One parser instance serves every context and is returned by getNameParser.
    */
   private MFNameParser m_parser = MFNameParser.getInstance();

   // container
   ContainerImpl m_container;

   //
   // full context name (/_MFContext/*)
   //
   String m_fullCtxName;

   //
   // context names
   //
   String m_ctxName;

   private static final String CONTEXT_CLASSNAME = Context.class.getName();
   private static final String VERBOSE_TRACING = "com.bradetec.jndi.mfcontext.verbose";
   private boolean m_verboseTracing = false;

   /**
    * Child constructor: shares the parent's container and appends ctxName to the parent's full
    * name. For example, "/_MFContext" plus "a" gives "/_MFContext/a".
    */
   MFContext( MFContext ctx, String ctxName )
   {
      // Adds the leading slash so the concatenation below forms a path.
      if ( !ctxName.startsWith("/") )
         ctxName = '/' + ctxName;

      m_container = ctx.m_container;
      m_fullCtxName = ctx.m_fullCtxName + ctxName;
      
      //
      // m_ctxName stays null when the full name cannot be parsed
      //
      try
      {
         // The base name is the last path component, e.g. "a" for "/_MFContext/a".
         m_ctxName = new EntityName(m_fullCtxName).getBaseName();
      }
      catch( Exception ex )
      {

      }
   }

   
   /**
    * ctxDirName is relative to /_MFContext; an empty string selects /_MFContext itself. It must
    * not be null.
    */
   public MFContext( ContainerImpl container, String ctxDirName )
   {
      m_container = container;
      init(ctxDirName);
   }

   private void init( String ctxDirName )
   {
      //
      // default MFContext
      //
      String ctxName = '/' + ( (ctxDirName.length() == 0) ? "_MFContext" : ("_MFContext/" + ctxDirName) );

      m_fullCtxName = ctxName;
   }

   /**
    * Retrieves the named object. If name is empty, returns this context;
    * if name is null, returns null.
    */
   public final Object lookup( String name ) throws NamingException, NameNotFoundException
   {
      Object obj = null;

      if (name == null)
         return null;

      if (name.length() == 0)
         return (Context) this;

      // Names are relative to this context; the slash makes the concatenation with m_fullCtxName a
      // path.
      if ( !name.startsWith("/") )
         name = '/' + name;

      try
      {
         EntityName entityName =  new EntityName(name);
         String parent = entityName.getParent();

         String fullDSName = m_fullCtxName + name; //makes name fully qualified
         boolean bExist = false; //false by default

         // Lists the parent directory and looks for the full name among its entries, so a missing
         // name leaves bExist false instead of failing a read. For example, "/a/b" under
         // /_MFContext lists "/_MFContext/a" and compares against "/_MFContext/a/b".
         IIdentity[] list = m_container.listAll( m_fullCtxName + parent );

         for( int i=0; i < list.length; i++ )
         {
            if( fullDSName.equals( list[i].getName() ) )
            {
               bExist = true;
               // A directory entry becomes a child context that resolves further names relative to
               // itself.
               if( list[i] instanceof IDirIdentity )
                  obj = new MFContext( this, name );
               else
               {
                  IElement elmnt = m_container.getConfiguration( fullDSName );
                  String elmntType = elmnt.getIdentity().getType();
                  // Elements of any other type are found but yield null.
                  if ( elmntType.equals( "SerializedObject" ) )
                  {
                     IAttributeSet attrs = elmnt.getAttributes();
                     byte[] bytes = (byte[]) attrs.getAttribute( "data" );
                     obj = ObjHelper.deserializeObject( bytes );
                  }
                  else
                  if ( elmntType.equals( "ReferenceObject" ) )
                     obj = getBindedRefObject( elmnt, fullDSName );
               }
            }
         }

         // Thrown inside the try, so it also passes through throwNamingException below.
         if(!bExist)
            throw new NameNotFoundException( name + " not found in the specified context" );
      }
      catch( Exception ex )
      {
         // Every failure, including a NameNotFoundException, is converted by ObjHelper. The return
         // below is reached only if that call returns normally.
         throwNamingException( ex );
      }
      return obj;
   }

   public final Object lookup(Name name) throws NamingException, NameNotFoundException
   {
      return lookup(m_parser.convertToString( name ));
   }

   /**
    * Retrieves an object factory and calls the factory to retrieve
    * object based on name and reference.
    */
   private Object getBindedRefObject( IElement elmnt, String fullDSName ) throws NamingException
   {
      try
      {
         // This context is passed as the name context so a factory can resolve names relative to
         // it.
         return NamingManager.getObjectInstance(
               ObjHelper.convertElementToRef( elmnt, m_verboseTracing ),
               m_parser.parse( fullDSName ),
               this, //use this Context as nameCtx
               null );
      }
      catch(Exception ex)
      {
         throwNamingException( ex );
         // Java needs a return here because throwNamingException is not declared as always
         // throwing.
         return null;
      }
   }
   /**
    * Checks the name and delegates to bind(String, Object).
    */
   public final void bind(Name name, Object obj) throws NamingException, NameAlreadyBoundException
   {
      if ((name == null) || (name.toString().length() == 0))
         throw new InvalidNameException("Cannot bind empty name");

      bind(m_parser.convertToString(name), obj);
   }
   /**
    * Not supported; this context is read-only.
    */
   public final void bind(String name, Object obj) throws NamingException, NameAlreadyBoundException
   {
     throw new OperationNotSupportedException( "This Context does not support modifying the store" );
   }

   /**
    * Not supported; this context is read-only.
    */
   public final void rebind(String name, Object obj) throws NamingException, NameNotFoundException
   {
     throw new OperationNotSupportedException( "This Context does not support modifying the store" );
   }

   /**
    * Checks the name and delegates to rebind(String, Object).
    */
   public final void rebind(Name name, Object obj) throws NamingException
   {
      if ( (name == null) || (name.size() == 0) )
            throw new NamingException("Cannot unbind empty name");

      rebind(m_parser.convertToString( name ), obj);
   }

   /**
    * Not supported; this context is read-only.
    */
   public final void unbind(String name) throws NamingException
   {
      throw new OperationNotSupportedException( "This Context does not support modifying the store" );
   }
   /**
    * Checks the name and delegates to unbind(String).
    */
   public final void unbind(Name name) throws NamingException
   {
      if ( (name == null) || ( name.toString().length() == 0) )
         throw new NamingException("Cannot unbind empty name");

      unbind(m_parser.convertToString( name ));
   }
   /**
    * Not supported; this context is read-only.
    */
   public final void rename(String oldname, String newname) throws NamingException
   {
      throw new OperationNotSupportedException( "This Context does not support modifying the store" );
   }
   /**
    * Checks the names and delegates to rename(String, String).
    */
   public final void rename(Name oldname, Name newname) throws NamingException
   {
      if ((oldname == null) || (newname == null))
         throw new InvalidNameException("Cannot rename empty name");

      rename( m_parser.convertToString(oldname), m_parser.convertToString(newname) );
   }
   /**
    * Returns an enumeration of the names bound in the named context, along with the
    * class names of objects bound to them. The contents of any subcontexts are
    * not included.
    * <p>
    * See list(Name).
    */
   public final NamingEnumeration list( String name ) throws NamingException
   {
      String dsName = null;

      // An empty name lists this context itself. Any other name is relative and gets a leading
      // slash before being appended.
      if ( name.length() == 0 )
         dsName = m_fullCtxName;
      else
      {
         if ( !name.startsWith("/") )
            name = '/' + name;

         dsName = m_fullCtxName + name;
      }

      IDirIdentity[] contextList = null;
      IDirElement[] objectList = null;
      try
      {
            // Subdirectories and elements are fetched separately and merged by the enumeration.
            contextList = m_container.listDirectories( dsName );
            objectList = m_container.getAllElements( dsName );
      }
      catch( Exception ex )
      {
         throwNamingException( ex );
      }

      return(new BindingEnumeration( contextList, objectList ) );
   }

   /**
    * All pairs are collected up front into a HashSet, so the result is a snapshot and iteration
    * order is unspecified.
    */
   final class BindingEnumeration implements NamingEnumeration
   {
      HashSet set = new HashSet();
      Iterator m_iterator;

      BindingEnumeration(IDirIdentity[] contextList, IDirElement[] objectList)
      {
         init( contextList, objectList );
         m_iterator = set.iterator();
      }

      public boolean hasMore() throws NamingException
      {
         return hasMoreElements();
      }

      public boolean hasMoreElements()
      {
         return m_iterator.hasNext();
      }

      public Object next() throws NamingException
      {
         return nextElement();
      }

      public Object nextElement()
      {
         return m_iterator.next();
      }

      public void close()
      {
         set.clear();
      }

      private void init( IDirIdentity[] contextList, IDirElement[] objectList )
      {
         for( int i=0; i < contextList.length; i++ )
         {
            String fullname = contextList[i].getName();
            try
            {
               // Subdirectories are reported with Context's class name under their last path
               // component. Names that EntityName cannot parse are left out.
               set.add( new NameClassPair( new EntityName( fullname ).getBaseName(), CONTEXT_CLASSNAME ) );
            }
            catch( Exception ex )
            {

            }
         }

         for( int i=0; i < objectList.length; i++ )
         {
            String fullname = objectList[i].getIdentity().getName();
            IAttributeSet attrs = objectList[i].getAttributes();
            String className = (String) attrs.getAttribute( "classname" );
            try
            {
               set.add( new NameClassPair( new EntityName( fullname ).getBaseName(), className ) );
            }
            catch( Exception ex )
            {
            }
         }
      }

   }

   /**
    * Lists the contents of the current naming context. Each element of the enumeration
    * is of type NameClassPair.
    */
   public final NamingEnumeration list( Name name ) throws NamingException
   {
      if ( name == null )
         throw new InvalidNameException("Name object cannot be null");

      return list( name.toString() );
   }

   /**
    * Lists the contents of a context. The contents include the objects bound to the
    * context and any subcontexts (but not subsubcontexts), along with their classnames.
    * Each item in the enumeration is of type javax.naming.Binding.
    */
   public final NamingEnumeration listBindings( String name ) throws NamingException
   {
      String dsName = null;

      // Same name handling as list(String).
      if ( name.length() == 0 )
         dsName = m_fullCtxName;
      else
      {
         if ( !name.startsWith("/") )
            name = '/' + name;

         dsName = m_fullCtxName + name;
      }

      IDirIdentity[] contextList = null;
      IDirElement[] objectList = null;
      try
      {
            contextList = m_container.listDirectories( dsName );
            objectList = m_container.getAllElements( dsName );
      }
      catch( Exception ex )
      {
         throwNamingException( ex );
      }

      return new ObjectBindingEnumeration( contextList, objectList );
   }

   /**
    * Lists the contents of a context. The contents include the objects bound to the
    * context and any subcontexts (but not subsubcontexts), along with their classnames.
    * Each item in the enumeration is of type javax.naming.Binding.
    */
   public final NamingEnumeration listBindings( Name name ) throws NamingException
   {
      if ( name == null )
         throw new InvalidNameException("Name object cannot be null");

      return listBindings( m_parser.convertToString( name ) );
   }

   final class ObjectBindingEnumeration implements NamingEnumeration
   {
      HashSet set = new HashSet();
      Iterator m_iterator;

      ObjectBindingEnumeration(IDirIdentity[] contextList, IDirElement[] objectList)
      {
         init( contextList, objectList );
         m_iterator = set.iterator();
      }

      public boolean hasMore() throws NamingException
      {
         return hasMoreElements();
      }
      public Object next() throws NamingException
      {
         return nextElement();
      }
      public Object nextElement()
      {
         return m_iterator.next();
      }
      public boolean hasMoreElements()
      {
         return m_iterator.hasNext();
      }
      public void close()
      {
         set.clear();
      }
      private void init( IDirIdentity[] contextList, IDirElement[] objectList )
      {
         for( int i=0; i < contextList.length; i++ )
         {
            String fullname = contextList[i].getName();
            try
            {
               // Each subdirectory yields a live child context whose relative name is the full
               // name minus this context's prefix. For example, "/_MFContext/a/b" inside
               // "/_MFContext/a" gives "/b".
               set.add( new Binding( new EntityName( fullname ).getBaseName(), CONTEXT_CLASSNAME,
                                     new MFContext( MFContext.this, fullname.substring( m_fullCtxName.length() ) ) ) );
            }
            catch( Exception ex )
            {
            }
         }

         for( int i=0; i < objectList.length; i++ )
         {
            String fullname = objectList[i].getIdentity().getName();
            String elmntType = objectList[i].getIdentity().getType();
            IAttributeSet attrs = objectList[i].getAttributes();
            String className = (String) attrs.getAttribute( "classname" );
            Object obj = null;
            try
            {
               // Objects are deserialized or built by their factory while the enumeration is
               // constructed. A failure drops only that entry; it does not fail the listing.
               if ( elmntType.equals( "SerializedObject" ) )
               {
                  byte[] bytes = (byte[]) attrs.getAttribute( "data" );
                  obj = ObjHelper.deserializeObject( bytes );
               }
               else
               if ( elmntType.equals( "ReferenceObject" ) )
                  obj = getBindedRefObject(objectList[i], fullname );

               // Element types other than the two above are bound with a null object.
               set.add( new Binding( new EntityName( fullname ).getBaseName(), className, obj ) );
            }
            catch( Exception ex )
            {
            }
         }
      }
   }

   /**
    * Not supported; this context is read-only.
    */
   public final void destroySubcontext( String name ) throws NamingException, ContextNotEmptyException
   {
      throw new OperationNotSupportedException( "This Context does not support modifying the store" );
   }
   /**
    * Checks the name and delegates to destroySubcontext(String).
    */
   public final void destroySubcontext( Name name ) throws NamingException
   {
      if( (name == null) || (name.toString().length() == 0) )
         throw new NamingException("Cannot destroy subcontext with an empty name");

      destroySubcontext( m_parser.convertToString( name ) );
   }
   /**
    * Checks the name and delegates to createSubcontext(String).
    */
   public final Context createSubcontext(Name name) throws NamingException, NameAlreadyBoundException, CommunicationException
   {
      if( (name == null) || ( name.toString().length() == 0) )
         throw new NamingException("Cannot create subcontext with an empty name");

      return createSubcontext( m_parser.convertToString( name ) );
   }
   /**
    * Not supported; this context is read-only.
    */
   public final Context createSubcontext(String name) throws NamingException, NameAlreadyBoundException, CommunicationException
   {
      throw new OperationNotSupportedException( "This Context does not support modifying the store" );
   }
   /**
    * Retrieves the named object; links are not followed, so this is the same as lookup.
    */
   public final Object lookupLink( String name ) throws NamingException
   {
      return lookup( name );
   }
   /**
    * Retrieves the named object; links are not followed, so this is the same as lookup.
    */
   public final Object lookupLink( Name name ) throws NamingException
   {
      return lookupLink( m_parser.convertToString(name) );
   }
   /**
    * Gets the parser associated with the named context.
    */
   public final NameParser getNameParser( String name ) throws NamingException
   {
       return( m_parser );
   }
   /**
    * Gets the parser associated with the named context.
    */
   public final NameParser getNameParser( Name name ) throws NamingException
   {
       return( m_parser );
   }
   /**
    * Composes the name of this context with a name relative to this context.
    */
   public final String composeName( String name, String prefix ) throws NamingException
   {
      if( (name.length() == 0) || (prefix.length() == 0) )
         throw new NamingException("Names can't be empty");

      // The prefix comes first, then the name, e.g. prefix "a" and name "b" give "a/b" in the
      // parser's syntax.
      return composeName(m_parser.parse( name ), m_parser.parse( prefix )).toString();
   }
   /**
    * Composes the name of this context with a name relative to this context.
    */
   public final Name composeName( Name name, Name prefix ) throws NamingException
   {
      if( (name==null) || (prefix==null) )
         throw new NamingException("Names can't be empty");

      //work on a copy so the passed prefix is not modified
      Name composition = (Name) (prefix.clone());
      composition.addAll( name );

      return( composition );
   }
   /**
    * Not supported; always throws.
    */
   public final Object addToEnvironment( String propName, Object propVal ) throws OperationNotSupportedException
   {
      throw new OperationNotSupportedException("addToEnvironment");
   }
   /**
    * Not supported; always throws.
    */
   public final Object removeFromEnvironment( String propName ) throws OperationNotSupportedException
   {
      throw new OperationNotSupportedException("addToEnvironment");
   }

   /**
    * Retrieves the environment in effect for this context. We always return an empty table.
    */
   public final Hashtable getEnvironment() throws NamingException
   {
      return (new Hashtable());
   }

   /**
    * Get the full name of this Context's name.
    * 
    * The name returned in this method should make sense when amending to a natural
    * URL to make a complete URL.
    */
   public String getNameInNamespace() throws NamingException
   {
      // The root context has an empty name in the namespace.
      if ( m_fullCtxName.equals( "/_MFContext" ) )
         return( "" );
      else
         //
         // e.g., /_MFContext/xxx/yyy => xxx/yyy
         //
         return( m_fullCtxName.substring( 1 + "_MFContext".length() + 1) );
   }

   /**
    * Closes this context.
    */
   public void close() throws NamingException
   {
   }

   protected void finalize()
   {
      try
      {
         close();
      }
      catch( NamingException ex )
      {
      }
   }


   /**
    * Converts any exception to a NamingException through ObjHelper.
    */
   private void throwNamingException( Exception ex ) throws NamingException
   { 
      ObjHelper.throwNamingException( ex, m_verboseTracing );
   }
}
