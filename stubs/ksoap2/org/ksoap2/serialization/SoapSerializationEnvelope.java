/*
 * Stand-in for ksoap2's envelope (see SoapEnvelope): writes the request and reads the reply.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The first child of the reply's body element, the "return" element of the method. */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		// Only the first property is returned even when the body holds several, and a SOAP Fault
		// body parses as an ordinary SoapObject; ksoap2's envelope instead returns a Vector for
		// several properties and throws SoapFault for a fault.
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public String writeRequest() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>")
				.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(request.getNamespace()).append("\">");
		for (Map.Entry<String, Object> e : request.properties()) {
			if (e.getValue() == null) {
				continue;
			}
			sb.append('<').append(e.getKey()).append('>').append(escape(String.valueOf(e.getValue())))
					.append("</").append(e.getKey()).append('>');
		}
		return sb.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>").toString();
	}

	public void parseResponse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		Element body = firstElement(root);
		Element method = body == null ? null : firstElement(body);
		bodyIn = method == null ? null : read(method);
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/** An element with child elements, or with no text, becomes a SoapObject; text becomes a SoapPrimitive. */
	private static Object read(Element element) {
		Element child = firstElement(element);
		String text = element.getTextContent();
		if (child == null && text != null && text.length() > 0) {
			return new SoapPrimitive(text);
		}
		SoapObject object = new SoapObject("", "anyType");
		for (Node n = child; n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				object.addProperty(n.getLocalName(), read((Element) n));
			}
		}
		return object;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
