/*
 * Turns SAX events back into XML text on a Writer: each start element becomes an opening tag with
 * its attributes, each end element a closing tag, and character data is written after XmlCharRefs
 * removes invalid character references. Write failures are wrapped in SAXException, and each
 * exception is logged before it is rethrown.
 */
package de.calvito.inews.xml;

import de.calvito.inews.InewsLogging;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts incoming SAX-Events into a stream of character data (the xml document).
 *
 */
public class XmlWriterHandler extends DefaultHandler {

	Writer out = null;
	
	public XmlWriterHandler (Writer out) {
		this.out = out;
	}
	
	public void startElement (String uri, String name, String qName, Attributes attributes) throws SAXException {
		try {
			try {
				out.write("<");
				out.write(name);
				
				// Each attribute is written as name="value", using its local name and its value
				// exactly as given.
				for (int i = 0; i < attributes.getLength(); i++) {
					out.write(" ");
					out.write(attributes.getLocalName(i));
					out.write("=\"");
					out.write(attributes.getValue(i));
					out.write("\"");
				}
				
				out.write(">");
			} catch (IOException e) {
				// Write errors end the parse, so the caller gets no truncated document.
				throw new SAXException(e);
			}
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public void endElement(String uri, String name, String qName) throws SAXException {
		try {
			try {
				out.write("</");
				out.write(name);
				out.write(">");
			} catch (IOException e) {
				throw new SAXException(e);
			}
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			// The whole array is cleaned and written, not just start to length; NsmlXmlReader
			// passes arrays sized to the text.
			try {
				//drop invalid xml character references before writing
				out.write(XmlCharRefs.stripInvalidCharRefs(ch));
			} catch (IOException e) {
				throw new SAXException(e);
			}
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Nothing is written here, so the output has no XML declaration.
	 */
	public void startDocument() throws SAXException {
		try {
			//do nothing
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}
	
	public void endDocument() throws SAXException {
		try {
			//do nothing
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}
}
