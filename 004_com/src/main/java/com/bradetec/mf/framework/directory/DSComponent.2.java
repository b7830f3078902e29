package com.bradetec.mf.framework.directory;

import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mx.util.IEmptyArray;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

// Static setup that builds the management attribute, operation and notification metadata
// and creates the startup element.
public class DSComponent extends AbstractFrameworkComponent
        implements IGlobalFrameworkComponent, ILogger, IClassLoaderUtility, IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener {

    /**
     * Holds the startup element built at the very end of the static block; it stays null until
     * that block has run to completion.
     */
    private static IDirElement m_dsStartupElement = null;
    // Names of operations whose reflective lookup failed, reported once the metadata is built
    private static String methodsWithErrors = "";
    /**
     * JMX type names of the leaseLock parameters, in the same order as its MBeanParameterInfo
     * entries: lock name, key, lease duration. Keep the two in step when either changes.
     */
    private static final String[] LEASE_LOCK_SIGNATURE = { String.class.getName(), String.class.getName(), Integer.class.getName() };
    /**
     * JMX type names of the releaseLock parameters, in the same order as its MBeanParameterInfo
     * entries: lock name, key.
     */
    private static final String[] RELEASE_LOCK_SIGNATURE = { String.class.getName(), String.class.getName() };

    
    // Directory separator char in string form.
    public static final String MF_DIR_SEPARATOR_STRING = new String(new char[] { '/' });

    /**
     * Read once, at class load. Only "true" in any letter case turns it on; an absent property or
     * any other value leaves it false. Setting the property later in the same JVM has no effect.
     */
    private static boolean m_startActive = System.getProperty("bradetec.mf.DS.startactive", "false").equalsIgnoreCase("true");

    // MBean metadata
    private static final ArrayList /* MBeanAttributeInfo */  ATTRIBUTE_INFOS = new ArrayList();
    /**
     * Filled only by the static block below. Entries appear in the order they are added, and
     * overloads share a name, so the list can hold several entries with the same operation name.
     */
    private static final ArrayList /* MBeanOperationInfo */  OPERATION_INFOS  = new ArrayList();
    /**
     * Filled only by the static block below, with one entry per notification type group.
     */
    private static final ArrayList /* MBeanNotificationInfo */  NOTIFICATION_INFOS  = new ArrayList();
    
    /**
     * Runs once, when the class is loaded. Operations built from a Method take their name,
     * parameter types and return type from that Method. Operations built from explicit strings
     * must be kept in step with the real methods by hand.
     */
    static
    {

    	// One variable is reused for every reflective lookup below, and each successful lookup
    	// overwrites it.
    	Method method = null;

    	// Read-only attribute typed as java.lang.String.
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
			"FaultToleranceRole",
			String.class.getName(),
			"The fault tolerant role of the DS (primary or backup) or null if not fault tolerant.",
			true,  // is readable
			false, // is writeable
			false  // is Is
			));
		
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
			"FaultTolerantState",
			Short.class.getName(),
			"The current fault tolerant state of this Directory Service.",
			true,  // is readable
			false, // is writeable
			false  // is Is
			));
		
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
			"FaultTolerantStateString",
			String.class.getName(),
			"The description of the current fault tolerant state of this Directory Service.",
			true,  // is readable
			false, // is writeable
			false  // is Is
			));
		
    	// This is the only writable attribute in the list, so a JMX client can set it as well as
    	// read it.
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
			"AllowFailover",
			Boolean.class.getName(),
			"When this Directory Service is in a standby state and this attribute is set to 'false', fault tolerant failover to active will not occur.",
			true,  // is readable
			true,  // is writeable
			false  // is Is
			));
		

	    // Reassigned before each operation that is described by explicit parameter descriptions.
	    // Each array is handed to the add that follows it.
	    MBeanParameterInfo[] mbParamInfos = null;

    	// Takes no parameters and returns the type named by String.class.getName(), that is
    	// "java.lang.String".
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getDomain",
				"Gets the domain name for the configuration domain the Directory Service maintains.",
	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				String.class.getName(),
				 MBeanOperationInfo.INFO // operation type
			)
    	);

        try
        {
        	// The empty class array selects the no-argument overload. getMethod finds only public
        	// methods, inherited ones included, so getView has to stay public to be found.
        	method = DSComponent.class.getMethod("getView", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	// With the (String, Method) constructor, the string becomes the operation's description,
    	// not its name. The name, signature and return type all come from the Method. Because
    	// method starts as null, a failed getView lookup leaves null here, the constructor throws,
    	// and class initialization stops.
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
    	        	"getView",
    	        	method
    			)
    		);

    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getDirectoryServiceVersion",
				"Gets the Directory Service version.",
	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				Integer.class.getName(),
				 MBeanOperationInfo.INFO
			)
    	);
    	
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getDirectoryServiceReleaseVersion",
				"Gets the Directory Service release version.",
	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				String.class.getName(),
				 MBeanOperationInfo.INFO
			)
    	);
    	
        try
        {
        	// The lookup matches declared parameter types exactly, so setView must keep IDeltaView
        	// as its declared parameter type.
        	method = DSComponent.class.getMethod("setView", IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
    	    		"setView",
    	        	method
    			)
    		);

        try
        {
        	method = DSComponent.class.getMethod("setViewGetToken", IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
    	    		"setViewGetToken",
    	        	method
    			)
    		);

        try
        {
        	// The types are boxed Boolean, not boolean. getMethod matches declared types exactly,
        	// so a method declared with a primitive parameter would not be found by this lookup.
        	method = DSComponent.class.getMethod("getBlob", String.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getBlob",
    			method
			)
    		);

        try
        {
        	// This getBlob overload adds an Integer parameter. JMX tells it apart from the
        	// two-argument form by signature, and both entries keep the name getBlob.
        	method = DSComponent.class.getMethod("getBlob", String.class, Boolean.class, Integer.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getBlob",
    			method
			)
    		);
   	    
        try
        {
        	method = DSComponent.class.getMethod("getBlobByLogicalName", String.class);
        }
        catch (Exception e)
        {
			// The label is appended with a leading ", ", so the final report reads like ",
			// getBlobByLogicalName, attachFSBlob2". Catches that only print a stack trace, as for
			// getView, add nothing to that report.
			methodsWithErrors += ", getBlobByLogicalName";
        	e.printStackTrace();
        }

        
        OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getBlobByLogicalName",
				method
			)
        );
         
        try
        {
        	// This is the two-argument getElement overload. The three-argument form is registered
        	// separately further down.
        	method = DSComponent.class.getMethod("getElement", String.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getElement",
				 method
			)
    	);

       	try
        {
        	method = DSComponent.class.getMethod("logicalToStorage", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"logicalToStorage",method
					
    	        )
    	);
        
       	try
        {
        	method = DSComponent.class.getMethod("storageToLogical", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"storageToLogical",method
					
    	        )
    	);

        try
        {
        	// This getElement overload adds a second Boolean parameter and sits beside the
        	// two-argument form under the same name.
        	method = DSComponent.class.getMethod("getElement", String.class, Boolean.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getElement",method
					
    	        )
    	);

        try
        {
        	// The parameter order is Long, String, IElementIdentity, and the types must match the
        	// declaration exactly.
        	method = DSComponent.class.getMethod("getElementIfUpdated", Long.class, String.class, IElementIdentity.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getElementIfUpdated",method
					
    	        )
    	);

        try
        {
        	// This is the two-argument getElements overload. The three-argument form follows it.
        	method = DSComponent.class.getMethod("getElements", Query.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getElements",method
					
    	        )
    	);
    	
        try
        {
        	method = DSComponent.class.getMethod("getElements", Query.class, Boolean.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getElements",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("getIdentity", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getIdentity",method
					
    	        )
    	);
    	

        try
        {
        	method = DSComponent.class.getMethod("getAllElements", String.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getAllElements",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("getAllElementsCompressed", String.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getAllElementsCompressed",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("listAll", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"listAll",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("listDirectories", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"listDirectories",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("listElements", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"listElements",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("detachBlob", IDeltaDirElement.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"detachBlob",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("deleteElement", String.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"deleteElement",method
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("unSubclassElement", String.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"unSubclassElement",method
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("createDirectory", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	         	"createDirectory",method
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("deleteDirectory", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"deleteDirectory",method
    	        )
    	);

       try
       {
       	method = DSComponent.class.getMethod("deleteDirectory", String.class, IDeltaView.class);
       }
       catch (Exception e)
       {
       	e.printStackTrace();
       }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"deleteDirectory", method
    	        )
    	);

       	try
       	{
       		// byte[].class matches a declared byte-array parameter. A Byte[] parameter would not
       		// match.
       		method = DSComponent.class.getMethod("attachBlob", IBasicElement.class, byte[].class, IDeltaView.class);
       	}
       	catch (Exception e)
       	{
       		e.printStackTrace();
       	}
       
       	OPERATION_INFOS.add(
       			new MBeanOperationInfo(
       					"attachBlob", method
       			)
       	);
    	
       	try
       	{
       		// The parameters are element, content bytes, Integer, Boolean and view, in exactly
       		// this order.
       		method = DSComponent.class.getMethod("appendBlob", IBasicElement.class, byte[].class, Integer.class, Boolean.class, IDeltaView.class);
       	}
       	catch (Exception e)
       	{
       		e.printStackTrace();
       	}
       
       	OPERATION_INFOS.add(
       			new MBeanOperationInfo(
       					"appendBlob", method
       			)
       	);
    
       	try
        {
        	method = DSComponent.class.getMethod("setElement", IBasicElement.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"setElement",method
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("upgrade5to6", String.class, String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
					"upgrade5to6", method
		        )
		 );
    
        try
        {
        	method = DSComponent.class.getMethod("setElementReleaseVersion", String.class, String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
					"setElementReleaseVersion", method
		        )
		 );
    
        try
        {
        	// The array classes must match the declared array parameter types exactly.
        	method = DSComponent.class.getMethod("setElements", IBasicElement[].class, String[].class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
					"setElements",method
		        )
		 );
        
        try
        {
        	// First of four cloneElement overloads. They differ by the type of the first parameter
        	// (String or IBasicElement) and by whether a Boolean is present. Each is registered as
        	// its own entry.
        	method = DSComponent.class.getMethod("cloneElement", String.class, String.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneElement", method
                )
         );
        
        try
        {
        	// This overload takes an IBasicElement instead of a String as its first parameter.
        	method = DSComponent.class.getMethod("cloneElement", IBasicElement.class, String.class, IDeltaView.class);
        	
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneElement", method
                )
         );
        
        try
        {
        	// This overload adds a Boolean before the view parameter.
        	method = DSComponent.class.getMethod("cloneElement", String.class, String.class, Boolean.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneElement", method
                )
         );
        
        try
        {
        	// This overload has an IBasicElement first and a Boolean before the view parameter.
        	method = DSComponent.class.getMethod("cloneElement", IBasicElement.class, String.class, Boolean.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneElement", method
                )
         );

        try
        {
        method = DSComponent.class.getMethod("subclassElement", IBasicElement.class, String.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
					"subclassElement", method
		        )
		 );

        try
        {
        	method = DSComponent.class.getMethod("exportElementToXML", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"exportElementToXML",  method
		        )
		 );

        try
        {
        	method = DSComponent.class.getMethod("exportDSBootFileString", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"exportDSBootFileString",
		    			method
		        )
		 );

    	// Parameter names and descriptions given here are what JMX clients see. They are not read
    	// from the method itself.
    	mbParamInfos = new MBeanParameterInfo [] 
		   {
    		new MBeanParameterInfo("dirName", String.class.getName(), "The Directory Service directory to export.")
		   };
    	
		// Built from explicit strings, so the name, the single String parameter and the String
		// return type must match the real method by hand.
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"exportDirectoryToXML",
						"Exports (returns) the given Directory Service directory as an single XML document. Warning: "
		    				+ "The returned string may be very large.",
		    			mbParamInfos,
		    			String.class.getName(),
		    			 MBeanOperationInfo.ACTION
		        )
		 );

		// Void.class.getName() reports the return type as "java.lang.Void". The operation takes no
		// parameters.
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"dumpContentsToXML",
						"Dumps an entire directory into an XML document in the current working directory of the container hosting"
    						+ " the DS. The dump file will be named \"dump.<domain name>.<n>.xml\" where <n> is a version number "
							+ "one greater than existing dump files (starting at 0).",
		    			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
		    			Void.class.getName(), 
		    			MBeanOperationInfo.ACTION
		    	)
		);

    	mbParamInfos = new MBeanParameterInfo [] 
		   {
    		new MBeanParameterInfo("XMLDocument", String.class.getName(), "The XML formatted content to be imported.")
		   };

		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"importFromXML",
						"Import a directory or an element from an XML document.",
		    			mbParamInfos,
		    			Void.class.getName(), 
		    			MBeanOperationInfo.ACTION
		    	)
		);


		// (new String[]{}).getClass().getName() gives "[Ljava.lang.String;", the JVM name for
		// String[].
		OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
    	    		"listExternalDomainWithManagementSPI",
					"Return list of external domain descriptors that have been configured with Management SPI.",
    	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
    	        	(new String[]{}).getClass().getName(),
    	        	MBeanOperationInfo.INFO
    			)
    		);

    	mbParamInfos = new MBeanParameterInfo [] 
   		   {
    		new MBeanParameterInfo("mfDomainDescriptor", String.class.getName(), "The name of the external domain")
			};
    	    	
		// Takes one String descriptor and reports a Boolean result.
		OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
    	    			"reloadExternalAuthenticationDomain",
						"Reloads the external domain that matches the descriptor passed in.",
    				    mbParamInfos,
		    	    	Boolean.class.getName(),
		    	    	 MBeanOperationInfo.ACTION
	    			)
	    		);

    	// Two parameters, directory and overwrite flag, in this order. The Boolean is boxed in the
    	// declared type name.
    	mbParamInfos = new MBeanParameterInfo [] 
   		   {
    		new MBeanParameterInfo("backupDir", String.class.getName(), "The directory to use for the backup"),
    		new MBeanParameterInfo("overwrite", Boolean.class.getName(), "Overwrite the existing DS if there is one in the backup directory")
			};
    	    	
		// Described as asynchronous and reports Void, so any result comes back through
		// getBackupStatus, not through this call.
		OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
					"startBackup",
					"Start the backup process asynchronously",
    				    mbParamInfos,
		    	    	Void.class.getName(),
		    	    	 MBeanOperationInfo.ACTION
	    			)
	    		);

    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getBackupStatus",
				"Return a BackupStatus object with information about the last backup",
	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				IBackupStatus.class.getName(),
				 MBeanOperationInfo.INFO
			)
    	);

		// The names and types here must line up one for one with LEASE_LOCK_SIGNATURE: String,
		// String, Integer.
		mbParamInfos = new MBeanParameterInfo [] 
		   {
				new MBeanParameterInfo("lockName", String.class.getName(), "The name of the lock to be acquired."),
				new MBeanParameterInfo("key", String.class.getName(), "The key under which the lock (if acquired) should be held."),
				new MBeanParameterInfo("leaseDuration", Integer.class.getName(), "The duration the lock lease will remain in effect (cannot be (re)acquired using a different key). After the duration has expired the lock can be acquired under a different key.")
		   };
			
		// Reports a Boolean. The description says false is returned when the lock is not acquired.
		OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
					"leaseLock",
					"Leases the named lock against the given key for the given period. Returns true if the the lock was successfully acquired, false if not.",
		    	    		mbParamInfos,
						Boolean.class.getName(), 
						MBeanOperationInfo.ACTION
    			)
    		);

		// Must line up with RELEASE_LOCK_SIGNATURE: String, String.
		mbParamInfos = new MBeanParameterInfo [] 
		   {
				new MBeanParameterInfo("lockName", String.class.getName(), "The name of the acquired lock."),
				new MBeanParameterInfo("key", String.class.getName(), "The key under which the lock was acquired.")
		   };
				  
		OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
					"releaseLock",
					"Releases a previously acquired lock (if that lock is still held against the given key).",
						mbParamInfos,
					Void.class.getName(),  
					MBeanOperationInfo.ACTION      
    			)
    		);

        try
        {
        	method = DSComponent.class.getMethod("attachFSBlob", IBasicElement.class, byte[].class);
        }
        catch (Exception e)
        {
			// Recorded in the report as "attachFSBlob2", not under the method's own name.
			methodsWithErrors += ", attachFSBlob2";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"attachFSBlob", method
     					
     	        )
     	);
     
        try
        {
        	// The parameter order is element, bytes, Integer, Boolean. Unlike appendBlob, there is
        	// no view parameter.
        	method = DSComponent.class.getMethod("appendFSBlob", IBasicElement.class, byte[].class, Integer.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
     
        OPERATION_INFOS.add(
               new MBeanOperationInfo(
                              "appendFSBlob", method
                       )
       );    
        try
        {
        	method = DSComponent.class.getMethod("cloneFSBlob", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSBlob";
        	e.printStackTrace();
        }

        OPERATION_INFOS.add(
      	        new MBeanOperationInfo(
      	    			"cloneFSBlob", method
      	    			        )
      	       )
      ;
        
        try
        {
        	// First of four cloneFSElement overloads. Each one records its own numbered label on
        	// failure, so the report shows which of them failed.
        	method = DSComponent.class.getMethod("cloneFSElement", IBasicElement.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSElement1";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneFSElement", method
                )
         );
        
        try
        {
        	method = DSComponent.class.getMethod("cloneFSElement", IBasicElement.class, String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSElement2";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneFSElement", method
                )
         );
  
        try
        {
        	method = DSComponent.class.getMethod("cloneFSElement", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSElement3";
        	e.printStackTrace();
        }
         
        OPERATION_INFOS.add(
         	        new MBeanOperationInfo(
         			"cloneFSElement", method
         					
         	        )
         	);
        
        try
        {
        	method = DSComponent.class.getMethod("cloneFSElement", String.class, String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSElement4";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
         	        new MBeanOperationInfo(
         			"cloneFSElement", method
         					
         	        )
         	);
        

        try
        {
        	method = DSComponent.class.getMethod("createFolder", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", createFolder";
        	e.printStackTrace();
        }

        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    				"createFolder", method
    					
    	        )
    	);
       
        // A failure here records the same "createFolder" label as the one-argument form, so the
        // report does not tell the two apart.
        try
        {
                method = DSComponent.class.getMethod("createFolder", String.class, Boolean.class);
        }
        catch (Exception e)
        {
                        methodsWithErrors += ", createFolder";
                e.printStackTrace();
        }

        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "createFolder", method
                                
                      )
        );
           
        try
        {
        	method = DSComponent.class.getMethod("copyFiles", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", copyFiles";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"copyFiles", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("createFSElement", IDirElement.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", createFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"createFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("defineElementMetaAttributes", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", defineElementMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"defineElementMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("defineFolderMetaAttributes", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", defineFolderMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"defineFolderMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("deleteFolder", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", deleteFolder";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"deleteFolder", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("deleteFSElement", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", deleteFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"deleteFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("detachFSBlob", IDeltaDirElement.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", detachFSBlob";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"detachFSBlob", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("executeTransaction", IDSTransaction.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", executeTransaction";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"executeTransaction", method
     					
     	        )
     	);

        try
        {
        	// No-argument lookup. A failure is recorded in the report, unlike the getView lookup.
        	method = DSComponent.class.getMethod("getBackReferenceTypes", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getBackReferenceTypes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getBackReferenceTypes", method
     					
     	        )
     	);
        
        try
        {
        	// Hashtable.class must match the declared type exactly. A method declared with Map
        	// would not be found.
        	method = DSComponent.class.getMethod("getCreateContainerConfiguration", String.class, String.class, String.class, Hashtable.class, Hashtable.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getCreateContainerConfiguration";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getCreateContainerConfiguration", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getReferences", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getReferences";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getReferences", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getDefinedElementMetaAttributes", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getDefinedElementMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getDefinedElementMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getDefinedFolderMetaAttributes", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getDefinedFolderMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getDefinedFolderMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	// The recorded label carries a trailing space inside the report string.
        	method = DSComponent.class.getMethod("getElementsByLogicalNames", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getElementsByLogicalNames ";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getElementsByLogicalNames", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSBlob", String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSBlob";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSBlob", method
     					
     	        )
     	);
        
        try
        {
        	// This getFSBlob overload adds an Integer. Both getFSBlob overloads record the same
        	// label on failure.
        	method = DSComponent.class.getMethod("getFSBlob", String.class, Boolean.class, Integer.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSBlob";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSBlob", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFiles", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFiles";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFiles", method
     					
     	        )
     	);
        
        try
        {
        	// This getFiles overload takes String, Boolean, String, unlike the String[] form
        	// above. Both record the label "getFiles".
        	method = DSComponent.class.getMethod("getFiles", String.class, Boolean.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFiles";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFiles", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElement1";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class, Boolean.class);
        	}
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElement2";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSElement", method
     					
     	        )
     	);
        
       
        try
        {
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class, Boolean.class);
        	}
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElement3";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElements1";
        	e.printStackTrace();
        }
                
        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "getFSElements", method
                                
           )
       );
        
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElements2";
        	e.printStackTrace();
        }
                
        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "getFSElements", method
                                
           )
       );
        
        try
        {
        	// This getFSElements overload adds a QueryBatch as its fourth parameter.
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class, Boolean.class, QueryBatch.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElements3";
        	e.printStackTrace();
        }
                
        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "getFSElements", method
                                
           )
       );
        
        
        try
        {
        	// This getFSElements overload takes a String in place of a Query as its first
        	// parameter.
        	method = DSComponent.class.getMethod("getFSElements", String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElements4";
        	e.printStackTrace();
        }
                
        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "getFSElements", method
                                
           )
       );
        
        try
        {
        	method = DSComponent.class.getMethod("getFSIdentity", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSIdentity";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSIdentity", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getMetaAttributes", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listFolders", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listFolders";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listFolders", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listAllFolders", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listAllFolders";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listAllFolders", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listFSAll", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listFSAll";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listFSAll", method
     					
     	        )
     	);
        
        try
        {
        	// This listFSAll overload takes String, Boolean, String. It shares its report label
        	// with the one-argument form.
        	method = DSComponent.class.getMethod("listFSAll", String.class, Boolean.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listFSAll";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listFSAll", method
     					
     	        )
     	);
        
        try
        {
        	// The parameter order is String, Boolean, Boolean, String, and it must match the
        	// declaration exactly.
        	method = DSComponent.class.getMethod("recursiveList", String.class, Boolean.class, Boolean.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", recursiveList";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"recursiveList", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listFSElements", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listFSElements";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listFSElements", method
     					
     	        )
     	);
        
 
        try
        {
        	method = DSComponent.class.getMethod("rebuildBackReferences", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", rebuildBackReferences";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"rebuildBackReferences", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("repairReferences", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", repairReferences";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"repairReferences", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("rename", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", rename";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"rename", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("renameFolder", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", renameFolder";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"renameFolder", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("renameFile", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", renameFile";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"renameFile", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("resetBackReferences", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", resetBackReferences";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"resetBackReferences", method
     					
     	        )
     	);
        
        try
        {
        	// AttributeName[].class matches an array parameter declared with that exact element
        	// type.
        	method = DSComponent.class.getMethod("revertToTemplate",String.class, AttributeName[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", revertToTemplate";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"revertToTemplate", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("setBackReferenceTypes", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setBackReferenceTypes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setBackReferenceTypes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("setComplexStorageHint",String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setComplexStorageHint";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setComplexStorageHint", method
     					
     	        )
     	);
        
        try
        {
        	// HashMap.class must match the declared type exactly. A Map parameter would not be
        	// found.
        	method = DSComponent.class.getMethod("setMetaAttributes",String.class, HashMap.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getStorageToLogicalMap", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getStorageToLogicalMap", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("setStorageHint",String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setStorageHint1";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setStorageHint", method
     					
     	        )
     	);
        
        try
        {
        	// This is the three-String setStorageHint overload. Its report label is
        	// "setStorageHint2", against "setStorageHint1" for the two-String form.
        	method = DSComponent.class.getMethod("setStorageHint",String.class, String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setStorageHint2";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setStorageHint", method
     					
     	        )
     	);
      
        try
        {
        	method = DSComponent.class.getMethod("subclassFSElement", IBasicElement.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", subclassFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"subclassFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("unSubclassFSElement", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", unSubclassFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"unSubclassFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("updateFSElement", IDeltaDirElement.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", updateFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"updateFSElement", method
     					
     	        )
     	);

        // Security related operations
        mbParamInfos = new MBeanParameterInfo [] 
      		   {
					new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to set permissions on"),
					new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure"),
					new MBeanParameterInfo("permissions", IManagementPermission[][].class.getName(), "Permissions to set on the paths")
      		   };
      				  
           // String[][].class.getName() gives "[[Ljava.lang.String;", the JVM name for a
           // two-dimensional String array.
           OPERATION_INFOS.add(
      	    	    	new MBeanOperationInfo(
      				"setManagementPermissions",
      				"Set manage or configure permissions to the paths indicated",
      					mbParamInfos,
      				Void.class.getName(),  
      				MBeanOperationInfo.ACTION      
      			)
      		);

           
           mbParamInfos = new MBeanParameterInfo [] 
     		   {
     				new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to get permissions for"),
     				new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
     		   };
     				  
          // The return type name is that of a two-dimensional IManagementPermission array.
          OPERATION_INFOS.add(
     	    	    	new MBeanOperationInfo(
     				"getManagementPermissions",
     				"Return the manage or configure permissions for the paths indicated",
     					mbParamInfos,
     					IManagementPermission[][].class.getName(), 
     				MBeanOperationInfo.INFO
     			)
     		);
          
           mbParamInfos = new MBeanParameterInfo [] 
        		   {
        				new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to remove permissions from"),
        				new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure"),
        				new MBeanParameterInfo("principals", String[][].class.getName(), "Principals with permissions to be removed")
        		   };
        				  
           // This removeManagementPermissions form takes three parameters, the last being
           // principals.
           OPERATION_INFOS.add(
      	    	    	new MBeanOperationInfo(
      				"removeManagementPermissions",
      				"Remove manage or configure permissions from the paths indicated",
      					mbParamInfos,
      				Void.class.getName(),  
      				MBeanOperationInfo.ACTION      
      			)
      		);

           mbParamInfos = new MBeanParameterInfo [] 
           		   {
           				new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to remove permissions from"),
           				new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
           		   };
           				  
              // This is a second removeManagementPermissions entry with only paths and type. JMX
              // tells it apart from the three-parameter form by signature.
              OPERATION_INFOS.add(
         	    	    	new MBeanOperationInfo(
         				"removeManagementPermissions",
         				"Remove manage or configure permissions from the paths indicated",
         					mbParamInfos,
         				Void.class.getName(),  
         				MBeanOperationInfo.ACTION      
         			)
         		);
              

           // Takes no parameters and reports Void.
           OPERATION_INFOS.add(
      	    	    	new MBeanOperationInfo(
      				"removeAllManagementPermissions",
      				"Remove all management permissions",
      				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
      				Void.class.getName(),  
      				MBeanOperationInfo.ACTION      
      			)
      		);
             
           OPERATION_INFOS.add(
      	    	    	new MBeanOperationInfo(
      				"setDefaultManagementPermissions",
      				"Set default permissions for the Administrators group",
      				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
      				Void.class.getName(),  
      				MBeanOperationInfo.ACTION      
      			)
      		);

           mbParamInfos = new MBeanParameterInfo [] 
         		   {
         				new MBeanParameterInfo("forUpdate", Boolean.class.getName(), "Whether the returned element should allow updates to it")
         		   };
               
          // Takes one Boolean flag and returns an IDirElement.
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"getDomainElement",
				"Return the element containing the domain-wide management security and auditing settings",
					mbParamInfos,
				IDirElement.class.getName(), 
				MBeanOperationInfo.INFO
			)
		);

           mbParamInfos = new MBeanParameterInfo [] 
          		   {
          				new MBeanParameterInfo("element", IDeltaDirElement.class.getName(), "The element modifications")
          		   };
               
          // Takes an IDeltaDirElement and reports the same type as its result.
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"setDomainElement",
				"Sets the domain-wide security and audit settings",
					mbParamInfos,
				IDeltaDirElement.class.getName(), 
				MBeanOperationInfo.INFO
			)
		);
          mbParamInfos = new MBeanParameterInfo [] 
          		   {
          				new MBeanParameterInfo("containerID", String.class.getName(), "Name of the container to which we halt notifications"), 
          				new MBeanParameterInfo("allowTypes", String[].class.getName(), "The container will continue to receive notifications for changes of this type")
          		   };
               
          // An impact of 0 is the value of MBeanOperationInfo.INFO, while the neighbouring resume
          // operations use ACTION.
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"suspendChangeNotifications",
				"Stops sending change notifications to a container, optionally lets notifications through for element types in allowTypes",
					mbParamInfos,
				Void.class.getName(), 
		        0
			)
		);
          
          mbParamInfos = new MBeanParameterInfo [] 
        		   {
        				new MBeanParameterInfo("containerID", String.class.getName(), "Name of the container to which the DS will resume notifications")
        		   };
             
          // Impact 0 here as well, equal to MBeanOperationInfo.INFO.
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"resumeChangeNotifications",
				"Resumes sending change notifications to a container, used in testing",
					mbParamInfos,
				Void.class.getName(), 
		        0
			)
		);
          
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"resumeAllChangeNotifications",
				"Resumes sending change notifications to all containers, used in testing",
				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				Void.class.getName(), 
		        MBeanOperationInfo.ACTION 
			)
		);
          
          mbParamInfos = new MBeanParameterInfo [] 
        		   {
        				new MBeanParameterInfo("subscriber", String.class.getName(), "Runtime ID of the container registering notifications"),
        				new MBeanParameterInfo("logicalName", String.class.getName(), "Logical name of the configuration which the container is interested in")
        		   };
             
          // Two String parameters: the subscriber's runtime ID and then the logical name.
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"registerInterestInChanges",
				"Register the interest of the container in changes to the configuration named by the logical name",
					mbParamInfos,
				Void.class.getName(), 
		        MBeanOperationInfo.ACTION 
			)
		);
          
       // ----- Notifications -----
          
   
          String[] notifTypes = null;

          // Each notification type is made of three strings: a category text, a subcategory text
          // and an event name. The indexes pick entries from the INotification text tables.
          notifTypes = new String[]{INotification.CATEGORY_TEXT[3],INotification.SUBCATEGORY_TEXT[3],"Change"};
    	    // The notification class is given only as a name string. It is not loaded or checked
    	    // here.
    	    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Configuration change(s) propagated by the Directory Services."));
    	
          notifTypes = new String[]{INotification.CATEGORY_TEXT[0],INotification.SUBCATEGORY_TEXT[0],"Failover"};
    	    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Standby service has failed over to become the active service."));
    	    
          notifTypes = new String[]{INotification.CATEGORY_TEXT[0],INotification.SUBCATEGORY_TEXT[5],"ConfigurePermissionDenied"};
    	    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "User has been denied permission to perform a configuration task."));

          // dsStartup element
          m_dsStartupElement = ElementFactory.createElement("/_MFSystem/dsStartup", "startup", "2.0");
          
          // Prints only if at least one catch that records a label has fired. The output goes to
          // standard out during class loading.
          if(methodsWithErrors.length() > 0)
	      {
	      	System.out.println("Methods with errors == " + methodsWithErrors);
	      }
    }
    
}
