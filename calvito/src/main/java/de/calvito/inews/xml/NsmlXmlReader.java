package de.calvito.inews.xml;

import org.xml.sax.helpers.AttributesImpl;

/**
 * A lenient SAX reader for NSML documents. Open elements which can't contain
 * the next element are closed automatically, and all elements still open are
 * closed at the end of the document.
 *
 */
public class NsmlXmlReader implements org.xml.sax.XMLReader {
	private org.xml.sax.ContentHandler m_contentHandler = null;
	private org.xml.sax.ErrorHandler m_errorHandler = null;

	/*
	---------------------------------------------------------------------
	--- Private attributes
	--- Some are used as constants.
	---------------------------------------------------------------------
	*/

	final int STATE_TEXT = 0; // character data
	/**
	 * The numbers only need to be distinct; they select the branch in parseReader.
	 */
	final int STATE_TAG_START = 2; // tag name
	final int STATE_ATTR_START = 4; // before an attribute name
	final int STATE_ATTR_NAME = 5; // attribute name
	final int STATE_ATTR_EQ = 6; // after the equals sign
	final int STATE_ATTR_QUOTED = 7;
	final int STATE_ATTR_VALUE = 8;
	final int STATE_CONTENT = 9;
	final int STATE_CLOSE_START = 10; // after '<' in content
	final int STATE_CLOSE_NAME = 11; // closing tag name
	final int STATE_TAG_END = 12;
	final int STATE_CDATA = 13;

	final String TAG_F = "f";
	final String TAG_FIELDS = "fields";
	final String TAG_HEAD = "head";
	final String TAG_NSML = "nsml";
	final String TAG_LOOK = "look";
	final String TAG_FORM = "form";
	final String TAG_STORY = "story";
	final String TAG_BODY = "body";
	final String TAG_P = "p";
	final String TAG_PI = "pi";
	final String TAG_CC = "cc";
	final String TAG_B = "b";
	final String TAG_I = "i";
	final String TAG_U = "u";
	final String TAG_AESET = "aeset";
	final String TAG_AE = "ae";
	final String TAG_AP = "ap";
	final String TAG_MC = "mc";
	final String TAG_FIELD_ATTS = "field-atts";
	final String TAG_ATTACHMENT = "attachment";
	final String TAG_AESET_ATTS = "aeset-atts";
	final String TAG_ROW = "row";
	final String TAG_CELL = "cell";

	/**
	 * These tables drive canContain(): a new element opens inside the top element only if its name
	 * is listed for it.
	 */
	final String[] HEAD_CHILDREN = { "meta", "rgroup", "wgroup", "source", "dist", "wcode",
			"formname", "storyid" };

	final String[] NSML_CHILDREN = { "head", "look", "story", "field-atts", "aeset-atts", "fields",
			"body", "aeset" };

	final String[] STORY_CHILDREN = { "fields", "body", "aeset" };

	final String[] P_CHILDREN = { "pi", "cc", "pb", "tab", "wp", "a", "b", "i", "u" };

	final String[] INLINE_CHILDREN = { "pb", "tab", "wp", "a", "b", "i", "u" };

	final String[] AE_CHILDREN = { "ap", "img", "mc" };

	final String[] AP_CHILDREN = { "tab", "wp", "b", "i", "u" };

	/**
	 * When text follows one of these, the open element is ended before the text is emitted.
	 */
	final String[] SELF_CONTAINED_TAGS = { "meta", "pb", "tab", "wp", "a", "img" };

	StringBuffer tokenBuffer = null;
	AttributesImpl currentAttributes = null;

	/**
	 * Stack of open element names; depth indexes the top and is -1 when empty. More than 150
	 * nested open elements overflow the array.
	 */
	String[] elementStack = new String[150];
	int depth = -1;

