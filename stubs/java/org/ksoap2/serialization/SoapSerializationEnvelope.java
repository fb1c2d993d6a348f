// Small working replacement for kSOAP2's SoapSerializationEnvelope: writes the SOAP 1.1 envelope
// of the SoapObject sent (the parameters in the method's namespace when dotNet is set, as .NET
// services expect, else unqualified) and reads the body of the answer into SoapObject and
// SoapPrimitive; a SOAP fault becomes an IOException with its faultstring.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The body's only property, a Vector of them when several, null when none. */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject)) {
            return bodyIn;
        }
        SoapObject so = (SoapObject) bodyIn;
        if (so.getPropertyCount() <= 1) {
            return so.getPropertyCount() == 0 ? null : so.getProperty(0);
        }
        Vector<Object> all = new Vector<>();
        for (int i = 0; i < so.getPropertyCount(); i++) {
            all.add(so.getProperty(i));
        }
        return all;
    }

    public String write() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:v=\"").append(ENV)
                .append("\"><v:Header /><v:Body>");
        SoapObject so = (SoapObject) bodyOut;
        String tag = dotNet ? so.getName() : "n0:" + so.getName();
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(so.getNamespace())).append("\">");
        writeProperties(sb, so);
        return sb.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject so) {
        for (PropertyInfo p : so.properties) {
            if (p.value == null) {
                sb.append('<').append(p.name).append(" i:nil=\"true\" />");
                continue;
            }
            // Values go out with no i:type attribute, and PropertyInfo.type is never read, whereas
            // kSOAP2 writes xsi types unless implicitTypes is set.
            sb.append('<').append(p.name).append('>');
            if (p.value instanceof SoapObject) {
                writeProperties(sb, (SoapObject) p.value);
            } else {
                sb.append(escape(String.valueOf(p.value)));
            }
            sb.append("</").append(p.name).append('>');
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
            body = firstElement(firstElement(env, "Body"), null);
        } catch (Exception e) {
            throw new IOException("Invalid SOAP response: " + e.getMessage(), e);
        }
        if (body == null) {
            bodyIn = null;
        } else if ("Fault".equals(body.getLocalName()) && ENV.equals(body.getNamespaceURI())) {
            // kSOAP2 instead stores a SoapFault in bodyIn and throws it from getResponse; here the
            // fault is thrown from parse, and so from HttpTransportSE.call.
            Element fs = firstElement(body, "faultstring");
            throw new IOException(fs != null ? fs.getTextContent() : "SOAP fault");
        } else {
            bodyIn = read(body);
        }
    }

    private static Object read(Element e) {
        if (firstElement(e, null) == null) {
            return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), e.getTextContent());
        }
        SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                so.addProperty(n.getLocalName(), read((Element) n));
            }
        }
        return so;
    }

    /** The first child element, of the given local name when one is given. */
    private static Element firstElement(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }
}
