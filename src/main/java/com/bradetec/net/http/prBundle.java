package com.bradetec.net.http;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Holds the translatable strings of the HTTP-direct handlers. {0}, {1}, ... are format arguments
 * filled in by the caller.
 */
public class prBundle  extends ProgressResources
{
double versionNumber = 1.0;
Locale  theLocale;

    /**
     * Returns the shared table itself; callers must not change it.
     */
    public Object[][] getContents()
    {

       return contents;
    }

 /**
  * Each row pairs a lookup key with its text, so renaming a key breaks the callers that look it
  * up. Braced numbers are argument positions: in texts with a bracketed prefix, that prefix is the
  * last argument. For HTTP_ROUTING_CONFIG_INVALID_URL the caller passes node, URL and prefix as
  * {0}, {1} and {2}; a retry text reads, for example, "attempt 2 of 3; retrying in 5 seconds".
  */
 static final Object[][] contents = {
  { "HTTP_DIRECT_CLASS_NOT_FOUND", new TranslatableString("[{1}] HTTP Direct configuration reader class {0} not found.", "", 400., "", true ) },
  { "HTTP_DIRECT_CLASS_LOAD_ERROR", new TranslatableString("[{1}] HTTP Direct configuration reader class {0} could not be loaded.", "", 400., "", true ) },
  { "HTTP_DIRECT_OUTBOUND_RETRY_SUCCESS", new TranslatableString("HTTP Direct outbound request to {0} succeeded on attempt {1} of {2}.", "", 400., "", true ) },
  { "HTTP_DIRECT_OUTBOUND_RETRY_ATTEMPT", new TranslatableString("HTTP Direct outbound request to {0} failed on attempt {1} of {2}; retrying in {3} seconds.", "", 400., "", true ) },
  { "HTTP_DIRECT_OUTBOUND_RETRY_FAILURE", new TranslatableString("HTTP Direct outbound request to {0} failed on every attempt.", "", 400., "", true ) },
  { "HTTP_DIRECT_UNDELIVERABLE_TIMEOUT", new TranslatableString("HTTP Direct: the HTTP server did not answer in time.", "", 400., "", true ) },
  { "HTTP_DIRECT_UNDELIVERABLE_MESSAGE_TOO_LARGE", new TranslatableString("HTTP Direct: the HTTP server refused the message as too large.", "", 400., "", true ) },
  { "HTTP_DIRECT_UNDELIVERABLE_SERVICE_UNAVAILABLE", new TranslatableString("HTTP Direct: the HTTP service is unavailable.", "", 400., "", true ) },
  { "HTTP_DIRECT_UNDELIVERABLE_PROTOCOL_NOT_SUPPORTED", new TranslatableString("HTTP Direct: the HTTP server does not support the request.", "", 400., "", true ) },
  { "HTTP_DIRECT_UNDELIVERABLE_HOST_UNREACHABLE", new TranslatableString("HTTP Direct: the HTTP host cannot be reached.", "", 400., "", true ) },
  { "HTTP_DIRECT_INVALID_REPLYTO_USER", new TranslatableString("[{1}] HTTP Direct routing node {0}: the content reply user is unknown or not permitted.", "", 400., "", true ) },
  { "HTTP_ROUTING_CONFIG_INVALID_URL", new TranslatableString("[{2}] HTTP Direct routing node {0}: invalid configured URL {1}.", "", 400., "", true ) },
  { "HTTP_ROUTING_INVALID_DESTINATION_URL", new TranslatableString("[{2}] HTTP Direct routing node {0}: invalid destination URL {1}.", "", 400., "", true ) },
  { "HTTP_ROUTING_UNSUPPORTED_JMS_MESSAGE_TYPE", new TranslatableString("[{1}] HTTP Direct routing node {0}: the JMS message type cannot be sent over HTTP.", "", 400., "", true ) },
  { "HTTP_DIRECT_UNSUPPORTED_MESSAGE_TYPE", new TranslatableString("HTTP Direct: the content reply message type is not supported.", "", 400., "", true ) },
  { "HTTP_DIRECT_CONNECTION_UNREACHABLE", new TranslatableString("HTTP Direct: the HTTP client could not be reached with the content reply.", "", 400., "", true ) },
};

} // ends prBundle
