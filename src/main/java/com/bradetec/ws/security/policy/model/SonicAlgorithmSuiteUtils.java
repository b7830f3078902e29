/*
 * Maps an AlgorithmSuite's algorithm URIs to one of eight suite names, and converts between those
 * names and RSA SSL cipher-suite names. getAlgorithmSuiteName checks seven values against fixed
 * combinations and returns the name of the first one that matches: the digest, the encryption,
 * both key wraps, both key derivations and the minimum symmetric key length. The two string
 * methods are case-insensitive lookups. The class keeps no state, so the methods can be called in
 * any order. Input outside the known sets ends in a PolicyException, never a default name.
 */
package com.bradetec.ws.security.policy.model;

import com.bradetec.wsp.PolicyException;

import org.apache.ws.security.policy.model.AlgorithmSuite;

public class SonicAlgorithmSuiteUtils {
	
	/**
	 * A branch is taken only when all seven values agree with it. For example, a suite with a
	 * SHA-1 digest and AES-256 encryption but a minimum key length of 128 fails every branch and
	 * reaches the exception. A null algo fails on the first getter call.
	 */
	public static String getAlgorithmSuiteName(AlgorithmSuite algo) throws PolicyException {
		
		// The first four branches expect RSA-OAEP asymmetric key wrap. The last four repeat the
		// same symmetric settings with rsa-1_5 key wrap, which the Rsa15 suffix marks.
		if (algo.getDigest() == "http://www.w3.org/2000/09/xmldsig#sha1" && 
			algo.getEncryption() == "http://www.w3.org/2001/04/xmlenc#aes256-cbc" &&
			algo.getSymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#kw-aes256" &&
			algo.getAsymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p" &&
			algo.getEncryptionKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getSignatureKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getMinimumSymmetricKeyLength() == 256) {
			return "Basic256";
		}		
		else if (algo.getDigest() == "http://www.w3.org/2000/09/xmldsig#sha1" && 
			algo.getEncryption() == "http://www.w3.org/2001/04/xmlenc#aes192-cbc" &&
			algo.getSymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#kw-aes192" &&
			algo.getAsymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p" &&
			algo.getEncryptionKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getSignatureKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getMinimumSymmetricKeyLength() == 192) {
			return "Basic192";
		}		
		else if (algo.getDigest() == "http://www.w3.org/2000/09/xmldsig#sha1" && 
			algo.getEncryption() == "http://www.w3.org/2001/04/xmlenc#aes128-cbc" &&
			algo.getSymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#kw-aes128" &&
			algo.getAsymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p" &&
			algo.getEncryptionKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getSignatureKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getMinimumSymmetricKeyLength() == 128) {
			return "Basic128";
		}		
		else if (algo.getDigest() == "http://www.w3.org/2000/09/xmldsig#sha1" && 
			algo.getEncryption() == "http://www.w3.org/2001/04/xmlenc#tripledes-cbc" &&
			algo.getSymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#kw-tripledes" &&
			algo.getAsymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p" &&
			algo.getEncryptionKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getSignatureKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getMinimumSymmetricKeyLength() == 192) {
			// TripleDes has the same 192 minimum key length as Basic192, so only the encryption
			// and symmetric key-wrap URIs tell the two apart.
			return "TripleDes";
		}		
		else if (algo.getDigest() == "http://www.w3.org/2000/09/xmldsig#sha1" && 
			algo.getEncryption() == "http://www.w3.org/2001/04/xmlenc#aes256-cbc" &&
			algo.getSymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#kw-aes256" &&
			algo.getAsymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#rsa-1_5" &&
			algo.getEncryptionKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getSignatureKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getMinimumSymmetricKeyLength() == 256) {
			return "Basic256Rsa15";
		}		
		else if (algo.getDigest() == "http://www.w3.org/2000/09/xmldsig#sha1" && 
			algo.getEncryption() == "http://www.w3.org/2001/04/xmlenc#aes192-cbc" &&
			algo.getSymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#kw-aes192" &&
			algo.getAsymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#rsa-1_5" &&
			algo.getEncryptionKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getSignatureKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getMinimumSymmetricKeyLength() == 192) {
			return "Basic192Rsa15";
		}		
		else if (algo.getDigest() == "http://www.w3.org/2000/09/xmldsig#sha1" && 
			algo.getEncryption() == "http://www.w3.org/2001/04/xmlenc#aes128-cbc" &&
			algo.getSymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#kw-aes128" &&
			algo.getAsymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#rsa-1_5" &&
			algo.getEncryptionKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getSignatureKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getMinimumSymmetricKeyLength() == 128) {
			return "Basic128Rsa15";
		}		
		else if (algo.getDigest() == "http://www.w3.org/2000/09/xmldsig#sha1" && 
			algo.getEncryption() == "http://www.w3.org/2001/04/xmlenc#tripledes-cbc" &&
			algo.getSymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#kw-tripledes" &&
			algo.getAsymmetricKeyWrap() == "http://www.w3.org/2001/04/xmlenc#rsa-1_5" &&
			algo.getEncryptionKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getSignatureKeyDerivation() == "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1" &&
			algo.getMinimumSymmetricKeyLength() == 192) {
			return "TripleDesRsa15";
		}
		else {
			// The message lists every compared value, so a caller can see which part of the suite
			// matched no known combination.
			throw 
				new PolicyException(
						"Cannot determine name for specified AlgorithmSuite,  uite not enabled with " +
						"algo.getDigest()=" + algo.getDigest() +
						" algo.getEncryption()=" + algo.getEncryption() +
						" algo.getSymmetricKeyWrap()=" + algo.getSymmetricKeyWrap() +
						" algo.getAsymmetricKeyWrap()=" + algo.getAsymmetricKeyWrap() +
						" algo.getEncryptionKeyDerivation()=" + algo.getEncryptionKeyDerivation() +
						" algo.getSignatureKeyDerivation()=" + algo.getSignatureKeyDerivation() +
						" algo.getMinimumSymmetricKeyLength()=" + algo.getMinimumSymmetricKeyLength()
						);			
		}		
	}
	
