package Tools;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Each call replaces request, envelope and transport, so one instance should not serve concurrent
 * calls.
 */
public class SoapCaller {

	public String namespace = "http://tempuri.org/";
	public SoapSerializationEnvelope envelope;
	public HttpTransportSE httpTransportSE;
	public String SOAP_ACTION;
	public SoapObject request = null;
	public SoapObject objMessages = null;

	/**
	 * Must run after request is built, because the envelope takes request as its output object.
	 */
	protected void SetDefaultConfig(String WebServiceUrl) {
		try {
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			// Set output SOAP object
			envelope.setOutputSoapObject(request);
			// Create HTTP call object
			httpTransportSE = new HttpTransportSE(WebServiceUrl);
		} catch (Exception e) {
			System.out.println("Soap Exception---->>>" + e.toString());
		}
	}

	/**
	 * Never throws an Exception: on any failure the exception's text is returned in place of the
	 * response.
	 */
	public String CallWebFunc(String Url, String MethodName,
			PropertyInfo[] Params) {

		// The action is the namespace joined directly to the method name, with no separator.
		SOAP_ACTION = namespace + MethodName;
		String S = "";
		try {
			// Set SOAP parameters
			request = new SoapObject(namespace, MethodName);
			if (Params != null && Params.length > 0) {
				for (PropertyInfo item : Params) {
					// پارامترها را کنار هم می گذاریم
					// Le’t develop our request
					request.addProperty(item);
				}
			}
			
			// Runs only after request holds the parameters, so the new envelope carries them.
			SetDefaultConfig(Url);
			try {
				// شروع فراخوانی وب مقصد
				// Let's call to the destination web
				httpTransportSE.call(SOAP_ACTION, envelope);
				S = envelope.getResponse().toString();
			} catch (Exception e) {
				S = e.toString();
			}

		} catch (Exception ex) {
			S = ex.toString();
		}

		return S;
	}

}
