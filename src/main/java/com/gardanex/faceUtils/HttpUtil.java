/*
 * Static network helpers built on a mutable service url and a 15-second timeout. webServiceRequest
 * sends SOAP 1.1 calls through ksoap2, and the JSON helpers share open, post and read over
 * HttpURLConnection. Each public method catches its exceptions, logs them and returns null, and
 * the plain HTTP ones also return null for any reply other than 200, so callers only test for
 * null.
 */
package com.gardanex.faceUtils;

import android.content.Context;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Access to the attendance web service (SOAP), the cloud face service (JSON) and the static map.
 */
public class HttpUtil {

	/**
	 * Used as the request namespace and, with the method name appended, as the SOAPAction.
	 */
	private static final String NAMESPACE = "http://webservice.attend.gardanex.com/";
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;
	// 考勤webservice地址，可在设置中修改
	public static String url = "http://127.0.0.1:8300/attend/ws";
	// 云端人脸识别服务地址
	public static String cloudUrl = "http://203.0.113.10:8300";
	// 静态地图接口地址
	public static String mapUrl = "http://restapi.amap.com/v3/staticmap?";

	/**
	 * Calls a web service method with the params as its arguments; the reply's return element, or
	 * null when the call fails.
	 */
	public static SoapObject webServiceRequest(String method, Map<String, Object> params) {
		// Properties are added in the map's iteration order, so callers pass an ordered map when
		// the service expects arg0, arg1 and so on in order.
		SoapObject request = new SoapObject(NAMESPACE, method);
		for (Map.Entry<String, Object> param : params.entrySet()) {
			request.addProperty(param.getKey(), param.getValue());
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		try {
			new HttpTransportSE(url, TIMEOUT).call(NAMESPACE + method, envelope);
			Object response = envelope.getResponse();
			// A reply that is not an object, such as a bare primitive, is treated like a failure.
			return response instanceof SoapObject ? (SoapObject) response : null;
		} catch (Exception e) {
			HWLogUtil.d("HttpUtil", method + " failed: " + e);
			return null;
		}
	}

	// GET请求，返回内容字节
	public static byte[] httpClientRequest(Context context, String strUrl) {
		try {
			HttpURLConnection conn = open(strUrl, null);
			// Replies other than 200 give null, not an error body.
			return conn.getResponseCode() == 200 ? read(conn) : null;
		} catch (Exception e) {
			HWLogUtil.d("HttpUtil", "GET failed: " + e);
			return null;
		}
	}

	public static String httpCloudDetecteMethod(String strUrl, String json) {
		// Same as postFaceCloudData without a cookie.
		return postFaceCloudData(strUrl, json, null);
	}

	// 登录云端，返回cookie
	public static String postLoginFaceCloudReturnCookie(String strUrl, String json) {
		try {
			HttpURLConnection conn = post(strUrl, json, null);
			// Only a 200 reply yields the cookie, and the header can still be null if the server
			// sets none.
			return conn.getResponseCode() == 200 ? conn.getHeaderField("Set-Cookie") : null;
		} catch (Exception e) {
			HWLogUtil.d("HttpUtil", "cloud login failed: " + e);
			return null;
		}
	}

	public static String postFaceCloudData(String strUrl, String json, String cookie) {
		try {
			HttpURLConnection conn = post(strUrl, json, cookie);
			return conn.getResponseCode() == 200 ? new String(read(conn), "UTF-8") : null;
		} catch (Exception e) {
			HWLogUtil.d("HttpUtil", "POST failed: " + e);
			return null;
		}
	}

	private static HttpURLConnection open(String strUrl, String cookie) throws Exception {
		// openConnection does not connect; the request goes out on the first getOutputStream or
		// getResponseCode call.
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	private static HttpURLConnection post(String strUrl, String json, String cookie) throws Exception {
		HttpURLConnection conn = open(strUrl, cookie);
		// setDoOutput must come before getOutputStream, which also sends the headers, so the
		// Content-Type line has to be set before the write.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		OutputStream out = conn.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		return conn;
	}

	private static byte[] read(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// read returns -1 at the end of the stream and never 0 with a 4096-byte buffer, so the
		// loop ends only there.
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}
}
