/*
 * Extends the root policy-engine data with a duplicate-free list of top-level PolicyEngineData
 * objects, and adds a factory that builds the model object for a policy element from its QName.
 * copy compares only the element's local part against token names from SecurityPolicy. It tries
 * the Sonic-specific tokens first, then the others, and passes any unmatched name to
 * PolicyEngineData.copy.
 */
package com.bradetec.ws.security.policy.model;

import com.bradetec.ws.security.policy.parser.SecurityPolicy;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.policy.WSSPolicyException;
import org.apache.ws.security.policy.model.PolicyEngineData;
import org.apache.ws.security.policy.model.RootPolicyEngineData;

public class SonicPolicyEngineData extends RootPolicyEngineData {

	  private static Log log = LogFactory.getLog(SonicPolicyEngineData.class);

	  /**
	   * "Top-level" PolicyEngineData objects, each stored only once.
	   */
	  private ArrayList topLevelPEDs = new ArrayList();
	  
	  public SonicPolicyEngineData() {
		  super();
	  }

	  public void addTopLevelPED(PolicyEngineData ped) {		  
		  
		  // contains uses equals, so an object equal to one already stored is skipped and the
		  // order of first insertion is kept.
		  if (!topLevelPEDs.contains(ped)) {
			  this.topLevelPEDs.add(ped);
		  }
		  
	  }
	  
	  @Override
	  public ArrayList getTopLevelPEDs() {
		  // Returns the stored list itself, not a copy, so changes made by the caller change this
		  // object's list.
		  return this.topLevelPEDs;
	  }
	  
	  // Creates the PolicyEngineData for Sonic-specific tokens, otherwise defers to the base implementation.
	  public static PolicyEngineData copy(QName name) throws WSSPolicyException {
		  
		  // Sonic ws-security-policy
		  if (name.getLocalPart().equals(SecurityPolicy.httpsToken.getTokenName())) {
				// Only the local part is compared, so elements with the same local name from any
				// namespace map to the same class. The first matching check wins.
				return new HttpsToken();
			}
		  // Sonic ws-security-policy
		  if (name.getLocalPart().equals(SecurityPolicy.transportToken.getTokenName())) {
				return new TransportToken();
			}
		  // Sonic ws-security-policy
		  if (name.getLocalPart().equals(SecurityPolicy.transportBinding.getTokenName())) {
				return new TransportBinding();
			}
		  // Sonic ws-security-policy
		  if (name.getLocalPart().equals(SecurityPolicy.secureConversationToken.getTokenName())) {
				return new SecureConversationToken();
			}
		  // Sonic ws-security-policy
		  if (name.getLocalPart().equals(SecurityPolicy.issuer.getTokenName())) {
				return new IssuerToken();
			}
		  // Sonic ws-security-policy
		  if (name.getLocalPart().equals(SecurityPolicy.bootstrapPolicy.getTokenName())) {
				return new BootstrapToken();
			}
		  // Sonic ws-security-policy
		  if (name.getLocalPart().equals(SecurityPolicy.trust10.getTokenName())) {
				return new Trust10Token();
			}
		  
		  
		  
		  if (name.getLocalPart().equals(SecurityPolicy.requiredElements.getTokenName())) {
			  return new RequiredElements();
		  }
		  if (name.getLocalPart().equals(SecurityPolicy.x509Token.getTokenName())) {
			  return new X509Token();
		  }		  
		  if (name.getLocalPart().equals(SecurityPolicy.keyStoreEntry.getTokenName())) {
			  return new KeyStoreEntry();
		  }		  
		  if (name.getLocalPart().equals(SecurityPolicy.x509IssuerSerial.getTokenName())) {
			  return new X509IssuerSerial();
		  }		  
	    // Names that match none of the checks above go to the base factory, which decides the
	    // result or the failure for them.
	    return PolicyEngineData.copy(name);
	  }


	}
