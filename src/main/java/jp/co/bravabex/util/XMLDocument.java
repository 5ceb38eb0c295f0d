/*
 * Reads, creates and writes DOM documents with the default JAXP factories, and reads attribute and
 * text values with null checks. read returns null both for a missing file and for XML that fails
 * to parse. write indents its output and uses the given charset.
 */
package jp.co.bravabex.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 設定ファイル (XML) の読み書き
 *
 */
public class XMLDocument {

	/**
	 * XML ファイルを読む。ファイルが無いか読めない場合は null。
	 */
	public Document read(File file) throws IOException, ParserConfigurationException {
		if (!file.isFile()) {
			return null;
		}
		try {
			// A new factory on each call, with default settings; an IOException from the parser
			// still reaches the caller.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (SAXException e) {
			return null;
		}
	}

	public Document newDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public void write(File file, Document document, String charset)
			throws IOException, TransformerConfigurationException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// Sets both the encoding in the XML declaration and the encoding of the bytes written.
		t.setOutputProperty(OutputKeys.ENCODING, charset);
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		try {
			t.transform(new DOMSource(document), new StreamResult(file));
		} catch (TransformerException e) {
			// Transform failures are rethrown as IOException with the cause kept.
			throw new IOException(e);
		}
	}

	/**
	 * 属性値。属性が無い場合は null。
	 */
	public String getAttribute(Node node, String name) {
		if (node == null || name == null) {
			return null;
		}
		NamedNodeMap attrMap = node.getAttributes();
		// Non-element nodes may have no attribute map, and then the result is null.
		if (attrMap == null) {
			return null;
		}
		Node attribute = attrMap.getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}

	/**
	 * 要素の最初の子の値。子が無い場合は null。
	 */
	public String getValue(Node node) {
		if (node == null) {
			return null;
		}
		// Gives the text when the first child is a text node; an element as first child has a null
		// node value, so the result is null.
		Node text = node.getFirstChild();
		return text == null ? null : text.getNodeValue();
	}
}
