package progress.message.msg;

import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.v26.MgramCreator;

/**
 * Entry to the mgram layer: the creator of the current wire version (26), and a converter for
 * each wire version a peer may speak.
 */
public final class MgramFactory {
  /**
   * One shared creator; getMgramConverter(26) returns a new one instead, since converters keep
   * per-connection security objects.
   */
  private static final MgramCreator s_factory = new MgramCreator();

  private MgramFactory() {
  }

  /** The shared creator of version 26 mgrams. */
  public static MgramCreator getMgramFactory() {
    return s_factory;
  }

  /**
   * A new converter that reads and writes mgrams of the given wire version (26, 25 or 24). Each
   * converter keeps the security objects it is initialized with, so every connection gets its own.
   *
   * @throws EUnsupportedMgramException for any other version, or when the classes of an older
   *     version cannot be loaded
   */
  public static IMgramConverter getMgramConverter(int version) throws EUnsupportedMgramException {
    try {
      switch (version) {
        case 26:
          // Each call creates a new instance, because a converter keeps the security objects it is
          // initialized with.
          return new MgramCreator();
        case 25:
        case 24:
          // the converters to older versions are loaded by name, as they load those versions' creators
          return (IMgramConverter) Class.forName("progress.message.msg.v26.MgramConverter" + version)
              .getDeclaredConstructor().newInstance();
        default:
          break;
      }
    } catch (ReflectiveOperationException e) {
      // Reflection failures are reported as EUnsupportedMgramException, and initCause keeps the
      // original failure.
      EUnsupportedMgramException eu = new EUnsupportedMgramException(e.toString());
      eu.initCause(e);
      throw eu;
    }
    // Reached by the default case, for every version other than 24, 25 and 26.
    throw new EUnsupportedMgramException("mgram version " + version);
  }
}
