/*
 * Builds a policy assertion that describes a required security token from an XMLBeans bean. Every
 * getter and setter passes straight through to the single SupportingToken in m_supportingToken,
 * and getAction returns that same object. The constructor reads the required TokenType first, then
 * the optional TokenIssuer, the TokenReference model and the Claims. The token type chosen there
 * decides which Claims children (password or X.509 extension) are read afterwards. Prefixed QName
 * strings taken from attributes are resolved against the namespace map collected from the bean,
 * and toString renders a text dump whose extra lines depend on the token type.
 */
package com.bradetec.ws.security.policy;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.wsp.WSPUtils;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;
import org.xmlsoap.schemas.ws.x2002.x12.secext.SubjectNameType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.TokenTypeOpenEnum;
import org.xmlsoap.schemas.ws.x2002.x12.secext.UsePasswordType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.X509ExtensionType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.impl.UsePasswordTypeImpl;

public class SecurityTokenAssertion extends Assertion
{
	/**
	 * The type code is a fixed constant, so callers can tell this assertion kind apart without
	 * instanceof.
	 */
	public final int getType() {
		return SECURITY_TOKEN_ASSERTION;
	}
	
	/**
	 * Returns the shared SupportingToken object itself, so values set through this assertion's
	 * setters are visible to whoever holds the action.
	 */
	public Object getAction() {
		return m_supportingToken;
	}
	
	public QName getTokenType()
	{
		return m_supportingToken.getTokenType();
	}
	
	public void setTokenType(QName tokenType)
	{
		m_supportingToken.setTokenType(tokenType);
	}
	
	public String getTokenIssuer()
	{
		return m_supportingToken.getTokenIssuer();
	}
	
	public void setTokenIssuer(String tokenIssuer)
	{
		m_supportingToken.setTokenIssuer(tokenIssuer);
	}
	
	public QName getSubjectNameMatchType()
	{
		return m_supportingToken.getSubjectNameMatchType();
	}
	
	public void setSubjectNameMatchType(QName matchType)
	{        
		m_supportingToken.setSubjectNameMatchType(matchType);
	}
	
	public String getSubjectName()
	{
		return m_supportingToken.getSubjectName();
	}
	
	public void setSubjectName(String subjectName)
	{
		m_supportingToken.setSubjectName(subjectName);
	}


	public QName getPasswordType() {		
		return m_supportingToken.getPasswordType();
	}

	public void setPasswordType(QName type) {
		m_supportingToken.setPasswordType(type);
	}
    
    public String getPassword()
    {
    	return m_supportingToken.getPassword();
	}
    
    public void setPassword(String password) {
    	m_supportingToken.setPassword(password);
	}
	
	public QName getX509ExtensionMatchType()
	{
		return m_supportingToken.getX509ExtensionMatchType();
	}
	
	public void setX509ExtensionMatchType(QName matchType)
	{        
		m_supportingToken.setX509ExtensionMatchType(matchType);
	}
	
	// BEGIN X509Extension handler
	public String getX509ExtensionOID() {		    
		return m_supportingToken.getX509ExtensionOID();        
	}

	public void setX509ExtensionOID(String oid) {
		m_supportingToken.setX509ExtensionOID(oid);
	}

	public boolean isX509ExtensionCritical() {		    
		return m_supportingToken.isX509ExtensionCritical();        
	}

	public void setX509ExtensionCritical(boolean critical) {
		m_supportingToken.setX509ExtensionCritical(critical);
	}

	public String getX509Extension() {
		return m_supportingToken.getX509Extension();
	}

	public void setX509Extension(String value) {	
		m_supportingToken.setX509Extension(value);
	}		
	// END X509Extension handler

	// BEGIN TokenReference handler
	public QName getX509TokenRef() {
		return m_supportingToken.getX509TokenRef();
	}
	
	public void setX509TokenRef(QName X509TokenRef) {
		m_supportingToken.setX509TokenRef(X509TokenRef);
	}
	// END TokenReference handler
	
        // (supporting token information)
	private SupportingToken m_supportingToken = new SupportingToken();
	
	/**
	 * Leaves the SupportingToken with whatever defaults its own constructor gives; fields are
	 * filled later through the setters.
	 */
	public SecurityTokenAssertion() {
	}

