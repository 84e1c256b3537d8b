/*
 * Static helpers that read values from an HTTP response header map, where each header name maps to
 * a list of values. They extract the host of a URL, Last-Modified, Content-Type, the last
 * X-M-Reqid value, a Content-Range split into start, length and total, and a cache lifetime in
 * seconds. getCacheExpiry parses Cache-Control with indexOfAny, then falls back to Date/Expires,
 * then to a Last-Modified heuristic that it reads through getLastModified. A null map or a missing
 * header gives an empty string, -1 or a default ContentRange. Header names are looked up with the
 * exact spellings used here.
 */
package com.qiniu.miku.delivery.util;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final public class HttpHeaderParser {

    /**
     * 从url中解析出host
     */
    public static String getHost(String urlString) {
        URL url;
        try {
            url = new URL(urlString);
            return url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Reached only when URL construction fails, so callers must handle a null host.
        return null;
    }

    /**
     * 服务器文件最后更新时间
     */
    public static String getLastModified(final Map<String, List<String>> headers) {
        if (headers == null) {
            return "";
        }

        final List<String> values = headers.get("Last-Modified");
        if (values != null) {
            return values.get(0);
        } else {
            return "";
        }
    }

    /**
     * http头中获取到的缓存过期时间，单位为秒
     */
    public static long getCacheExpiry(final Map<String, List<String>> headers) {
        if (headers == null) {
            return -1;
        }

        // Both stay -1 unless a directive has a non-empty value, and a later occurrence of the
        // same directive overwrites an earlier one.
        int sMaxAge = -1;
        int maxAge = -1;
        final List<String> cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            for (final String header : cacheControl) {
                // Each pass reads one directive and sets pos for the next. For example, "public,
                // max-age=60" first gives "public", then "max-age" with parameter "60", which sets
                // maxAge to 60.
                for (int pos = 0, len = header.length(); pos < len; ) {
                    int answer = indexOfAny(header, "=,;", pos);
                    String directive;
                    String parameter;
                    if (answer == len || header.charAt(answer) == ',' || header.charAt(answer) == ';') {
                        directive = header.substring(pos, answer).trim();
                        parameter = null;
                        pos = answer + 1;
                    } else {
                        directive = header.substring(pos, answer).trim();

                        // Skips spaces and tabs after '='. If nothing follows, answer becomes len
                        // and the parameter ends up empty.
                        do {
                            if (++answer >= len) {
                                answer = len;
                                break;
                            }
                        } while (header.charAt(answer) == ' ' || header.charAt(answer) == '\t');

                        // A quoted value runs to the next double quote, so commas and semicolons
                        // inside it are kept.
                        if (answer < len && header.charAt(answer) == '"') {
                            pos = answer + 1;
                            final int ix = header.indexOf('"', pos);
                            parameter = header.substring(pos, ix);
                            pos = ix + 1;
                        } else {
                            pos = answer;
                            answer = indexOfAny(header, ",;", pos);
                            parameter = header.substring(pos, answer).trim();
                            pos = answer;
                        }
                    }

                    if ("max-age".equalsIgnoreCase(directive)) {
                        // An empty value leaves -1, and a non-numeric one makes Integer.parseInt
                        // throw NumberFormatException out of this method.
                        maxAge = TextUtils.isEmpty(parameter) ? -1 : Integer.parseInt(parameter);
                    }

                    if ("s-maxage".equalsIgnoreCase(directive)) {
                        sMaxAge = TextUtils.isEmpty(parameter) ? -1 : Integer.parseInt(parameter);
                    }
                }
            }
        }

        // s-maxage wins over max-age, and either one wins over Expires and the Last-Modified
        // heuristic.
        if (sMaxAge != -1) {
            return sMaxAge;
        }

        if (maxAge != -1) {
            return maxAge;
        }

        final List<String> dateValue = headers.get("Date");
        final List<String> expire = headers.get("Expires");
        if (dateValue != null && expire != null) {
            final Date serverDate = DateUtils.parseDate(dateValue.get(0));
            final Date serverExpire = DateUtils.parseDate(expire.get(0));
            if (serverDate != null && serverExpire != null) {
                // The lifetime is Expires minus Date in seconds, so values one hour apart give
                // 3600. It is negative when Expires is before Date.
                return (serverExpire.getTime() - serverDate.getTime()) / 1000;
            }
        }

        final Date lastModifyDate = DateUtils.parseDate(getLastModified(headers));
        if (lastModifyDate != null) {
            // The heuristic is a tenth of the time since Last-Modified, clamped to between one
            // hour and one day. Ten days ago gives 86400 seconds, and one hour ago gives 3600.
            long refreshTime = (long) ((System.currentTimeMillis() - lastModifyDate.getTime()) * 0.1);
            refreshTime = refreshTime < TimeUnit.HOURS.toMillis(1) ? TimeUnit.HOURS.toMillis(1) : refreshTime;
            refreshTime = refreshTime > TimeUnit.DAYS.toMillis(1) ? TimeUnit.DAYS.toMillis(1) : refreshTime;
            return refreshTime / 1000;
        }

        // -1 means no usable caching information was found.
        return -1;
    }

    public static String getContentType(final Map<String, List<String>> headers) {
        if (headers == null) {
            return "";
        }

        final List<String> values = headers.get("Content-Type");
        if (values != null) {
            return values.get(0);
        } else {
            return "";
        }
    }

    /**
     * Unlike the other getters, this returns the last value when the header repeats, and an empty
     * string for an empty list.
     */
    public static String getRequestId(final Map<String, List<String>> headers) {
        if (headers == null) {
            return "";
        }

        final List<String> values = headers.get("X-M-Reqid");
        if (values != null && !values.isEmpty()) {
            return values.get(values.size() - 1);
        } else {
            return "";
        }
    }

    /**
     * Parses "bytes start-end/total". For example, "bytes 100-199/1000" gives start 100, length
     * 100 and total 1000. Values without "bytes " keep the defaults: start 0, length -1, total -1.
     */
    public static ContentRange parseContentRange(final Map<String, List<String>> headers) {
        final ContentRange contentRange = new ContentRange();
        if (headers == null) {
            return contentRange;
        }

        if (!headers.containsKey("Content-Range")) {
            return contentRange;
        }

        final List<String> values = headers.get("Content-Range");
        if (values == null || values.isEmpty()) {
            return contentRange;
        }

        final String contentRangeValue = values.get(0);
        if (!contentRangeValue.contains("bytes ")) {
            return contentRange;
        }

        // Removes the first six characters, the length of "bytes ".
        String bytesRange = contentRangeValue.substring(6);
        int slashIndex = bytesRange.indexOf("/");
        if (slashIndex > 0) {
            String total = bytesRange.substring(slashIndex + 1);
            contentRange.total = parseLongOrDefault(total, -1);

            bytesRange = bytesRange.substring(0, slashIndex);
            int dashIndex = bytesRange.indexOf("-");
            if (dashIndex >= 0) {
                String start = bytesRange.substring(0, dashIndex);
                contentRange.start = parseLongOrDefault(start, 0);

                String end = bytesRange.substring(dashIndex + 1);
                long endLong = parseLongOrDefault(end, -1);
                if (endLong >= 0) {
                    // The end is inclusive, hence the +1.
                    contentRange.length = (endLong - contentRange.start + 1);
                } else {
                    contentRange.length = -1;
                }
            } else {
                contentRange.length = -1;
            }
        }

        return contentRange;
    }

    /**
     * Prints the stack trace and returns defaultValue for any text that Long.parseLong rejects,
     * including text with surrounding whitespace.
     */
    public static long parseLongOrDefault(final String s, final long defaultValue) {
        long result;
        try {
            result = Long.parseLong(s);
        } catch (final NumberFormatException e) {
            e.printStackTrace();
            result = defaultValue;
        }
        return result;
    }

    /**
     * Returns the first index at or after startIndex whose character is in chars, or the string
     * length when there is none, which getCacheExpiry treats as the end of input.
     */
    private static int indexOfAny(final String s, final String chars, final int startIndex) {
        for (int i = startIndex, len = s.length(); i < len; i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return s.length();
    }

    /**
     * Because the constructor is package-private, instances are created only inside this package.
     * The value -1 marks an unknown length or total.
     */
    public final static class ContentRange {
        public long start = 0;
        public long length = -1;
        public long total = -1;

        ContentRange() {

        }
    }
}
