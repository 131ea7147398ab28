/*
 * Turns text into a small-caps style by swapping each lowercase letter and digit for a character
 * from a fixed lookup table, and can also capitalize the first letter of each word. The GUI and
 * messages pass every label through toSmallFont.
 */
package org.PriteRex;

import java.util.HashMap;
import java.util.Map;

public class SmallFontConverter {
    /**
     * Filled once in the static initializer and only read afterwards.
     */
    private static final Map<Character, Character> smallFontMap = new HashMap<>();

    static {
        smallFontMap.put('a', '\u1D00');
        smallFontMap.put('b', '\u0299');
        smallFontMap.put('c', '\u1D04');
        smallFontMap.put('d', '\u1D05');
        smallFontMap.put('e', '\u1D07');
        smallFontMap.put('f', '\u0493');
        smallFontMap.put('g', '\u0262');
        smallFontMap.put('h', '\u029C');
        smallFontMap.put('i', '\u026A');
        smallFontMap.put('j', '\u1D0A');
        smallFontMap.put('k', '\u1D0B');
        smallFontMap.put('l', '\u029F');
        smallFontMap.put('m', '\u1D0D');
        smallFontMap.put('n', '\u0274');
        smallFontMap.put('o', '\u1D0F');
        smallFontMap.put('p', '\u1D18');
        smallFontMap.put('q', '\u01EB');
        smallFontMap.put('r', '\u0280');
        // Some letters map to themselves, so they come out unchanged.
        smallFontMap.put('s', 's'); 
        smallFontMap.put('t', '\u1D1B');
        smallFontMap.put('u', '\u1D1C');
        smallFontMap.put('v', '\u1D20');
        smallFontMap.put('w', '\u1D21');
        smallFontMap.put('x', 'x'); 
        smallFontMap.put('y', '\u028F');
        smallFontMap.put('z', '\u1D22');
        smallFontMap.put('0', '\u2080');
        smallFontMap.put('1', '\u2081');
        smallFontMap.put('2', '\u2082');
        smallFontMap.put('3', '\u2083');
        smallFontMap.put('4', '\u2084');
        smallFontMap.put('5', '\u2085');
        smallFontMap.put('6', '\u2086');
        smallFontMap.put('7', '\u2087');
        smallFontMap.put('8', '\u2088');
        smallFontMap.put('9', '\u2089');
    }

    /**
     * Returns "" for null. The text is lower-cased first, so upper-case input is converted too.
     * Spaces, punctuation and any character not in the table pass through unchanged, so "Page 2"
     * keeps its space.
     */
    public static String toSmallFont(String text) {
        if (text == null) return "";
        StringBuilder result = new StringBuilder();
        for (char c : text.toLowerCase().toCharArray()) {
            Character smallChar = smallFontMap.get(c);
            result.append(smallChar != null ? smallChar : c);
        }
        return result.toString();
    }

    /**
     * Returns "" for null or empty input. The first character after any whitespace, and the first
     * character of the text, are upper-cased, and all others are kept as they are. "diamond
     * sword" becomes "Diamond  Sword", and "iRON" becomes "IRON".
     */
    public static String capitalizeWords(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                capitalizeNext = true;
                result.append(c);
            } else if (capitalizeNext) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