	public SecurityTokenAssertion(XmlObject securityTokenBean) {
		// Prefix-to-URI pairs in scope at the bean are captured once here and used below to turn
		// "prefix:local" attribute text into full QNames.
		Map namespaceMap = getInScopeNamespaces(securityTokenBean);
		
		// TokenType (required):
		String xPathTokenType = WSPUtils.childElementXPath(WSSPConstants.QN_TOKEN_TYPE);
		XmlObject[] tokenTypes = securityTokenBean.selectPath(xPathTokenType);
		// TokenType is mandatory: when nothing matches, index 0 throws
		// ArrayIndexOutOfBoundsException, and a bean of another type throws ClassCastException, so
		// parsing stops before any optional part.
		TokenTypeOpenEnum tokenType = (TokenTypeOpenEnum)tokenTypes[0];
		// The token type must be set before Claims are parsed, because the username and X.509
		// branches compare against it.
		setTokenType((QName)tokenType.getObjectValue());
            	
        // TokenIssuer (optional):
        String xPathTokenIssuer = WSPUtils.childElementXPath(WSSPConstants.QN_TOKEN_ISSUER); 
        XmlObject[] tokenIssuers = securityTokenBean.selectPath(xPathTokenIssuer);
        if (tokenIssuers != null && tokenIssuers.length > 0) {
            // Only the first TokenIssuer is used; any further matches are ignored.
            XmlString tokenIssuerObject = (XmlString)tokenIssuers[0];
            String tokenIssuer = getTextContent(tokenIssuerObject);
            setTokenIssuer(tokenIssuer);
        }
	
        // wssp:TokenReference/@TokenRefModel
        String xPathTokenRefModel = WSPUtils.childAttributeXPath(SSPConstants.QN_TOKEN_REF_MODEL); 
		// The attribute holds a prefixed QName as plain text, so it is resolved by hand rather
		// than read as a typed value.
		XmlObject[] tokenRefModels = securityTokenBean.selectPath(xPathTokenRefModel);
		if (tokenRefModels != null && tokenRefModels.length > 0) {
			XmlObject tokenRefModelObject = tokenRefModels[0];
			String tokenRefModelQName = getTextContent(tokenRefModelObject);
			
			// convert to fully-qualified QName:
			String nsPrefix = getNSPrefix(tokenRefModelQName);
			String localName = getLocalName(tokenRefModelQName);
			// For "wsse:X509v3" the prefix "wsse" is looked up here; an unknown prefix yields
			// null, which the QName constructor treats as the empty namespace URI.
			String ns = (String)namespaceMap.get(nsPrefix);
			setX509TokenRef(new QName(ns, localName, nsPrefix));
		}
						
		// Claims:
		String xPathClaims = WSPUtils.childElementXPath(WSSPConstants.QN_CLAIMS);
		XmlObject[] claimsBeans = securityTokenBean.selectPath(xPathClaims);
		if (claimsBeans != null && claimsBeans.length > 0) {     
			XmlObject claimsBean = claimsBeans[0];
                
			// SubjectName:
			String xPathSubjectName = WSPUtils.childElementXPath(WSSPConstants.QN_SUBJECT_NAME);
			XmlObject[] subjectNameBeans = claimsBean.selectPath(xPathSubjectName);                
			if (subjectNameBeans != null && subjectNameBeans.length > 0) {
				// Only the first SubjectName inside the first Claims element is read.
				SubjectNameType subjectNameBean = (SubjectNameType)subjectNameBeans[0];
				// SubjectName content:
            	    		String subjectName = getTextContent(subjectNameBean);
				setSubjectName(subjectName);
                
				// SubjectName/@MatchType:
				if (subjectNameBean.isSetMatchType()) {
					// The typed accessor is used when XMLBeans recognised the attribute; the else
					// branch covers an attribute present only as raw prefixed text.
					QName matchType = subjectNameBean.getMatchType();
					setSubjectNameMatchType(matchType);
				}
				else {
					// MatchType attribute given as a prefixed QName string:
					String xPathAttrValue = WSPUtils.childAttributeXPath(WSSPConstants.QN_MATCH_TYPE);	
					XmlObject[] matchTypes = subjectNameBean.selectPath(xPathAttrValue);
					if (matchTypes != null && matchTypes.length > 0) {
						XmlObject matchTypeObject = matchTypes[0];
						String matchTypeQName = getTextContent(matchTypeObject);
						
						// convert to fully-qualified QName:
						String nsPrefix = getNSPrefix(matchTypeQName);
						String localName = getLocalName(matchTypeQName);
						String ns = (String)namespaceMap.get(nsPrefix);
						setSubjectNameMatchType(new QName(ns, localName, nsPrefix));
					}
				}
			}
                
			// Username Token-related:
			if (getTokenType().equals(WSSPConstants.QN_TOKENTYPE_USERNAME)) {
			
			    //User Password:
                String xPathUsePassword = WSPUtils.childElementXPath(WSSPConstants.QN_USE_PASSWORD);
				// These password fields are parsed only when the token type equals the username
				// token QName.
				XmlObject[] usePasswordBeans = claimsBean.selectPath(xPathUsePassword);
				if (usePasswordBeans != null && usePasswordBeans.length > 0){
					UsePasswordType usePasswordObject = (UsePasswordType)usePasswordBeans[0];
					// A Type attribute on UsePassword takes priority; the PasswordType fallback
					// below runs only while the type is still null.
					if (usePasswordObject.isSetType()) {
						QName passwordType = usePasswordObject.getType();
						setPasswordType(passwordType);
					}
									
					// PasswordType:
					if (getPasswordType() == null) {		
						// The fallback looks for a separate PasswordType element among the Claims
						// children.
						String xPathPasswordType = WSPUtils.childElementXPath(WSSEConstants.QN_PASSWORD_TYPE);
						XmlObject[] passwordTypeBeans = claimsBean.selectPath(xPathPasswordType);
				
						if (passwordTypeBeans != null && passwordTypeBeans.length > 0){
		
							// PasswordText is the default whenever the element exists; the
							// attribute scan below can replace it with PasswordDigest.
							setPasswordType(new QName("PasswordText"));
							UsePasswordTypeImpl passwordTypeObject = (UsePasswordTypeImpl)passwordTypeBeans[0];
						
							// get the Type attribute and check for PasswordText or PasswordDigest
				
							XmlCursor myXmlCursor = passwordTypeObject.newCursor();
							// The cursor walks every token after the element start, including
							// those of nested content, until NONE. Only attributes whose local
							// name is "Type", in any namespace, are considered, and the first
							// value ending in a known suffix wins. For example,
							// "wsse:PasswordDigest" sets PasswordDigest and stops the scan.
							while(myXmlCursor.toNextToken() != XmlCursor.TokenType.NONE) {
								// only attributes are of interest
								if(myXmlCursor.currentTokenType() == XmlCursor.TokenType.ATTR) {
									// get the attribute name
									QName currentNodeName = myXmlCursor.getName();
									if(null == currentNodeName)
										continue;
					
									String currentNodeLocalName = currentNodeName.getLocalPart();
									if(!currentNodeLocalName.equals("Type")) {
										continue;
									}							

									String passTypeStr = myXmlCursor.getTextValue();
									
									if(passTypeStr.endsWith("PasswordText")) {
										setPasswordType(new QName("PasswordText"));
										break;
									}
									else if(passTypeStr.endsWith("PasswordDigest")) {
										setPasswordType(new QName("PasswordDigest"));
										break;
									}
								}
							}
							// Releases the cursor once the scan ends, whether it stopped at a
							// break or ran out of tokens.
							myXmlCursor.dispose();
						}
					}
							
					// Password value (could be anyType with mixed children):
					String xPathPassword = WSPUtils.childElementXPath(SSPConstants.QN_PASSWORD);
					XmlObject[] passwordBeans = claimsBean.selectPath(xPathPassword);	
					if (passwordBeans != null && passwordBeans.length > 0) {
						// getStringValue joins the text of mixed content, so a password split
						// across child nodes comes back as one string.
						XmlAnyTypeImpl passwordObject = (XmlAnyTypeImpl)passwordBeans[0];
						String passwordStr = passwordObject.getStringValue();				
						// A missing or whitespace-only password is not passed on, so an empty
						// element leaves the password as the SupportingToken already had it.
						if (passwordStr != null && passwordStr.trim().length() > 0) {
	                        setPassword(passwordStr);
						}
					}
				}
			}
			
			// X.509 V3-related:
			if (getTokenType().equals(WSSPConstants.QN_TOKENTYPE_X509V3)) {				
				// X509Extension:
				String xPathX509Extension = WSPUtils.childElementXPath(WSSPConstants.QN_X509_EXTENSION);
				// This branch runs only for the X.509 v3 token type and reads the first
				// X509Extension in Claims.
				XmlObject[] x509ExtensionBeans = claimsBean.selectPath(xPathX509Extension);
				if (x509ExtensionBeans != null && x509ExtensionBeans.length > 0) {
					X509ExtensionType x509ExtensionObject = (X509ExtensionType)x509ExtensionBeans[0];
					// <wssp:X509Extension> content:
					String x509Extension = getTextContent(x509ExtensionObject);
					setX509Extension(x509Extension);
					
					// <wssp:X509Extension @MatchType>:
					if (x509ExtensionObject.isSetMatchType()) {
						QName matchType = x509ExtensionObject.getMatchType();
						// The match type is copied only when the typed attribute is set; there is
						// no raw-text fallback here as there is for SubjectName.
						setX509ExtensionMatchType(matchType);
					}
						
					// <wssp:X509Extension @OID>:
					String oid = x509ExtensionObject.getOID();
					// The OID is passed on whether or not the attribute was present.
					setX509ExtensionOID(oid);
				}
			}                
		}
	}
	
