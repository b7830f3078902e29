/*
 * Loads validator plugins, described by MF_VALIDATOR elements in the validators library folder,
 * and indexes them in a table keyed by element type joined to release version. The constructor
 * gets PluginInfo records from getAllPlugins and pluginFromElement, creates each class with
 * createValidatorPlugin and checks the version it reports. validate and runDeleteTriggers look up
 * each modification under its exact key and under three wildcard keys. They group the items by
 * validator identity and call each validator once with its whole group. If a plugin fails to load,
 * a no-op BadValidator takes the place of the missing validator so that validate still routes
 * unmatched elements through a validator.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceTriggerException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceValidationException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class manages the validation plugins for a directory service.
 */
final class TriggerValidator implements  IValidationConstants, IDebuggingMasks     
{
    /**
     * Validators declared for version 101 are also registered under 100 and 99, so that elements
     * of those older versions reach them.
     */
    private static final String CONFIG_VERSION_101="101";
    private static final String CONFIG_VERSION_100="100";
    private static final String CONFIG_VERSION_99="99";
    
    // runtime information about the validation plugins
    // String -> ArrayList of validators, keyed by element type and release version
    private HashMap m_validationMethodsTable;
    /**
     * Directory service that is used to load plugin classes, read library elements, write log
     * messages and build the contexts handed to validators.
     */
    private DirectoryService m_ds;
    /**
     * Assigned only in the constructor, when the first plugin fails to load. Once it is set,
     * validate sends modifications that match no validator to it, instead of skipping them.
     */
    private IValidator m_badValidator= null; 
    
    /**
     * The whole table is built here, so every validate or runDeleteTriggers call sees the plugin
     * set that existed when this object was created.
     */
    TriggerValidator(DirectoryService ds)
    {
       m_ds = ds;   
       
       // build the table of validation plugins
       m_validationMethodsTable = new HashMap();
       PluginInfo[] pluginList = getAllPlugins();
       for ( int i = 0; i < pluginList.length; i++ )
       {
          IValidator validator = null;
          try
          {
             // A failure to load or instantiate the class, or a type that does not implement
             // IValidator, lands in the catch below just as a version mismatch does.
             validator = createValidatorPlugin( pluginList[i].m_className, pluginList[i].m_classpath);
                
             // check the plugin version number
             String pluginReleaseVersion = validator.getReleaseVersion();
             // The version the plugin reports must equal its element's RELEASE_VERSION attribute.
             // An element without that attribute carries "?", so its plugin fails here unless it
             // reports "?" too.
             if (pluginReleaseVersion==null || pluginReleaseVersion.length()==0)
             {
                throw new Exception("The validation plugin version is missing.");
             }
             else if (!pluginReleaseVersion.equals(pluginList[i].m_releaseVersion))
             {
                throw new Exception("Plugin version mismatch - " + pluginReleaseVersion);
             }
          }
          catch (Exception e)
          {
             // The warning is skipped when MQ_UPGRADE is "true", or when the loading_validators
             // property contains the trimmed classpath.
             String upgradeFlag = System.getProperty("MQ_UPGRADE");
             String loadingValidators = System.getProperty("loading_validators");
             String trimmedClasspath = null;
             // Only classpaths longer than 11 characters are trimmed. With a null or shorter
             // classpath, trimmedClasspath stays null and the loading_validators check cannot
             // suppress the warning.
             if ( pluginList[i].m_classpath != null &&  pluginList[i].m_classpath.length() > 11 )
             {
                // skip the first 11 characters of the classpath
                trimmedClasspath=  pluginList[i].m_classpath.substring( 11 );
             }
             if (( upgradeFlag==null || !(upgradeFlag.equals("true"))) &&
                  ( loadingValidators == null ||
                     trimmedClasspath == null ||
                     loadingValidators.indexOf( trimmedClasspath ) == -1 ))
             {
                m_ds.logWarningMessage("Could not load validator "+ 
                                        pluginList[i].m_className + " for release version " + 
                                        pluginList[i].m_releaseVersion + "trace follows...", e);
             }                                                    

             // still record the fact that there was a corrupted validator
             if ( m_badValidator == null )
             {
                // One BadValidator is shared, however many plugins fail.
                m_badValidator= new BadValidator();
                m_validationMethodsTable.put("_MF_MISSING_VALIDATOR", m_badValidator);
             }
             // A plugin that failed is never added under any element type.
             continue;
          }         
           
          // A null list is treated as empty, so the plugin loads but is registered under no key.
          String[] elementTypes = validator.getElementTypesValidated();
          if (elementTypes==null)
           elementTypes = IEmptyArray.EMPTY_STRING_ARRAY;
          
          // now associate this validator with the element-types
          associateTypesWithValidator( elementTypes, pluginList[i].m_releaseVersion,validator );
          // For example, a validator of type "X" at version 101 is stored under "X101", "X100" and
          // "X99".
          if ( pluginList[i].m_releaseVersion.equals(CONFIG_VERSION_101)) 
          {
             associateTypesWithValidator( elementTypes, CONFIG_VERSION_100,validator );
             associateTypesWithValidator( elementTypes, CONFIG_VERSION_99, validator );
          }
       }
    }
    
