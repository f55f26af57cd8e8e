package weblogic.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns the number in decimal, left-padded with '0' to the given width.
     */
    public static String padNumberWidth(long number, int width) {
        // The width is a minimum: 7 at width 3 gives "007", and 12345 at width 3 stays "12345".
        StringBuilder result = new StringBuilder(String.valueOf(number));
        while (result.length() < width) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}
