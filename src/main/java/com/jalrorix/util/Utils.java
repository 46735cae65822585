package com.jalrorix.util;

import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * Percent-encodes what a URL can't hold as it is (spaces, non-ASCII text such as a Chinese file
     * name), leaving the URL's own characters alone.
     */
    public static String encodeString(String str) {
        StringBuilder builder = new StringBuilder();
        for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
            if (b > 32 && b < 127) {
                builder.append((char) b);
            } else {
                builder.append(String.format("%%%02X", b & 0xff));
            }
        }
        return builder.toString();
    }
}
