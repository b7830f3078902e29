/*
 * Resolves message keys to translated text from a bundle loaded on first use; a failure to load or
 * look up yields the key itself, so getString("STR001") returns "STR001" when no bundle can be
 * loaded.
 */
package progress.message.interbroker.admin;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {

  static ProgressResources ProResBundle = null;
  static boolean loadFailure = false;

  /**
   * Falls back to instantiating the named class when getBundle throws; loadFailure is set only
   * when both attempts fail, and null is then returned.
   */
  public static ProgressResources getResource(String baseName) {
    Object bundle = null;
    try {
      bundle = ResourceBundle.getBundle(baseName);
    } catch (Throwable e) {
      try {
        bundle = Class.forName(baseName).newInstance();
      } catch (Exception f) {
        // remember the failure so later lookups return the key directly
        loadFailure = true;
      }
    }
    return (ProgressResources)bundle;
  }

  public static final String getString(String key) {
    if (loadFailure)
      return key;
    // The bundle is loaded once and cached in ProResBundle; after a failed load, loadFailure makes
    // this and every later call return the key without retrying.
    if (ProResBundle == null) {
      ProResBundle = getResource("progress.message.interbroker.admin.prBundle");
      if (loadFailure)
        return key;
    }
    try {
      return ProResBundle.getTranString(key);
    } catch (Exception ex) {
      return key;
    }
  }
}
