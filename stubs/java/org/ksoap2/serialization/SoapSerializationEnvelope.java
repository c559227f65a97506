/*
 * Small replacement for the ksoap2 SOAP client (not served): writes the request as SOAP 1.1 XML and
 * gives the result value of the response.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET services take the parameters in the method's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
        xml.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (PropertyInfo p : request.properties) {
            String tag = dotNet ? p.name : p.name + " xmlns=\"\"";
            xml.append('<').append(tag).append('>').append(escape(String.valueOf(p.value)));
            xml.append("</").append(p.name).append('>');
        }
        xml.append("</").append(request.name).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    public Object getResponse() throws IOException {
        if (bodyIn == null) {
            throw new IOException("no response");
        }
        return bodyIn;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
