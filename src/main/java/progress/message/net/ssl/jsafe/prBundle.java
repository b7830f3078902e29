/*
 * Supplies this package's translatable message strings to the resource mechanism: getContents
 * returns the static key/value table, which pairs each key from STR001 to STR010 with a
 * TranslatableString. Each entry carries the default English text, with {0} and {1} placeholders
 * where present, plus a class name and further arguments.
 */
package progress.message.net.ssl.jsafe;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
	
	double versionNumber = 1;
	Locale theLocale;
	
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * STR002 and STR003, and STR001 and STR010, share their text but carry different class names,
	 * so each pair keeps two entries.
	 */
	static final Object[][] contents = {

			{"STR001", new TranslatableString("No trusted CA certificate is specified.", "jsafeSSLClientControl", 77, "", true)},
			{"STR002", new TranslatableString("Unable to load CA certificate {0}: {1}", "jsafeSSLClientControl", 71, "", true)},
			{"STR003", new TranslatableString("Unable to load CA certificate {0}: {1}", "jsafeSSLServerControl", 71, "", true)},
			{"STR004", new TranslatableString("Unable to install trust decider {0}: {1}", "jsafeSSLClientControl", 84, "", true)},
			{"STR005", new TranslatableString("Failed to instantiate a SSL ServerSocket: unknown host ", "jsafeSSLImpl", 79, "", true)},
			{"STR006", new TranslatableString("Failed to instantiate a SSL Socket: ", "jsafeSSLImpl", 60, "", true)},
			{"STR007", new TranslatableString("Failed to instantiate a SSL ServerSocket: ", "jsafeSSLImpl", 70, "", true)},
			{"STR008", new TranslatableString("Unable to set RSA server certificate or private key: ", "jsafeSSLServerControl", 77, "", true)},
			{"STR009", new TranslatableString("RSA cipher-suites can not be used.", "jsafeSSLServerControl", 57, "", true)},
			{"STR010", new TranslatableString("No trusted CA certificate is specified.", "jsafeSSLServerControl", 77, "", true)},
	};
}