    /**
     * Returns null when the element has no VALIDATION_CLASS attribute or when reading its
     * attributes throws, so getAllPlugins drops that element.
     */
    private PluginInfo pluginFromElement( IElement pluginElement )
    {
       String validationClass = "";
       String releaseVersion = "";
       try
       {
          IAttributeSet pluginAttributes = pluginElement.getAttributes();
    
          // "Validation class": attribute value     (class to be loaded)
          validationClass = (String) pluginAttributes.getAttribute("VALIDATION_CLASS");
          if (validationClass==null)
          {
             return null;
          }
    
          // "RELEASE_VERSION" value
          releaseVersion = (String) pluginAttributes.getAttribute("RELEASE_VERSION");
          if (releaseVersion==null)
          {
             m_ds.logMessage("Element " + pluginElement.getIdentity().getName() + 
                             " does not have a release version attribute.");
             // A placeholder version that lets the plugin record be built. The constructor's
             // version check then decides whether the plugin is accepted.
             releaseVersion = "?";
          }
    
          // build the classpath for the validator archives
          String classpath = DirectoryService.listToClasspath((IAttributeList) pluginAttributes.getAttribute("VALIDATOR_ARCHIVES"));
    
          // An empty archive list becomes a null classpath, and the constructor passes that null
          // on to loadClass.
          return new PluginInfo( validationClass, (classpath.length() > 0) ? classpath : null, releaseVersion );
       }
       catch (Exception e)
       {
          // The same upgrade flag as in the constructor hides this warning while an upgrade is
          // running.
          String upgradeFlag = System.getProperty("MQ_UPGRADE");
          if (upgradeFlag==null || !(upgradeFlag.equals("true")))
          {
             m_ds.logWarningMessage("Could not load validator "+validationClass + 
                                " for release version " + releaseVersion + ", trace follows...", e);
          }
          return null;
       }
    }

    /**
     * Returns an empty array when the validators folder cannot be listed. A failure to read one of
     * the listed elements throws IllegalStateException out of the constructor instead.
     */
    private PluginInfo[] getAllPlugins()
    {
       // list all of the elements with type "MF_VALIDATOR"
       IElementIdentity[] libraryElements= null;
       
       try
       {
          libraryElements = m_ds.listElements("/_MFLibrary/validators");
       }
       catch (DirectoryServiceException e)
       {
          // no plugins installed
          return new PluginInfo[0];
       }
       ArrayList list = new ArrayList();

       for (int i=0; i<libraryElements.length; i++)
       {
          // get a copy of the element
          IElement pluginElement = null;
          try
          {
             // Each listed element is read before its type is checked, so a read failure of any
             // element, validator or not, aborts the whole scan.
             pluginElement = m_ds.getElement(libraryElements[i].getName(), false);
          }
          catch (DirectoryServiceException e)
          {
             throw new IllegalStateException(e.toString());
          }
          
          // Elements of other types in the folder are ignored.
          if ( libraryElements[i].getType().equals("MF_VALIDATOR"))
          {
             // create a new validator out of this plugin
             PluginInfo pluginInfo = pluginFromElement(pluginElement);
             if ( pluginInfo != null )
             {
                list.add(pluginInfo);
             }
          }
       }
       PluginInfo[] pluginList = new PluginInfo[list.size()];
       list.toArray(pluginList);
       return pluginList;
    }
    
    /**
     * Appends to the existing list for each key and never replaces it, so several plugins can
     * share one type and version. One plugin can appear in a list more than once if it names the
     * same type twice.
     */
    private void associateTypesWithValidator(String[] elementTypes, String releaseVersion, 
                                             IValidator validator )
    {
       for (int j=0; j<elementTypes.length; j++)
       {
          ArrayList typeValidatorList = 
                                    (ArrayList) m_validationMethodsTable.get(elementTypes[j] + releaseVersion);

          if (typeValidatorList==null)
          {
             typeValidatorList = new ArrayList();
          }

          typeValidatorList.add(validator);
          m_validationMethodsTable.put(elementTypes[j] + releaseVersion, typeValidatorList);
          m_ds.logDebugMessage(512, 
                               "Validate: " + elementTypes[j] + 
                               "  version: " + releaseVersion + 
                               "  by: " + validator.getClass().getName() );
       }
    }
    
