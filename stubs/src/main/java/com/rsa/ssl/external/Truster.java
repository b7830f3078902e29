// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl.external;

/** Decides whether a peer's certificate chain is trusted (see CertVerifier). */
public interface Truster
{
}
