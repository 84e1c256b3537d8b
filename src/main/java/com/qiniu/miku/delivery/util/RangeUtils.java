/*
 * Helpers for byte ranges. parseSecondNumber reads the trailing number of a range string, and
 * addRange inserts a Range into a list ordered by start and merges neighbours that overlap.
 */
package com.qiniu.miku.delivery.util;

import com.qiniu.miku.delivery.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class RangeUtils {

    /**
     * The regex dot matches any character, and the last match wins. "bytes=0-499" gives 499, and a
     * string with no match gives 0.
     */
    public static long parseSecondNumber(final String range) {
        final Pattern pattern = Pattern.compile("(\\d+).(\\d+)");
        final Matcher matcher = pattern.matcher(range);
        long end = 0;
        while (matcher.find()) {
            end = Long.parseLong(matcher.group(2));
        }

        return end;
    }

    public static void addRange(final List<Range> ranges, final Range rhs) {
        int index = -1;
        for (int i = 0; i < ranges.size(); i++) {
            final Range lhs = ranges.get(i);
            if (rhs.start >= lhs.end) {
                index = i;
            } else {
                break;
            }
        }

        index = index + 1;
        ranges.add(index, rhs);

        Range lastRange = null;
        final ArrayList<Range> delete = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            final Range range = ranges.get(i);
            // Merges a range into the previous one when they overlap or share an endpoint,
            // widening the later Range object in place and deleting the earlier one. For example,
            // [0,10],[10,20],[15,30] collapses into [0,30].
            if (lastRange != null && range.end >= lastRange.start && range.start <= lastRange.end) {
                range.start = Math.min(ranges.get(i - 1).start, range.start);
                range.end = Math.max(ranges.get(i - 1).end, range.end);
                delete.add(lastRange);
            }

            lastRange = range;
        }

        ranges.removeAll(delete);
    }
}
