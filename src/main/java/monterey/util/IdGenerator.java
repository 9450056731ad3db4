/*
 * Encodes a long as a short string over a 62-character alphabet.
 */
package monterey.util;

public class IdGenerator {
    private static final String BASE62_DIGITS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

    /**
     * The value in base 62, most significant digit first.
     */
    public static String convertToBase62(long value) {
        StringBuilder result = new StringBuilder();
        // Digits come out lowest first, hence the reverse; the do-while makes 0 give "A", and 63 =
        // 1×62+1 gives "BB".
        do {
            result.append(BASE62_DIGITS.charAt((int) (value % 62)));
            value /= 62;
        } while (value > 0);
        return result.reverse().toString();
    }
}
