/*
 * Parses HTTP-date text by trying the three patterns in turn, each with a new US-locale formatter
 * set to GMT, and returns the first date that parses. Null or empty input returns null at once,
 * and so does text that no pattern accepts.
 */
package com.qiniu.miku.delivery.util;

import android.text.TextUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final public class DateUtils {

    /**
     * RFC 1123, RFC 850 and asctime, the three forms of an HTTP-date.
     */
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy"
    };

    /**
     * Null for null, empty or unparsable text.
     */
    public static Date parseDate(final String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        for (final String pattern : PATTERNS) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            final ParsePosition position = new ParsePosition(0);
            // The ParsePosition form returns null on failure instead of throwing. It does not
            // check that the whole string was used, so a matching prefix followed by other text
            // still gives a date.
            final Date date = format.parse(value.trim(), position);
            if (date != null) {
                return date;
            }
        }
        return null;
    }
}
