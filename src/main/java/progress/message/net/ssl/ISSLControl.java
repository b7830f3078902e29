package progress.message.net.ssl;

import java.util.Vector;

import progress.message.net.ESocketConfigException;

/**
 * The settings of one SSL endpoint: its key and certificate chain, its cipher suites and whom it
 * trusts. getContext gives the provider's own context object.
 */
public interface ISSLControl
{
  /**
   * The type depends on the provider, and callers cast it to that provider's class, for example
   * SSLParams for the RSA control.
   */
  public Object getContext();

  /**
   * Reports failure by returning false instead of throwing.
   */
  public boolean configureKeyAndCertificate(String certificates, String certForm,
                                            String key, String keyForm, String password);

  /** An empty or null list keeps the provider's defaults. */
  public boolean configureCipherSuites(Vector ciphers);

  /**
   * Returns false for settings it cannot apply; the exception is declared for provider failures.
   */
  public boolean configureTrustDecider(String caDirectory, String trustDecider) throws ESocketConfigException;

  public void setDebug(boolean on);
}
