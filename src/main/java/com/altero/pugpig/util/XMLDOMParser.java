/*
 * Parses XML bytes into a namespace-aware DOM once, at construction, then answers XPath queries
 * against it as a node, node list, text, URL, date or Dictionary. Every typed query goes through
 * evaluate, which creates one XPath object on first use. Its NamespaceContext reads the live
 * prefix map, so prefixes registered later still apply to later queries. The instance lock guards
 * both the map and the XPath object, so queries from several threads run one at a time. A baseURL
 * set before a URL query turns relative links into absolute ones.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A namespace-aware DOM queried with XPath. Prefixes are bound through registerNamespacePrefix;
 * dcterms, app, dc and opds are bound from the start. Queries without a context node run
 * against the document. Nothing throws: bad XML or a bad query gives null.
 */
public class XMLDOMParser {
    /**
     * Groups 1-3 are year, month and day; 4-6 hour, minute and an optional second; 7 the fraction
     * digits; 8 the zone, as Z or an offset such as +01, +0100 or +01:00. The time may follow T, t
     * or a space, and spaces around the whole value are allowed.
     */
    private static final Pattern datePattern = Pattern.compile(
            "\\s*(\\d{4})-(\\d{2})-(\\d{2})(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?\\s*");

    protected Document document;
    protected URL baseURL;
    /**
     * Prefix to namespace URI. The Namespaces context reads it during each query, so every access
     * holds this parser's lock.
     */
    private final HashMap<String, String> namespaces = new HashMap<>();
    /**
     * Created on the first query. XPath objects are not thread-safe, which is why evaluate is
     * synchronized.
     */
    private XPath xpath;

    protected XMLDOMParser() {
        // Leaves document null, so a subclass must set it before any query returns something.
        registerDefaultNamespaces();
    }

    /**
     * Null or unparsable data leaves the parser empty: every query then gives null.
     */
    public XMLDOMParser(byte[] xml) {
        registerDefaultNamespaces();
        document = parse(xml);
    }

    private void registerDefaultNamespaces() {
        namespaces.put("dcterms", "http://purl.org/dc/terms/");
        namespaces.put("app", "http://www.w3.org/2007/app");
        namespaces.put("dc", "http://purl.org/dc/elements/1.1/");
        namespaces.put("opds", "http://opds-spec.org/2010/catalog");
    }

