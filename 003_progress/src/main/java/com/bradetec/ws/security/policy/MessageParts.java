package com.bradetec.ws.security.policy;

import com.bradetec.wsp.PolicyException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

/**
 * The parts named by one wssp:MessageParts element of a WS-SecurityPolicy 2002 assertion. The
 * expression is read by its dialect:
 * <ul>
 * <li>WS-PolicyAssertions parts ({@link WSSPConstants#MESSAGEPART_DIALECT_SOAP}): a list of
 * wsp:Body() and wsp:Header(prefix:name) functions;</li>
 * <li>XPath ({@link WSSPConstants#MESSAGEPART_DIALECT_XPATH}): location paths joined by "|", each
 * naming the element of its last step;</li>
 * <li>the broker's own dialect ({@link WSSPConstants#MESSAGEPART_DIALECT_SONIC}): a list of
 * prefix:name element names, "Body" meaning the SOAP body.</li>
 * </ul>
 * Prefixes resolve through the namespaces in scope at the MessageParts element. The SOAP body is
 * protected by content, any other element as a whole.
 */
public class MessageParts
{
    private String m_dialect;
    private Map m_namespaces;
    private String m_expression;
    private List m_signer;
    private String m_soapEnvNSUri;
    private MessagePartWSS4J[] m_parts;

    public MessageParts(String dialect, Map namespaces, String expression, List signer, String soapEnvNSUri)
        throws PolicyException
    {
        m_dialect = dialect;
        m_namespaces = namespaces;
        // A null or blank expression yields zero parts in every dialect, not an error.
        m_expression = (expression == null) ? "" : expression.trim();
        m_signer = signer;
        m_soapEnvNSUri = soapEnvNSUri;
        m_parts = parse();
    }

    public MessagePartWSS4J[] getParts()
    {
        return m_parts;
    }

    private MessagePartWSS4J[] parse() throws PolicyException
    {
        List names = new ArrayList();
        if (WSSPConstants.MESSAGEPART_DIALECT_XPATH.equals(m_dialect))
        {
            StringTokenizer paths = new StringTokenizer(m_expression, "|");
            while (paths.hasMoreTokens())
            {
                String path = paths.nextToken().trim();
                // Only the last step counts: "/s:Envelope/s:Header/wsse:Security[1]" gives
                // "wsse:Security", with the predicate cut at the first '['.
                int slash = path.lastIndexOf('/');
                String step = (slash < 0) ? path : path.substring(slash + 1);
                int predicate = step.indexOf('[');
                if (predicate >= 0)
                {
                    step = step.substring(0, predicate);
                }
                // An empty last step, as in a path ending in '/', adds nothing.
                if (step.length() > 0)
                {
                    names.add(resolve(step));
                }
            }
        }
        else if (WSSPConstants.MESSAGEPART_DIALECT_SOAP.equals(m_dialect))
        {
            String rest = m_expression;
            while (rest.length() > 0)
            {
                // Each term is name(argument). For example, "wsp:Body() wsp:Header(wsse:Security)"
                // gives the body and wsse:Security.
                int open = rest.indexOf('(');
                // When open is -1, close is searched from 0, but the check below rejects the term
                // anyway. A missing parenthesis fails the whole expression.
                int close = rest.indexOf(')', open + 1);
                if (open < 0 || close < 0)
                {
                    throw new PolicyException("Invalid message parts expression: " + m_expression);
                }
                // The function's prefix is ignored; only Body and Header with a non-empty argument
                // are accepted.
                String function = localName(rest.substring(0, open).trim());
                String argument = rest.substring(open + 1, close).trim();
                if (function.equals("Body"))
                {
                    names.add(bodyName());
                }
                else if (function.equals("Header") && argument.length() > 0)
                {
                    names.add(resolve(argument));
                }
                else
                {
                    throw new PolicyException("Unsupported message part function: " + function);
                }
                rest = rest.substring(close + 1).trim();
            }
        }
        else if (WSSPConstants.MESSAGEPART_DIALECT_SONIC.equals(m_dialect))
        {
            StringTokenizer st = new StringTokenizer(m_expression);
            while (st.hasMoreTokens())
            {
                String name = st.nextToken();
                // Tokens are split on whitespace. Only the bare "Body" means the SOAP body;
                // "s:Body" is resolved through its prefix.
                names.add(name.equals("Body") ? bodyName() : resolve(name));
            }
        }
        else
        {
            throw new PolicyException("Unsupported message parts dialect: " + m_dialect);
        }

        MessagePartWSS4J[] parts = new MessagePartWSS4J[names.size()];
        QName body = bodyName();
        for (int i = 0; i < parts.length; i++)
        {
            QName name = (QName)names.get(i);
            // Names are compared by namespace and local part, so a prefixed name that resolves to
            // the SOAP body also gets CONTENT. Duplicates are kept.
            parts[i] = new MessagePartWSS4J(name, name.equals(body) ? MessagePartWSS4J.CONTENT
                                                                   : MessagePartWSS4J.ELEMENT);
        }
        return parts;
    }

    private QName bodyName()
    {
        return new QName(m_soapEnvNSUri, "Body");
    }

    private static String localName(String name)
    {
        int colon = name.indexOf(':');
        return (colon < 0) ? name : name.substring(colon + 1);
    }

    /**
     * "wsse:Security" becomes QName(uri of wsse, "Security", "wsse"). An unprefixed name takes the
     * "" entry of m_namespaces, or no namespace if there is none. An undeclared prefix fails.
     */
    private QName resolve(String name) throws PolicyException
    {
        int colon = name.indexOf(':');
        String prefix = (colon < 0) ? "" : name.substring(0, colon);
        String uri = (m_namespaces == null) ? null : (String)m_namespaces.get(prefix);
        if (uri == null)
        {
            if (prefix.length() > 0)
            {
                throw new PolicyException("Undeclared prefix in message parts: " + name);
            }
            uri = "";
        }
        return new QName(uri, name.substring(colon + 1), prefix);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Dialect: ").append(m_dialect);
        buf.append(", Expression: ").append(m_expression);
        if (m_signer != null)
        {
            buf.append(", Signer: ").append(m_signer);
        }
        buf.append(", Parts:");
        for (int i = 0; i < m_parts.length; i++)
        {
            buf.append(' ').append(m_parts[i].getWss4jPartString());
        }
        return buf.toString();
    }
}
