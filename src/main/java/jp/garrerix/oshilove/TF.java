package jp.garrerix.oshilove;

// Lenient number parsing and line scanning for scripts.
public class TF {
    // Decimal (with sign) or 0x hex; anything else is 0.
    public static int strToInt(String s) {
        // A null string gives 0, like any other text that does not parse.
        if (s == null) {
            return 0;
        }
        s = s.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                // The value is parsed as a long and cut to 32 bits, so "0xFFFFFFFF" gives -1. A
                // sign before the prefix, as in "-0x10", is not read as hex and gives 0.
                return (int) Long.parseLong(s.substring(2), 16);
            }
            // A decimal number outside int range keeps only its low 32 bits, so "4294967297" gives
            // 1.
            return (int) Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float strToFloat(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Index of the first character from `from` that is not a space or tab; the length if none.
    public static int skipSpace(String s, int from) {
        // Only space and tab count as blanks. A start past the end is returned unchanged.
        int i = from;
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
            i++;
        }
        return i;
    }

    // Index of the first space or tab from `from`; the length if none.
    public static int skipWord(String s, int from) {
        int i = from;
        while (i < s.length() && s.charAt(i) != ' ' && s.charAt(i) != '\t') {
            i++;
        }
        return i;
    }
}
