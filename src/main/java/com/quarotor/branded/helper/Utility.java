package com.quarotor.branded.helper;

public class Utility {

    /** Cuts text to at most maxLength characters; null stays null. */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength)
            return text;
        // For example, "abcdef" with 4 gives "abcd". A negative maxLength throws.
        return text.substring(0, maxLength);
    }
}