    private static Document parse(byte[] xml) {
        if (xml == null || xml.length == 0)
            return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, prefixed XPath steps such as dc:title would not match
            // any element by its namespace.
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External DTDs (e.g. the plist one) are never fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Fatal errors still come out of parse as exceptions and are logged below.
            builder.setErrorHandler(null);
            return builder.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            PPLog.Log("XMLDOMParser: cannot parse XML: %s", e);
            return null;
        }
    }

    public Document document() {
        return document;
    }

    public void setBaseURL(URL u) {
        baseURL = u;
    }

    public URL baseURL() {
        return baseURL;
    }

    public synchronized void registerNamespacePrefix(String prefix, String uri) {
        if (prefix != null && uri != null)
            namespaces.put(prefix, uri);
    }

    private synchronized Object evaluate(String query, Node context, javax.xml.namespace.QName type) {
        if (query == null)
            return null;
        // A query with no context node runs from the document root; with neither, it gives null.
        Node ctx = context != null ? context : document;
        if (ctx == null)
            return null;
        try {
            if (xpath == null) {
                xpath = XPathFactory.newInstance().newXPath();
                xpath.setNamespaceContext(new Namespaces());
            }
            // The QName picks the result type: NODE gives the first match or null, NODESET a
            // NodeList.
            return xpath.evaluate(query, ctx, type);
        } catch (Exception e) {
            PPLog.Log("XMLDOMParser: query %s failed: %s", query, e);
            return null;
        }
    }

    public Node nodeFromQuery(String query) {
        return nodeFromQuery(query, null);
    }

    public Node nodeFromQuery(String query, Node context) {
        return (Node) evaluate(query, context, XPathConstants.NODE);
    }

    public Node[] nodesFromQuery(String query) {
        return nodesFromQuery(query, null);
    }

    /**
     * Matches in document order; an empty array when nothing matches.
     */
    public Node[] nodesFromQuery(String query, Node context) {
        NodeList list = (NodeList) evaluate(query, context, XPathConstants.NODESET);
        // Null here means the query failed or there is no document, which is kept apart from an
        // empty match.
        if (list == null)
            return null;
        Node[] nodes = new Node[list.getLength()];
        for (int i = 0; i < nodes.length; i++)
            nodes[i] = list.item(i);
        return nodes;
    }

    public String stringFromQuery(String query) {
        return stringFromQuery(query, null);
    }

    /**
     * The text of the first matching node (an attribute's value); null when nothing matches.
     */
    public String stringFromQuery(String query, Node context) {
        Node node = nodeFromQuery(query, context);
        // getTextContent joins all the text below an element, so a query for a parent element
        // returns its children's text run together.
        return node != null ? node.getTextContent() : null;
    }

    public URL urlFromQuery(String query) {
        return urlFromQuery(query, null);
    }

    /**
     * Resolved against baseURL when one is set.
     */
    public URL urlFromQuery(String query, Node context) {
        String string = stringFromQuery(query, context);
        if (string == null)
            return null;
        // Trimmed first so whitespace around the text does not break parsing; text that cannot
        // form a URL gives null.
        return URLUtils.URLWithString(string.trim(), baseURL);
    }

    public Date dateFromQuery(String query) {
        return dateFromQuery(query, null);
    }

    public Date dateFromQuery(String query, Node context) {
        return dateFromString(stringFromQuery(query, context));
    }

    /**
     * Maps each matched node's keyQuery value to that node's text.
     */
    public Dictionary dictionaryFromQuery(String nodesQuery, String keyQuery) {
        Node[] nodes = nodesFromQuery(nodesQuery);
        if (nodes == null)
            return null;
        Dictionary dictionary = new Dictionary();
        for (Node node : nodes) {
            // keyQuery runs relative to each node, so "@rel" reads that node's attribute; nodes
            // with no key are skipped.
            String key = stringFromQuery(keyQuery, node);
            if (key != null)
                dictionary.setObject(node.getTextContent(), key);
        }
        return dictionary;
    }

    /**
     * Parses RFC 3339 / ISO 8601 dates ("2015-03-01T10:00:00Z", with fraction or offset, or a
     * bare date, read as UTC); null when the string does not match.
     */
    public static Date dateFromString(String string) {
        if (string == null)
            return null;
        Matcher m = datePattern.matcher(string);
        if (!m.matches())
            return null;
        // Fields are set in UTC, and clear() zeroes the milliseconds, so a value without a zone is
        // taken as UTC.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // Calendar months start at zero, hence the minus one.
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
                m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
                m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        long millis = calendar.getTimeInMillis();
        if (m.group(7) != null) {
            // The fraction is padded or cut to three digits of milliseconds: ".5" gives 500 and
            // ".123456" gives 123.
            String fraction = (m.group(7) + "00").substring(0, 3);
            millis += Integer.parseInt(fraction);
        }
        String zone = m.group(8);
        if (zone != null && !zone.equalsIgnoreCase("Z")) {
            int sign = zone.charAt(0) == '-' ? -1 : 1;
            String digits = zone.substring(1).replace(":", "");
            int hours = Integer.parseInt(digits.substring(0, 2));
            int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
            // An offset gives local time ahead of UTC, so it is subtracted: "10:00+02:00" is 08:00
            // UTC, while "-05" adds five hours.
            millis -= sign * (hours * 60L + minutes) * 60000L;
        }
        return new Date(millis);
    }

    private class Namespaces implements NamespaceContext {
        @Override
        public String getNamespaceURI(String prefix) {
            // Null prefixes are rejected, as the NamespaceContext contract requires.
            if (prefix == null)
                throw new IllegalArgumentException();
            if (XMLConstants.XML_NS_PREFIX.equals(prefix))
                return XMLConstants.XML_NS_URI;
            // Takes the parser lock because prefixes can be registered from other threads; a query
            // already holds it through evaluate, and the lock is reentrant.
            synchronized (XMLDOMParser.this) {
                String uri = namespaces.get(prefix);
                // An unknown prefix maps to the empty namespace URI rather than null, as
                // NamespaceContext requires.
                return uri != null ? uri : XMLConstants.NULL_NS_URI;
            }
        }

        @Override
        public String getPrefix(String namespaceURI) {
            synchronized (XMLDOMParser.this) {
                for (Map.Entry<String, String> entry : namespaces.entrySet()) {
                    // When several prefixes share one URI, the first one the hash map yields is
                    // returned.
                    if (entry.getValue().equals(namespaceURI))
                        return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            String prefix = getPrefix(namespaceURI);
            // Reports at most one prefix, the one getPrefix finds.
            return (prefix != null ? java.util.Collections.singletonList(prefix) : java.util.Collections.<String>emptyList()).iterator();
        }
    }
}
