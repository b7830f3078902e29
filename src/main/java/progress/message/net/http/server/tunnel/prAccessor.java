/*
 * Loads the tunnel's message bundle on the first getString call and returns the translated text
 * for a key. It returns the key itself when the bundle cannot be loaded or the lookup throws.
 */
package progress.message.net.http.server.tunnel;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor
{
	static ProgressResources ProResBundle = null;
	static boolean loadFailure = false;

	public static ProgressResources getResource(String baseName)
	{
		Object bundle = null;

		/*
		 * First, try to load the resource bundle directly
		 */
		try
		{
			bundle = ResourceBundle.getBundle(baseName);
		}
		catch (Throwable e)
		{
			/*
			 * If first attempt fails, try loading the class directly
			 */
			try
			{
				// If the bundle lookup fails, the named class is instantiated directly. If that
				// also fails, loadFailure is set and null is returned.
				bundle = Class.forName(baseName).newInstance();
			}
			catch (Exception f)
			{
				loadFailure = true;
			}
		}
		return (ProgressResources)bundle;
	}

	public static final String getString(String key)
	{
		// loadFailure is never cleared, so after one failed load every call returns the key
		// without trying again.
		if (loadFailure)
		{
			return key;
		}

		if (ProResBundle == null) {
			ProResBundle = prAccessor.getResource("progress.message.net.http.server.tunnel.prBundle");

			if (loadFailure)
			{
				return key;
			}
		}

		try {
			return ProResBundle.getTranString(key);
		}
		catch (Exception ex)
		{
			return key;
		}
	}
}