    /**
     * 
     * @param list the modifications to process
     * @throws DirectoryServiceException
     */
    void runDeleteTriggers( ArrayList list ) 
       throws DirectoryServiceException
    {
       // sort the elements into groups based on which validator will be called
       HashMap validationGroups = new HashMap();
       HashMap validators = new HashMap();
       for (int i = 0; i < list.size(); i++)
       {
          ModificationItem modItem = (ModificationItem)list.get(i);
          // only deletions are handled here
          if ( modItem.getChangeType() != 2 )
          {
             continue;
          }
                  
          // use the element type and release version to look up the plugin.
          IElementIdentity modID = modItem.getModificationID();
          String validatorID = modID.getType() + modID.getReleaseVersion();
          ArrayList modValidators = new ArrayList();
          ArrayList validatorsAL = (ArrayList)m_validationMethodsTable.get(validatorID);
          if (validatorsAL != null)
          {
             modValidators.addAll(validatorsAL);
          }
          
          // Besides the exact key, validators registered under "**", "*" plus the version, and the
          // type plus "*" also apply. These keys arise from plugins that declare "*" as their type
          // or release version.
          validatorsAL = (ArrayList)m_validationMethodsTable.get("**");
          if (validatorsAL != null)
          {
             modValidators.addAll(validatorsAL);
          }
          
          validatorsAL = (ArrayList)m_validationMethodsTable.get("*" + modID.getReleaseVersion());
          if (validatorsAL != null)
          {
             modValidators.addAll(validatorsAL);
          }
          
          validatorsAL = (ArrayList)m_validationMethodsTable.get(modID.getType() + "*");
          if (validatorsAL != null)
          {
             modValidators.addAll(validatorsAL);
          }

          if ( modValidators.isEmpty() )
          {
             // this element has no validators associated with it.
             continue;
          }
          
          Iterator validatorsIt =  modValidators.iterator();
          while ( validatorsIt.hasNext() )
          {
             IValidator validator = (IValidator)validatorsIt.next();
             // Groups are keyed by the validator's declared types, version and class, not by the
             // object itself. Instances that match on all three share one group, and only the
             // first instance seen is called.
             validatorID = constructValidatorID( validator );
             
             ArrayList vGroup;
             vGroup = (ArrayList)validationGroups.get(validatorID);
             if ( vGroup == null )
             {
                vGroup = new ArrayList();
                validationGroups.put( validatorID, vGroup);
                validators.put( validatorID, validator);
             }
             // A missing before image adds nothing, but the group has already been created, so
             // onDelete can receive an empty array.
             IDirElement beforeImage = (IDirElement)modItem.getBeforeImage();
             if ( beforeImage != null )
             {
                vGroup.add(beforeImage);
             }
          }
       }
                  
       // For each group of elements to be validated, run the associated 
       // validation trigger.
       Iterator iterator =  validationGroups.keySet().iterator();
       while ( iterator.hasNext() )
       {
          String validatorID = (String)iterator.next();
          ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
          IValidator validator = (IValidator)validators.get(validatorID);
          
          IDirElement[] beforeImages = new IDirElement[vGroup.size()];
          vGroup.toArray(beforeImages);
          try
          {
             // Each group gets its own context. The first Throwable is wrapped together with the
             // group key, and groups not yet run are abandoned. HashMap iteration order is not
             // defined, so which groups have already run at that point is not fixed.
             validator.onDelete( new TriggerDSContext( m_ds ), beforeImages );
          }
          catch ( Throwable t )
          {
             throw new DirectoryServiceTriggerException( validatorID, t );
          }
       }
    }

