/*
 * Parses a MessageParts policy expression into an array of MessagePartWSS4J entries, each pairing
 * a mode with a QName. The constructor stores the dialect, expression and signer, then calls
 * computeWss4jParts. That method splits the expression on whitespace and passes each token to the
 * parser for its dialect: evaluateSoap for the wsse#part dialect, evaluateParts for the extension
 * dialect. The XPath dialect, which is the default, and any unknown dialect raise PolicyException.
 * The result is cached in m_parts, and later setter calls do not rebuild it.
 */
package com.bradetec.ws.security.policy;

import com.bradetec.wsp.PolicyException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

public class MessageParts
{
    /**
     * Kept when the constructor receives a null dialect; with this value computeWss4jParts throws
     * for any non-null expression.
     */
    private String m_dialect = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    private List m_signer;

    private String m_expression;

    /**
     * Null when the expression is null or contains no tokens.
     */
    private MessagePartWSS4J[] m_parts;
    
    public MessageParts(String dialect, Map namespaceMap, 
                        String expression, List signer, String soapEnvNSUri)
    throws PolicyException {
        if (dialect != null) {
            m_dialect = dialect;
        }    
        m_expression = expression;
        m_signer = signer;

        // Runs after the assignments above because computeWss4jParts reads m_dialect and
        // m_expression; a parse failure propagates out of the constructor.
        m_parts = computeWss4jParts(namespaceMap, soapEnvNSUri);
    }

    
    /**
     * Returns the text before the first colon, e.g. "wsp:Body()" gives "wsp"; a token with no
     * colon raises PolicyException, and null raises IllegalArgumentException.
     */
    private String getSOAPDialectFunctionPrefix(String exprToken)
    throws PolicyException {
        if (exprToken == null) {
            throw new IllegalArgumentException("Null SOAP Dialect expression token");
        }
        
        int sepIndex = exprToken.indexOf(':');
        if (sepIndex == -1) {
            throw new PolicyException("Invalid MessageParts expression token: " + exprToken);
        }
        return exprToken.substring(0, sepIndex);
    }

    /**
     * Returns everything after the first colon, so "wsp:Header(ns:Foo)" gives "Header(ns:Foo)" and
     * keeps later colons inside the arguments.
     */
    private String getSOAPDialectFunction(String exprToken) 
    throws PolicyException {
        if (exprToken == null) {
            throw new IllegalArgumentException("Null SOAP Dialect expression token");
        }
        
        int sepIndex = exprToken.indexOf(':');
        if (sepIndex == -1) {
            throw new PolicyException("Invalid MessageParts expression token: " + exprToken);
        }
        return exprToken.substring(sepIndex + 1);
    }
    
