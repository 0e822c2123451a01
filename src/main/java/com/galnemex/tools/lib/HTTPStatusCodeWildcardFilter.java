package com.galnemex.tools.lib;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Matches HTTP status codes against a list of wildcard patterns, separated by commas or blanks.
 * In a pattern 'x' (or 'X' or '?') stands for any one digit and '*' for any number of digits, so
 * "2xx" matches 200 to 299, "30*" matches 300 to 309 and "404" only 404. A code matches the filter
 * when it matches at least one pattern; an empty filter matches no code.
 */
public class HTTPStatusCodeWildcardFilter {

    private final ArrayList<Pattern> patternList = new ArrayList<>();

    public HTTPStatusCodeWildcardFilter(String wildcardFilter) {
        for (String wildcard : wildcardFilter.trim().split("[,\\s]+")) {
            if (wildcard.length() == 0) {
                continue;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : wildcard.toCharArray()) {
                if (c >= '0' && c <= '9') {
                    regex.append(c);
                } else if (c == 'x' || c == 'X' || c == '?') {
                    regex.append("\\d");
                } else if (c == '*') {
                    regex.append("\\d*");
                } else {
                    throw new IllegalArgumentException("Invalid HTTP status code wildcard: " + wildcard);
                }
            }
            this.patternList.add(Pattern.compile(regex.toString()));
        }
    }

    public boolean matchFilter(int httpStatusCode) {
        String code = String.valueOf(httpStatusCode);
        for (Pattern pattern : this.patternList) {
            if (pattern.matcher(code).matches()) {
                return true;
            }
        }
        return false;
    }
}