    /**
     * 
     * @param list the modifications to validate
     * @throws DirectoryServiceException
     */
    void validate( ArrayList list, boolean isImportTransaction ) 
       throws DirectoryServiceException
    {
       // sort the elements into groups based on which validator will be called
       HashMap validationGroups = new HashMap();
       HashMap validators = new HashMap();
       for (int i = 0; i < list.size(); i++)
       {
          // Unlike runDeleteTriggers, every change type is validated here, and the whole
          // modification item is passed rather than only its before image.
          ModificationItem modItem = (ModificationItem)list.get(i);
          
          // use the element type and release version to look up the plugin.
          IElementIdentity modID = modItem.getModificationID();
          String validatorID = modID.getType() + modID.getReleaseVersion();
          ArrayList modValidators = new ArrayList();
          ArrayList validatorsAL = (ArrayList)m_validationMethodsTable.get(validatorID);
          if (validatorsAL != null)
          {
             modValidators.addAll(validatorsAL);
          }
          
          validatorsAL = (ArrayList)m_validationMethodsTable.get("**");
          if (validatorsAL != null)
          {
             modValidators.addAll(validatorsAL);
          }
          
          validatorsAL = (ArrayList)m_validationMethodsTable.get("*" + modID.getReleaseVersion());
          if (validatorsAL != null)
          {
             modValidators.addAll(validatorsAL);
          }
          
          validatorsAL = (ArrayList)m_validationMethodsTable.get(modID.getType() + "*");
          if (validatorsAL != null)
          {
             modValidators.addAll(validatorsAL);
          }
          
          
          // When no plugin matches and a plugin failed to load, the item goes to the BadValidator
          // group, whose key comes from constructValidatorID with null types and version "0".
          if ( modValidators.isEmpty() )
          {
             if ( m_badValidator == null )
             {
                // this element has no validators associated with it.
                continue;
             }
             
             // create a validator group for the bad validator that was 
             // encountered when the table was initialized.
             modValidators.add(m_badValidator);
          }

          Iterator validatorsIt =  modValidators.iterator();
          while ( validatorsIt.hasNext() )
          {
             IValidator validator = (IValidator)validatorsIt.next();
             validatorID = constructValidatorID( validator );
             
             ArrayList vGroup;
             vGroup = (ArrayList)validationGroups.get(validatorID);
             if ( vGroup == null )
             {
                vGroup = new ArrayList();
                validationGroups.put( validatorID, vGroup);
                validators.put( validatorID, validator);
             }

             // Each validator gets the item once for every time it appears in modValidators.
             vGroup.add(modItem);
          }
       }
                  
       // For each group of elements to be validated, run the associated 
       // validation trigger.
       Iterator iterator =  validationGroups.keySet().iterator();
       while ( iterator.hasNext() )
       {
          String validatorID = (String)iterator.next();
          ArrayList vGroup = (ArrayList)validationGroups.get(validatorID);
          IValidator validator = (IValidator)validators.get(validatorID);
          
          if ( validator == null )
          {
             validator  = m_badValidator;
          }
          
          ModificationItem[] modifications = new ModificationItem[vGroup.size()];
          vGroup.toArray(modifications);
          try
          {
             // The import flag is handed to the validator through the context, so each validator
             // can see whether it runs inside an import transaction.
             validator.validate( new ValidationDSContext( m_ds, isImportTransaction), modifications );
          }
          catch ( Throwable t )
          {
             // The stack trace is printed before the Throwable is wrapped with the group key, and
             // the remaining groups are not run.
             t.printStackTrace();
             throw new DirectoryServiceValidationException( validatorID, t );
          }
       }
    }
    
    /**
     * Joins the declared types, the release version and the Class object's toString. For example,
     * types {"A","B"}, version "101" and class p.V give "AB101class p.V". With null types only the
     * version and class are used.
     */
    private String constructValidatorID( IValidator validator )
    {
       String[] types = validator.getElementTypesValidated();
       String ID = "";
       
       if ( types != null )
       {
          for (int i = 0; i < types.length; i++)
          {
             ID += types[i];
          }
       }
       ID += validator.getReleaseVersion();
       ID += validator.getClass();
       return ID;
    }
    
    /**
     * Holds one validator element's class name, archive classpath (null when there are no
     * archives) and release version, carried from getAllPlugins to the constructor.
     */
    private static class PluginInfo
    {
       PluginInfo( String className, String classpath, String releaseVersion )
       {
          m_className = className;
          m_classpath = classpath;
          m_releaseVersion = releaseVersion;
       }
       String m_className;
       String m_classpath;
       String m_releaseVersion;
    }
    
    /**
     * Creates validator plugin
     * 
     * @param className class name
     * @param classpath classpath
     * @return created instance of IValidator
     * @throws Exception indicates any error occured during creating
     */
    private IValidator createValidatorPlugin(String className, String classpath) throws Exception
    {
       // newInstance needs an accessible no-argument constructor. Its exceptions, along with any
       // thrown by loadClass, propagate to the constructor's catch.
       Object validator = m_ds.loadClass(className,classpath).newInstance();
       if ( !(validator instanceof IValidator) )
       {
          throw new Exception(className + " must implement the 'IValidator' interface.");
       }
       return (IValidator)validator;
    }
   
    /**
     * Does nothing in validate and onDelete, and declares no element types, so the constructor
     * only registers it under its own fixed key and never by type.
     */
    static class BadValidator implements IValidator
    {
       public String getReleaseVersion()
       {
          return "0";
       }
       
       public void validate( IValidationDSContext dsContext, IValidationElementChange[] changes )
          throws Exception
       {
          // nothing.
       }

       public String[] getElementTypesValidated()
       {
          return null;
       }

       public void onDelete( ITriggerDSContext dsContext, IDirElement[] changes )
          throws DirectoryServiceException
       {
          // nothing.
       }   
    }
}
