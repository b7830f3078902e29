package progress.message.jimpl.xmessage;

import java.io.StringWriter;

import javax.jms.JMSException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

import progress.message.jimpl.JMSExceptionUtil;

/** XML helpers of the XML message. */
public final class XMLUtils
{
    private XMLUtils()
    {
    }

    /** The XML text of a node (a document gives its whole text, with an XML declaration). */
    public static String nodeToString(Node node) throws JMSException
    {
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        }
        catch (TransformerException e)
        {
            throw JMSExceptionUtil.createJMSException(e.getMessage(), e);
        }
    }
}
