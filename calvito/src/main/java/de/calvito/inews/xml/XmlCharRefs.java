package de.calvito.inews.xml;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allows to make the NSML parser a little less strict about character references.
 * The variable name must match \w* and has to be terminated with a ';'.
 * There is allowed no space between the sequence '&#' and the variable name.
 * The integer value of these variables (which are by definition case sensitive)
 * has to be a valid XML char. 
 *
 */
public class XmlCharRefs {

	//'&#', word characters, ';'
	static Pattern charRefPattern = Pattern.compile("\\&#\\w*;");
	
	/**
	 * Removes all character references whose value is not a valid XML char.
	 * <br><br><b>It's good to perform this cleanup step before starting to parse the xml document.</b>
	 * @param xmlDocument The xml document we want to cleanly parse.
	 * @return An xml document without invalid character references.
	 */
	public static String stripInvalidCharRefs(char[] xmlDocument) {
		
		//get an array of chars to manipulate
		StringBuilder manipulable = new StringBuilder(new String(xmlDocument));
		
		//find all matches and check their values. Then delete invalid values.
		Matcher matcher = charRefPattern.matcher(manipulable);
		
		// Ranges are collected during the scan and removed afterwards, because deleting while the
		// matcher runs would shift the positions it works on.
		ArrayList<int[]> cache = new ArrayList<int[]>();
		
		while (matcher.find()) {
			//check for validity
			int nCharRef = parseCharRef(matcher.group());
			
			// References that do not parse (-1) are removed as well.
			if (nCharRef != -1) {
				if (isValidXmlChar(nCharRef)) {
					continue;
				}
			}
			
			//otherwise remember the match for deletion
			int[] limits = new int[]{matcher.start(), matcher.end()};
			cache.add(limits);
		}
		
		//delete invalid matches from the stringBuffer
		if (cache.size() > 0) {
			// Each deletion shifts later matches left. Example: refs at [5,10) and [20,26); after
			// removing 5 chars the second is deleted at [15,21).
			int offset = 0;
			for (int i = 0; i < cache.size(); i++) {
				int[] limits = cache.get(i);
				manipulable.delete(limits[0] - offset, limits[1] - offset);
				offset += limits[1] - limits[0];
			}
		}
		
		//return a string representation
		return manipulable.toString();
	}
	
	/**
	 * Checks whether the passed char is a valid char according to the xml specification (see 
	 * <a href="http://www.w3.org/TR/REC-xml/#charsets">http://www.w3.org/TR/REC-xml/#charsets</a>).
	 * @param nChar An integer code point representing the char that should be checked.
	 * @return True if the char is valid.
	 */
	public static boolean isValidXmlChar(int nChar) {
		// The Char production of XML 1.0; it excludes other control chars below 0x20, surrogates
		// 0xD800-0xDFFF and 0xFFFE/0xFFFF.
		if (nChar == 0x9 ||
			nChar == 0xA || 
			nChar == 0xD || 
			(nChar >= 0x20   && nChar <= 0xD7FF) ||
			(nChar >= 0xE000 && nChar <= 0xFFFD) ||
			(nChar >= 0x10000 && nChar <= 0x10FFFF)) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Parses a character reference, returning its integer value. Either the value itself
	 * or the hex value are valid.
	 * @param charRef The string to convert. Example values: &#13; &#x1f;
	 * @return the integer value of the character reference or -1 if the input was no valid
	 * XML character reference.
	 */
	public static int parseCharRef(String charRef) {
		// Strips "&#" and ";": "&#x1f;" gives "x1f", parsed as hex 31; "&#13;" gives 13. Only a
		// lowercase x marks hex. Empty, non-numeric or overflowing values end as -1.
		String inList = charRef.substring(2, charRef.length() - 1);
		
		int nChar = -1;
		
		try {
			if (inList.startsWith("x")) {
				nChar = Integer.parseInt(inList.substring(1, inList.length()), 16);
			} else {
				nChar = Integer.parseInt(inList, 10);
			}
		} catch (NumberFormatException e) {
			//do nothing
		}
		
		return nChar;
	}
	
}
