/*
 * Builds and reads reliable-messaging sequence faults on top of Axis faults. Each static make
 * method returns a new AxisFault with a sender fault code, an RM subcode in the namespace from
 * Constants, the sequence identifier as its only detail, and a reason text looked up through
 * prAccessor. toSequenceFaultHeader adds the SOAP 1.1 form, a SequenceFault header, because SOAP
 * 1.1 faults carry no subcodes. fromSOAPEnvelope reads either form back, using the header for SOAP
 * 1.1 and the subcodes and detail for SOAP 1.2, and yields a filled instance or null.
 */
package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.apache.axis.AxisFault;
import org.apache.axis.message.DetailEntry;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeader;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.soap.SOAP11Constants;

/**
 * fromSOAPEnvelope is the only method here that fills these fields; an instance made any other way
 * keeps them all null.
 */
public class SequenceFault {
  private String code = null;
  private String subcode = null;
  private String reason = null;
  private String sequenceId = null;
  private AxisFault af = null;
  
  public AxisFault getAxisFault( )
  {
    return af;
  }
  public String getSequenceId( )
  {
    return sequenceId;
  }
  public String getReason( )
  {
    return reason;
  }
  public String getCode( )
  {
    return code;
  }
  public String getSubode( )
  {
    return subcode;
  }
  
  public static AxisFault makeSequenceTerminatedFault(Constants rmc, String id)
  {
    AxisFault terminateFault = new AxisFault();
    final javax.xml.namespace.QName qn = new javax.xml.namespace.QName( rmc.getNSURI(),"Identifier","wsrm" );
    // The fault code is a QName with no namespace, made from the looked-up CODE_SENDER text; if
    // the bundle cannot be loaded, prAccessor returns the key, so the code becomes the key text
    // itself.
    terminateFault.setFaultCode(new javax.xml.namespace.QName( prAccessor.getString( "CODE_SENDER" ) ));
    terminateFault.addFaultSubCode( new javax.xml.namespace.QName( rmc.getNSURI(),"SequenceTerminated","wsrm" ));
    // Clearing before adding leaves the Identifier as the only detail entry, whatever the fresh
    // AxisFault started with.
    terminateFault.clearFaultDetails();
    // Adds a wsrm:Identifier detail whose text is the id; this is the entry that getRMIdentifier
    // matches directly in its SOAP 1.2 branch.
    terminateFault.addFaultDetail(qn,id);
    terminateFault.setFaultReason(prAccessor.getString("REASON_TERMINATED"));
    
    return terminateFault;
  }

  public static AxisFault makeUnknownSequenceFault(Constants rmc, String id)
  {
    AxisFault terminateFault = new AxisFault();
    final javax.xml.namespace.QName qn = new javax.xml.namespace.QName( rmc.getNSURI(),"Identifier","wsrm" );
    terminateFault.setFaultCode(new javax.xml.namespace.QName( prAccessor.getString( "CODE_SENDER" ) ));
    terminateFault.addFaultSubCode( new javax.xml.namespace.QName( rmc.getNSURI(),"UnknownSequence","wsrm" ));
    terminateFault.clearFaultDetails();
    terminateFault.addFaultDetail(qn,id);
    terminateFault.setFaultReason(prAccessor.getString("REASON_UNKNOWN_SEQUENCE"));

    return terminateFault;
  }

  public static AxisFault makeInvalidAcknowledgementFault(Constants rmc, String id)
  {
    AxisFault terminateFault = new AxisFault();
    final javax.xml.namespace.QName qn = new javax.xml.namespace.QName( rmc.getNSURI(),"Identifier","wsrm" );
    terminateFault.setFaultCode(new javax.xml.namespace.QName( prAccessor.getString( "CODE_SENDER" ) ));
    terminateFault.addFaultSubCode( new javax.xml.namespace.QName( rmc.getNSURI(),"InvalidAcknowledgement","wsrm" ));
    terminateFault.clearFaultDetails();
    terminateFault.addFaultDetail(qn,id);
    terminateFault.setFaultReason(prAccessor.getString("REASON_INVALID_ACKNOWLEDGEMENT"));

   return terminateFault;
  }
  