	/**
	 * Each OAEP suite and its Rsa15 variant map to the same cipher-suite name, so this lookup
	 * drops the key-wrap distinction. A null name throws a NullPointerException at the first
	 * equalsIgnoreCase call.
	 */
	public static String getRSACipherSuiteName(String wsStandardName) throws PolicyException {
				
		
		// Matching ignores case, so "basic256" and "BASIC256" both give RSA_WITH_AES_256_CBC_SHA.
		if (wsStandardName.equalsIgnoreCase("Basic256")) {
			return "RSA_WITH_AES_256_CBC_SHA";
		}		
		else if (wsStandardName.equalsIgnoreCase("Basic192")) {
			return "RSA_WITH_AES_192_CBC_SHA";
		}
		else if (wsStandardName.equalsIgnoreCase("Basic128")) {
			return "RSA_WITH_AES_128_CBC_SHA";
		}		
		else if (wsStandardName.equalsIgnoreCase("TripleDes")) {
			return "RSA_WITH_3DES_EDE_CBC_SHA";
		}		
		else if (wsStandardName.equalsIgnoreCase("Basic256Rsa15")) {
			return "RSA_WITH_AES_256_CBC_SHA";
		}		
		if (wsStandardName.equalsIgnoreCase("Basic192Rsa15")) {
			return "RSA_WITH_AES_192_CBC_SHA";
		}
		else if (wsStandardName.equalsIgnoreCase("Basic128Rsa15")) {
			return "RSA_WITH_AES_128_CBC_SHA";
		}		
		else if (wsStandardName.equalsIgnoreCase("TripleDesRsa15")) {
			return "RSA_WITH_3DES_EDE_CBC_SHA";
		}
		else {
			throw 
				new PolicyException("getRSACipherSuiteName: Cannot determine enabled RSA SSL CipherSuite to match " + wsStandardName); 
		}		
	}
	
	/**
	 * This reverse lookup returns only Rsa15 names, so a round trip does not restore the input.
	 * Basic256 maps to RSA_WITH_AES_256_CBC_SHA, which maps back to Basic256Rsa15.
	 */
	public static String getWSAlgorithmSuiteName(String wsRSAName) throws PolicyException {
		
		
		if (wsRSAName.equalsIgnoreCase("RSA_WITH_AES_256_CBC_SHA")) {
			return "Basic256Rsa15";
		}	
		else if (wsRSAName.equalsIgnoreCase("RSA_WITH_AES_192_CBC_SHA")) {
			return "Basic192Rsa15";
		}
		else if (wsRSAName.equalsIgnoreCase("RSA_WITH_AES_128_CBC_SHA")) {
			return "Basic128Rsa15";
		}		
		else if (wsRSAName.equalsIgnoreCase("RSA_WITH_3DES_EDE_CBC_SHA")) {
			return "TripleDesRsa15";
		}		
		else {
			// An unknown name, including any cipher suite not listed above, throws instead of
			// returning null.
			throw 
				new PolicyException(
						"getWSAlgorithmSuiteName" +
						": " +
						"Cannot determine WS Standard AlgorithmSuite to match RSA CipherSuite " + wsRSAName
						);			
		} 
	}

}
