package com.galnemex.tools.lib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HTTPStatusCodeWildcardFilterTest {

    @Test
    void codesMatchAnyOfTheWildcardPatterns() {
        HTTPStatusCodeWildcardFilter filter = new HTTPStatusCodeWildcardFilter("2xx, 30* 404");
        for (int code : new int[] { 200, 204, 299, 301, 304, 404 }) {
            assertTrue(filter.matchFilter(code), "" + code);
        }
        for (int code : new int[] { 100, 310, 403, 500, 2000 }) {
            assertFalse(filter.matchFilter(code), "" + code);
        }
        assertFalse(new HTTPStatusCodeWildcardFilter(" ").matchFilter(200));
        assertThrows(IllegalArgumentException.class, () -> new HTTPStatusCodeWildcardFilter("2x+"));
    }
}
