/*
 * Supplies a DES cipher suite with an MD5 digest and 8-byte keys and blocks, built once on the
 * first getInstance call. Each getInstance call also stores that instance in the shared
 * s_cipherSuite field inherited from AbstractCipherSuite.
 */
package com.bradetec.security.pcs;

import progress.message.zclient.SessionConfig;

public class SonicCipherSuite extends AbstractCipherSuite {

	public static final String PROVIDER = "SonicSoftware";
	public static final String VERSION = "1.0";
	public static final String ALGORITHM = "DES";
	public static final String TRANSFORMATION = "DES";
	public static final int KEY_LENGTH_IN_BITS = SessionConfig.getKeyBits();
	public static final int KEY_SIZE_IN_BYTES = 8;
	public static final int BLOCK_SIZE = 8;

	public static final String DIGEST = "MD5";
	public static final int DIGEST_HASH_LENGTH = 16;

	private static SonicCipherSuite s_sonicCipherSuite = null;
			
	private SonicCipherSuite() throws EInvalidCipherSuiteException {
	}

	public static final SonicCipherSuite getInstance() {
		if (s_sonicCipherSuite == null) {
			try {
				s_sonicCipherSuite = new SonicCipherSuite();
			}
			catch (EInvalidCipherSuiteException ex) {
                        ex.printStackTrace();
			}
		}
		// Because this runs on every call, and also after a failed construction, s_cipherSuite can
		// end up null.
		s_cipherSuite = s_sonicCipherSuite;
		return s_sonicCipherSuite;
	}
}
