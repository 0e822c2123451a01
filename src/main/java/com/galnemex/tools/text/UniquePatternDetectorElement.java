package com.galnemex.tools.text;

import java.util.Comparator;

/**
 * Class to store the result of searching unique 'pattern' within a Text (see {@link UniquePatternDetector}).
 * 
 *  <p>
 *  Each entry in the list will return the line and the position index in line (from 0..z) for the found unique 'pattern'.
 *  To get the unique pattern use {@link #getText()}.
 *  </p>
 */
public class UniquePatternDetectorElement {

	/**
	 * Starts at 1. Written once by the constructor.
	 */
	private int lineNumber;
	/**
	 * Counts only non-empty tokens and starts at 0.
	 */
	private int tokenIndex;
	/**
	 * Starts at 1 because an element is created on the first occurrence of its text.
	 */
	private int numOccurrences = 1;
	private String text;


	/**
	 * Default constructor. This object will be created by UniquePatternDetector
	 */
	UniquePatternDetectorElement(int lineNumber, int fieldIndex, String text) {

		this.lineNumber = lineNumber;

		// The constructor parameter fieldIndex is stored as tokenIndex.
		this.tokenIndex = fieldIndex;
		this.text = text;
	}

	/**
	 * Increment the number of occurrences of this pattern.
	 */
	void incNumOccurrences() {

		this.numOccurrences++;
	}

	/**
	 * Number of occurrences of this pattern. Only patterns with '1' will be in the final list.
	 */
	int getNumOccurrences() {

		return numOccurrences;
	}

	/**
	 * The line in the text where this unique pattern was found. 
	 */
	public int getLineNumber() {

		return lineNumber;
	}

	/**
	 * The position index of this pattern in its line.
	 */
	public int getTokenIndex() {

		return tokenIndex;
	}

	/**
	 * The text of this pattern.
	 */
	public String getText() {

		return text;
	}


	/**
	 * A comparator to sort the unique modifiable list by LineNumber.
	 * 
	 * 	<pre>
	 * 	ArrayList&lt;UniquePatternDetectorElement&gt; list = .....
	 * 	list.sort(UniquePatternDetectorElement.LineNumberComparator);
	 * 	</pre>
	 */
	public static Comparator<UniquePatternDetectorElement> LineNumberComparator = new Comparator<UniquePatternDetectorElement>() {

		@Override
		public int compare(UniquePatternDetectorElement element1, UniquePatternDetectorElement element2) {

			// Integer.compare is used instead of subtraction, which could overflow for extreme
			// values.
			int result = Integer.compare(element1.lineNumber, element2.lineNumber);
			if (result != 0) {
				return result;
			} else {
				return Integer.compare(element1.tokenIndex, element2.tokenIndex);
			}
		}
	};


	/**
	 * A comparator to sort the unique modifiable list by Text-Length.
	 * 
	 * 	<pre>
	 * 	ArrayList&lt;UniquePatternDetectorElement&gt; list = .....
	 * 	list.sort(UniquePatternDetectorElement.TextLengthComparator);
	 * 	</pre>
	 */
	public static Comparator<UniquePatternDetectorElement> TextLengthComparator = new Comparator<UniquePatternDetectorElement>() {

		@Override
		public int compare(UniquePatternDetectorElement element1, UniquePatternDetectorElement element2) {

			// List.sort is stable, so texts of equal length keep their previous relative order.
			return Integer.compare (element1.text.length(), element2.text.length());
		}
	};

}
