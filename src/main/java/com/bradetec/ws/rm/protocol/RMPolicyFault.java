package com.bradetec.ws.rm.protocol;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;

/**
 * The fault an endpoint whose policy requires WS-RM answers a message without RM headers with.
 */
public class RMPolicyFault
{
    private RMPolicyFault()
    {
    }

    public static AxisFault makeRMPolicyFault(Constants rmc)
    {
        AxisFault f = new AxisFault();
        f.setFaultCode(new QName(prAccessor.getString("CODE_SENDER")));
        // The subcode is in the namespace of the RM version in use.
        f.addFaultSubCode(new QName(rmc.getNSURI(), "WSRMRequired", "wsrm"));
        // This clears the default details an AxisFault gathers, so the fault carries only code,
        // subcode and reason.
        f.clearFaultDetails();
        f.setFaultReason(prAccessor.getString("REASON_WSRM_POLICY_REQUIRED"));
        return f;
    }
}