    private MessagePartWSS4J[] computeWss4jParts(Map namespaceMap, String soapEnvNSUri)
    throws PolicyException
    {
        if (m_expression == null) {
            return null;
        }
        
        // Default StringTokenizer whitespace separates tokens, so "wsp:Body() wsp:Header(a:B)"
        // yields two parts in that order.
        StringTokenizer stk = new StringTokenizer(m_expression);
        ArrayList parts = new ArrayList();
        while (stk.hasMoreTokens()) {
            String mode = null;
            String exprToken = stk.nextToken();
            QName qName = null;
            // The dialect is tested per token but never changes, so an unsupported dialect fails
            // on the first token; in this branch mode stays null.
            if (m_dialect.equals("http://schemas.xmlsoap.org/2002/12/wsse#part")) {
                String nsPrefix = getSOAPDialectFunctionPrefix(exprToken);
                String function = getSOAPDialectFunction(exprToken);
                
                qName = evaluateSoap(namespaceMap, nsPrefix, function, soapEnvNSUri);

                parts.add(new MessagePartWSS4J(mode, qName));
            } else if (m_dialect.equals("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
                throw new PolicyException("Unsupported MessagePart dialect: " + m_dialect);
             } else if (m_dialect.equals("http://www.bradetec.com/2005/06/wssp-ext#part")) {
                 MessagePartWSS4J part = evaluateParts(exprToken, soapEnvNSUri);
                 parts.add(part);
             } else {
                 throw new PolicyException("Unsupported MessagePart dialect: " + m_dialect);    
             }
        }
        MessagePartWSS4J[] wss4jParts = new MessagePartWSS4J[parts.size()];
        parts.toArray(wss4jParts);
        // An all-whitespace expression yields zero parts and is reported as null rather than an
        // empty array, the same as a null expression.
        if (wss4jParts == null || wss4jParts.length == 0) {
            wss4jParts = null;
        }
        return wss4jParts;
    }
    

    
    private QName evaluateXPath(Map namespaceMap, 
                                String prefix, String local) 
    throws PolicyException
    {
        String nsuri = (String) namespaceMap.get(prefix);
        if (nsuri == null) {
            throw new PolicyException("Undeclared prefix " + prefix + 
                                      " in MessageParts expression");
        }
        return new QName(nsuri, local);
    }

    
    /**
     * Parses "Name(args)", the text after the token's colon; prefix appears only in error
     * messages. Body() maps to the Body element in soapEnvNSUri, and any name starting with
     * "Header" resolves its argument through namespaceMap, e.g. Header(a:Foo) with a mapped to
     * urn:x gives {urn:x}Foo.
     */
    private QName evaluateSoap(Map namespaceMap, 
                               String prefix, String function,
                               String soapEnvNSUri)
    throws PolicyException {
        String nsuri = "http://schemas.xmlsoap.org/ws/2004/09/policy";
        String HEADER = "Header";
        String BODY = "Body";
        
        // Extract function name and arguments...
                
        int openParenIndex = function.indexOf('(');
        if (openParenIndex == -1) {
            throw new PolicyException("Unrecognized MessageParts SOAP Dialect expression: " +
                                      "\"" + function + "\"");
        }
        String fname = function.substring(0, openParenIndex);
        // Looks for the first ')' after '(', so text after it is ignored and arguments cannot
        // contain ')'.
        int closeParenIndex = function.indexOf(')', openParenIndex + 1);
        if (closeParenIndex == -1) {
            throw new PolicyException("Unrecognized MessageParts SOAP Dialect expression: " +
                                      "\"" + function + "\"");
        }   
        String args = function.substring(openParenIndex + 1, closeParenIndex);
        
        if (nsuri.equals("http://schemas.xmlsoap.org/ws/2004/09/policy")) {
            if (fname.equals(BODY)) {
                return new QName(soapEnvNSUri, BODY);
            } else if (fname.startsWith(HEADER)) {
                String headerQName = args.trim();
                
                // The argument is split at its last colon, and the prefix must be declared in
                // namespaceMap or PolicyException is raised.
                String headerPrefix = getNSPrefix(headerQName);
                String headerLocalName = getLocalName(headerQName);
                String headerNamespace = (String) namespaceMap.get(headerPrefix);
                if (headerNamespace == null) {
                    throw new PolicyException("Invalid MessagePart expression: " + prefix + ":" + function + 
                                               " - No declaration found for prefix");
                }
                
                return new QName(headerNamespace, headerLocalName);
            } else {
                throw new PolicyException("Unrecognized MessageParts SOAP Dialect function: " +
                                          "\"" + fname + "\"");
            }
        } else {
            throw new PolicyException("Unrecognized MessagePart SOAP Dialect function namespace " +
                                      "{" + nsuri + "} in expression " +
                                      "\"" + prefix + ":" + function + "\"");
        }
    }

    /**
     * Parses one token of the extension dialect, which has no prefix and no colon. Token(...)
     * ignores its arguments and yields a null mode with the unqualified QName "Token". Body() with
     * empty arguments yields Content mode on the SOAP Body, while Body or Header with arguments
     * are split into mode, namespace and element.
     */
    private MessagePartWSS4J evaluateParts(String function, String soapEnvNSUri)
            throws PolicyException {
        String HEADER = "Header";
        String BODY = "Body";
        String TOKEN = "Token";
        String CONTENT = "Content";
        String ELEMENT = "Element";

        // Extract function name and arguments...

        int openParenIndex = function.indexOf('(');
        if (openParenIndex == -1) {
            throw new PolicyException(
                    "Unrecognized MessageParts expression: " + "\"" + function
                            + "\"" + " for dialect " + "\""
                            + "http://www.bradetec.com/2005/06/wssp-ext#part");
        }
        String fname = function.substring(0, openParenIndex);
        int closeParenIndex = function.indexOf(')', openParenIndex + 1);
        if (closeParenIndex == -1) {
            throw new PolicyException(
                    "Unrecognized MessageParts expression: " + "\"" + function
                            + "\"" + " for dialect " + "\""
                            + "http://www.bradetec.com/2005/06/wssp-ext#part");
        }
        // Trimmed, so "Body(  )" counts as empty and takes the body-content branch below.
        String args = function.substring(openParenIndex + 1, closeParenIndex)
                .trim();

        if (fname.equals(TOKEN)) {
            return new MessagePartWSS4J(null, new QName(TOKEN));
        } else if (fname.equals(BODY) && (args == null || args.length() == 0)) {
            // create body element part
            return new MessagePartWSS4J(CONTENT, new QName(soapEnvNSUri, BODY));
        } else if (fname.equals(BODY) || fname.equals(HEADER)) {
            // Only Header can reach this check with empty arguments, since an empty Body was
            // handled above.
            if (args == null || args.length() == 0) {
                throw new PolicyException("Unrecognized message part: " + "\""
                        + function + "\"");
            }

            // Split args into mode (default Content), namespace and element name:
            // element name
            // {namespace}element name
            // {Content}{namespace}element name
            StringTokenizer st = new StringTokenizer(args, "}");
            // Splitting "{Element}{urn:x}Foo" on '}' gives "{Element", "{urn:x" and "Foo"; the
            // leading '{' is removed later by substring(1). Adjacent delimiters produce no empty
            // tokens.
            String[] partDef = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                partDef[i++] = st.nextToken();
            }

            // These defaults, Content mode and the SOAP envelope namespace, apply when a piece is
            // missing or is only "{".
            String mode = CONTENT;
            String nmSpace = soapEnvNSUri;
            String element = null;

            if (partDef.length == 1) {
                // element name
                element = partDef[0].trim();
            } else if (partDef.length == 2) {
                // {namespace}element name
                String ns = partDef[0].trim();
                // A piece of just "{", as in "{}Foo", leaves the default namespace in place.
                if (ns.length() > 1) {
                    nmSpace = ns.substring(1);
                }

                element = partDef[1].trim();
            } else if (partDef.length == 3) {
                // {Content}{namespace}element name
                String modifier = partDef[0].trim();
                // The mode text is used as written and is not checked against Content or Element.
                if (modifier.length() > 1) {
                    mode = modifier.substring(1);
                }

                String ns = partDef[1].trim();
                if (ns.length() > 1) {
                    nmSpace = ns.substring(1);
                }

                element = partDef[2].trim();
            } else {
                // Four or more pieces, e.g. "{a}{b}{c}d", are rejected.
                throw new PolicyException("Unrecognized message part: " + "\""
                        + function + "\"");
            }

            return new MessagePartWSS4J(mode, new QName(nmSpace, element));
        } else {
            throw new PolicyException("Unrecognized message part: " + "\""
                    + function + "\"");
        }
    }

