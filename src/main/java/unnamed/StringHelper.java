/*
 * Text helpers; isBlank checks for null before trimming, since trim reads the text's length.
 */
package unnamed;

public final class StringHelper {
    // True for null, empty or whitespace-only text.
    public static boolean isBlank(CharSequence text) {
        return text == null || trim(text).length() == 0;
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        // Only the ends are cut: for " a b" followed by a tab, start stops at 1 and end at 4,
        // giving "a b"; all-whitespace text gives an empty sequence.
        return text.subSequence(start, end);
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }

    public static String orEmpty(String text) {
        return text != null ? text : "";
    }
}
