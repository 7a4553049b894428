package de.calvito.inews.queue;

import de.calvito.inews.InewsLogging;
import de.calvito.inews.xml.NsmlXmlReader;
import de.calvito.inews.xml.XmlWriterHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xml.sax.SAXException;

/**
 * The story object will provide method to manage an IStory object.
 */
public class SimpleStory implements IStory {

	private String nsml;
	private String xml;

	/**
	 * Set the nsml code for the story.
	 */
	public void setNSML(String nsml) {
		this.nsml = nsml;
		// Drops the cached XML so the next getXML converts the new NSML.
		this.xml = null;
	}

	/**
	 * Return the nsml code of the story.
	 */
	public String getNSML() {
		return this.nsml;
	}

	/**
	 * Return the translated nsml code in xhtml/xml.
	 */
	public String getXML() throws StoryIOException {
		try {
			// if the xml not already exists, create the xml from the nsml code
			if (this.xml == null) {
				StringReader reader = new StringReader(this.nsml);
				// The NSML length serves only as a first capacity guess for the output.
				StringWriter writer = new StringWriter(this.nsml.length());
				XmlWriterHandler writerHandler = new XmlWriterHandler(writer);
				NsmlXmlReader xmlReader = new NsmlXmlReader();
				try {
					xmlReader.parseReader(reader, writerHandler);
				} catch (IOException ioe) {
					throw new StoryIOException(MessageBundle.getMessage("SimpleStory.xmlParserException"), ioe);
				} catch (SAXException se) {
					throw new StoryIOException(MessageBundle.getMessage("SimpleStory.xmlParserException"), se);
				}
				reader.close();
				try {
					writer.close();
				} catch (IOException ioe) {
					// do not throw if the close fails
				}
				// Only a finished conversion is cached. A parse failure leaves xml null, so the
				// next call tries again.
				this.xml = writer.toString();
			}
			return this.xml;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}
}
