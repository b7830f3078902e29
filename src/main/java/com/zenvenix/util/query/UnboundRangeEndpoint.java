package com.zenvenix.util.query;

/**
 * Placeholder for a range endpoint that has not been bound yet.
 */
class UnboundRangeEndpoint {
}
