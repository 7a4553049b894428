/*
 * Passes NSML through SimpleStory to XML and checks how it is repaired: missing closing tags are
 * added, bare attribute values are quoted, character references that are not XML characters are
 * dropped, and a reader that never reports ready is still read to its end.
 */
package de.calvito.inews.xml;

import static org.junit.Assert.assertEquals;

import de.calvito.inews.queue.SimpleStory;

import java.io.FilterReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class NsmlXmlReaderTest {

	static String xml(String nsml) throws Exception {
		SimpleStory story = new SimpleStory();
		story.setNSML(nsml);
		return story.getXML();
	}

	@Test
	public void closesWhatNsmlLeavesOpenAndQuotesAttributes() throws Exception {
		// float has no value and becomes "1". meta, both f elements and b get the closing tags
		// they lacked.
		assertEquals("<nsml><head><meta rate=\"180\" float=\"1\"></meta><storyid>x</storyid></head>"
				+ "<story><fields><f id=\"title\">Title</f><f id=\"total-time\">90</f></fields>"
				+ "<body><p>Hi <b>there</b></p></body></story></nsml>",
				xml("<nsml><head><meta rate=180 float><storyid>x</storyid></head><story><fields>"
						+ "<f id=title>Title<f id=total-time>90</fields><body><p>Hi <b>there</p></body></story>"));
	}

	@Test
	public void dropsCharacterReferencesThatAreNoXmlCharacters() throws Exception {
		// Code points 1 and 0x1f are not allowed in XML and are dropped, as are the unparsable
		// &#xZ; and &#;. Tab and 65 stay.
		assertEquals("<p>T&#65;&#x9;itle</p>", xml("<p>T&#1;&#65;&#x1f;&#x9;&#xZ;it&#;le</p>"));
		assertEquals(-1, XmlCharRefs.parseCharRef("&#xZ;"));
		assertEquals(31, XmlCharRefs.parseCharRef("&#x1f;"));
	}

	@Test
	public void emptyStrayAndPaddedTagsAndQuotedAttributes() throws Exception {
		assertEquals("<p>a<pb></pb>b</p>", xml("<p>a<pb/>b</p>"));
		// The stray </x> is dropped, and the space before > in </p > is accepted.
		assertEquals("<p>a</p>", xml("<p>a</x></p >"));
		assertEquals("<f id=\"a>b\" name=\"c\">x</f>", xml("<f id=\"a>b\" name=\"c\">x</f>"));
	}

	@Test
	public void readsAStreamWhoseNextCharactersAreStillOnTheirWay() throws Exception {
		// A stream from the network or a pipe is not ready between its packets.
		Reader slow = new FilterReader(new StringReader("<p>on air</p>")) {
			public boolean ready() {
				return false;
			}
		};
		StringWriter out = new StringWriter();
		new NsmlXmlReader().parseReader(slow, new XmlWriterHandler(out));
		assertEquals("<p>on air</p>", out.toString());
	}
}
