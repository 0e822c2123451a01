package com.galnemex.tools.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Class to search unique 'pattern' within a Text.
 *
 * <p>
 * If a multi-line text (e.g. a log-file) is searched for unique patterns
 * (e.g. message ID's, user names, IP addresses), the process is:
 * 
 *   - Use default delimiter-chars (see {@link #DEFAULT_DELIMITER_CHARS} (as is or remove/add characters)
 * 
 *   - call {@link #getUniquePatterns(int)} to retrieve list of unique pattern
 * </p>
 * 
 * <p>
 * Each entry in the list will return the line and the position index in line (from 0..z) for the found unique 'pattern'.
 * The list is ordered by line-number and token-position-index.
 * </p>
 * 
 */
public class UniquePatternDetector {

	/**
	 * The standard delimiter chars.
	 */
	public static final String DEFAULT_DELIMITER_CHARS = "\t ~,;\"'`$#?%&+<>()[]{}^~!|";

	private String					content;
	/**
	 * A set, so duplicate delimiters collapse: the tilde that appears twice in the defaults is
	 * stored once.
	 */
	private HashSet<Character>		delimiterCharSet = new HashSet<>();

	/**
	 * Default constructor.
	 * 
	 * @param content The text where the unique pattern should be searched.
	 */
	public UniquePatternDetector(String content) {

		this.content = content;

		// copy default separated chars into charset
		for (int x = 0; x < UniquePatternDetector.DEFAULT_DELIMITER_CHARS.length(); x++) {
			delimiterCharSet.add(UniquePatternDetector.DEFAULT_DELIMITER_CHARS.charAt(x));
		}
	}

	/**
	 * Return the used set of delimiter chars as String.
	 * 
	 * <p>
	 * Use {@link #getDelimiterChars()}  and {@link #setDelimiterChars(String)} to make changes to the used set of delimiter chars.
	 * </p>
	 * 
	 * @return The current delimiter chars.
	 */
	public String getDelimiterChars() {

		// Set iteration order is unspecified, so the order of characters in the result can vary.
		// The tokenizer only checks whether a character is a delimiter.
		StringBuilder sb = new StringBuilder(32);
		for (Character character : delimiterCharSet) {
			char delimiterChar = character.charValue();
			sb.append(delimiterChar);
		}

		return sb.toString();
	}

	/**
	 * Add delimiter chars to be used.
	 * 
	 * <p>
	 * Use {@link #getDelimiterChars()}  and {@link #setDelimiterChars(String)} to make changes to the current set of delimiter chars.
	 * </p>
	 * 
	 * @param delimiterChars The characters to be added to the delimiter-chars.
	 */
	public void setDelimiterChars(String delimiterChars) {

		// copy separated chars into charset
		for (int x = 0; x < delimiterChars.length(); x++) {
			// Characters are only added; the existing delimiters are kept.
			delimiterCharSet.add(delimiterChars.charAt(x));
		}
	}

	/**
	 * Remove delimiter-char.
	 * 
	 * <p>
	 * Use {@link #getDelimiterChars()}  and {@link #setDelimiterChars(String)} to make changes to the current set of delimiter chars.
	 * </p>
	 * 
	 * @param c The character to be removed from the delimiter-chars.
	 */
	public void removeDelimiterChar(char c) {

		delimiterCharSet.remove(c);
	}

	/**
	 * Add delimiter-char (see {@link #DEFAULT_DELIMITER_CHARS}).
	 * 
	 * <p>
	 * Use {@link #getDelimiterChars()}  and {@link #setDelimiterChars(String)} to make changes to the current set of delimiter chars.
	 * </p>
	 * 
	 * @param c The character to be added to the delimiter-chars.
	 */
	public void addDelimiterChar(char c) {

		delimiterCharSet.add(c);
	}

	/**
	 * Search for unique 'pattern' within the text.
	 * 
	 * <p>
	 * The text will be divided using the current delimiter chars.
	 * </p>
	 * 
	 * @param minPatternLength The minimum length of a pattern.
	 * @return The unique pattern found. Each entry in the list will return the line and
	 * 		   the position index in line (from 0..z).
	 * 
	 */
	public ArrayList<UniquePatternDetectorElement> getUniquePatterns(int minPatternLength) {

		// Keyed by token text. Only the first occurrence keeps its line and index; later
		// occurrences just raise the count.
		Hashtable<String,UniquePatternDetectorElement> patternTable = new Hashtable<>();
		try {

			// Incremented before use, so line numbers start at 1 while token indexes start at 0.
			int lineCount = 0;
			// readLine splits on \n, \r or \r\n. Empty content yields no lines and an empty
			// result.
			BufferedReader br = new BufferedReader(new StringReader(content));
			String line = br.readLine();
			while (line != null) {

				lineCount++;

				// split the line into tokens using the current delimiter chars
				int tokenIndex = 0;
				// Runs of delimiters produce no empty tokens, so the token index counts non-empty
				// tokens only: in "a,,b" the token b has index 1.
				StringTokenizer patternStrtok = new StringTokenizer(line, getDelimiterChars());
				while (patternStrtok.hasMoreTokens()) {

					String text = patternStrtok.nextToken();
					// Matching is exact and case-sensitive: "Id" and "id" are different patterns.
					if (!patternTable.containsKey(text)) {
						UniquePatternDetectorElement patternElement = new UniquePatternDetectorElement(lineCount, tokenIndex, text);
						patternTable.put(text, patternElement);

					} else {
						UniquePatternDetectorElement patternElement = patternTable.get(text);
						patternElement.incNumOccurrences();
					}

					tokenIndex++;
				}

				line = br.readLine();
			}

			br.close();

		} catch (IOException ie) {
			// never happens - we read a string line by line
			throw new RuntimeException(ie);
		}

		// fill array-list with the unique results
		ArrayList<UniquePatternDetectorElement> uniquePatternList = new ArrayList<>(128);
		// Only tokens seen exactly once in the whole text qualify.
		for (UniquePatternDetectorElement patternElement : patternTable.values()) {
			if (patternElement.getNumOccurrences() == 1) {
				uniquePatternList.add(patternElement);
			}
		}

		// remove patterns shorter than defined minimum pattern length
		ArrayList<UniquePatternDetectorElement> removeList = new ArrayList<>();
		for (UniquePatternDetectorElement patternElement : uniquePatternList) {
			// Tokens are never empty, so a minimum of 0 or 1 removes nothing.
			if (patternElement.getText().length() < minPatternLength) {
				removeList.add(patternElement);
			}
		}
		uniquePatternList.removeAll(removeList);

		// remove patterns contained in other patterns
		removeList = new ArrayList<>();

		// A pattern is dropped when another pattern contains it. For example, "abc" goes when
		// "xabcx" is also unique.
		uniquePatternList.sort(UniquePatternDetectorElement.TextLengthComparator);	// short strings first
		for (UniquePatternDetectorElement pattern1 : uniquePatternList) {
			for (UniquePatternDetectorElement pattern2 : uniquePatternList) {

				// Texts are unique table keys, so equal text means the same element compared with
				// itself.
				if (pattern1.getText().compareTo(pattern2.getText()) != 0) {
					if (pattern2.getText().contains(pattern1.getText())) {
						removeList.add(pattern1);
						break;
					}
				}				
			}
		}
		// Removal waits until iteration ends; removing inside the loops would throw
		// ConcurrentModificationException.
		uniquePatternList.removeAll(removeList);

		// sort array by line and position
		uniquePatternList.sort(UniquePatternDetectorElement.LineNumberComparator);

		// Ordered by line, then by token index within the line.
		return uniquePatternList;
	}

}
