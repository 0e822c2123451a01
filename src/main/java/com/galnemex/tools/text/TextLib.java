package com.galnemex.tools.text;

import java.util.ArrayList;

/**
 * Text helper methods.
 */
public class TextLib {


	private TextLib() {
	}


	/**
	 * Escape backslashes and the enclose character in the value and enclose the result with the enclose character.
	 */
	public static String encloseAndEscapeValue(String value, String encloseChar) {

		// escape backslash as \\
		SearchAndReplaceTextInContent searchAndReplaceTextInContent = new SearchAndReplaceTextInContent(value, "\\", "\\\\", -1);
		// Backslashes are doubled before the enclose character is escaped. In the other order the
		// backslash just added would be doubled again: a"b would give "a\\"b instead of "a\"b".
		String result = searchAndReplaceTextInContent.getResultContent();

		// escape enclose character
		searchAndReplaceTextInContent = new SearchAndReplaceTextInContent(result, encloseChar, "\\" + encloseChar, -1);
		result = searchAndReplaceTextInContent.getResultContent();

		return encloseChar + result + encloseChar;
	}
	

	/**
	 * Convert a value to a CSV value. The value is enclosed with double quotes if it contains a double quote or the value separator.
	 */
	public static String convertToCSVValue(String value, String valueSeparator) {

		// With an empty separator, contains() is always true, so every value is enclosed.
		boolean enclose = value.contains("\"") 
						|| value.contains(valueSeparator);

		if (enclose) {
			// Inner quotes are doubled and then the whole value is quoted: a"b becomes "a""b".
			String result = value.replaceAll("\"", "\"\"");	// escape (-> double) "
			result = "\"" + result + "\"";					// enclose with \"
			return result;
		} else {
			return value;
		}
	}


	/**
	 * Convert a list of values to a CSV line.
	 */
	public static String convertValuesToCSVLine(ArrayList<String> values, String valueSeparator, boolean addLineTerminator) {

		// convert value-list to values-line
		StringBuilder sb = new StringBuilder(256);
		boolean firstValue = true;
		for (String value : values) {
			if (!firstValue) {
				sb.append(valueSeparator);
			}
			firstValue = false;
			sb.append(convertToCSVValue(value, valueSeparator));
		}

		if (addLineTerminator) {
			// Lines end with CR LF.
			sb.append("\r\n");
		}

		return sb.toString();
	}

}
