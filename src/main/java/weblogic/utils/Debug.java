package weblogic.utils;

public final class Debug {

    private Debug() {
    }

    /**
     * Writes one debug line.
     */
    public static void say(String msg) {
        // Goes to standard output with the "<Debug>: " prefix, not to a log.
        System.out.println("<Debug>: " + msg);
    }

    /**
     * Throws AssertionError when the condition is false.
     */
    public static void assertion(boolean condition) {
        if (!condition) {
            throw new AssertionError("Assertion violated");
        }
    }
}
