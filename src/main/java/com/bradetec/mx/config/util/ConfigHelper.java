package com.bradetec.mx.config.util;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFProxyException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigBeanFile;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.impl.Util;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * Helper class for use on the client to manage configuration
 */
public class ConfigHelper {
    
    public static final String		MA_SYSTEM	= "SYSTEM"; //$NON-NLS-1$
    public static final String		FOLDER_SYSTEM	= "/System"; //$NON-NLS-1$
    
    
    
    public static IConfigBean createBean(IConfigServer server, String newName, String type,
    		String configVersion, String productVersion) throws ConfigServiceException {
    	return createBean(server, newName, type, configVersion, productVersion, false);
    }

    
    
    /**
     * Creates the bean and stamps TYPE, PRODUCT_VERSION and CONFIG_VERSION meta-attributes;
     * TEMPLATE_TYPE is added only for templates.
     */
    public static IConfigBean createBean(IConfigServer server, String newName, String type,
    		String configVersion, String productVersion, boolean isTemplate) throws ConfigServiceException {
        
        IConfigBean bean = server.createConfigBean(newName, type, configVersion, isTemplate);
        
        HashMap metaMap = new HashMap();
        metaMap.put("TYPE", type);
        metaMap.put("PRODUCT_VERSION", productVersion);
        metaMap.put("CONFIG_VERSION", configVersion);
        
        if (isTemplate) {
        	metaMap.put("TEMPLATE_TYPE", "prototype");
        }
        
        bean.setMetaAttributes(metaMap);
        
        return bean;
    }

    
    public static IConfigBean createPrototypeBean(IConfigBean regularBean, String newName)
    throws ConfigServiceException {
        // The prototype takes the source bean's meta-attributes with TEMPLATE_TYPE set to
        // "prototype", so it is recognisable as a template.
        IConfigBean prototypeBean= (IConfigBean)regularBean.createPrototype(newName);
        
        Map metaMap = regularBean.getMetaAttributes();
        // This put writes into the map returned by the source bean before it is converted for the
        // new bean.
        metaMap.put("TEMPLATE_TYPE", "prototype");
        prototypeBean.setMetaAttributes(Util.mapToHashMap(metaMap));
        
        return prototypeBean;
    }
    
    
    public static IConfigBean createInstanceBean(IConfigPrototype prototypeBean, String newName)
    throws ConfigServiceException {
        IConfigBean instanceBean= (IConfigBean)prototypeBean.newInstance(newName);

        Map metaMap = ((IConfigBean)prototypeBean).getMetaAttributes();
        // Instances get the prototype's meta-attributes with TEMPLATE_TYPE overridden to
        // "instance".
        metaMap.put("TEMPLATE_TYPE", "instance");
        instanceBean.setMetaAttributes(Util.mapToHashMap(metaMap));
        
        return instanceBean;
    }
    
    
    public static IConfigBean copyBean(IConfigBean inBean, String newName) throws ConfigServiceException {
    	try {
    		//
    		// Do the copy
    		//
    		IConfigBean outBean = null;

			// Prototype instances are copied through clonePrototypeInstance so the copy stays
			// linked to its prototype; other beans are cloned and then renamed.
			if (inBean.isPrototypeInstance()){
				outBean = (IConfigBean)inBean.clonePrototypeInstance(newName);
			} else {
				outBean = (IConfigBean)inBean.clone();
				outBean.setName(newName);
			}

			// Meta-attributes are copied after the structural copy, so the new bean carries the
			// source's TYPE and version entries.
			Map metaMap = inBean.getMetaAttributes();
			outBean.setMetaAttributes(Util.mapToHashMap(metaMap));

			return outBean;
		} catch (Throwable e) {
			// Rethrows the caught throwable unchanged, so checked exceptions other than
			// ConfigServiceException reach the caller without being wrapped or declared.
			throw sneakyThrow(e);
		} 
    }
    
    
    /**
     * build a path id from components.  This is useful because tree ids such as
     * "Resources/Connectivity Agents/MyConnectivityAgent/My HTTP Adapter could be 
     * generated by calling buildPath("Resources/Connectivity Agents/MyConnectivityAgent/", "My HTTP Adapter".
     * 
     * @param base the path to start with
     * @param name the child name to add to the path
     * 
     * @return the completed path.
     */
    public static String buildPath(String base, String name) {
        // Adds a separator only when base lacks one, e.g. ("a/b", "c") and ("a/b/", "c") both give
        // "a/b/c".
        StringBuffer sb = new StringBuffer(base);
        
        if (!base.endsWith("/")) { //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
        }
        return sb.append(name).toString();
    }

    
    /**
     * A general helper method to create attribute maps and lists
     */
    public static Object createChild(IAttributeMap top, IConfigPath childPath) {
        Object   child = null;
        try {
                IAttributeDescription ad = top.getAttributeDescription().getAttributeDescription(childPath);
                IConfigPath parentPath = ConfigFactory.createConfigPath(childPath);
                // Dropping the last component gives the parent path; an empty result means the
                // child hangs directly off top.
                parentPath.removeComponent(childPath.size() - 1);
                
                IAttributeMap parent = (parentPath.size() == 0) ? top :
                                (IAttributeMap)top.getAttribute(parentPath);
                // Only map and list attributes are created; any other attribute type leaves the
                // result null.
                if (ad.getType().equals(IAttributeMap.class)) {
                        child = parent.createAttributeMap(childPath.getLastComponent());
                }
                else if (ad.getType().equals(IAttributeList.class)) {
                        child = parent.createAttributeList(childPath.getLastComponent());
                }
        }
        catch (ConfigServiceException e) {
                // Failures are printed and swallowed, so callers see null rather than an
                // exception.
                e.printStackTrace();
        }
        return child;
    }
    
