/*
 * Stand-in for the ksoap2 library, which no registry here serves: only the members that the app
 * and HttpUtil call. It posts a real SOAP 1.1 envelope over HttpURLConnection and parses the
 * reply into nested SoapObjects.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
