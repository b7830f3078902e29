/*
 * Holds the message table that prAccessor loads by this class's fully qualified name. getContents
 * returns a single static array of key/value rows. Each key is the exact text passed to
 * prAccessor.getString, such as the invalid-connection-parameter message used by
 * EvsHTTPNetworkLink, and each value is a TranslatableString built from that same text.
 * Placeholders such as {0} and {1} stay in the text for the caller's format step to fill, for
 * example with a parameter name and its value.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

class prBundle extends ProgressResources
{
    double versionNumber = 1.0;
    Locale theLocale;

    /**
     * The public no-argument constructor lets prAccessor's Class.forName fallback create the
     * bundle through newInstance.
     */
    public prBundle()
    {
    }

    /**
     * Returns the shared static array itself rather than a copy, so every caller sees the same
     * rows.
     */
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys must match the getString arguments character for character, because a lookup that fails
     * returns the key unchanged. The second TranslatableString argument names a link class, and
     * the rows are grouped by it. Keys that differ only in letter case, such as the two client
     * read-response messages, are separate entries, and each must be looked up with its own exact
     * spelling.
     */
    static final Object[][] contents = {
        {"Invalid connection parameter {0} - {1}", new TranslatableString("Invalid connection parameter {0} - {1}", "EvsHTTPNetworkLink", 512.0, "", true)},
        {"Illegal State: Connection Closed", new TranslatableString("Illegal State: Connection Closed", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Error writing HTTP connect request.", new TranslatableString("Error writing HTTP connect request.", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Error reading HTTP connect response", new TranslatableString("Error reading HTTP connect response", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Illegal State in Link Connect", new TranslatableString("Illegal State in Link Connect", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Accept not supported for client link", new TranslatableString("Accept not supported for client link", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"HTTP Client Link Write", new TranslatableString("HTTP Client Link Write", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Bad HTTP Response: {0} {1}", new TranslatableString("Bad HTTP Response: {0} {1}", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Illegal HTTP Client write state reached", new TranslatableString("Illegal HTTP Client write state reached", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"HTTP Client link read response", new TranslatableString("HTTP Client link read response", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Invalid write sequence header in response: {0}. Expected {1}", new TranslatableString("Invalid write sequence header in response: {0}. Expected {1}", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Invalid read sequence header: {0}. Expected {1}", new TranslatableString("Invalid read sequence header: {0}. Expected {1}", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Bad Read response: {0} {1}", new TranslatableString("Bad Read response: {0} {1}", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"HTTP client link read response", new TranslatableString("HTTP client link read response", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"Error creating HTTP Connection, bad response: {0}", new TranslatableString("Error creating HTTP Connection, bad response: {0}", "EvsHTTPClientNetworkLink", 100.0, "", true)},
        {"HTTP server link accept queue create", new TranslatableString("HTTP server link accept queue create", "EvsHTTPServerNetworkLink", 100.0, "", true)},
        {"Invalid Server Link Type: ACTIVE", new TranslatableString("Invalid Server Link Type: ACTIVE", "EvsHTTPServerNetworkLink", 100.0, "", true)},
        {"HTTP Server Link accept", new TranslatableString("HTTP Server Link accept", "EvsHTTPServerNetworkLink", 100.0, "", true)},
        {"Illegal state in http server link request read", new TranslatableString("Illegal state in http server link request read", "EvsHTTPServerNetworkLink", 100.0, "", true)},
        {"HTTP Connection closed, no more requests", new TranslatableString("HTTP Connection closed, no more requests", "EvsHTTPServerNetworkLink", 100.0, "", true)},
        {"Unhandled state in HTTP server link write: {0}", new TranslatableString("Unhandled state in HTTP server link write: {0}", "EvsHTTPServerNetworkLink", 100.0, "", true)},
        {"Unable to fill request queue pipe", new TranslatableString("Unable to fill request queue pipe", "EvsHTTPServerNetworkLink", 100.0, "", true)}
    };
}
