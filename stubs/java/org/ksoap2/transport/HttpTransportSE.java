/*
 * Small replacement for the ksoap2 SOAP client (not served): POSTs the envelope to the service with
 * its SOAPAction and reads the result, or the fault, from the answer.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        connection.disconnect();
        Element body = body(answer, status);
        Element first = firstElement(body);
        if (first != null && "Fault".equals(first.getLocalName())) {
            // A fault makes call itself throw in this stub, unlike ksoap2, where call stores a
            // SoapFault in bodyIn and getResponse throws it.
            throw new IOException("SOAP fault: " + text(first, "faultstring"));
        }
        if (status >= 300) {
            throw new IOException("HTTP " + status);
        }
        Element result = first == null ? null : firstElement(first);
        // bodyIn gets only the plain text of the first element inside the method's response
        // element, unlike ksoap2, which parses the body into SoapObject or SoapPrimitive values.
        envelope.bodyIn = result == null ? null : result.getTextContent();
    }

    private static Element body(byte[] answer, int status) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
            NodeList bodies = doc.getElementsByTagNameNS(SoapEnvelope.ENV, "Body");
            if (bodies.getLength() == 0) {
                throw new IOException("HTTP " + status + ": no SOAP body");
            }
            return (Element) bodies.item(0);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("HTTP " + status + ": " + e.getMessage(), e);
        }
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }
}
