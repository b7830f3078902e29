/*
 * Supplies the tunnel's translatable messages as a table of key and TranslatableString pairs for
 * the resource framework.
 */
package progress.message.net.http.server.tunnel;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Resource bundle for strings translated on the broker
 */
public class prBundle extends ProgressResources
{
	double versionNumber = 1.0;
	Locale theLocale;

	@Override
	public Object[][] getContents()
	{
		// Returns the shared static array itself. Each row pairs a message key with its text, and
		// each text has two numbered placeholders.
		return contents;
	}

/**
 * Localizable message strings keyed by message id.
 */
	static final Object[][] contents = {
		{ "HTTP_X_FACTORY_CLASS_NOT_FOUND",
			new TranslatableString(
					"[{1}] Unable to locate class: [{0}].",
					"HttpConnectionHandler", 80.0d,
					"", true) },
		{ "HTTP_X_FACTORY_CLASS_NOT_SPECIFIED",
			new TranslatableString(
					"[{1}] No factory specified for protocol: [{0}].  "
							+ "Please check configuration file.",
					"HttpConnectionHandler", 100.0d,
					"", true) } };
}
