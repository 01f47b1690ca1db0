/*
 * Builds a stream document that holds a single event and serializes it to a string. Each non-null
 * argument becomes a child element of event, in the fixed order source, sourcetype, host, data,
 * index. A null argument simply leaves out its element.
 */
package com.splunk.jmxopinvoke.utils;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Build XML event stream data
 * 
 * Example:
 * <stream>
 * 	<event>
 * 		<source>mySource</source>
 * 		<sourcetype>my_sourcetype</sourcetype>
 * 		<host>localhost</host>
 * 		<data>This is test data.</data>
 * 		<index>myindex</index>
 * 	</event>
 * </stream>
 */
public abstract class XMLOutputBuilder {
	private static final String STREAM = "stream";
	private static final String EVENT = "event";
	private static final String SOURCE = "source";
	private static final String SOURCETYPE = "sourcetype";
	private static final String HOST = "host";
	private static final String DATA = "data";
	private static final String INDEX = "index";
	
	/**
	 * A new DocumentBuilderFactory and Transformer are created on each call, so calls share no
	 * state.
	 */
	public static String buildXML(String source, String sourcetype, String host, String data, String index) throws ParserConfigurationException, TransformerException {
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element rootElem = doc.createElement(STREAM);
		doc.appendChild(rootElem);
		
		Element eventElem = doc.createElement(EVENT);
		rootElem.appendChild(eventElem);
		
		// Values go in as text nodes, so markup characters are escaped on output; data of a<b is
		// written as a&lt;b.
		if(source != null) {
			Element elem = doc.createElement(SOURCE);
			eventElem.appendChild(elem);
			elem.appendChild(doc.createTextNode(source));
		}
		
		if(sourcetype != null) {
			Element elem = doc.createElement(SOURCETYPE);
			eventElem.appendChild(elem);
			elem.appendChild(doc.createTextNode(sourcetype));
		}
		
		if(host != null) {
			Element elem = doc.createElement(HOST);
			eventElem.appendChild(elem);
			elem.appendChild(doc.createTextNode(host));
		}
		
		if(data != null) {
			Element elem = doc.createElement(DATA);
			eventElem.appendChild(elem);
			elem.appendChild(doc.createTextNode(data));
		}
		
		if(index != null) {
			Element elem = doc.createElement(INDEX);
			eventElem.appendChild(elem);
			elem.appendChild(doc.createTextNode(index));
		}
		
		// For example source s, host h and the other arguments null give
		// <stream><event><source>s</source><host>h</host></event></stream>.
		return getStringFromDocument(doc);
	}
	
	/**
	 * Runs an identity transform of the DOM into a StringWriter and returns the text.
	 */
	private static String getStringFromDocument(Document doc) throws TransformerException {
		StringWriter writer = new StringWriter();
		
		javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
		// Leaving out the declaration makes the string start with <stream> rather than an <?xml
		// ...?> header.
		transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");

		transformer.transform(new DOMSource(doc), new StreamResult(writer));
				
		return writer.toString();
	}
}
