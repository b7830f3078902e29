// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.cert;

/** A set of X.509 v3 extensions; the project only names the type. */
public class X509V3Extensions
{
}