    /**
     * Utility method for rethrowing non-ConfigServiceException exceptions 
     * as ConfigServiceExceptions.  If the exception is itself a ConfigServiceException
     * it is simply rethrown. Otherwise, it is wrapped in new ConfigServiceException.
     * 
     * @param message
     * @param e
     * @throws ConfigServiceException
     */
    public static void throwConfigServiceException(String message, Exception e) 
            throws ConfigServiceException {
        if (e instanceof ConfigServiceException) {
            throw (ConfigServiceException)e;
        }
        else {
            throw new ConfigServiceException(message, e);
        }        
    }
    
	/**
	 * Utility for building Java method names from XML tag names.
	 * 
	 * Class name generation rules:
	 *  1. If tag contains only UPPERCASE characters and '_', instead make words delimited by words startin with Capitals.
	 *  2. Else, capitalize first letter of tag.
	 *
	 * @param  name  name of the XML tage
	 * 
	 * @return String cleansed tag.
	 */

	public static String generateName(String name) {
        // Mixed-case names only get their first letter capitalised, e.g. "myTag" gives "MyTag"; an
        // empty name fails at setCharAt.
        if(!name.equals(name.toUpperCase())) {
			StringBuffer    token = new StringBuffer(name);
			token.setCharAt(0, Character.toUpperCase(token.charAt(0)));
		
			return token.toString();
		}
		
		// All-uppercase names are split on '_' and each word title-cased, e.g. "MAX_SIZE" gives
		// "MaxSize"; runs of '_' produce no empty words.
		StringBuffer    buffer = new StringBuffer();
		StringTokenizer st = new StringTokenizer(name,"_");

		while (st.hasMoreTokens()) {
			StringBuffer tok = new StringBuffer(st.nextToken().toLowerCase());
			tok.setCharAt(0, Character.toUpperCase(tok.charAt(0)));
			buffer.append(tok);
		}
		
		return buffer.toString();		
	}

