package com.bradetec.net.http.ws;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.wsdl.extensions.wsa.WSAUtils;
import com.bradetec.wsdl.extensions.wsp.WSPUtils;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.xml.sax.InputSource;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.Broker;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.broker.PeerInfoHolder;
import progress.message.net.ProgressInetAddress;
import progress.message.util.DebugState;
import progress.message.util.DraDestUtil;
import progress.message.util.URLUtil;
import progress.message.zclient.DebugObject;

/**
 *  A simple wsdl helper that interprets and rewrites wsdl using wsdl4j
 */

public class WSDLHelper extends DebugObject
{
    private static final String 	DEBUG_NAME = "WSDLHelper ";	    // debug identification string
    
    private String m_wsdlFileName = null;
    
    private WSDLFactory      m_factory;
    private WSDLReader       m_reader;
    private Definition       m_def;
    private ExtensionRegistry m_registry;
    
    public Definition getDefinition()
    {
    	return m_def;
    }
    
    public WSDLHelper (String wsdlFileName) throws WSDLException
    {
    	super (DebugState.GLOBAL_DEBUG_ON ? DEBUG_NAME : null);
    			
    	//set name
	    m_wsdlFileName = wsdlFileName;
	    
	    if (DEBUG) {
	        debug("WSDLHelper ctor for wsdl file: " + m_wsdlFileName);
	    }

	    // Create WSDL4J WSDLFactory
	    m_factory = WSDLFactory.newInstance();
	    
	    //create a wsdl reader
	    m_reader = m_factory.newWSDLReader();
	    
	    // create an ExtensionRegistry and populate it with the defaults
	    ExtensionRegistry extreg = m_factory.newPopulatedExtensionRegistry();
	   
	    //register the wsp extension elements
	    WSPUtils.register(extreg);

        //register the wsa extension elements
        WSAUtils.register(extreg);
        
		//set the extension registry
		m_reader.setExtensionRegistry(extreg);

		// Read the input wsdl (document or for imports , don't need to expose)
		m_def = m_reader.readWSDL(m_wsdlFileName);
		
		//now that it's parsed and successfully read, get the extension registry
		m_registry = m_def.getExtensionRegistry();
		
		DebugObjects.getHandlerDebug().debug("WSDLHelper ctor:  wsdl file name = " + m_wsdlFileName);
    }
    
