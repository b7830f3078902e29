package progress.message.broker;

/**
 * STAND-IN: this build has no licence decoder. It stands in for the missing decoder of the
 * broker's control number and REFUSES EVERY CONTROL NUMBER: the constructor always throws, so no
 * decoder (and no broker licence manager) can be built. There is no key and no way around it.
 *
 * The getters are those the broker's licence manager reads; as no instance can exist, they answer
 * the most restrictive value.
 */
final class BrokerProductDecoder
{
    /**
     * Refuses the control number.
     *
     * @throws Exception always
     */
    BrokerProductDecoder(String version, String controlCode) throws Exception
    {
        // Every call throws, whatever version and control code are given, so callers must handle
        // the exception.
        throw new Exception(prAccessor.getString("STR293"));
    }

    /**
     * None of these can be reached. Each answers zero, null or false: no product, no counts, no
     * features and no expiry.
     */
    int getProductCode() { return 0; }
    String getProductName() { return null; }
    int getCount() { return 0; }
    int getSerialNumber() { return 0; }
    boolean isEvaluationMode() { return false; }
    int getEvaluationPeriod() { return 0; }
    int getMaxConnections() { return 0; }
    int getMaxIPAddresses() { return 0; }
    boolean isInterbrokerAllowed() { return false; }
    boolean isRoutingAllowed() { return false; }
    boolean isHttpDirectAllowed() { return false; }
    boolean isFaultToleranceAllowed() { return false; }
    boolean hasExpiration() { return false; }
    int getExpirationMonth() { return 0; }
    int getExpirationYear() { return 0; }
}
