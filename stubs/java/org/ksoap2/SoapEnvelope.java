/*
 * Small replacement for the ksoap2 SOAP client (not served): the SOAP 1.1 envelope of a request and
 * the result of its response.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The request, a SoapObject. */
    public Object bodyOut;
    /** The text of the result element of the response. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
