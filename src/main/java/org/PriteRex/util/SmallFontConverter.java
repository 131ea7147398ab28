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
                // Small capitals are spread over several Unicode blocks, so each letter is looked up
                // in alphabet order, e.g. 'c' becomes U+1D04.
                result.append("ᴀʙᴄᴅᴇғɢʜɪᴊᴋʟᴍɴᴏᴘǫʀsᴛᴜᴠᴡxʏᴢ".charAt(c - 'a'));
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
