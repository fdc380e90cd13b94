/*
 * Joins the parts in order with no separator; a null part becomes "null".
 */
package unnamed;

public final class Texts {
    public static String concat(String... parts) {
        return String.join("", parts);
    }
}
