package progress.message.net;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
    double versionNumber = 1.0;
    Locale theLocale;

    @Override
    public Object[][] getContents() {
	return contents;
    }

    /**
     * Lookups are by key, so renaming a key breaks its callers. The CipherSuiteConfig text ends
     * with a colon and space so that it reads as a prefix.
     */
    final static Object[][] contents = {
{"CertLoadFailure", new TranslatableString("The SSL certificate chain or private key could not be loaded", "SonicHttpsServer", 80.0, "",true)},
{"CipherSuiteConfig", new TranslatableString("None of the SSL cipher suites could be configured: ", "SonicHttpsServer", 70.0, "",true)},
{"CACertLoadFailure", new TranslatableString("The trusted CA certificates could not be loaded", "SonicHttpsServer", 66.0, "",true)}
};
}
