package com.qiniu.miku.delivery.util;

final public class IpAddressUtils {

    /**
     * Returns true if {@code input} is an IPv6 address literal.
     */
    public static boolean isIpv6Literal(final String input) {
        // Two characters is the shortest literal, "::"; this also keeps address[1] in range below.
        if (input.length() < 2) {
            return false;
        }

        final char[] address = input.toCharArray();
        // The 16 address bytes are assembled only to check the literal; the method reports just
        // whether it is valid.
        final byte[] bytes = new byte[16];
        int length = address.length;

        // A zone suffix after '%' is ignored, but a bare trailing '%' is rejected.
        final int percent = input.indexOf('%');
        if (percent == length - 1) {
            return false;
        }
        length = percent != -1 ? percent : length;

        int destIndex = 0;
        int fillIndex = -1; // Index of octet that the :: represents.
        int currentStart = 0;
        int currentValue = 0;
        boolean sawDigit = false;
        char previous;
        int next = 0;

        previous = address[next];
        // A leading ':' is accepted only as the start of "::". Parsing starts at the second colon
        // so it is read as the empty group.
        if (previous == ':') {
            if (address[1] != ':') {
                return false;
            }
            next = 1;
            currentStart = 1;
        }

        for (int i = next; i < length; i++) {
            char c = address[i];
            // With the system property set, Character.digit also accepts non-ASCII digits;
            // digitValue accepts only ASCII.
            final int hexDigit = allowAmbiguousLiterals ? Character.digit(c, 16) : digitValue(c, 16);
            if (hexDigit != -1) {
                currentValue = (currentValue << 4) | hexDigit;
                // A group may hold at most 0xffff, so "10000" is rejected.
                if (currentValue > 0xffff) {
                    return false;
                }
                sawDigit = true;
                continue;
            }

            if (c == ':') {
                if (!sawDigit) {
                    if (fillIndex != -1) {
                        return false; // :: can be present only once
                    }
                    // fillIndex is the byte offset where the zeros of "::" will be inserted.
                    fillIndex = destIndex;
                    currentStart = i + 1;
                    continue;
                }

                if (i + 1 == length) {
                    return false; // Can't end with a single ':'
                }
                if (destIndex + 2 > 16) {
                    return false; // No room for another value.
                }
                bytes[destIndex++] = (byte) ((currentValue >> 8) & 0xff);
                bytes[destIndex++] = (byte) (currentValue & 0xff);
                currentStart = i + 1;
                sawDigit = false;
                currentValue = 0;
                continue;
            }

            if (c == '.') {
                if (destIndex + 4 > 16) {
                    return false; // No room for an IPv4 address.
                }
                // The dotted part is reread from the start of the current group, so digits already
                // taken as hex are parsed again as decimal.
                final String ipv4 = input.substring(currentStart, length);
                int dotCount = 0;
                int dotIndex = 0;
                while ((dotIndex = ipv4.indexOf('.', dotIndex)) != -1) {
                    dotCount++;
                    dotIndex++;
                }
                // Exactly four parts are required here, though parseIpv4Address accepts shorter
                // forms.
                if (dotCount != 3) {
                    return false; // The embedded IPv4 address must have four parts.
                }
                final byte[] quad = parseIpv4Address(ipv4);
                if (quad == null) {
                    return false; // Invalid IPv4 address.
                }

                for (int j = 0; j < 4; j++) {
                    bytes[destIndex++] = quad[j];
                }

                sawDigit = false;
                break; // Address was an IPv4 address.
            }

            return false;
        }

        if (sawDigit) {
            if (destIndex + 2 > 16) {
                return false; // No room for a final value.
            }
            bytes[destIndex++] = (byte) ((currentValue >> 8) & 0xff);
            bytes[destIndex++] = (byte) (currentValue & 0xff);
        }
        if (fillIndex != -1) {
            final int fillLength = destIndex - fillIndex;
            if (destIndex == 16) {
                return false; // Address didn't need to be compressed.
            }
            // Moves the bytes after fillIndex to the end and zeroes the gap. "1::2" has bytes 00
            // 01 00 02 with fillIndex 2, so 00 02 moves to offsets 14 and 15.
            for (int i = 1; i <= fillLength; i++) {
                bytes[16 - i] = bytes[fillIndex + fillLength - i];
                bytes[fillIndex + fillLength - i] = 0;
            }
            destIndex = 16;
        }
        if (destIndex != 16) {
            return false; // Address too short.
        }

        // IPv4-mapped addresses are reduced to their IPv4 form
        final byte[] mapped = convertFromIpv4MappedAddress(bytes);
        final byte[] bytesGlobal = mapped != null ? mapped : bytes;
        return bytesGlobal != null;
    }

