package org.PriteRex.util;

public class SmallFontConverter {

    public static String toSmallFont(String text) {
        // Handle null input gracefully
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();

        // Lowercasing uses the default locale, so non-ASCII results such as a dotless i fall
        // outside a–z and pass through unchanged.
        for (char c : text.toLowerCase().toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                // Letters map in alphabet order, e.g. 'c' becomes U+1D00 + 2 = U+1D02.
                result.append((char) (0x1D00 + (c - 'a'))); // a–z offset into the block starting at U+1D00
            } else if (c >= '0' && c <= '9') {
                // Superscript one to three come from the Latin-1 block, the rest from U+2070
                // onward.
                switch (c) {
                    case '0' -> result.append('\u2070');
                    case '1' -> result.append('\u00B9');
                    case '2' -> result.append('\u00B2');
                    case '3' -> result.append('\u00B3');
                    case '4' -> result.append('\u2074');
                    case '5' -> result.append('\u2075');
                    case '6' -> result.append('\u2076');
                    case '7' -> result.append('\u2077');
                    case '8' -> result.append('\u2078');
                    case '9' -> result.append('\u2079');
                }
            } else {
                // Surrogate halves are copied one by one, so characters outside the BMP stay
                // intact.
                result.append(c); // leave spaces, punctuation, etc. unchanged
            }
        }

        return result.toString();
    }

}
