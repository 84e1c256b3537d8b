/*
 * Unit-tests the library's parsing and merging rules under Robolectric, with no servers involved:
 * byte-range merging, cache lifetime from response headers, Content-Range parsing, HTTP date
 * parsing and log-field sanitizing. Each test builds header maps with the helpers below and checks
 * exact results, including the empty, null and unparseable cases.
 */
package com.qiniu.miku.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qiniu.miku.delivery.util.DateUtils;
import com.qiniu.miku.delivery.util.HttpHeaderParser;
import com.qiniu.miku.delivery.util.RangeUtils;
import com.qiniu.miku.delivery.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Reads the arguments as alternating name and value, each value wrapped in a one-element list;
     * an odd count throws at pairs[i + 1], and a repeated name keeps only its last value.
     */
    private static Map<String, List<String>> headers(String... pairs) {
        Map<String, List<String>> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], Collections.singletonList(pairs[i + 1]));
        }
        return map;
    }

    /**
     * Gives a Last-Modified header dated the given number of milliseconds before now, so the age
     * seen by the parser is about that long.
     */
    private static Map<String, List<String>> lastModifiedAgo(long millis) {
        return headers("Last-Modified", Origin.httpDate(System.currentTimeMillis() - millis));
    }

    @Test
    public void rangesMergeInOrder() {
        List<Range> ranges = new ArrayList<>();
        // Ranges added out of order still come out sorted by start, as the first assertion shows.
        RangeUtils.addRange(ranges, new Range(20, 30));
        RangeUtils.addRange(ranges, new Range(0, 10));
        RangeUtils.addRange(ranges, new Range(50, 60));
        assertEquals("[0-10, 20-30, 50-60]", ranges.toString());

        // 10-20 touches both 0-10 and 20-30, so all three join into 0-30: touching ranges merge,
        // not only overlapping ones.
        RangeUtils.addRange(ranges, new Range(10, 20));
        assertEquals("[0-30, 50-60]", ranges.toString());
        // 25-55 overlaps 0-30 and 50-60, so the last two entries collapse into 0-60.
        RangeUtils.addRange(ranges, new Range(25, 55));
        assertEquals("[0-60]", ranges.toString());
        assertEquals(60, RangeUtils.parseSecondNumber(ranges.toString()));
        assertEquals(0, RangeUtils.parseSecondNumber("[]"));
        // An end of -1 is stored as Long.MAX_VALUE, an open-ended range.
        assertEquals(Long.MAX_VALUE, new Range(5, -1).end);
    }

    @Test
    public void cacheLifetimeFromHeaders() {
        // s-maxage is preferred over max-age, so 30 wins over 60.
        assertEquals(30, HttpHeaderParser.getCacheExpiry(headers("Cache-Control", "max-age=60, s-maxage=30")));
        // A semicolon separator and a quoted value still yield 120.
        assertEquals(120, HttpHeaderParser.getCacheExpiry(headers("Cache-Control", "no-cache; max-age=\"120\"")));
        // Without Cache-Control, Expires minus Date gives 10 minutes, that is 600 seconds.
        assertEquals(600, HttpHeaderParser.getCacheExpiry(headers(
                "Date", "Sun, 06 Nov 1994 08:49:37 GMT", "Expires", "Sun, 06 Nov 1994 08:59:37 GMT")));
        // One day since Last-Modified gives 8640 seconds, a tenth of 86400.
        assertEquals(8640, HttpHeaderParser.getCacheExpiry(lastModifiedAgo(TimeUnit.DAYS.toMillis(1))));
        // A tenth of two hours would be 720 seconds, yet 3600 is expected, so the result is raised
        // to at least one hour.
        assertEquals(3600, HttpHeaderParser.getCacheExpiry(lastModifiedAgo(TimeUnit.HOURS.toMillis(2))));
        // A tenth of 20 days would be 172800 seconds, so the result is capped at 86400, one day.
        assertEquals(86400, HttpHeaderParser.getCacheExpiry(lastModifiedAgo(TimeUnit.DAYS.toMillis(20))));
        assertEquals(-1, HttpHeaderParser.getCacheExpiry(headers("Cache-Control", "no-store")));
        assertEquals(-1, HttpHeaderParser.getCacheExpiry(null));
    }

    @Test
    public void contentRangeParsing() {
        // For bytes 100-199/1000, length is 199 - 100 + 1 = 100.
        HttpHeaderParser.ContentRange range = HttpHeaderParser.parseContentRange(headers("Content-Range", "bytes 100-199/1000"));
        assertEquals(100, range.start);
        assertEquals(100, range.length);
        assertEquals(1000, range.total);

        // An unknown total written as * gives -1.
        assertEquals(-1, HttpHeaderParser.parseContentRange(headers("Content-Range", "bytes 0-9/*")).total);
        HttpHeaderParser.ContentRange missing = HttpHeaderParser.parseContentRange(headers("Content-Type", "a/b"));
        assertEquals(-1, missing.length);
        assertEquals(-1, missing.total);
    }

    @Test
    public void httpDatesInAllThreeForms() {
        // The epoch milliseconds of the instant named by all three strings below, in the RFC 1123,
        // RFC 850 and asctime forms.
        long expected = 784111777000L;
        assertEquals(expected, DateUtils.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        assertEquals(expected, DateUtils.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        assertEquals(expected, DateUtils.parseDate("Sun Nov  6 08:49:37 1994").getTime());
        // Null, empty and unparseable input all give null rather than throwing.
        assertNull(DateUtils.parseDate(null));
        assertNull(DateUtils.parseDate(""));
        assertNull(DateUtils.parseDate("yesterday"));
    }

    @Test
    public void logFieldsAreSanitized() {
        // The comma becomes a dot and the quote and newline are dropped; null becomes the empty
        // string.
        assertEquals("a.b c", SystemUtils.sanitize("a,\"b c\n"));
        assertEquals("", SystemUtils.sanitize(null));
    }
}