    /**
     * Unlike the file constructor, read errors here are only printed, so m_def and m_registry may
     * be null and later calls then fail.
     */
    public WSDLHelper (InputStream is)
    {
    	super (DebugState.GLOBAL_DEBUG_ON ? DEBUG_NAME : null);
		
    	try {
    	    // Create WSDL4J WSDLFactory
    	    m_factory = WSDLFactory.newInstance();
    	    
    	    //create a wsdl reader
    	    m_reader = m_factory.newWSDLReader();
    	    
    	    // create an ExtensionRegistry and populate it with the defaults
    	    ExtensionRegistry extreg = m_factory.newPopulatedExtensionRegistry();
    	   
    	    //register the wsp extension elements
    	    WSPUtils.register(extreg);

            //register the wsa extension elements
            WSAUtils.register(extreg);

            
    		//set the extension registry
    		m_reader.setExtensionRegistry(extreg);

    		// Read the input wsdl (document or for imports , don't need to expose)
    		m_def = m_reader.readWSDL(null, new InputSource(is));
    		
    		//now that it's parsed and successfully read, get the extension registry
    		m_registry = m_def.getExtensionRegistry();
    		
    		DebugObjects.getHandlerDebug().debug("WSDLHelper: ctor read wsdl from InputStream " + " target namespace = " + m_def.getTargetNamespace());
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     *  Rewrites each port that is pointing to other than the requestURL
     *  with a new port that matches the requestURL. With a new name
     */
    public void rewriteSoapAddressUrls(String localPath, String localURL, WSHttpConfigInfo configInfo) throws Exception
    {
    	//get the acceptor accepting this request
    	Acceptor localAcceptor = configInfo.getHTTPAccptor();
    	
    	String acceptorName = localAcceptor.getAcceptorName();
    	// A non-empty external URL on the acceptor wins and has the request path appended;
    	// otherwise the URL passed in is used as given.
    	String _localURL = localAcceptor.getExternalURL();
    	
    	if (_localURL != null && !_localURL.equals(""))
    	{
    		_localURL = _localURL + localPath;
    	}
    	else
    	{
    		_localURL = localURL;
    	}
    	
    	
    	String acceptorName_Local = null;

    	// acceptorName_Local is used only in debug output.
    	if (acceptorName == null || acceptorName.equals(""))
    	{
    		acceptorName_Local = localAcceptor.getAcceptorName();    		
    	}
    	else
    	{
    		acceptorName_Local = acceptorName;
    	}
    	
    	Vector peerUrlList = getClusterPeerURLs(localAcceptor);
    	
    	
    	
    	if (DEBUG)
    	{
	    	debug("rewriteSoapAddressUrls get localAccp name = ..." + acceptorName_Local);
	    	
	    	debug("rewriteSoapAddressUrls getClusterPeerURLs size = " + peerUrlList.size());
	    	
	    	for (int i = 0; i < peerUrlList.size(); i++)
	    	{
	    		debug("rewriteSoapAddressUrls get peer url = ..." + (String)peerUrlList.elementAt(i));	    		
	    	}
    	}
    	
		if (DebugObjects.getHandlerDebug().getDebug()) {
			String debugPeerURLs = "";
			for (int i = 0; i < peerUrlList.size(); i++) {
				debugPeerURLs += " " + (String)peerUrlList.elementAt(i);	    		
			}

			DebugObjects.getHandlerDebug().debug(
					"WSDLHelper.rewriteSoapAddressUrls() " 	+ "\nlocalURL = " + _localURL
					+ "\nlocalHttpAcceptorName = " + acceptorName_Local
					+ "\npeer urls: " + debugPeerURLs );
		}
    	
    	//For each service
    	Map services = m_def.getServices();
    	
    	//need to keep our own collection of rewritten services
    	Map rewrittenServices = new HashMap();
    	
    	Collection  collection = services.values();
    	
    	Iterator servicesIter = collection.iterator();
    	while (servicesIter.hasNext())
    	{
    		Service service = (Service)servicesIter.next();
    		QName name = service.getQName();
    		if (DEBUG) {
    		    debug("WSDLHelper process service name = ..." + service.getQName());
    		}
 
    		boolean isPopulated = false; 
    		//for each port inside a service
    		Map ports = service.getPorts();
    		Iterator portsIter = ports.values().iterator();
    		
    		// Every service gets a fresh copy, but it replaces the original only if at least one
    		// port was rewritten; otherwise the original stays and the copy is dropped.
    		Service newService = m_def.createService();
    		newService.setQName(service.getQName());
    		newService.setDocumentationElement(service.getDocumentationElement());
	
    		while (portsIter.hasNext())
    		{
    			Port port = (Port)portsIter.next();
        		if (DEBUG) {
        		    debug("WSDLHelper process port name = ..." + port.getName());
        		}

        		//returns true if the port has been rewritten to refer to this Progress Broker
        		
        		if (populateSonicPorts(newService, port, localPath,_localURL, peerUrlList))
        		{
        			isPopulated = true;
        			
        			if (DEBUG || DebugObjects.getHandlerDebug().getDebug()) {
        	    		printService(newService);
        	    	}
        		}
    		}
    		
    		//if removed some one or more ports for replacement
    		if (isPopulated)
    		{
    			//have to remove old service
    			servicesIter.remove();
    			//replace with new service
    			rewrittenServices.put(newService.getQName(), newService);   
    		}
    	}

    	//now take each of our new rewritten services and add to original document
    	servicesIter = rewrittenServices.values().iterator();
    	
    	while (servicesIter.hasNext())
    	{
    		m_def.addService((Service)servicesIter.next());
    	}
    }
    
    
    
    private void printService(Service service)
    {
        System.out.println("WSDLHelper after adding localhost port, dumping service ...");
		System.out.println("\n=>services name = ..." + service.getQName());
    	//for each port inside a service
    	
    	Map ports = service.getPorts();
    	Iterator portsIter = ports.values().iterator();

    	while (portsIter.hasNext())
    	{
    			Port port = (Port)portsIter.next();
    		System.out.println("==>port name = ..." + port.getName());
    		//Get All the Extensibility Elements
    		List list = port.getExtensibilityElements();
    		Iterator elementIter = list.iterator(); 

    		while (elementIter.hasNext())
    		{
    			ExtensibilityElement e = (ExtensibilityElement)elementIter.next();
    			System.out.println("====>ExtensibilityElement name = ..." + e.getElementType().toString());

    			{
    				String adr = "unknown";
    				
    				if (e instanceof SOAPAddress)
    					adr =    ((SOAPAddress)e).getLocationURI(); 
    				else if (e instanceof HTTPAddress)
    					adr =  ((HTTPAddress)e).getLocationURI();
    				
    				System.out.println("======>Address  = ..." + adr);
    			}
    		}
    	}
    }
    
	/**
	 *  Take the registered writeWSDL extensions and write the WSDL to the
	 *  following file:  <original file name> + "out" + <original extension>
	 */
	public void writeWSDL() throws Exception
    {  
        // Output name puts "out" before the last dot: "svc.wsdl" becomes "svcout.wsdl"; with no
        // file name it is "myWSDLout". A dot in a directory name with none in the file gets split
        // there.
        String fileName = (m_wsdlFileName != null)  ? m_wsdlFileName : "myWSDL";
        int i = fileName.lastIndexOf(".");
        String name = (i < 0) ? fileName : fileName.substring(0, i);
        String ext = fileName.substring(name.length(), fileName.length());
        fileName = name + "out" + ext;

		// Create WSDL4J WSDLWriter
		WSDLWriter writer = m_factory.newWSDLWriter();

		// Write out the WSDL to a file. 
		FileWriter file = new FileWriter(fileName);
		writer.writeWSDL(m_def, file);
		file.flush();
		file.close();
    }
    
	public void writeWSDL(OutputStream os) throws Exception
	{
		// Create WSDL4J WSDLWriter
		WSDLWriter writer = m_factory.newWSDLWriter();
		writer.writeWSDL(m_def, os);
		 // The stream is flushed but left open; closing it stays with the caller.
		 os.flush();
	}
    
    /**
     *  Replaces a port that has an http(s) soap or http address with one that
     *  points to the given requestURL. Returns null if the port is unchanged.
     */
    private Port populatePort(Port oldPort, String requestURL, int index) throws Exception
    {
        //Get All the Extensibility Elements
        List      list         = oldPort.getExtensibilityElements();
        Iterator  elementIter  = list.iterator(); 
        boolean   isPortChanged= false;     
        Port      newPort      = m_def.createPort();
        
        if (DEBUG) {
            debug("in populatePort for port: " + oldPort.getName() + " extElement number: " + list.size());
        }
        
        while (elementIter.hasNext())
        {
            ExtensibilityElement e = (ExtensibilityElement)elementIter.next();
    		// Get the element type from the extension element 
    		QName     ename = e.getElementType();
    		String adr = "unknown";
            ExtensibilityElement newE = null;
            
            if (e instanceof SOAPAddress)
            {
                adr = ((SOAPAddress)e).getLocationURI();
                
                if (DEBUG) {
                    debug("SOAP address found in port: " + oldPort.getName() + " addr: " + adr);
                }
                
                if (DraDestUtil.isHttpOrHttps(adr)) {
                    // create new SOAPAddress for this new port
                    newE = createSOAPAddress(requestURL, ename);
                }
            }
            else if (e instanceof HTTPAddress)
            {
                adr = ((HTTPAddress)e).getLocationURI();
                
                if (DEBUG) {
                    debug("HTTP address found in port: " + oldPort.getName() + " addr: " + adr);
                }
                
                if (DraDestUtil.isHttpOrHttps(adr)) {
                    // create new HTTPAddress for this new port
                    newE = createHTTPAddress(requestURL, ename);
                }
            }
            
            if (newE != null)
            {
                newPort.addExtensibilityElement(newE);
                isPortChanged = true;
            }
            else
            {
                // Elements that are not http(s) addresses are shared with the old port rather than
                // copied.
                newPort.addExtensibilityElement(e);
                
                if (DEBUG) {
                    debug("non-http element found in port: " + oldPort.getName() + " : " + e.getElementType().toString());
                }
            }
            DebugObjects.getHandlerDebug().debug("WSDLHelper.populatePort():  Port = " + oldPort.getName() + (isPortChanged ? " changed to " : " remaining ") + newPort.getName());
        }
        
        // we only update the port when the port has some http(s) address element
        if (!isPortChanged)
        {
            return null;
        }
        
        newPort.setBinding(oldPort.getBinding());
        newPort.setDocumentationElement(oldPort.getDocumentationElement());
        String newPortName = oldPort.getName();
        
        // Index 0 keeps the original port name so the local port replaces the old one under the
        // same name.
        if (index != 0)
        	newPortName = newPortName + new Integer(index).toString();
        
        newPort.setName(newPortName);
        
		return newPort;
    }
    
    /**
     * The element type QName from the old address is reused, so the new element keeps the same
     * SOAP namespace as the one it replaces.
     */
    private ExtensibilityElement createSOAPAddress(String locationURI, QName name) throws Exception
    {
		// Create extensibility element 
		SOAPAddress soapAddress = (SOAPAddress) m_registry.createExtension (Port.class,name);

		DebugObjects.getHandlerDebug().debug("WSDLHelper.createSOAPAddress(): for " + locationURI + ", qname =" + name);

		// Set the properties 
		soapAddress.setLocationURI(locationURI);

		// Return the extension element.  
		return soapAddress;
    }
	
    private ExtensibilityElement createHTTPAddress(String locationURI, QName name) throws Exception
    {
		// Create extensibility element 
		HTTPAddress httpAddress = (HTTPAddress) m_registry.createExtension (Port.class,name);

		DebugObjects.getHandlerDebug().debug("WSDLHelper.createHTTPAddress(): for " + locationURI + ", qname" + name);

		// Set the properties 
		httpAddress.setLocationURI(locationURI);

		// Return the extension element.  
		return httpAddress;
    }
    
    
    /**
     * Returns true only if the port has been rewritten and added
     */
    private boolean populateSonicPorts(Service service, Port existingPort, String localPath, String localURL, Vector peerUrlList) throws Exception
    {
    	// The local URL and every peer URL go through the same localhost replacement, so the
    	// isSameURL check compares like with like.
    	String adjustedLocalURL = replaceLocalHostInUrl(localURL);
    	
		DebugObjects.getHandlerDebug().debug("WSDLHelper.populateSonicPorts(): \nprocess servicename = " + service.getQName() 
							+ "\nport = " + existingPort.getName() + "\npath = " + localPath
							+ "\nlocalURL = " + localURL
							+ "\nadjusted LocalURL = " + adjustedLocalURL
							+ "\npeers: " + peerUrlList);

    	
    	//1.  rewrite the port with the local url (localhost replaced by the machine's hostname)
    	Port newPort = populatePort(existingPort, adjustedLocalURL, 0);

    	//2.  If the new port is null, meaning the port did not have
    	//anything rewritten (it's not HTTP), just add the port into the service and 
        //return that nothing was added.
    	if (newPort == null)
    	{
    		// A port with no http(s) address is copied into the new service unchanged, so a
    		// rewritten service never loses its non-HTTP ports.
    		service.addPort(existingPort);
    		return false;
    	}
    	
    	//3.  Add the new rewritten port.
    	service.addPort(newPort);

    	// With no peers the service holds only the rewritten local port.
    	if ((peerUrlList == null) || (peerUrlList.size() == 0))
    		return true;
    	
    	//4.  Add ports for the cluster peers, checking that you're not
    	//adding an address pointing to yourself
    	
        String urlSuffix = ( localPath == null ) ? "" : localPath;

    	for (int i = 0; i < peerUrlList.size(); i++)
    	{
    		String peerURL = (String)peerUrlList.elementAt(i);
    		
    		peerURL = replaceLocalHostInUrl(peerURL);

    		DebugObjects.getHandlerDebug().debug("WSDLHelper.populateSonicPorts() : checking if isSameURL( "
    				                             + peerURL + localPath +  ", " + adjustedLocalURL + ")");
    		
    		// The local port is skipped only when a peer URL plus path parses to a URL equal to
    		// the adjusted local URL; URL.equals may resolve host names, so this comparison can
    		// block on DNS.
    		if (isSameURL(peerURL + localPath, adjustedLocalURL))
    		{
    			DebugObjects.getHandlerDebug().debug("WSDLHelper.populateSonicPorts():  skipping " + newPort.getName() 
    					+ " since it should already be in the list");
    		}
			else
			{
				// Peer ports get index i+1, so port "P" yields "P1", "P2" and so on, while the
				// local port keeps the bare name from index 0. A skipped peer leaves a gap in the
				// numbering.
				newPort = populatePort(existingPort, peerURL + urlSuffix, i+1);
    		
	    		if (newPort != null)
	    		{ 
                    DebugObjects.getHandlerDebug().debug("WSDLHelper.populateSonicPorts():  added port " + newPort.getName() 
                            + " url = " + peerURL + urlSuffix);
	    			service.addPort(newPort);
	    		}
			}
    	}
    	
    	return true;
    }
    
    /**
     *  Returns true if the two urls are equal.
     */
    private boolean isSameURL(String urlString1, String urlString2)
    {
    	boolean retval = false;
    	URL url1 = null;
    	URL url2 = null;
    	
    	try
    	{
    		url1 = new URL(urlString1);
    		url2 = new URL(urlString2);
    		if (url1.equals(url2)) {
    			retval = true;
    		}
    	}
    	catch (Exception e)
    	{
    		DebugObjects.getHandlerDebug().debug("WSDLHelper.isSameURL():  had a problem comparing urls: "
    				                             + e.getMessage() + ", which was ignored.");
    	}
    	
    	DebugObjects.getHandlerDebug().debug("WSDLHelper.isSameURL():  comparison of " + urlString1 + " and " + urlString2
    			                             + " = " + retval);
    	
    	return retval;
    }
    
    
    /**
     *  Returns a vector of urls representing list of haa acceptor.http ports
     */
    private Vector getClusterPeerURLs(Acceptor localAcceptor)
    {
    	Vector peerURLs = new Vector();
    	
    	Hashtable peers = Broker.getBroker().getClusterPeerInfoTable();
		if( null == peers ) {
			return peerURLs;
		}
		// Iterates a clone so brokers joining or leaving the live table cannot disturb the loop;
		// entries may still be null, which is checked below.
		peers = (Hashtable)peers.clone(); 
		Iterator i = peers.keySet().iterator();
		while(i.hasNext()) {
			String brokerName = (String)i.next();
			FTPairPeerInfoHolder FTpih = (FTPairPeerInfoHolder)peers.get(brokerName);
			DebugObjects.getHandlerDebug().debug("WSDLHelper.getClusterPeerURLs():  looking for "
                                                 + localAcceptor.getAcceptorName() + " on broker " + brokerName);
			//the peer info holder may have been removed
			if (FTpih != null)
			{
				//extract the string vector using the target name
	    		PeerInfoHolder pih = null;
	    		
	    		pih = FTpih.getPrimaryPeerInfoHolder();
	    		
	    		Vector HttpUrls = getURLsFromPeerInfoHolder(localAcceptor, pih);
	    		
	    		addURLsToMainList(peerURLs, HttpUrls);
	    		
	    		// Both the primary and the backup of each fault-tolerant pair are added, so one
	    		// peer pair can contribute two sets of URLs.
	    		pih = FTpih.getBackupPeerInfoHolder();
	    		HttpUrls = getURLsFromPeerInfoHolder(localAcceptor, pih);

	    		addURLsToMainList(peerURLs, HttpUrls);
			}
			
		}
    	
		return peerURLs;		
    }
    
    /**
     * Given a peerinfoholder, look up the acceptor with the same name as the
     * local acceptor. If the first protocol registered for that acceptor on the
     * peer matches a local http direct inbound protocol (same handler name and
     * type), return the vector of strings representing the urls of that peer
     * acceptor; otherwise return null.
     */
    private Vector getURLsFromPeerInfoHolder(Acceptor localAcceptor, PeerInfoHolder pih)
    {
		//first, get the entryname for the acceptor fronting this request
    	String acceptorName = localAcceptor.getAcceptorName();
    	
    	if (pih != null)
    	{
			DebugObjects.getHandlerDebug().debug("WSDLHelper.getURLsFromPeerInfoHolder(): acceptorName = " + acceptorName + " PeerInforHolder for " + pih.getBrokerName());
	    	
	    	//matching acceptor fronting on this peerinforholder?
			Hashtable pt = pih.getPeerTable();
			
			// Peers that have no acceptor under the local acceptor's name contribute no URLs.
			if (pt.containsKey(acceptorName))
			{
    			//create local acceptor hashtable of protocols to compare against remotes
    			Hashtable localAcceptorProtocols = new Hashtable();

    			HTTPDirectInboundHolder hdih = ((HTTPAcceptor)localAcceptor).getHTTPDirectInboundHolder();
	    					    						   						    			
    			if (hdih != null)
    			{
    				Enumeration holders = hdih.getHTTPDirectInboundProtocolHolders();
    				if (holders != null)
    				while(holders.hasMoreElements())
    				{
    					
    					HTTPDirectInboundProtocolHolder hdiph = (HTTPDirectInboundProtocolHolder)holders.nextElement(); 
    					localAcceptorProtocols.put(hdiph.getEntryName(), hdiph.getInboundProtocol());  
    					// Only the first local direct-inbound protocol is recorded, so the match
    					// below compares against that single entry.
    					break;
    				}
    			}
    			
    			//get the protocol table from the peerinfo holder above
		    	Hashtable protocolTable = pih.getPeerProtocolsTable();
		    	
		    	if (protocolTable != null && !protocolTable.isEmpty() && protocolTable.containsKey(acceptorName))
		    	{
		    	    Hashtable acceptorProtocols = (Hashtable)protocolTable.get(acceptorName);
		    	    
		    	    if (acceptorProtocols != null)
		    	    {
		    	    Enumeration protocols = acceptorProtocols.keys();
		    	        
		    	        //there should only be one of these
		    	        if (protocols.hasMoreElements())
		    	        {
		    	          String handlername = (String)protocols.nextElement();
		                  String handlertype = (String)acceptorProtocols.get(handlername);
		    	    
		    	          Enumeration locals = localAcceptorProtocols.keys();
			    		  String localHandlerName;
			    		  String localHandlerType;
			    	    		
		            	   while (locals.hasMoreElements())
		            	   {
		                	  localHandlerName = (String)locals.nextElement();
		                	  localHandlerType = (String)localAcceptorProtocols.get(localHandlerName);
		                	  
		                	  if (handlername.equalsIgnoreCase(localHandlerName)
		                	    && handlertype.equalsIgnoreCase(localHandlerType))
		                	  {
		                	    	return (Vector)pt.get(acceptorName);
		                	  }
		                   }
		                }
		    	    }    		
		        }
		    	
			}
    	}
		
		//no matching urls
		return null;

    }

    /**
     * A null or empty sub list is a no-op; duplicates across peers are not removed.
     */
    private void addURLsToMainList(Vector mainList, Vector subList)
    {
		if (subList == null || subList.size() == 0) {
			DebugObjects.getHandlerDebug().debug("WSDLHelper.addURLsToMainList():  subList is empty");
		}
		//we have urls; add them to the main list
		else {
			for (int j = 0; j < subList.size(); j++) {
    			mainList.add(subList.elementAt(j));
        		DebugObjects.getHandlerDebug().debug("WSDLHelper.addURLsToMainList():  adding " 
                                                     + (String)subList.elementAt(j) + " main list size now " + mainList.size());
			}
    	}
    }
    
    /**
     *  Return the acceptor where the url is rooted.
     */
    private Acceptor getLocalHttpAcceptor(String requestURL)
    {
		//get the port associated with the request url string
		int requestPort = getRequestPort(requestURL);
		
		//search through acceptor holder for acceptors
		AcceptorHolder ah = AcceptorHolder.getAcceptorHolder();
		
		//for each broker
		Enumeration e = ah.getAcceptors();
		
		while (e.hasMoreElements())
		{
			//for each virtual acceptor
			Hashtable ht = (Hashtable)e.nextElement();
			
			Enumeration  e2 = ht.elements();
			if (e2 != null)
			{
				while (e2.hasMoreElements())
				{
                    // Retrieve Acceptor from hashtable 
					Acceptor acc = (Acceptor)e2.nextElement();
					
		    		DebugObjects.getHandlerDebug().debug("WSDLHelper.getLocalHttpAcceptor():  acc.getPort() = "
                                                          + acc.getPort() + " requestPort = " + requestPort);
					
					if (acc.getPort() == requestPort)
					{
			    		DebugObjects.getHandlerDebug().debug("WSDLHelper.getLocalHttpAcceptor(): found match==> externalURL = "
                                                             + acc.getExternalURL() + " internalURL = " + acc.getURL());
						return acc;						
					}
				}				
			}
		}

		return null;
    }
    
    /**
     * Returns -1 for a URL that cannot be parsed and also when the URL has no explicit port, since
     * URL.getPort gives -1 then.
     */
    private int getRequestPort(String urlString)
    {
		URL url = null;
		int port = -1;
		
		try 
		{
			url = new URL(urlString);
		}
		catch(Exception e)
		{
			return  port;				
		}

		if (url != null)
		{
			return url.getPort();
		}
		
		return port;    	
    }
    
    
    private String replaceLocalHostInUrl(String url)
    {
    	//protocol://host:port/path
    	int i = url.indexOf("://");
    	int j = url.lastIndexOf(":");

    	int hostNameStart = i + 3;
    	int hostNameEnd = j;

    	// In case a new url (with no existing name:port)
    	if (i < 0) {
    		hostNameStart = 0;
    	}

    	if (j < hostNameStart) {
    		hostNameEnd = url.length();
    	}

    	String hostname = url.substring(hostNameStart, hostNameEnd);
    	
    	// hostname is none or localhost, add the local host name
    	if (hostname.equals("") || hostname.equals("localhost")) {
    		String modifiedUrl = "";
    		hostname = ProgressInetAddress.getLocalHostName();
    				
    		// If the local host name cannot be found, the URL is returned unchanged rather than
    		// partly rebuilt.
    		if (hostname == null)
    			return url;

    		if (hostNameStart > 0) {
    			modifiedUrl = url.substring(0, hostNameStart);
    		}

    		// both IPv4 name or IPv4 address wrapped in IPv6 syntax
    		modifiedUrl += URLUtil.wrapIPv6Address(hostname);

    		if (hostNameEnd < url.length()) {
    			modifiedUrl += url.substring(hostNameEnd);
    		}
   			return modifiedUrl;	
    	}
    	else {	
    		return url;
    	} 
    }
    

}