    /**
     * Convert IPv6 mapped IPv4 address to raw IPv4 address. ::ffff:192.0.2.128 will be converted to 192.0.2.128.
     *
     * @param addr the raw IPv4-mapped address (16 bytes).
     * @return the IPv4 address, otherwise {@code null}.
     */
    private static byte[] convertFromIpv4MappedAddress(final byte[] addr) {
        if (isIpv4MappedAddress(addr)) {
            final byte[] newAddr = new byte[4];
            System.arraycopy(addr, 12, newAddr, 0, 4);
            return newAddr;
        }
        return null;
    }

    /**
     * Checks whether the 16-byte address is an IPv4-mapped IPv6 address.
     */
    private static boolean isIpv4MappedAddress(final byte[] addr) {
        // Ten zero bytes followed by 0xff 0xff; the last four bytes then hold the IPv4 address.
        if ((addr[0] == 0x00) && (addr[1] == 0x00) && (addr[2] == 0x00) && (addr[3]
                == 0x00) && (addr[4] == 0x00) && (addr[5] == 0x00) && (addr[6]
                == 0x00) && (addr[7] == 0x00) && (addr[8] == 0x00) && (addr[9]
                == 0x00) && (addr[10] == (byte) 0xff) && (addr[11] == (byte) 0xff)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the integer represented by {@code c} in base {@code radix}, or -1 if {@code c} is not a valid digit
     * in base {@code radix}.
     *
     * @param radix must be 8, 10 or 16
     */
    public static int digitValue(char c, int radix) {
        // The assert is checked only when assertions are enabled.
        assert radix == 8 || radix == 10 || radix == 16;

        if (radix == 16) {
            // Hex letters are case-insensitive; everything else falls through to the decimal
            // check.
            c = Character.toLowerCase(c);
            if (c >= 'a' && c <= 'f') {
                return c - 'a' + 10;
            }
            return digitValue(c, 10);
        }

        // Characters below '0' or at or past the radix give -1, for example '8' in radix 8.
        int result = c - '0';
        return (result < 0 || result >= radix) ? -1 : result;
    }

    /**
     * Common parsing routine for IPv4 addresses. Parses an IPv4 address of the form a.b.c.d.
     *
     * @param ipString an IPv4 string literal. Must not be IPv4-mapped.
     * @return the IPv4 address in network byte order, or {@code null} if it is invalid.
     */
    private static byte[] parseIpv4Address(final String ipString) {
        final byte[] result = new byte[4];
        long octet = 0;
        int octetCount = 0;
        boolean octetEmpty = true;
        final int len = ipString.length();
        if (len == 0 || len > 15) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            final char c = ipString.charAt(i);
            if (c == '.') {
                // Is this too many octets or this octet doesn't contain a value?
                if (octetEmpty || octet < 0 || octet > 0xff || octetCount == 3) {
                    return null;
                }
                result[octetCount++] = (byte) (octet & 0xff);
                octet = 0;
                octetEmpty = true;
                continue;
            }

            final int value = allowAmbiguousLiterals ? Character.digit(c, 10) : digitValue(c, 10);
            if (value < 0) {
                return null;
            }
            octet = (octet * 10) + value;
            octetEmpty = false;
        }
        // Is the last octet missing or too large for the remaining bytes?
        if (octetEmpty || octet < 0 || octet >= (1L << ((4 - octetCount) * 8))) {
            return null;
        }

        // the last value fills all remaining bytes
        switch (octetCount) {
            case 0:
                result[0] = (byte) ((octet >> 24) & 0xff);
            case 1:
                result[1] = (byte) ((octet >> 16) & 0xff);
            case 2:
                result[2] = (byte) ((octet >> 8) & 0xff);
            case 3:
                result[3] = (byte) (octet & 0xff);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Read once at class load; only the string "true", in any case, enables it.
     */
    private static final boolean allowAmbiguousLiterals = Boolean.valueOf(System.getProperty("jdk.net.allowAmbiguousIPAddressLiterals", "false"));
}
