/*
 * Supplies this package's localized message table as a ProgressResources bundle, with getContents
 * returning the static contents array. Each entry pairs a lookup key, such as those passed to
 * prAccessor.getString in the SSL socket classes, with a TranslatableString holding the English
 * text and a class name. Several texts end in a space or colon because callers append a class
 * name, port or message, and a few hold a {0} slot that MessageFormat fills.
 */
package progress.message.net.ssl;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
  // Version: 1.0
  double versionNumber = 1.0;

  Locale theLocale;

  @Override
  public Object[][] getContents() {
    // Returns the static array itself, so every caller sees the same table.
    return contents;
  }

  /**
   * Texts ending in a space or colon are completed by the caller; for example, STR009 "Invalid
   * proxy port: " followed by the bad value "80a" reads "Invalid proxy port: 80a".
   */
  static final Object[][] contents = {
    {"STR001", new TranslatableString ("Unable to register trusted CA certificate(s) or trust decider to verify the broker certificate", "ProgressSslSocket", 124.0, "", true)},
    {"STR002", new TranslatableString ("Unable to locate SSL Provider class ", "ProgressSslSocketFactory", 60.0, "", true)},
    {"STR003", new TranslatableString ("Caught exception: {0}", "ProgressSslSocketFactory", 41.0, "", true)},
    {"STR004", new TranslatableString ("Unable to load SSL provider class {0}", "ProgressSslSocketFactory", 62.0, "", true)},
    {"STR005", new TranslatableString ("SSL Provider class {0} has been loaded successfully", "ProgressSslSocketFactory", 74.0, "", true)},
    {"STR006", new TranslatableString ("Unable to install trusted CAs for client authentication", "ProgressSslServerSocket", 124.0, "", true)},
    {"STR007", new TranslatableString ("Unable to install certificate or private key", "ProgressSslServerSocket", 60.0, "", true)},
    {"STR008", new TranslatableString ("Unable to install cipher suites: ", "ProgressSslServerSocket", 60.0, "", true)},
    {"STR009", new TranslatableString ("Invalid proxy port: ", "ProgressSslSocket", 24.0, "", true)},
    {"STR010", new TranslatableString ("Unable to accept new connection to the SSL Server Socket: ", "ProgressSslSocket", 59.0, "", true)},
    {"LDAP_CONFIG_ERROR_NO_USER_PASSWORD", new TranslatableString ("Neither user nor password can be null if LDAP authentication type is SIMPLE: ", "LDAPCRLStore", 80.0, "", true)},
    {"LDAP_SERVER_INFO_CONNECTING", new TranslatableString ("Connecting to LDAP server ", "LDAPCRLStore", 48.0, "", true)},
    {"LDAP_SERVER_INFO_CONNECT_ERROR", new TranslatableString ("Failed to connect to LDAP server ", "LDAPCRLStore", 48.0, "", true)},
    {"LDAP_SERVERS_UNREACHABLE_ERROR", new TranslatableString ("LDAP server(s) unreachable ", "LDAPCRLStore", 48.0, "", true)},
    {"CRLS_NOT_AVAILABLE_ERROR", new TranslatableString ("Unable to retrieve CRL(s) from LDAP server(s) ", "CRLStore", 48.0, "", true)},
    {"CRL_CHECKING_ENABLED", new TranslatableString ("CRL checking enabled", "LDAPCRLStore", 32.0, "", true)},
    {"CERTIFICATE_REVOKED", new TranslatableString ("Connection rejected: revoked certificate ", "CRLCertStatus", 32.0, "", true)},
    {"CACHED_CRL_EXPIRED", new TranslatableString ("Connection rejected: cached CRL expired ", "CRLCertStatus", 32.0, "", true)},
    {"CRL_UPDATING", new TranslatableString ("Loading CRL from ", "MemoryDB", 48.0, "", true)},
    {"CRL_UPDATE_ERROR", new TranslatableString ("Failed to retrieve CRL from ", "MemoryDB", 48.0, "", true)},
    {"CRL_EXPIRED_ERROR", new TranslatableString ("Expiring cached CRL issued by ", "MemoryDB", 48.0, "", true)}


  };
}