    /**
     * Compares if two maps are equivalent (recurses down XBean structures). It ignores
     * MF meta-attributes.
     */
    public static boolean isEqual(IAttributeMap data1, IAttributeMap data2) {
        // Only keys of data1 are walked, so extra keys present only in data2 do not make the maps
        // unequal.
        for (Iterator i = data1.keySet().iterator(); i.hasNext();) {
            String  attributeName = (String)i.next();
            
            // ignore MF meta attributes
            if (attributeName.startsWith("_MF")) {
            	continue;
            }
            
            Object obj1 = null;
            Object obj2 = null;
            // A lookup that throws is treated as a null value, so it matches a missing or null
            // entry on the other side.
            try {
            	obj1 = data1.get(attributeName);
            } catch(ConfigServiceRuntimeException e) {
            }
            try {
            	obj2 = data2.get(attributeName);
            } catch(ConfigServiceRuntimeException e) {
            }

            if (!doIsEqual(obj1, obj2)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Compares if two lists are equivalent (recurses down XBean structures)
     */
    public static boolean isEqual(IAttributeList data1, IAttributeList data2) {
        // Only data1's length is walked; a longer data2 still compares equal, and a shorter one
        // yields null for missing positions.
        for (int i=0; i < data1.size(); i++) {
        	Object obj1 = null;
        	Object obj2 = null;
        	try {
        		obj1 = data1.get(i);
        	} catch (ConfigServiceRuntimeException e) {
        	}
        	try {
        		obj2 = data2.get(i);
        	} catch (ConfigServiceRuntimeException e) {
        	}
        	  
        	if (!doIsEqual(obj1, obj2)) {
                return false;
            }
        }
        
        return true;
    }
    
    protected static boolean doIsEqual(Object obj1, Object obj2) {
  	  if (obj1 == null && obj2 == null) {
        return true;
  	  } else if (obj1 == null || obj2 == null) {
        return false;
  	  } else if (!(obj1 instanceof IConfigElement && obj2 instanceof IConfigElement) &&
  	             !(obj1 instanceof IConfigPrototype && obj2 instanceof IConfigPrototype)) {
        if (!obj1.getClass().equals(obj2.getClass())) {
          return false;
        }
      }
      
      // Maps and lists are compared structurally by recursion; everything else falls back to
      // equals.
      if (obj1 instanceof IAttributeMap) {
        if (!isEqual((IAttributeMap)obj1, (IAttributeMap)obj2)) {
            return false;
        }
      }
      else if (obj1 instanceof IAttributeList) {
          if (!isEqual((IAttributeList)obj1, (IAttributeList)obj2)) {
              return false;
          }
      }
      else if (!obj1.equals(obj2)) {
          return false;
      }
      
      return true;
    }

    public static boolean isInstanceOf(IConfigBean instance, IConfigBean prototype) {
    	 if (!instance.isPrototypeInstance()){
           return false;
         } 
    	 
    	 // Compares by reference, so the same prototype loaded twice as separate objects does not
    	 // match.
    	 return instance.getPrototype() == prototype;
    }

    private static final List getInstancesList(IConfigPrototype prototype) throws ConfigServiceException {
      ArrayList list = new ArrayList();
      Iterator i = prototype.getPrototypeInstances().iterator();
      while (i.hasNext()){
      	Object instance = i.next();
      	// Null entries from the prototype's instance collection are dropped.
      	if (instance != null) {
      		list.add(instance);
      	}
      }
      
      return list;
    }
      
    public static final IConfigElement [] getInstancesOf(IConfigPrototype prototype) throws ConfigServiceException {
      List iList = getInstancesList(prototype); 
  		return (IConfigElement [])iList.toArray(new IConfigElement[iList.size()]);
    }

    public static final IConfigBean [] getBeanInstancesOf(IConfigPrototype prototype) throws ConfigServiceException {
      List iList = getInstancesList(prototype); 
  		return (IConfigBean [])iList.toArray(new IConfigBean[iList.size()]);
    }

    public static final IConfigBean loadConfigBean(IConfigServer server, IConfigBean bean) throws ConfigServiceException {
      return (IConfigBean)server.loadConfigElement(bean.getName());
    }

    public static final IConfigBean [] loadConfigBean(IConfigServer server, IConfigBean [] bean) throws ConfigServiceException {
        IConfigBean [] res = new IConfigBean[bean.length];
        for (int i=0; i < bean.length; i++) {
            res[i] = (IConfigBean)server.loadConfigElement(bean[i].getName());
        }

        return res;
    	
    }
    
    /**
     * Returned for attributes that are neither a list nor a map; next yields null instead of
     * throwing.
     */
    static class EmptyIterator implements Iterator {
		
		public boolean hasNext() {
			return false;
		}
		
		public Object next() {
			return null;
		}
		
		public void remove() {
		}
    	
    }
    
    public static Iterator getAttributeIterator(Object attribute) {
      if (attribute instanceof IAttributeList) {
    	  return ((IAttributeList) attribute).listIterator();
      } else if (attribute instanceof IAttributeMap) {
    	  return ((IAttributeMap) attribute).keySet().iterator();
      }
      
      return new EmptyIterator();
    }
    
    /**
     * For a map the iterator yields keys, so the key is resolved to its value; for a list the
     * element itself is returned.
     */
    public static Object getNextAttribute(Object attribute, Iterator i) {
      Object nextAttribute = i.next();
      
      if (attribute instanceof IAttributeList) {
        return nextAttribute;
      } else if (attribute instanceof IAttributeMap) {
        return ((IAttributeMap) attribute).getAttribute((String) nextAttribute);
      }
      
      return null;
    }

    /**
     * Returns the removed object, or null if nothing was removed or the container kind is not
     * recognised.
     */
    public static Object deleteAttribute(Object attribute, Object delObject) {
      Object res = null;
    	
      if (attribute instanceof IAttributeList) {
      	if (((IAttributeList) attribute).remove(delObject)) {
          res = delObject;
        }
      } else if (attribute instanceof IAttributeMap) {
        // find the entry by reference and remove it under its key
        for (Iterator i = ((IAttributeMap) attribute).keySet().iterator(); i.hasNext(); ) {
          String key = (String) i.next();
          Object entry = ((IAttributeMap) attribute).getAttribute(key);
          if (entry == delObject) {
          	res = ((IAttributeMap) attribute).remove(key);
          	break;
          }
        }
      }
      
      return res;
    }

    public static void addAttribute(Object attribute, Object addObject)  throws ConfigServiceException {
      if (attribute instanceof IAttributeList) {
      	((IAttributeList) attribute).addAttribute(addObject);
      } else if (attribute instanceof IAttributeMap) {
      	((IAttributeMap) attribute).setAttribute(ConfigFactory.createGUID(),addObject);
      }
    }

    public static void setAttribute(Object parent, Object key, Object value) throws ConfigServiceException {
      if (parent instanceof IAttributeList) {
		if (key != null) {
			if (key instanceof Integer) {
				Integer    index = (Integer)key;
				// A negative index appends to the list instead of replacing an element.
				if (index.intValue() >= 0) {
					((IAttributeList)parent).setAttribute(index.intValue(), value);
				}
				else {
					((IAttributeList)parent).addAttribute(value);
				}
			} else {
				throw new ConfigServiceException ("setAttribute on an AttributeList needs integer key: key was " + //$NON-NLS-1$
						key.getClass().getName()); 
			}
		} else {
			((IAttributeList)parent).addAttribute(value);
		}
      } else if (parent instanceof IAttributeMap) {
      	// Non-string keys are stored under their toString value; a null key gets a generated GUID.
      	if (key != null) {
      	  ((IAttributeMap)parent).setAttribute(key.toString(), value);
      	} else {
      	  ((IAttributeMap)parent).setAttribute(ConfigFactory.createGUID(),value);
      	}
      }
    }

  /**
   * Get the key for an object that is maintained by an AttributeMap or an AttributeList
   * If the value is not found they return null
   */
  public static Object getAttributeKey(Object parent, Object child) {
    if (parent instanceof IAttributeMap) {
	    final IAttributeMap map = (IAttributeMap) parent;
	    for (Iterator i = map.keySet().iterator(); i.hasNext();) {
		    final String mapKey = (String) i.next();
		    final Object mapValue = map.getAttribute(mapKey);
		    if (mapValue != null) {
		      // Matches by identity, so an equal but distinct object is not found.
		      if (mapValue == child){
		         return mapKey;
		      }
		    }
	    }
    } else if (parent instanceof IAttributeList) {
      final IAttributeList list = (IAttributeList) parent;
	    for (int i = 0; i < list.size(); i++) {
		    final Object listValue = list.getAttribute(i);
        if (listValue != null) {
           if (listValue == child){
              // List keys are returned as Integer indexes so they can be passed back to
              // setAttribute.
              return new Integer(i);
           }
        }
      }
    }
  	
  	return null;
  }       

  /**
   * Create a located version of the file. If the folder path is not created, it is
   * created. If the resource at the path location exists of a different kind, an 
   * exception is thrown. If it exists and it is the same kind of resource,
   * it is stored again.
   */
  public static void createFile(IConfigServer configServer, 
  		String dsPath,  
  		String user)
  throws ConfigServiceException {
	  try {
		  IConfigElement element = configServer.loadConfigElement(dsPath);
		  if (element != null) {
			  // An existing element of another kind is rejected; an existing file is stored again
			  // unchanged.
			  if (!(element instanceof IConfigBeanFile)) {
				  throw new ConfigServiceException("csu-import-file-exists", new Object[] {dsPath}); //$NON-NLS-1$
			  }
		  }
		  else {
			  // must make sure the folder exists
			  String parent = dsPath.substring(0, dsPath.lastIndexOf('/'));
			  if (parent != null && parent.length() > 0) {
				  // Creates any missing parent folders before the file is created in them.
				  configServer.createPath(parent, true);
			  }
			  element = configServer.createConfigBeanFile(dsPath, user);
			  HashMap meta = new HashMap();
			  meta.put("TYPE", "MF_FILE");
			  element.setMetaAttributes(meta);
		  }
		  configServer.storeConfigElement(element);		  
	  } catch (ConfigServiceException e) {
		  throw e;
	  } catch (Exception e) {
		  throw new ConfigServiceException("csu-import-file-failed", new Object[] {"na"}, e); //$NON-NLS-1$ //$NON-NLS-2$
	  } 	  
  }
  
  
  /**
   * Import the specified file to the location specified in the DS path. If the folder path is
   * not created, it is created. If the resource at the path location exists of a different kind,
   * an exception is thrown. If it exists and it is the same kind of resource, it is
   * overwritten if the overwrite flag is set.
   */
  public static void importFile(IConfigServer configServer, 
                                String dsPath,  
                                String fsPath,
                                String user,
                                boolean overwrite)
  throws ConfigServiceException {
      FileInputStream stream = null;
      try {
          stream = new FileInputStream(fsPath);
          IConfigElement element = configServer.loadConfigElement(dsPath);
          if (element != null) {
			  // An existing file is replaced only when overwrite is set; any other existing
			  // element is always rejected.
			  if (!(element instanceof IConfigBeanFile) ||
				  !overwrite) {
				  throw new ConfigServiceException("csu-import-file-exists", new Object[] {dsPath}); //$NON-NLS-1$
			  }              
          }
          else {
              // must make sure the folder exists
              String parent = dsPath.substring(0, dsPath.lastIndexOf('/'));
              if (parent != null && parent.length() > 0) {
                  configServer.createPath(parent, true);
              }
              element = configServer.createConfigBeanFile(dsPath, user);
              HashMap meta = new HashMap();
              meta.put("TYPE", "MF_FILE");
              element.setMetaAttributes(meta);
          }
          ((IConfigBeanFile)element).setContents(stream);
          configServer.storeConfigElement(element);
      } catch (ConfigServiceException e) {
          throw e;
      } catch (Exception e) {
          throw new ConfigServiceException("csu-import-file-failed", new Object[] {fsPath}, e); //$NON-NLS-1$
      } finally {
          if (stream != null) {
              try {
                  stream.close();
              } catch (Exception e) {
              }
          }
      }
  }
  
  /**
   * Break up a path into an array of the folders.
   * Example: /aa/bb/cc is returned as {/aa, /aa/bb, /aa/bb/cc)
   */
  public static String [] getOrderedFolders(String path) {
    List res = new ArrayList();
    StringTokenizer st = new StringTokenizer(path, "/", false); //$NON-NLS-1$
    StringBuffer sb = new StringBuffer();
    while(st.hasMoreTokens()) {
      // Each token extends the running prefix, e.g. "/aa/bb" gives {"/aa", "/aa/bb"}; repeated or
      // trailing '/' add no entries.
      sb.append('/');
      sb.append(st.nextToken());
      res.add(sb.toString());
    }
            
    return (String [])res.toArray(new String[res.size()]);
  }
  
  /**
   * Set the value of the meta-attribute with the specified key
   */
  public static void setMetaAttribute(IConfigServer server, String path, String key, String value) throws ConfigServiceException {
      Map map = null;
		try {
			// If reading the current meta-attributes fails, the error is passed to the caller and
			// nothing is written.
			map = server.getMetaAttributes(path);
		} catch (Exception e) {
			throwConfigServiceException("setMetaAttribute(" + path + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		map.put(key, value);
		server.setMetaAttributes(path, map);
  }
  
  /**
   * Check if the value of the attribute is unique within the folder.
   * 
   * @param configServer the configuration server that controls the folder
   * @param logicalPath the folder within which to check for uniqueness
   * @param attrKey the attribute XB path
   * @param attrValue the attribute value to be matched
   * 
   * @return true if the value is unique
   * @throws ConfigServiceException
   */
  public static boolean isAttrValueUniqueWithinFolder(IConfigServer configServer, String logicalPath, IConfigPath attrKey, String attrValue) throws ConfigServiceException {
	  return isAttrValueUniqueWithinFolder(configServer, logicalPath, attrKey.toString(), attrValue);
  }
  
  /**
   * Check if the value of the attribute is unique within the folder.
   * 
   * @param configServer the configuration server that controls the folder
   * @param logicalPath the folder within which to check for uniqueness
   * @param attrKey the attribute path
   * @param attrValue the attribute value to be matched
   * 
   * @return true if the value is unique
   * @throws ConfigServiceException
   */
  public static boolean isAttrValueUniqueWithinFolder(IConfigServer configServer, String logicalPath, String attrKey, String attrValue) throws ConfigServiceException {
	  try {
          EqualExpression ee = 
	        	new EqualExpression(new AttributeName(attrKey), attrValue);
          Where w = new Where(new BooleanExpression [] {ee});
          Query query = new Query().setFrom(new FromFolder(logicalPath)).setWhere(w);
          Set set = configServer.listConfigElements(query);
          // Any element already holding the value counts as a clash, including the one being
          // edited.
          return set.isEmpty();
	  } catch (Exception e) {
		  ConfigServiceException ee =  new ConfigServiceException("isAttrValueUniqueWithinFolder(" + logicalPath + ", " + attrKey + " = " + attrValue + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		  ee.setLinkedException(e);
		  throw ee;
	  }
  }

  /**
   * Check if the values of the attributes is unique within the folder.
   * 
   * @param configServer the configuration server that controls the folder
   * @param logicalPath the folder within which to check for uniqueness
   * @param beanName a bean name to exlude from search
   * @param attrKeys the attribute paths
   * @param attrValues the attributes value to be matched
   * 
   * @return true if the value is unique
   * @throws ConfigServiceException
   */
  public static boolean isAttrsValuesUniqueWithinFolder(IConfigServer configServer, String logicalPath, String beanName, String []attrKeys, String [] attrValues) throws ConfigServiceException {
	  try {
		  // All key/value pairs must match together; attrValues must be at least as long as
		  // attrKeys.
		  ArrayList booleanExpression = new ArrayList(attrKeys.length);
		  for (int i=0; i < attrKeys.length; i++) {
		    booleanExpression.add(new EqualExpression(new AttributeName(attrKeys[i]), attrValues[i]));
		  }
          Where w = new Where((BooleanExpression [])booleanExpression.toArray(new BooleanExpression[attrKeys.length]));
          Query query = new Query().setFrom(new FromFolder(logicalPath)).setWhere(w);
          Set set = configServer.listConfigElements(query);
          // The named bean is excluded so an element being edited does not clash with itself.
          if (beanName != null && set.contains(beanName)){
              set.remove(beanName);
          }
          return set.isEmpty();
	  } catch (Exception e) {
		  ConfigServiceException ee =  new ConfigServiceException("isAttrsValuesUniqueWithinFolder(" + logicalPath + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		  ee.setLinkedException(e);
		  throw ee;
	  }
  }

  public static String [] buildGroupNamesList(IConfigServer server, String path, String initialValue) {
      ArrayList list = new ArrayList();
      
      Query query = new Query().setFrom(new FromFolder(path));
      
      try {
    	  Set set = server.listConfigElements(query);
	      // add the initial value to select a null group
	      if (initialValue != null) {
	          // "<None>" is listed first whenever an initial value is supplied, so a null group
	          // can be chosen.
	          list.add("<None>"); //$NON-NLS-1$
	      }
	      
	      for (Iterator i = set.iterator(); i.hasNext(); ) {
	          String name = (String)i.next();
	          // Only the last path segment of each element is kept as its display name.
	          list.add(name.substring(name.lastIndexOf('/')+1));
	      }
      } catch (ConfigServiceException ce){
      	ce.printStackTrace();
      }
      String [] names = (String [])list.toArray(new String[list.size()]);

	  return names;
  }

  public static void printExceptionInfo(Throwable e) {
      PrintWriter pw = new PrintWriter(System.err);
      printExceptionInfo(e, pw, false);
  }

  public static void printExceptionInfo(Throwable e, PrintWriter pw) {
      printExceptionInfo(e, pw, false);
  }

  public static void printExceptionInfo(Throwable e, PrintWriter pw, boolean isCause) {
      // Proxy wrappers are unwrapped first so the underlying exception is printed instead of the
      // wrapper.
      if (e instanceof MFProxyException && ((MFProxyException)e).getActualException() != null) {
      	e = ((MFProxyException)e).getActualException();
      } else if (e instanceof MFProxyRuntimeException && ((MFProxyRuntimeException)e).getActualException() != null) {
      	e = ((MFProxyRuntimeException)e).getActualException();
      } else if (e instanceof ProxyRuntimeException && ((ProxyRuntimeException)e).getTargetException() != null) {
      	e = ((ProxyRuntimeException)e).getTargetException();
      }
    
      // Locks the writer so traces printed from several threads do not interleave.
      synchronized (pw) {
          if (isCause) {
            pw.print("Caused by: "); //$NON-NLS-1$
          }
          pw.println(e);
          StackTraceElement [] trace = e.getStackTrace();
          for (int i=0; i < trace.length; i++) {
              pw.println("\tat "+trace[i]); //$NON-NLS-1$
          }
          pw.flush();
      }
      
      // Follows exactly one linked or target exception per level, recursing with a "Caused by:"
      // prefix; the generic cause is used only when no specific link applies.
      if (e instanceof MgmtException && ((MgmtException)e).getLinkedException() != null) {
          printExceptionInfo(((MgmtException)e).getLinkedException(), pw, true);
      } else if (e instanceof ConfigServiceException && ((ConfigServiceException)e).getLinkedException() != null) {
          printExceptionInfo(((ConfigServiceException)e).getLinkedException(), pw, true);
      } else if (e instanceof MFException && ((MFException)e).getLinkedException() != null) {
          printExceptionInfo(((MFException)e).getLinkedException(), pw, true);
      } else if (e instanceof MFRuntimeException && ((MFRuntimeException)e).getLinkedException() != null) {
          printExceptionInfo(((MFRuntimeException)e).getLinkedException(), pw, true);
      } else if (e instanceof ReflectionException) {
          printExceptionInfo(((ReflectionException)e).getTargetException(), pw, true);
      } else if (e instanceof MBeanException) {
          printExceptionInfo(((MBeanException)e).getTargetException(), pw, true);
      } else if (e instanceof InvocationTargetException) {
          printExceptionInfo(((InvocationTargetException)e).getTargetException(), pw, true);
      } else if (e instanceof RuntimeOperationsException) {
          printExceptionInfo(((RuntimeOperationsException)e).getTargetException(), pw, true);
      } else if (e instanceof RuntimeMBeanException) {
          printExceptionInfo(((RuntimeMBeanException)e).getTargetException(), pw, true);
      } else if (e instanceof RuntimeErrorException) {
          printExceptionInfo(((RuntimeErrorException)e).getTargetError(), pw, true);
      } else if (e.getCause() != null) {
      	  printExceptionInfo(e.getCause(), pw, true);
      }
    
   }

  // rethrows the given throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast is erased at runtime, so the original throwable propagates as is; the
      // declared return type only lets callers write "throw sneakyThrow(e)".
      throw (T) thrown;
  }

}