  public static AxisFault makeMessageNumberRolloverFault(Constants rmc, String id)
  {
    AxisFault terminateFault = new AxisFault();
    final javax.xml.namespace.QName qn = new javax.xml.namespace.QName( rmc.getNSURI(),"Identifier","wsrm" );
    terminateFault.setFaultCode(new javax.xml.namespace.QName( prAccessor.getString( "CODE_SENDER" ) ));
    terminateFault.addFaultSubCode( new javax.xml.namespace.QName( rmc.getNSURI(),"MessageNumberRollover","wsrm" ));
    terminateFault.clearFaultDetails();
    // Here a null id is replaced by an empty string, so the Identifier detail is still added.
    terminateFault.addFaultDetail( qn, (id != null) ? id : "" );
    terminateFault.setFaultReason(prAccessor.getString("REASON_MESSAGE_NUMBER_ROLLOVER"));

   return terminateFault;
  }

  public static AxisFault makeLastMessageNumberExceededFault(Constants rmc, String id)
  {
    AxisFault terminateFault = new AxisFault();
    final javax.xml.namespace.QName qn = new javax.xml.namespace.QName( rmc.getNSURI(),"Identifier","wsrm" );
    terminateFault.setFaultCode(new javax.xml.namespace.QName( prAccessor.getString( "CODE_SENDER" ) ));
    terminateFault.addFaultSubCode( new javax.xml.namespace.QName( rmc.getNSURI(),"LastMessageNumberExceeded","wsrm" ));
    terminateFault.clearFaultDetails();
    terminateFault.addFaultDetail(qn,id);
    terminateFault.setFaultReason(prAccessor.getString("REASON_LAST_MESSAGE_NUMBER_EXCEEDED"));

   return terminateFault;
  }
  
  /**
   * Returns null when the body holds no fault or when no RM subcode can be found, so an ordinary
   * fault yields null rather than an instance. The identifier can still be null on a returned
   * instance. The code is the raw fault code string, and the reason comes from the wrapped
   * AxisFault.
   */
  public static SequenceFault fromSOAPEnvelope(SOAPEnvelope env) throws AxisFault, SOAPException
  {
    SOAPFault fault = ((org.apache.axis.message.SOAPFault)env.getBody().getFault());
    if(fault == null)
      return(null);
    
    String subcode = getRMSubcode(env);
    if(subcode == null)
      return(null);
    
    String ID = getRMIdentifier(env);

    SequenceFault sf = new SequenceFault();
    sf.code = fault.getFaultCode();
    sf.subcode = subcode;
    sf.sequenceId = ID;
    sf.af = ((org.apache.axis.message.SOAPFault)fault).getFault();
    sf.reason = sf.af.getFaultReason();
    
    return(sf);
  }
  
  /**
   * Acts only on SOAP 1.1 envelopes; for SOAP 1.2 it does nothing, because the subcode and detail
   * already carry this data. It creates the header if it is missing and adds wsrm:SequenceFault
   * with Identifier and FaultCode children. The envelope body is expected to hold a fault already,
   * because its details are cleared at the end.
   */
  public static void toSequenceFaultHeader(Constants rmc, SOAPEnvelope env, 
      String id, String fc) throws SOAPException
  {
    if (env.getSOAPConstants() instanceof SOAP11Constants) 
    {
      Name n = env.createName("SequenceFault", "wsrm", rmc.getNSURI());
      
      SOAPHeader h = (SOAPHeader)env.getHeader();
      if (h == null)
        h = (SOAPHeader)env.addHeader();
      
      SOAPHeaderElement he = (SOAPHeaderElement)h.addHeaderElement(n);
      SOAPElement ide = he.addChildElement("Identifier", "wsrm", rmc.getNSURI());
      SOAPElement fce = he.addChildElement("FaultCode", "wsrm", rmc.getNSURI());
      ide.addTextNode(id);
      // The prefix is added here, so callers pass the bare name; for example, fc "UnknownSequence"
      // is written as "wsrm:UnknownSequence".
      fce.addTextNode("wsrm:" + fc);

      AxisFault af = ((org.apache.axis.message.SOAPFault)env.getBody().getFault()).getFault();
      // In the SOAP 1.1 form the identifier then travels only in the header and not also as
      // body-fault detail.
      af.clearFaultDetails();
    }
  }
  