	public void parseFile(java.io.File in, org.xml.sax.ContentHandler handler)
			throws java.io.IOException, org.xml.sax.SAXException {
		try {
			// FileReader decodes with the platform default charset.
			java.io.FileReader fileReader = new java.io.FileReader(in);
			try {
				parseReader(fileReader, handler);
			} finally {
				fileReader.close();
			}
		} catch (Exception e) {
			de.calvito.inews.InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public void parseStream(java.io.InputStream inputStream, org.xml.sax.ContentHandler handler)
			throws java.io.IOException, org.xml.sax.SAXException {
		try {
			// Decodes with the platform default charset.
			java.io.InputStreamReader reader = new java.io.InputStreamReader(inputStream);
			parseReader(reader, handler);
		} catch (Exception e) {
			de.calvito.inews.InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Translates the NSML input into SAX events.
	 */
	public void parseReader(java.io.Reader in, org.xml.sax.ContentHandler handler)
			throws java.io.IOException, org.xml.sax.SAXException {
		try {
			int nextInput = 0;

			// declare some variables
			int state = STATE_TEXT;
			StringBuffer attributeName = new StringBuffer();
			StringBuffer attributeValue = new StringBuffer();
			StringBuffer feedBuffer = new StringBuffer();

			// The handler passed here replaces one set with setContentHandler.
			m_contentHandler = handler;
			m_contentHandler.startDocument();

			tokenBuffer = new StringBuffer();
			currentAttributes = new AttributesImpl();

			// Reads to the end of the input, also where the next characters have not arrived yet.
			while ((nextInput = in.read()) != -1) {
				switch (state) {
				// Everything before the first '<' is discarded.
				case STATE_TEXT:
					// TEXT -> EMPTY STRING | TEXT < TAG | TEXT > TAG
					switch (nextInput) {
					case '<':
						state = STATE_TAG_START;
					}
					break;
				case STATE_TAG_START:
					// TAG -> < TAG NAME | TAG NAME WHITESPACE ATTRIBUTE | TAG
					// NAME / CLOSE TAG | TAG NAME CLOSE TAG
					if (tokenBuffer.toString().equals("![CDATA[")) {
						// The tag name has reached "![CDATA[", so this character already belongs
						// to the section; the '<' is put back so the markup is passed through
						// whole.
						state = STATE_CDATA;
						tokenBuffer.insert(0, '<');
						tokenBuffer.append((char) nextInput);
					} else {
						switch (nextInput) {
						case '/':
							// '/' marks an empty element; the rest up to '>' is handled in
							// STATE_TAG_END.
							state = STATE_TAG_END;
							break;
						case '>':
							state = STATE_CONTENT;
							openElement();
							break;
						// Only a space starts the attribute list; tabs or newlines become part of
						// the tag name.
						case ' ':
							state = STATE_ATTR_START;
							break;
						default:
							tokenBuffer.append((char) nextInput);
						}
					}
					break;
				case STATE_ATTR_START:
					// ATTRIBUTE -> ATTRIBUTE NAME -> | ATTRIBUTE / CLOSE TAG |
					// ATTRIBUTE CLOSE TAG
					switch (nextInput) {
					case '/':
						state = STATE_TAG_END;
						break;
					case '>':
						state = STATE_CONTENT;
						openElement();
						break;
					// Spaces between attributes, as after a quoted value, are skipped.
					case ' ':
						break;
					default:
						state = STATE_ATTR_NAME;
						attributeName.append((char) nextInput);
					}
					break;
				case STATE_ATTR_NAME:
					// ATTRIBUTE NAME -> WHITESPACE | ATTRIBUTE VALUE
					switch (nextInput) {
					case '/':
						state = STATE_TAG_END;
						// add a valueless attribute with the value "1" to currentAttributes
						currentAttributes.addAttribute("", attributeName.toString(), "", "String",
								"1");
						attributeName = new StringBuffer();
						break;
					case ' ':
						state = STATE_ATTR_START;
						// add a valueless attribute with the value "1" to currentAttributes
						currentAttributes.addAttribute("", attributeName.toString(), "", "String",
								"1");
						attributeName = new StringBuffer();
						break;
					case '=':
						state = STATE_ATTR_EQ;
						break;
					case '>':
						state = STATE_CONTENT;
						// add a valueless attribute with the value "1" to currentAttributes
						currentAttributes.addAttribute("", attributeName.toString(), "", "String",
								"1");
						openElement();
						attributeName = new StringBuffer();
						break;
					default:
						attributeName.append((char) nextInput);
					}
					break;
				case STATE_ATTR_EQ:
					// ATTRIBUTE EQUALS -> WHITESPACE | QUOTED ATTRIBUTE VALUE
					switch (nextInput) {
					// Only double quotes delimit a value; any other first character starts an
					// unquoted value.
					case '"':
						state = STATE_ATTR_QUOTED;
						break;
					default:
						state = STATE_ATTR_VALUE;
						attributeValue.append((char) nextInput);
					}
					break;
				case STATE_ATTR_QUOTED:
					// QUOTED ATTRIBUTE VALUE will get chars until the
					// closing quote
					switch (nextInput) {
					case '"':
						state = STATE_ATTR_START;
						currentAttributes.addAttribute("", attributeName.toString(), "", "String",
								attributeValue.toString());
						attributeName = new StringBuffer();
						attributeValue = new StringBuffer();
						break;
					default:
						attributeValue.append((char) nextInput);
					}

					break;
				case STATE_ATTR_VALUE:
					switch (nextInput) {
					// An unquoted value ends at a space, a double quote or '>'.
					case ' ':
					case '"':
						state = STATE_ATTR_START;
						currentAttributes.addAttribute("", attributeName.toString(), "", "String",
								attributeValue.toString());
						attributeName = new StringBuffer();
						attributeValue = new StringBuffer();
						break;
					case '>':
						state = STATE_CONTENT;
						currentAttributes.addAttribute("", attributeName.toString(), "", "String",
								attributeValue.toString());
						attributeName = new StringBuffer();
						attributeValue = new StringBuffer();
						openElement();
						break;
					default:
						attributeValue.append((char) nextInput);
					}
					break;
				case STATE_CONTENT:
					switch (nextInput) {
					case '<':
						state = STATE_CLOSE_START;
						// trimToSize only shrinks capacity; whitespace-only text is still emitted.
						feedBuffer.trimToSize();
						if (feedBuffer.length() > 0) {
							// A self-contained top element is ended before the text goes out,
							// since it holds no text.
							if (depth >= 0 && !shouldCloseOnText()) {
								m_contentHandler.endElement("", elementStack[depth], "");
								depth--;
							}
							if (feedBuffer.length() > 0) {
								int bufferLength = feedBuffer.length();
								char[] data = new char[bufferLength];
								feedBuffer.getChars(0, bufferLength, data, 0);
								m_contentHandler.characters(data, 0, bufferLength);
								feedBuffer = new StringBuffer();
							}
						}
						break;
					default:
						feedBuffer.append((char) nextInput);
					}
					break;
				case STATE_CLOSE_START:
					// CLOSE TAG -> TAG / | TAG WHITESPACE | TAG >
					switch (nextInput) {
					case '/':
						state = STATE_CLOSE_NAME;
						break;
					default:
						state = STATE_TAG_START;
						tokenBuffer.append((char) nextInput);
					}
					break;
				case STATE_CLOSE_NAME:
					// CLOSE NAME -> TAG NAME / CLOSE | TAG NAME / >
					switch (nextInput) {
					case '>':
						state = STATE_CONTENT;
						closeElement();
						break;
					default:
						tokenBuffer.append((char) nextInput);
					}
					break;
				case STATE_TAG_END:
					// Characters between '/' and '>' are ignored; the element is opened like any
					// other and then closed by closeElement().
					switch (nextInput) {
					case '>':
						state = STATE_CONTENT;
						String emptyElement = tokenBuffer.toString();
						openElement();
						tokenBuffer.append(emptyElement);
						closeElement();
					}
					break;
				case STATE_CDATA:
					tokenBuffer.append((char) nextInput);
					// The buffer starts as "<![CDATA[" plus one character (10 chars), so taking
					// the last three never goes below index 0. The whole section, markup included,
					// is passed on as text.
					if (tokenBuffer.substring(tokenBuffer.length() - 3).equals("]]>")) {
						char[] data = new char[tokenBuffer.length()];
						tokenBuffer.getChars(0, tokenBuffer.length(), data, 0);
						m_contentHandler.characters(data, 0, data.length);
						tokenBuffer = new StringBuffer();
						state = STATE_CONTENT;
					}
					break;
				}
			}

			// Close used tags
			while (depth != -1) {
				m_contentHandler.endElement("", elementStack[depth], "");
				depth--;
			}

			m_contentHandler.endDocument();
		} catch (Exception e) {
			de.calvito.inews.InewsLogging.getInstance().logException(this, e);
			throw e;
		}

	}

	private void openElement() throws org.xml.sax.SAXException {
		// close all elements which can't contain the new one
		while (!canContain()) {
			m_contentHandler.endElement("", elementStack[depth], "");
			depth--;
		}

		m_contentHandler.startElement("", tokenBuffer.toString(), "", currentAttributes);
		depth = depth + 1;
		elementStack[depth] = tokenBuffer.toString();
		tokenBuffer = new StringBuffer();
		currentAttributes = new AttributesImpl();
	}

	/**
	 * Ends every element above the matching one first, so missing close tags are supplied. A
	 * closing name that is not open on the stack, such as one already ended by openElement, is
	 * skipped. Spaces around the name do not count.
	 */
	private void closeElement() throws org.xml.sax.SAXException {
		String name = tokenBuffer.toString().trim();
		tokenBuffer = new StringBuffer();
		if (!java.util.Arrays.asList(elementStack).subList(0, depth + 1).contains(name)) {
			return;
		}
		while (!name.equals(elementStack[depth])) {
			m_contentHandler.endElement("", elementStack[depth], "");
			depth--;
		}

		m_contentHandler.endElement("", name, "");
		depth--;
	}

	private boolean canContain() {
		// An empty stack accepts any element.
		if (depth == -1) {
			return true;
		}
		String name = elementStack[depth];
		// "f" accepts no child element; any tag opened inside it ends it.
		if (name.equals(TAG_F)) {
			return false;
		} else if (name.equals(TAG_FIELDS)) {
			return tokenBuffer.toString().equals(TAG_F);
		} else if (name.equals(TAG_HEAD)) {
			return contains(tokenBuffer.toString(), HEAD_CHILDREN);
		} else if (name.equals(TAG_NSML)) {
			return contains(tokenBuffer.toString(), NSML_CHILDREN);
		} else if (name.equals(TAG_LOOK)) {
			return tokenBuffer.toString().equals(TAG_FORM);
		} else if (name.equals(TAG_STORY)) {
			return contains(tokenBuffer.toString(), STORY_CHILDREN);
		} else if (name.equals(TAG_BODY)) {
			return tokenBuffer.toString().equals(TAG_P);
		} else if (name.equals(TAG_P)) {
			return contains(tokenBuffer.toString(), P_CHILDREN);
		} else if (name.equals(TAG_PI) || name.equals(TAG_CC) || name.equals(TAG_B)
				|| name.equals(TAG_I) || name.equals(TAG_U)) {
			return contains(tokenBuffer.toString(), INLINE_CHILDREN);
		} else if (name.equals(TAG_AESET)) {
			return tokenBuffer.toString().equals(TAG_AE);
		} else if (name.equals(TAG_AE)) {
			return contains(tokenBuffer.toString(), AE_CHILDREN);
		} else if (name.equals(TAG_AP)) {
			return contains(tokenBuffer.toString(), AP_CHILDREN);
		} else if (name.equals(TAG_MC)) {
			return tokenBuffer.toString().equals(TAG_AP);
		} else if (name.equals(TAG_FIELD_ATTS)) {
			return tokenBuffer.toString().equals(TAG_ATTACHMENT);
		} else if (name.equals(TAG_AESET_ATTS)) {
			return tokenBuffer.toString().equals(TAG_ATTACHMENT);
		} else if (name.equals(TAG_FORM)) {
			return tokenBuffer.toString().equals(TAG_ROW);
		} else if (name.equals(TAG_ROW)) {
			return tokenBuffer.toString().equals(TAG_CELL);
		} else {
			// Any name without a rule here, including unknown ones, holds no child elements. Names
			// are compared case-sensitively.
			return false;
		}
	}

	/**
	 * @return True if the current top element on the stack is not a self
	 *         contained tag. Self contained tags are closed when text follows them.
	 */
	private boolean shouldCloseOnText() {
		// Only called with depth >= 0. Returns false for self-contained tags.
		return !contains(elementStack[depth], SELF_CONTAINED_TAGS);
	}

	// compares name to the array contens with the equals method
	private boolean contains(String name, String[] array) {
		// name must not be null.
		for (int i = 0; i < array.length; i++) {
			if (name.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	/*
	---------------------------------------------------------------------
	--- Basic get-/set-Methods
	---------------------------------------------------------------------
	*/

	public void setContentHandler(org.xml.sax.ContentHandler handler) {
		m_contentHandler = handler;
	}

	public org.xml.sax.ContentHandler getContentHandler() {
		return m_contentHandler;
	}

	public void setErrorHandler(org.xml.sax.ErrorHandler handler) {
		m_errorHandler = handler;
	}

	public org.xml.sax.ErrorHandler getErrorHandler() {
		return m_errorHandler;
	}

	public void parse(String systemId) {
		// not supported
	}

	public void parse(org.xml.sax.InputSource input) {
		// not supported
	}

	public boolean getFeature(String name) {
		// not supported
		return false;
	}

	public void setFeature(String name, boolean value) {
		// not supported
	}

	public Object getProperty(String name) {
		// not supported
		return null;
	}

	public void setProperty(String name, Object value) {
		// not supported
	}

	public void setEntityResolver(org.xml.sax.EntityResolver resolver) {
		// not supported
	}

	public org.xml.sax.EntityResolver getEntityResolver() {
		// not supported
		return null;
	}

	public void setDTDHandler(org.xml.sax.DTDHandler handler) {
		// not supported
	}

	public org.xml.sax.DTDHandler getDTDHandler() {
		// not supported
		return null;
	}
}
