package com.bradetec.wsdl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;

/**
 * SOAP helpers of the WSDL dispatch.
 */
public final class SOAPUtils
{
    private SOAPUtils()
    {
    }

    /** The element children of the body, in document order. */
    public static SOAPBodyElement[] getSOAPBodyElements(SOAPBody body)
    {
        List list = new ArrayList();
        // A null body gives an empty array, not null.
        if (body != null)
        {
            for (Iterator it = body.getChildElements(); it.hasNext(); )
            {
                Object o = it.next();
                // Children that are not SOAPBodyElement, such as text nodes, are skipped.
                if (o instanceof SOAPBodyElement)
                    list.add(o);
            }
        }
        return (SOAPBodyElement[]) list.toArray(new SOAPBodyElement[list.size()]);
    }
}