  /**
   * For SOAP 1.1 it scans the header children for the first SequenceFault in either of the two
   * recognised RM namespaces, compared case-insensitively, and returns the text of that header's
   * FaultCode child, such as "wsrm:UnknownSequence". For SOAP 1.2 it returns the first subcode in
   * either namespace. Only SOAPException is caught and turned into null.
   */
  private static String getRMSubcode(SOAPEnvelope env)
  {
//  SOAP 1.1 FaultCode
//  Message contains a Sequence header with an id of 1234567890,
//  which does not correspond to an active sequence

    try
    {
      SOAPFault fault = (org.apache.axis.message.SOAPFault)env.getBody().getFault();
      AxisFault af = ((org.apache.axis.message.SOAPFault)fault).getFault();

      if (env.getSOAPConstants() instanceof SOAP11Constants) 
      {
        Iterator ir = env.getHeader().getChildElements();
        MessageElement chdr = null;
        while (ir.hasNext())
        {
            SOAPHeaderElement hdr = (SOAPHeaderElement)ir.next();
            if (hdr.getLocalName().equalsIgnoreCase("SequenceFault") && 
                hdr.getNamespaceURI().equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2005/02/rm"))
            {
              chdr = hdr.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "FaultCode"));
              // Returns at the first matching header, so any later SequenceFault headers are
              // ignored; a missing FaultCode child yields null instead of continuing the search.
              return((chdr != null) ? chdr.getValue() : null);        
            }
            else if (hdr.getLocalName().equalsIgnoreCase("SequenceFault") && 
                hdr.getNamespaceURI().equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/03/rm"))
            {
              chdr = hdr.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2004/03/rm", "FaultCode"));
              return((chdr != null) ? chdr.getValue() : null);        
            }
        }
        return(null);
      }
      else // SOAP 1.2 FaultCode
      {
        QName[] qs = af.getFaultSubCodes();
        if(qs == null)
          return(null);
        for(int i = 0; i < qs.length; ++i)
        {
          if(qs[i].getNamespaceURI().equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2005/02/rm") ||
              qs[i].getNamespaceURI().equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/03/rm"))
          {
            // QName.toString gives the "{namespace}localPart" form, so the SOAP 1.2 result differs
            // in shape from the prefixed SOAP 1.1 text.
            return(qs[i].toString());
          }
        }
        return(null);
      }
    }
    catch (SOAPException se)
    {
      return(null);
    }
  }

  /**
   * The SOAP 1.1 branch mirrors getRMSubcode but reads the Identifier child. For SOAP 1.2 it walks
   * the fault detail entries: an entry that is itself an RM Identifier returns its value, which is
   * the form the make methods write. Otherwise it looks for an Identifier child, trying the 2005
   * namespace before the 2004 one. Unlike getRMSubcode, it catches every Exception and returns
   * null.
   */
  private static String getRMIdentifier(SOAPEnvelope env)
  {
//    Message contains a Sequence header with an id of 1234567890,
//    which does not correspond to an active sequence

      try
    {
      SOAPFault fault = (org.apache.axis.message.SOAPFault)env.getBody().getFault();
      ((org.apache.axis.message.SOAPFault)fault).getFault();

      if (env.getSOAPConstants() instanceof SOAP11Constants) 
      {
        Iterator ir = env.getHeader().getChildElements();
        MessageElement chdr = null;
        while (ir.hasNext())
        {
            SOAPHeaderElement hdr = (SOAPHeaderElement)ir.next();
            if (hdr.getLocalName().equalsIgnoreCase("SequenceFault") && 
                hdr.getNamespaceURI().equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2005/02/rm"))
            {
              chdr = hdr.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Identifier"));
              return((chdr != null) ? chdr.getValue() : null);        
            }
            else if (hdr.getLocalName().equalsIgnoreCase("SequenceFault") && 
                hdr.getNamespaceURI().equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/03/rm"))
            {
              chdr = hdr.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2004/03/rm", "Identifier"));
              return((chdr != null) ? chdr.getValue() : null);        
            }
        }
        return(null);
      }
      else // SOAP 1.2 fault detail
      {
        // A SOAP 1.2 fault without any detail has no place for an identifier.
        if (fault.getDetail() == null)
          return(null);
        
        Iterator ir = fault.getDetail().getDetailEntries(); 
        MessageElement chdr = null;

        while (ir.hasNext())
        {
          DetailEntry de = (DetailEntry)ir.next();
          if (de.getLocalName().equalsIgnoreCase("Identifier") &&
              (de.getNamespaceURI().equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2005/02/rm") ||
               de.getNamespaceURI().equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/03/rm")))
            return(de.getValue());
          // Entries that neither are nor contain an Identifier are skipped, and the first match
          // returns. This path uses getAsString rather than getValue.
          chdr = de.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Identifier"));
          if(chdr == null)
            chdr = de.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2004/03/rm", "Identifier"));
          if(chdr == null)
            continue;
          return(chdr.getAsString());
        }
      }
    }
      catch (Exception e)
      {
        return(null);
      }
    
    return(null);
  }

}
