/*
 * Writes a Saxon node to a Writer and reports whether the output was XML markup. Element and
 * document nodes go through a namespace-reducing filter into an XML emitter that omits the XML
 * declaration. Attribute, text, comment and processing-instruction nodes are written as plain
 * string values. The overloads that take a DOM wrapper unwrap it to the underlying NodeInfo, and
 * the overloads without a mode use USED_NAMESPACES.
 */
package com.bradetec.ws.util.xml;

import java.io.Writer;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import net.sf.saxon.Controller;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.XMLEmitter;
import net.sf.saxon.om.NodeInfo;

public class SaxonSerializationUtils
{
    public final static int ALL_NAMESPACES = 1;
    public final static int LOCAL_NAMESPACES = 2;
    /**
     * Only LOCAL_NAMESPACES changes the copy behaviour. Any other value, including this default,
     * passes copy option 2.
     */
    public final static int USED_NAMESPACES = 3;
    
    public static void serializeNodeToWriter(NodeOverNodeInfo node, Writer writer)    
    {
        serializeNodeToWriter(node, writer, USED_NAMESPACES);
    }
    
    public static void serializeNodeToWriter(NodeOverNodeInfo node, Writer writer, int namespaceMode)    
    {
        NodeOverNodeInfo noni = node;
        NodeInfo ni = noni.getUnderlyingNodeInfo();
        serializeNodeToWriter(ni, writer, namespaceMode);
    }    
    
    public static void serializeNodeToWriter(NodeInfo node, Writer writer)        
    {
        serializeNodeToWriter(node, writer, USED_NAMESPACES);
    }
    
    /**
     * Returns true only for element or document nodes that serialized without an exception.
     * String-valued nodes return false, and any failure also returns false after logging nothing.
     */
    public static boolean serializeNodeToWriter(NodeInfo node, Writer writer, int namespaceMode)        
    {
        boolean isXML = false;
        
        try
        {
            String result;
            int type = node.getNodeKind();
        
            switch (type)
            {    
                case 1: // element
                {
                    isXML = true;
                    break;
                }
                // attribute, text, processing instruction, comment and similar nodes are written as their string value
                case 2:
                // Kind 4 is included here, so whitespace text is written out as its string value.
                case 3:
                case 4:
                case 7:
                case 8:
                {
                    result = node.getStringValue();
                    writer.write(result);
                    return false;
                }
                case 9: // document
                {
                    isXML = true;
                    break;
                }
                // Other node kinds fall through to the emitter but keep isXML false, so they
                // return false even when output is written.
                default:
                    break;
            }   
            
            Controller controller   = new Controller(node.getConfiguration());
            PipelineConfiguration pc = controller.makePipelineConfiguration();
            Properties outputProperties = new Properties();    
            // The XML declaration is omitted so the output can be embedded in other text.
            outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "true");
        
            XMLEmitter xmlEmitter = new XMLEmitter();
        
            xmlEmitter.setPipelineConfiguration(pc);
            xmlEmitter.setWriter(writer);
            xmlEmitter.setOutputProperties(outputProperties);    
                
            // The reducer sits between the node copy and the emitter, so namespace declarations
            // pass through it before reaching the writer.
            SonicNamespaceReducer proxy = new SonicNamespaceReducer(); 
            proxy.setPipelineConfiguration(pc);
            proxy.setUnderlyingReceiver(xmlEmitter);
            // The copy option is 1 for LOCAL_NAMESPACES and 2 for every other mode. The last two
            // arguments turn off type annotations and location ids.
            node.copy(proxy, namespaceMode == LOCAL_NAMESPACES ? 1 : 2, false, 0);
        
        }catch(Exception e){ isXML = false; }
        
        // When an exception occurs, anything already written to the writer stays there, but the
        // result is false.
        return isXML;
    }      
}