    /**
     * Cuts at the last colon, so "a:b:c" gives prefix "a:b" and getLocalName gives "c".
     */
    private static String getNSPrefix(String qname) {
        return qname.substring(0, qname.lastIndexOf(':'));
    }
    private static String getLocalName(String qname) {
        return qname.substring(qname.lastIndexOf(':') + 1);
    }

    /**
     * The signer list is stored and returned as given and is not used while parsing parts.
     */
    public List getSigner()
    {
        return m_signer;
    }

    public void setSigner(List signer)
    {
        m_signer = signer;
    }

    public String getDialect()
    {
        return m_dialect;
    }

    /**
     * Changing the dialect or expression through these setters leaves m_parts as computed at
     * construction.
     */
    public void setDialect(String dialect)
    {
        m_dialect = dialect;
    }

    public String getExpression()
    {
        return m_expression;
    }

    public void setExpression(String expression)
    {
        m_expression = expression;
    }

    public MessagePartWSS4J[] getParts()
    {
        return m_parts;
    }
    
    /**
     * Replaces the cached parts directly; no check ties them to the current dialect or expression.
     */
    public void setParts(MessagePartWSS4J[] parts)
    {
        m_parts = parts;
    }
    
    /**
     * Prints the dialect, signer and raw expression, one per line, but not the resolved parts.
     */
    @Override
    public String toString()
    {
        final String NEWLINE = "\n";
        StringBuffer buf = new StringBuffer();
        buf.append("Dialect: ").append(getDialect()).append(NEWLINE);
        buf.append("Signer: ").append(getSigner()).append(NEWLINE);
        buf.append("PartsStr: ").append(m_expression).append(NEWLINE);
        return buf.toString();
    }
}
