/*
 * Wraps a transactional config server utility so management code can work with folders, elements
 * and beans of a configuration domain, and maps config types to bean classes. A caller first
 * connects, either with credentials, with a directory service proxy or by handing over an existing
 * utility. It then lists, loads, saves or deletes, and ends with commit, rollback or flush;
 * disconnect is left to the caller. Subclasses fill the type registry through registerBean, and
 * createBeanObject uses it to build and version-check a bean for each loaded config bean.
 */
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.TxnConfigServerUtility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMgmtBeanFactory {

	/**
	 * Registry keyed by config type name; each value is the map lookupValue reads, normally
	 * holding _CLASS, _TYPE, _C_VERSION and _P_VERSION. Writes are synchronized on this map.
	 */
	private HashMap m_registered = new HashMap();
	/**
	 * Every operation goes through this utility; connect(TxnConfigServerUtility) replaces it, so
	 * disconnect, getDomain and the exports act on whichever was set last.
	 */
	private TxnConfigServerUtility m_csu;


	public AbstractMgmtBeanFactory(){
		// m_csu must not be null (used by connect(dsProxy)),
		// each bean factory instance has its own utility
		m_csu = new TxnConfigServerUtility();
	}

	/**
	 * Any failure, runtime errors included, is rethrown as MgmtException carrying the cause's
	 * message.
	 */
	public void connect(String domain,String url, String userId, String password)throws MgmtException{
		try {
			m_csu.connect(domain, url, userId, password,true);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to connect to domain : " + e.getMessage(),e);
		}
	}      

	public void connect(IDirectoryFileSystemService dsProxy)throws MgmtException{
		try {
			m_csu.connect(dsProxy,true);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to connect to domain : " + e.getMessage(),e);
		}
	}
	
	/**
	 * Replaces the utility without connecting it; if it has no config server, getConfigServer
	 * later throws.
	 */
	public void connect(TxnConfigServerUtility csu){
		m_csu = csu;
	}

	// disconnect must be explicitly called by caller if appropriate
	public void disconnect()throws ConfigServiceException{
		m_csu.disconnect();
	}

	public String getDomain(){
		return m_csu.getDomain();
	}
	public IConfigServer getConfigServer(){
		// the utility may not be connected, e.g. when
		// connect(TxnConfigServerUtility) was used
		IConfigServer ret = m_csu.getConfigServer();
		// Methods that catch Throwable turn this into a MgmtException; pathExists does not catch,
		// so its caller gets this RuntimeException.
		if(ret == null)
			throw new RuntimeException("ConfigServer is not connected");
		return ret; 
	}

	public ConfigServerUtility getConfigServerUtility(){
		return m_csu;
	}           

	public void commit()throws MgmtException{
		try {
			getConfigServer().commit();
		}
		catch(Throwable e){
			throw new MgmtException("Failed to commit changes - " + e.getMessage(),e); 
		}
	}

	public void rollback()throws MgmtException{
		try {
			getConfigServer().rollback();
		}
		catch(Throwable e){
			throw new MgmtException("Failed to rollback changes - " + e.getMessage(),e); 
		}
	}

	public void flush()throws MgmtException{
		try {
			getConfigServer().flush();
		}
		catch(Throwable e){
			throw new MgmtException("Failed to flush changes - " + e.getMessage(),e);
		}
	}

	public List getFolderNames(String parent)throws MgmtException{
		try {
			return new ArrayList(getConfigServer().listFolders(parent));
		}
		catch(Throwable e){
			throw new MgmtException("Failed to getFolderNames - " + e.getMessage(),e);
		}
	}

	public List getConfigurationNames(String parentFolder)throws MgmtException{
		try {
			Set names = getConfigServer().listConfigElements(parentFolder);
			ArrayList list = new ArrayList(0);
			for(Iterator i = names.iterator();i.hasNext();){
				String name = (String)i.next();
				// Keeps only the last path segment: "/a/b/c" gives "c", while a name with no slash
				// stays whole because lastIndexOf returns -1.
				list.add(name.substring(name.lastIndexOf("/")+1));
			}
			return list;
		}
		catch(Throwable e){
			throw new MgmtException("Failed to getConfigurationNames - " + e.getMessage(),e);
		}
	}

	public String[] getFolders(String parentFolder)throws MgmtException{
		try {
			Set dirs = getConfigServer().listFolders(parentFolder);
			return (String[])dirs.toArray(new String[0]);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to get folders" + e.getMessage(),e); 
		}
	}

	public boolean pathExists(String path){
		return getConfigServer().pathExists(path);
	}

	public List listConfigElements(String type)
	throws MgmtException{
		try {
			Query query = new Query();
			FromElementType from = new FromElementType(type);
			query = query.setFrom(from);

			Set elements = getConfigServer().listConfigElements(query);
			ArrayList names = new ArrayList(elements.size());
			String name = "";
			if(elements.size() > 0){
				for(Iterator i = elements.iterator();i.hasNext();){
					name = (String)i.next();
					// Descriptor names are reported as their parent path, so "/q/r/_Default"
					// becomes "/q/r"; two such names under one parent give duplicate entries.
					if(name.endsWith("_Default") ||
							name.endsWith("_MFDomainDescriptor") ||
							(name.endsWith("_MQPolicyDescriptor"))){
						name = name.substring(0,name.lastIndexOf("/"));
					}
					names.add(name);
				}
			}
			return names;
		}
		catch(Throwable ce){
			throw new MgmtException("Can't get config elements. Type: " + type,ce);
		}
	}

	public List list(String path)throws MgmtException{
		try {
			Set names = getConfigServer().list(path);
			ArrayList list = new ArrayList(0);
			for(Iterator i = names.iterator();i.hasNext();){
				HashMap entry = (HashMap)i.next();
				String name = null;
				// A folder name wins over an element identity. An entry with neither key leaves
				// name null, so substring throws and the whole listing fails as MgmtException.
				if(entry.containsKey("_FOLDER_NAME"))
					name = (String)entry.get("_FOLDER_NAME");
				else if(entry.containsKey("_ELEMENT_IDENTITY"))
					name = ((IElementIdentity)entry.get("_ELEMENT_IDENTITY")).getName();
				list.add(name.substring(name.lastIndexOf("/")+1));
			}
			return list;
		}
		catch(Throwable e){
			throw new MgmtException("Failed to list  - " + e.getMessage(),e);
		} 
	}            

	public void createFolder(String path,Map attributes)
	throws MgmtException{
		try {
			// The server always gets a trailing slash: "/a/b" becomes "/a/b/", while "/a/b/" is
			// left as is.
			if(!path.endsWith("/"))
				path += "/";
			getConfigServer().createFolder(path,attributes,false);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to create folder with meta-attributes - " + e.getMessage(),e);
		}
	}

	public void createFolder(String path)
	throws MgmtException{
		try {
			if(!path.endsWith("/"))
				path += "/";
			getConfigServer().createFolder(path);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to create folder -" + e.getMessage(),e);
		}
	}

	public void deleteFolder(String path)
	throws MgmtException{
		try {
			getConfigServer().deleteFolder(path);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to create folder -" + e.getMessage(),e);
		}
	} 

	public void deleteFolderPath(String path)
	throws MgmtException{
		try {
			m_csu.deleteBeanPath(path);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to create folder -" + e.getMessage(),e);
		}
	}

	public String[] getConfigurations(String parentFolder)
	throws MgmtException{
		List list = getConfigurationNames(parentFolder);
		return (String[])list.toArray(new String[list.size()]);
	}    

	/**
	 * Compares against last path segments only; any failure, such as a missing folder or server,
	 * answers false instead of throwing.
	 */
	public boolean doesConfigurationNameExist(String name,String folder){
		try {
			List names = getConfigurationNames(folder);
			return names.contains(name);
		}
		catch(Throwable e){
			return false;
		}
	}

	public Object lookupValue(IConfigBean bean,Object key){
		String type = bean.getConfigType().getName();
		String version = bean.getConfigType().getVersion();
		return lookupValue(type,version,key);
	}

	public Class lookupReference(String type,String version){
		return (Class)lookupValue(type,version,"_CLASS");
	}

	/**
	 * Looks up by type name alone; null when the type is unregistered or the key absent.
	 */
	public Object lookupValue(String type,String version,Object key){
		Map map = (Map)m_registered.get(type);
		return map != null ? map.get(key): null;
	}

	public List listFolderElements(String type)
	throws MgmtException{
		return listConfigElements(type);
	}

	public List listFolders(String parentFolder)
	throws MgmtException{
		try {
			Set dirs = getConfigServer().listFolders(parentFolder);
			List result = new ArrayList(dirs.size());
			for(Iterator i = dirs.iterator();i.hasNext();){
				result.add(i.next());
			}
			return result;
		}
		catch(Throwable e){
			throw new MgmtException("Failed listFolders - " + e.getMessage(),e);
		}
	}

	protected void deleteFolders(String path)
	throws MgmtException{
		// If listFolders returns /a/b under /a and /a/b/c under /a/b, the list is [/a/b/c, /a/b]
		// plus /a, so subfolders are deleted before their parents.
		List folders = getFolders(new ArrayList(),path);
		folders.add(path);
		for(Iterator iter = folders.iterator();iter.hasNext();)
			deleteFolder((String)iter.next());
	}

	protected List getFolders(List list,String path)
	throws MgmtException{
		String[] folders = getFolders(path);
		for(int i = 0;i < folders.length;i++){
			String folder = folders[i];
			if(!list.contains(folder)){
				// Front insertion before recursing puts each descendant ahead of its ancestor; a
				// folder already listed is not added again, but its subtree is still walked.
				list.add(0,folder);                 // put at beginning of list
			}
			getFolders(list,folder);
		}
		return list;
	}

	public void setFolderMetaAttributes(String path,Map attributes)
	throws MgmtException{
		try {
			getConfigServer().setMetaAttributes(path,attributes);
		}
		catch(Throwable e){
			throw new MgmtException("Can't set folder meta-attributes - " + e.getMessage(),e);
		}
	}        

	public List loadBeansInDirectory(String dsPath)
	throws MgmtException{
		ArrayList list = new ArrayList();
		try {
			Set set = getConfigServer().loadConfigElements(dsPath);
			for(Iterator iter = set.iterator();iter.hasNext();){
				while(true){
					try { 
						// The inner loop always breaks after one pass, so each element is tried
						// once; beans that fail to build are left out without error.
						list.add(createBeanObject((IConfigBean)iter.next()));
					}
					catch(Throwable e){
						// beans that can't be created are skipped
					}
					break;
				}
			}
		}
		catch(Throwable e){
			throw new MgmtException("Failed to load beans - " + e.getMessage(),e);
		}
		return list;
	}
   
	public void saveBean(IMgmtBeanBase bean)
	throws MgmtException{
		if(bean == null)throw new MgmtException("Attempt to save a null bean");
		try {
			((MgmtBeanBase)bean).saveBean();
		}
		catch(Throwable e){
			throw new MgmtException("Failed to save bean - " + e.getMessage(),e);
		}
	}   

	/**
	 * Stops at the first failing bean; earlier beans stay saved, and the message nests the inner
	 * MgmtException's message.
	 */
	public void saveBeans(IMgmtBeanBase[] beans)
	throws MgmtException{
		try {
			for(int i = 0;i < beans.length;i++){
				saveBean(beans[i]);
			}
		}
		catch(Throwable e){
			throw new MgmtException("Failed to save beans - " + e.getMessage(),e);
		}
	}

	public String exportContainerBootConfiguration(IMgmtBeanBase bean,String domainName)
	throws MgmtException{
		if(bean == null)throw new MgmtException("Attempt to export container boot configuration of a null bean");
		try {
			return m_csu.exportContainerBootConfiguration(bean.getConfigBean(),domainName);
		}
		catch(Throwable e){
			throw new MgmtException(e.getMessage(),e);
		}
	}

	/**
	 * A null bean fails inside the try and is rethrown as MgmtException.
	 */
	public String exportDSBootConfiguration(IMgmtBeanBase bean)
	throws MgmtException{
		try {
			return m_csu.exportDSBootConfiguration(bean.getConfigBean());
		}
		catch(Throwable e){
			throw new MgmtException(e.getMessage(),e);
		}
	}

	// !note: getBean(String) is different from createBeanObject (IConfigBean)
	public IMgmtBeanBase getBean(String viewPath)
	throws MgmtException{
		// load the corresponding bean
		IMgmtBeanBase bean = null;
		try {
			// The loaded element must be an IConfigBean, or the cast fails and is reported with
			// the view path.
			IConfigElement cfgBean = getConfigServer().loadConfigElement(viewPath);
			bean = createBeanObject((IConfigBean)cfgBean);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to get bean - " + viewPath + "." + e.getMessage(),e);
		}
		return bean;
	}

	public void deleteBean(IMgmtBeanBase bean)
	throws MgmtException{
		if(bean == null)throw new MgmtException("Attempt to delete a null bean");
		try {
			((MgmtBeanBase)bean).deleteBean();
		}
		catch(Throwable e){
			throw new MgmtException("Failed to delete bean - " + e.getMessage(),e);
		}	
	}

	public void deleteBeans(IMgmtBeanBase[] beans)
	throws MgmtException{
		try {
			for(int i = 0;i < beans.length;i++)
				deleteBean(beans[i]);
		}
		catch(Throwable e){
			throw new MgmtException("Failed to delete beans - " + e.getMessage(),e);
		}
	}

	public String createUniqueName(){
		return ConfigFactory.createGUID();
	}

	/**
	 * The first registration for a type wins; later calls with that type, even with another class
	 * or versions, are ignored.
	 */
	protected void registerBean(Class cls,String type,String cVersion,String pVersion){
		String key = type;
		synchronized(m_registered){
			if(!m_registered.containsKey(key)){
				HashMap map = new HashMap();
				map.put("_CLASS",cls);
				map.put("_TYPE",type);
				map.put("_C_VERSION",cVersion);
				map.put("_P_VERSION",pVersion);
				m_registered.put(key,map);
			}
		}
	}
	protected void registerBean(String type,String cVersion,String pVersion,Map register){
		String key = type;
		synchronized(m_registered){
			if(!m_registered.containsKey(key)){
				m_registered.put(key,register);
			}
		}
	}
	protected void registerBean(Map register){
		String type = (String)register.get("_TYPE");
		String cVersion = (String)register.get("_C_VERSION");
		String pVersion = (String)register.get("_P_VERSION");
		Class cls = (Class)register.get("_CLASS");
		// A map lacking _TYPE, _C_VERSION or _CLASS is ignored silently; _P_VERSION may be null,
		// and the caller's own map becomes the entry.
		if(type != null && cVersion != null && cls != null){
			registerBean(type,cVersion,pVersion,register);
		}
	}

	// Creates the registered bean class for the config bean's type and wraps the config bean
	public IMgmtBeanBase createBeanObject(IConfigBean bean)
	throws MgmtException{
		String name = bean.getConfigType().getName();
		String version = bean.getConfigType().getVersion();

		Class cls = lookupReference(name,version);

		if(cls == null)
			throw new MgmtException ("Factory '" + getClass().getName() + "' can't create beans of type " + name + " and version " + version);

		try {
			checkBeanVersion(cls,version);
			// The bean class needs a public constructor taking one MgmtBeanFactory, which receives
			// this factory; setBean then attaches the config bean. Version and reflection failures
			// are wrapped with the type name.
			Constructor constr = cls.getConstructor(new Class[]{MgmtBeanFactory.class});
			IMgmtBeanBase base = (IMgmtBeanBase)constr.newInstance(new Object[]{this});
			((MgmtBeanBase)base).setBean(bean);
			return base;
		}
		catch(Throwable e){
			throw new MgmtException("Failed to create bean for " + name + " - " + e.getMessage(),e);
		}
	}

	protected String generateNameFromOldName(String[] patterns,String name){
		// generate a new name from the first pattern in the same folder as the old name
		String namePath = name.substring(0,name.lastIndexOf('/'));
		for(int i = 0;i < patterns.length;i++){
			String patternPath = patterns[i].substring(0,patterns[i].lastIndexOf('/'));
			if(patternPath.equals(namePath)){
				return ConfigFactory.generateDSName(patterns[i]);
			}
		}
		return null;
	}

	protected void checkBeanVersion(Class cls,String elVersionStr)
	throws Exception{
		// The bean class must expose a public String field DS_C_VERSION, read here as a static
		// value.
		Field beanAPIVersionField = cls.getField("DS_C_VERSION");
		String beanAPIVersionStr = (String)beanAPIVersionField.get(cls);
		// Versions compare as strings, character by character: element "7.5" against API "7.0" is
		// rejected, while equal or lower strings pass.
		if(elVersionStr.compareTo(beanAPIVersionStr) > 0){
			throw new MgmtException("Current API release version " 
					+ beanAPIVersionStr 
					+ " cannot handle greater bean release version " 
					+ elVersionStr);
		} 
	}
}
