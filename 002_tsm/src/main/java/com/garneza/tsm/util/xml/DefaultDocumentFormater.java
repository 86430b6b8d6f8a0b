package com.garneza.tsm.util.xml;

import com.garneza.tsm.base.io.DefaultResourceLoader;
import com.garneza.tsm.base.io.Resource;
import com.garneza.tsm.base.io.ResourceLoader;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.base.xml.XmlDocumentFormatable;
import com.garneza.tsm.base.xml.XmlElementFormatable;
import com.garneza.tsm.util.StringFormater;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.lang.Validate;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Reads and writes whole XML documents through an element formater: import hands the root
 * element to the formater, export writes the element the formater makes as the root of a
 * document (indented, UTF-8).
 * <p>
 * File names go through {@link DefaultResourceLoader}: a plain name is a file path (a relative
 * one resolves against the working directory), "classpath:" reads from the class path and a URL
 * is opened as such.
 */
public class DefaultDocumentFormater implements XmlDocumentFormatable {

	public static final String ENCODING = "UTF-8";

	private XmlElementFormatable formater;

	private ResourceLoader resourceLoader = new DefaultResourceLoader();

	public XmlElementFormatable getFormater() {
		return formater;
	}

	public void setFormater(XmlElementFormatable formater) {
		Validate.notNull(formater, "formater is null!");
		this.formater = formater;
	}

	@Override
	public void importObjectFromFile(String fileName) throws XmlAccessException {
		Validate.notEmpty(fileName, "fileName is empty!");
		Resource resource = resourceLoader.getResource(fileName);
		InputStream is = null;
		try {
			is = resource.getInputStream();
			importObject(is);
		} catch (IOException e) {
			throw new XmlAccessException(StringFormater.format("Read file '{}' failed!", fileName), e);
		} finally {
			close(is);
		}
	}

	@Override
	public void importObjectFromString(String xmlString) throws XmlAccessException {
		Validate.notNull(xmlString, "xmlString is null!");
		try {
			importDocument(createReader().read(new StringReader(xmlString)));
		} catch (DocumentException e) {
			throw new XmlAccessException("Parse xml string failed!", e);
		}
	}

	/**
	 * Parses the stream and imports its root element. The stream is left open.
	 */
	public void importObject(InputStream is) throws XmlAccessException {
		Validate.notNull(is, "is is null!");
		try {
			importDocument(createReader().read(is));
		} catch (DocumentException e) {
			throw new XmlAccessException("Parse xml stream failed!", e);
		}
	}

	@Override
	public void exportObjectToFile(String fileName) throws XmlAccessException {
		Validate.notEmpty(fileName, "fileName is empty!");
		Document document = exportDocument();
		Resource resource = resourceLoader.getResource(fileName);
		OutputStream os = null;
		try {
			os = resource.getOutputStream();
			XMLWriter writer = new XMLWriter(os, createOutputFormat());
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new XmlAccessException(StringFormater.format("Write file '{}' failed!", fileName), e);
		} finally {
			close(os);
		}
	}

	@Override
	public String exportObjectToString() throws XmlAccessException {
		Document document = exportDocument();
		StringWriter sw = new StringWriter();
		try {
			XMLWriter writer = new XMLWriter(sw, createOutputFormat());
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new XmlAccessException("Write xml string failed!", e);
		}
		return sw.toString();
	}

	protected void importDocument(Document document) throws XmlAccessException {
		Validate.notNull(formater, "formater is null!");
		Element root = document.getRootElement();
		if (root == null) {
			throw new XmlAccessException("Document has no root element!");
		}
		formater.importObjectFromElement(root);
	}

	protected Document exportDocument() throws XmlAccessException {
		Validate.notNull(formater, "formater is null!");
		Element root = formater.exportObjectToElement(null);
		if (root == null) {
			throw new XmlAccessException("Formater exported no element!");
		}
		Document document = root.getDocument();
		if (document == null) {
			if (root.getParent() != null) {
				root.detach();
			}
			document = DocumentHelper.createDocument(root);
		}
		return document;
	}

	/**
	 * The parser takes the encoding from the document itself. External entities and external
	 * DTDs are not fetched, so a document can't make the parser read other files or URLs.
	 */
	protected SAXReader createReader() throws XmlAccessException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new XmlAccessException("Configure xml parser failed!", e);
		}
		return reader;
	}

	protected OutputFormat createOutputFormat() {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding(ENCODING);
		return format;
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing was lost: reading or writing already finished or failed
			}
		}
	}
}
