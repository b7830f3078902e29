package com.galletro.blackbird.nwlink;

import java.util.Properties;
import java.util.StringTokenizer;

public final class NwLinkDescriptorParser extends NwLinkObject {

    private NwLinkDescriptorParser(String descriptor) throws ENwLinkException {
        if (trace.debug) trace.debugln("Parsing descriptor : " + descriptor);
        // Extract protocol portion
        String seperator = "://";
        int idx = 0;
        if ((idx = descriptor.indexOf(seperator)) <= 0 || (idx + seperator.length()) >= descriptor.length() || seperator.length() >= descriptor.length()) {
            throw new ENwLinkDescriptorFormatException(descriptor);
        }
        protocol = descriptor.substring(0, idx);
        if (trace.debug) trace.debugln("  protocol : " + protocol);
        //extract address and properties
        String remains = descriptor.substring(idx + seperator.length());
        if (trace.debug) trace.debugln("  remaining : " + remains);
        // The tokenizer skips empty tokens, so "h&&a=1" is read like "h&a=1", and a remainder of
        // only "&" gives zero tokens and reaches the error below.
        StringTokenizer st = new StringTokenizer(remains, "&", false);
        if (st.countTokens() > 0) {
            address = st.nextToken();
            if (trace.debug) trace.debugln("  address : " + address);
            properties = new Properties();
            //extract properties
            while (st.hasMoreTokens()) {
                String propDesc = st.nextToken();
                StringTokenizer propTok = new StringTokenizer(propDesc, "=", false);
                // Each property needs exactly two non-empty parts. "a=", "=b" and "a=b=c" all give
                // a token count other than 2 and are rejected.
                if (propTok.countTokens() == 2) {
                    String key = propTok.nextToken();
                    String val = propTok.nextToken();
                    if (trace.debug) trace.debugln("  property : " + key + "=" + val);
                    // A repeated key replaces the earlier value, so the last occurrence wins.
                    properties.put(key, val);
                } else {
                    throw new ENwLinkDescriptorFormatException(descriptor);
                }
            }
        } else {
            throw new ENwLinkDescriptorFormatException(descriptor);
        }
    }
    
    private String protocol;
    private String address;
    private Properties properties;

    public static NwLinkDescriptorParser create(String descriptor) throws ENwLinkException {
        return new NwLinkDescriptorParser(descriptor);
    }
    
    public final String getProtocol() { return protocol; }
    public final String getAddress() { return address; }
    public final Properties getProperties() { return properties; }
}