	/**
	 * getAllNamespaces fills the map with the prefixes in scope at the bean's position and their
	 * URIs; the TreeMap keeps them sorted by prefix.
	 */
	private static Map getInScopeNamespaces(XmlObject xobj) {
	  XmlCursor cursor = xobj.newCursor();
	  Map namespaces = new TreeMap();
	  cursor.getAllNamespaces(namespaces);
	  cursor.dispose();
	  return namespaces;
	}
	
	/**
	 * The token type, issuer and subject lines are always printed; the later blocks depend on
	 * which token kind WSSPUtils reports.
	 */
	public String toString() {
		final String NEWLINE = "\n";
		StringBuffer buf = new StringBuffer();
		buf.append("-----------------------------------------------------------").append(NEWLINE);
		buf.append("Assertion: SecurityToken").append(NEWLINE);
		buf.append("/SecurityToken/TokenType : ").append(getTokenType()).append(NEWLINE);
		buf.append("/SecurityToken/TokenIssuer : ").append(getTokenIssuer()).append(NEWLINE);
		buf.append("/SecurityToken/Claims/SubjectName : ").append(getSubjectName()).append(NEWLINE);
		buf.append("/SecurityToken/Claims/SubjectName/@MatchType : ").append(getSubjectNameMatchType()).append(NEWLINE);
		
		if (WSSPUtils.isUsernameTokenAssertion(this)) {
			buf.append("/SecurityToken/Claims/PasswordType: ").append(getPasswordType()).append(NEWLINE);
			// The password itself never reaches the buffer. Only whether one is set goes to the
			// policy debug log, masked as "****".
			DebugObjects.getPolicyDebug().debug("PasswordValue: " + (getPassword() == null ? null : "****"));
		}
		else if (WSSPUtils.isX509v3TokenAssertion(this)) {
			// The X.509 lines print the critical flag even though the XML constructor never sets
			// it, so it shows the SupportingToken's value.
			buf.append("/SecurityToken/Claims/X509Extension : ").append(getX509Extension()).append(NEWLINE);
			buf.append("/SecurityToken/Claims/X509Extension/@MatchType : ").append(getX509ExtensionMatchType()).append(NEWLINE);
			buf.append("/SecurityToken/Claims/X509Extension/@OID : ").append(getX509ExtensionOID()).append(NEWLINE);
			buf.append("/SecurityToken/Claims/X509Extension/@Critical : ").append(isX509ExtensionCritical()).append(NEWLINE);
		}
		
		buf.append("-----------------------------------------------------------").append(NEWLINE);
		buf.append(NEWLINE);
		
		return buf.toString();
	}
	
	// --- private helper methods:
	
	private static String getNSPrefix(String qname) {
		// The prefix is everything before the last colon, so "ds:X509v3" gives "ds". A value
		// without any colon gives the empty prefix, which maps to the default namespace.
		int colon = qname.lastIndexOf(':');
		return colon < 0 ? "" : qname.substring(0, colon);
	}
	
	private static String getLocalName(String qname) {
		// With no colon, lastIndexOf gives -1, so substring starts at 0 and returns the whole
		// string; "a:b:c" gives "c", matching getNSPrefix's "a:b".
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	private static String getTextContent(XmlObject xobj) {
	    // text value read through a cursor moved to the first child, if any
	    XmlCursor c = xobj.newCursor();
	    // toFirstChild returns false and leaves the cursor in place when there is no child
	    // element, so getTextValue then returns the object's own text, which is the value for an
	    // attribute.
	    c.toFirstChild();
	    return c.getTextValue();
	}
}
