package com.bradetec.ws.axis.handlers;

import org.apache.axis.Handler;
import org.apache.axis.SimpleChain;
import org.apache.axis.handlers.soap.SOAPService;

/**
 * The service every inbound web-service request goes through: WS-Addressing, WSDL dispatch and
 * policy, WS-Security and WS-ReliableMessaging on the way in, the broker delivery handler as the
 * pivot, and RM, security and addressing again on the response.
 */
public class WSService extends SOAPService
{
    public WSService(Handler pivot)
    {
        super(requestChain(), pivot, responseChain());
    }

    private static Handler requestChain()
    {
        // Security runs before RM, so a request that fails the security check throws before RM
        // sees it.
        SimpleChain chain = new SimpleChain();
        chain.addHandler(new AddressingHandlerWrapper());
        chain.addHandler(new AddressingToJMSHandler());
        chain.addHandler(new PolicyFromWSDLHandler());
        chain.addHandler(new SecurityHandler());
        chain.addHandler(new RMHandler());
        return chain;
    }

    private static Handler responseChain()
    {
        // The response chain runs in the reverse order of the request chain: RM first, addressing
        // last.
        SimpleChain chain = new SimpleChain();
        chain.addHandler(new RMHandler());
        chain.addHandler(new SecurityHandler());
        chain.addHandler(new AddressingHandlerWrapper());
        return chain;
    }
}
