package com.bradetec.stream.impl;

import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;

import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageFormatException;
import javax.jms.ResourceAllocationException;

/**
 * Helpers of the stream classes: exceptions from JMS failures, debug output, pauses.
 */
class Util {

/**
 * No prefix: the text is the JMS exception's own message.
 */
static SonicStreamException createStreamException(JMSException ex) {
    return createStreamException(ex, "");
}
/**
 * A stream exception whose code tells the kind of JMS failure.
 */
static SonicStreamException createStreamException(JMSException ex, String text) {
    // Starts at the generic ERROR_JMS and narrows to a specific code only for the JMS subclasses
    // checked below.
    int code = SonicStreamConstants.ERROR_JMS;
    if (ex instanceof IllegalStateException)
        code = SonicStreamConstants.ERROR_ILLEGAL_STATE;
    else if (ex instanceof JMSSecurityException)
        code = SonicStreamConstants.ERROR_SECURITY;
    else if (ex instanceof InvalidDestinationException)
        code = SonicStreamConstants.ERROR_INVALID_DESTINATION;
    else if (ex instanceof ResourceAllocationException)
        code = SonicStreamConstants.ERROR_RESOURCE_ALLOCATION;
    else if (ex instanceof MessageFormatException)
        code = SonicStreamConstants.ERROR_MESSAGE_FORMAT;
    // The text is put before the JMS message with no separator, and the JMS exception is kept as
    // the cause.
    return createStreamException(text + ex.getMessage(), code, ex);
}
static SonicStreamException createStreamException(String text, int code) {
    return new SonicStreamException(text, code);
}
static SonicStreamException createStreamException(String text, int code, Exception ex) {
    return new SonicStreamException(text, code, ex);
}
static void debug(String name, String str) {
    System.out.println(System.currentTimeMillis() + " " + name + ": " + str);
}
static void sleep(int millis) {
    // Zero or negative pauses return at once.
    if (millis <= 0)
        return;
    // An interrupt ends the pause early, and the flag is set again so callers can still see it.
    try {Thread.sleep(millis);}
    catch (InterruptedException ex) {Thread.currentThread().interrupt();}
}
}
